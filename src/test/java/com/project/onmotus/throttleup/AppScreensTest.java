/*
 * Exercises FragmentsScreen connected to a BoardStandIn as a returning user: locking and
 * unlocking, the calibration alert, the first back press and teardown. connectReturning returns
 * the connected screen, and the lifecycle steps act on screensController. idle moves the main
 * looper so board replies and broadcasts arrive, and received checks which text the board got.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.project.onmotus.standin.BoardStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppScreensTest extends AppTestBase {

    @Test
    public void lockAsksAndMaskFollowsTheBoard() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        // Choosing Lock keeps CruiseFragment in the container and asks for confirmation first.
        // Confirming sets protected mode on the board and in Preferences and shows both lock
        // overlays.
        tab(screens, R.id.action_Lock);
        Fragment shown = screens.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof CruiseFragment);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(board.protectedMode);
        assertTrue(Preferences.config.protectedMode);
        assertEquals(View.VISIBLE, screens.findViewById(R.id.fr_LockedMask).getVisibility());
        assertEquals(View.VISIBLE, screens.findViewById(R.id.fr_LockedBlur).getVisibility());

        screens.findViewById(R.id.fr_lockButton).performClick();
        // 2.5 s of looper time lets the unlock press reach the board and lets both overlays hide.
        idle(2500);
        assertTrue(received(board, "#$UNLK$#"));
        assertEquals(View.GONE, screens.findViewById(R.id.fr_LockedMask).getVisibility());
        assertEquals(View.GONE, screens.findViewById(R.id.fr_LockedBlur).getVisibility());
    }

    @Test
    public void uncalibratedBoardShowsItsAlertOnce() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        // Status 0x10 is pushed twice. The same dialog object staying latest shows the
        // uncalibrated alert is raised only once.
        board.calibStatus = 0x10;
        board.configChanged();
        idle(100);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screens.getString(R.string.dialog_title_uncalibrated), shadowOf(alert).getTitle().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        board.configChanged();
        idle(100);
        assertSame(alert, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void firstBackPressAsksForASecond() {
        FragmentsScreen screens = connectReturning(new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP"));
        // One back press only shows the "press again" toast; the activity must not be finishing.
        screens.onBackPressed();
        assertEquals(screens.getString(R.string.toast_pressAgainToClose), ShadowToast.getTextOfLatestToast());
        assertTrue(!screens.isFinishing());
    }

    @Test
    public void closedScreensStopPollingAndListening() throws Exception {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        // After destroy, 100 ms lets already-queued requests go out. Clearing received and then
        // waiting 300 ms of both real and looper time shows that no new poll is sent and that the
        // screen's receiver is unregistered.
        screensController.pause().stop().destroy();
        idle(100);                                            // polls already asked for go out
        board.received.clear();
        Thread.sleep(300);
        idle(300);
        assertFalse(received(board, "#R#"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver == screens.broadcastReceiver));
    }
}

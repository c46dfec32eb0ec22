/*
 * Tests the cruise tab, which connectReturning leaves on screen: cruise control, the speed
 * limiter, the speed presets, the cruise options dialog and the valet overlay. Each test drives
 * widgets with click, which idles 100 ms, and checks the result in two places: the static
 * MainBluetoothActivity.Pilot, which the base class renews before each test, and the values the
 * BoardStandIn received. Presets are saved both in Preferences.userInfo and in the default shared
 * preferences.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.project.onmotus.standin.BoardStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CruiseScreenTest extends AppTestBase {

    /**
     * The cast throws if the id is not a TextView on the current screen.
     */
    static String text(FragmentsScreen s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void cruiseOnStepsOffAndRestart() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        // Cruise takes its target from the live speed, so the 80 set here becomes the target when
        // it is switched on.
        board.speed = 80;
        board.rpm = 2000;
        FragmentsScreen screens = connectReturning(board);
        click(screens, R.id.frCruise_ButtonCruiseAtivar);
        assertTrue(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertEquals(80, MainBluetoothActivity.Pilot.cruiseTargetSpeed);
        assertEquals("Desativar", text(screens, R.id.frCruise_ButtonAtivarText));
        click(screens, R.id.frCruise_SpeedMore);
        click(screens, R.id.frCruise_SpeedMore);
        click(screens, R.id.frCruise_SpeedLess);
        // Two steps up and one down from 80 give 81.
        assertEquals(81, MainBluetoothActivity.Pilot.cruiseTargetSpeed);
        click(screens, R.id.frCruise_ButtonCruiseAtivar);
        assertFalse(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertEquals("Ativar", text(screens, R.id.frCruise_ButtonAtivarText));
        // Restart turns cruise back on with the last target, 81, rather than the live speed.
        click(screens, R.id.frCruise_ButtonCruiseReiniciar);
        assertTrue(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertEquals(81, MainBluetoothActivity.Pilot.cruiseTargetSpeed);
        idle(200);
        // After 200 ms the status icons are updated: the CAN icon is fully lit, and the brake icon
        // is dimmed to 0.15.
        assertEquals(1f, screens.findViewById(R.id.frCruise_IconCan).getAlpha(), 0);
        assertEquals(0.15f, screens.findViewById(R.id.frCruise_IconBrake).getAlpha(), 0.001);
    }

    @Test
    public void limiterAndPresetsSetTheLimitTarget() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        board.speed = 50;
        FragmentsScreen screens = connectReturning(board);
        click(screens, R.id.frCruise_ButtonStartLimitador);
        assertTrue(board.limitEnabled);
        assertTrue(MainBluetoothActivity.Pilot.limitEnabled);
        assertEquals("Desativar", text(screens, R.id.frCruise_ButtonLimitText));
        // While the limiter is on, a preset sets the limit target (60) and leaves the cruise
        // target at 0.
        click(screens, R.id.frCruise_CruiseSpeedPreset0);
        assertEquals(60, board.limitTarget);
        assertEquals(0, board.cruiseTarget);
        click(screens, R.id.frCruise_CruiseSpeedPreset1);
        assertEquals(80, MainBluetoothActivity.Pilot.limitTargetSpeed);
        View preset0 = screens.findViewById(R.id.frCruise_CruiseSpeedPreset0);
        // The long press is built from raw touch events, DOWN, a wait past the long-press timeout,
        // then UP, so that the press goes through the preset's own touch handling.
        long down = SystemClock.uptimeMillis();
        preset0.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(ViewConfiguration.getLongPressTimeout() + 100);
        preset0.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        assertEquals(80, board.limitTarget);                  // a long press edits the preset and sends nothing
        // Closes the preset editor that the long press opened.
        latestDialog().dismiss();
        // With the limiter on, the speed buttons step the limit target: 80 becomes 81.
        click(screens, R.id.frCruise_SpeedMore);
        assertEquals(81, MainBluetoothActivity.Pilot.limitTargetSpeed);
        // A second tap on the same button turns the limiter off.
        click(screens, R.id.frCruise_ButtonStartLimitador);
        assertFalse(MainBluetoothActivity.Pilot.limitEnabled);
    }

    @Test
    public void longPressEditsAPresetFrom30AndSavesIt() {
        FragmentsScreen screens = connectReturning(new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP"));
        screens.findViewById(R.id.frCruise_CruiseSpeedPreset1).performLongClick();
        Dialog dialog = latestDialog();
        SeekBar seek = dialog.findViewById(R.id.idPreset_seek);
        // The bar will not go under 30: progress 10 is raised to 30 and shown as "30 km/h".
        seek.setProgress(10);
        assertEquals(30, seek.getProgress());
        assertEquals("30 km/h", ((TextView) dialog.findViewById(R.id.idPreset_value)).getText().toString());
        seek.setProgress(130);
        dialog.findViewById(R.id.idPreset_buttonOK).performClick();
        assertEquals(130, Preferences.userInfo.presetSpeed1);
        assertEquals("130 km/h", ((Button) screens.findViewById(R.id.frCruise_CruiseSpeedPreset1)).getText().toString());
        // OK saves preset 1 in userInfo, on the button label, and under the key "speed1".
        assertEquals(130, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("speed1", 0));
    }

    @Test
    public void cruiseOptionsOkSendsAndCancelRestores() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        click(screens, R.id.frCruise_buttonCruiseOptions);
        Dialog dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.idCruise_seekBias)).setProgress(5);
        ((SeekBar) dialog.findViewById(R.id.idCruise_seekResposta)).setProgress(3);
        assertEquals("SUPER SPORT", ((TextView) dialog.findViewById(R.id.idCruise_valueResposta)).getText().toString());
        assertEquals(15, Preferences.config.biasPos);
        // Cancel puts back the values from before the dialog opened: bias 20 and response 1.
        dialog.findViewById(R.id.idCruise_buttonCancel).performClick();
        assertEquals(20, Preferences.config.biasPos);
        assertEquals(1, Preferences.config.accelCruise);

        click(screens, R.id.frCruise_buttonCruiseOptions);
        dialog = latestDialog();
        ((SeekBar) dialog.findViewById(R.id.idCruise_seekBias)).setProgress(8);
        dialog.findViewById(R.id.idCruise_SwitchCambio).performClick();
        // OK sends the values to the board: bias progress 8 arrives as 18, and the gearbox switch
        // as automatic.
        dialog.findViewById(R.id.idCruise_buttonOK).performClick();
        idle(100);
        assertEquals(18, board.biasPos);
        assertTrue(board.cambioAutomatico);
    }

    @Test
    public void valetOverlayFollowsTheBoardAndItsDialogTurnsItOff() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        // The change is made on the board side, and configChanged tells the app, which shows the
        // overlay within 100 ms.
        board.torqueLimitEnable = true;
        board.configChanged();
        idle(100);
        assertEquals(View.VISIBLE, screens.findViewById(R.id.frCruise_layoutBlurWallet).getVisibility());
        click(screens, R.id.frCruise_buttonDisableWallet);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(board.torqueLimitEnable);
        assertEquals(View.GONE, screens.findViewById(R.id.frCruise_layoutBlurWallet).getVisibility());
    }
}

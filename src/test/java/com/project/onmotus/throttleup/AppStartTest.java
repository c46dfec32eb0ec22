/*
 * Covers the path from SplashActivity to MainBluetoothActivity and on to FragmentsScreen without a
 * board. The tests cover the demo route, the password gate, and how MainBluetoothActivity's
 * lifecycle affects the process. startFromSplash returns the main screen. Later screens are built
 * from the Intent they were started with and kept in screensController.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class AppStartTest extends AppTestBase {

    @Test
    public void splashOpensMainScreen() {
        MainBluetoothActivity main = startFromSplash();
        assertNotNull(main.findViewById(R.id.button_PairedDevices));
    }

    @Test
    public void rotatingTheMainScreenKeepsTheProcessAndLeavingItEndsIt() {
        // recreate mimics a rotation: that configuration change must not kill the process, while a
        // real pause, stop and destroy does, as ShadowProcess records.
        ActivityController<MainBluetoothActivity> main = Robolectric.buildActivity(MainBluetoothActivity.class).setup();
        main.recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void demoOpensAppScreensAndEveryTab() {
        MainBluetoothActivity main = startFromSplash();
        main.findViewById(R.id.comprarAgora).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button of the dialog opened by comprarAgora sets DEMO_MODE and starts
        // FragmentsScreen, which is then built from that Intent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(MainBluetoothActivity.DEMO_MODE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsScreen.class.getName(), next.getComponent().getClassName());

        screensController = Robolectric.buildActivity(FragmentsScreen.class, next).setup().visible();
        FragmentsScreen screens = screensController.get();
        BottomNavigationView nav = screens.findViewById(R.id.bottom_navigation);
        // tabs and shown are paired by index. 300 ms per tab lets each fragment transaction finish
        // before the container is read, and ending on Cruise shows that tab can be returned to.
        int[] tabs = {R.id.action_Charts, R.id.action_Maps, R.id.action_Config, R.id.action_Cruise};
        Class<?>[] shown = {DashFragment.class, MapsFragment.class, ConfigFragment.class, CruiseFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle(300);
            Fragment f = screens.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(shown[i], f.getClass());
        }
    }

    /**
     * Types into the latest dialog's view, taken as an EditText, then confirms. idle(0) lets the
     * work the click posts run, so the next dialog can be read.
     */
    static AlertDialog answerPassword(String typed) {
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(typed);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return ask;
    }

    @Test
    public void passwordGateAsksAgainAfterWrongAndSavesRight() {
        startFromSplash();
        // correctPassword is set after the splash run and before FragmentsScreen is built, so the
        // gate compares against it and the blur stays visible until it passes.
        Preferences.userInfo.correctPassword = "54321";
        screensController = Robolectric.buildActivity(FragmentsScreen.class).setup();
        FragmentsScreen screens = screensController.get();
        assertEquals(View.VISIBLE, screens.findViewById(R.id.fr_LockedBlur).getVisibility());

        // A wrong entry opens a separate error dialog. Confirming that dialog opens a new password
        // dialog rather than reusing the old one, so the cycle can repeat.
        AlertDialog ask = answerPassword("11111");
        AlertDialog wrong = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(ask, wrong);
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        AlertDialog askAgain = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotSame(wrong, askAgain);

        // The right entry is saved as userInfo.password, and the blur becomes INVISIBLE rather
        // than GONE.
        answerPassword("54321");
        assertEquals("54321", Preferences.userInfo.password);
        assertEquals(View.INVISIBLE, screens.findViewById(R.id.fr_LockedBlur).getVisibility());
    }
}

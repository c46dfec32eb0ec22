package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        MainBluetoothActivity.DEMO_MODE = false;
    }

    static MainBluetoothActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainBluetoothActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainBluetoothActivity.class, next).setup().get();
    }

    @Test
    public void splashOpensMainScreen() {
        MainBluetoothActivity main = startFromSplash();
        assertNotNull(main.findViewById(R.id.button_PairedDevices));
    }

    @Test
    public void demoOpensAppScreensAndEveryTab() {
        MainBluetoothActivity main = startFromSplash();
        main.findViewById(R.id.comprarAgora).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainBluetoothActivity.DEMO_MODE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsScreen.class.getName(), next.getComponent().getClassName());

        FragmentsScreen screens = Robolectric.buildActivity(FragmentsScreen.class, next).setup().visible().get();
        BottomNavigationView nav = screens.findViewById(R.id.bottom_navigation);
        int[] tabs = {R.id.action_Charts, R.id.action_Maps, R.id.action_Config, R.id.action_Cruise};
        Class<?>[] shown = {DashFragment.class, MapsFragment.class, ConfigFragment.class, CruiseFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Fragment f = screens.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(shown[i], f.getClass());
        }
    }
}

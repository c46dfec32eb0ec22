package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.BleARMprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.client.LicensesManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as a user does, with the app's static state fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String BOARD_ADDRESS = "00:11:22:33:44:55";

    @Before
    public void resetApp() {
        MyBLE.myBleInfo = new MyBLE.MyBleGlobalInfoClass();
        Preferences.userInfo = new Preferences.info();
        Preferences.config = new Preferences.conf();
        MainBluetoothActivity.Pilot = new MainBluetoothActivity.cruiseClass();
        MainBluetoothActivity.DEMO_MODE = false;
        LicensesManager.hwLicenses = new LicensesManager.hardwareLicenses();
        BLEprocess.Companion.getBleQueue().clear();
        BleARMprocess.Companion.getBleQueueARM().clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What a returning user has saved: the board's address and its password. */
    static void saveBoard(BoardStandIn board) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("btDevAdress", board.address)
                .putString("password", board.serial.substring(10)).commit();
    }

    static MainBluetoothActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainBluetoothActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainBluetoothActivity.class, next).setup().get();
    }

    /** A returning user: the board's address is saved, the app reconnects on its own. */
    static FragmentsScreen connectReturning(BoardStandIn board) {
        saveBoard(board);
        MainBluetoothActivity main = startFromSplash();
        board.advertise();
        idle(1200);
        Intent screens = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsScreen.class.getName(), screens.getComponent().getClassName());
        return Robolectric.buildActivity(FragmentsScreen.class, screens).setup().visible().get();
    }
}

package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.BleARMprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.client.LicensesManager;

import com.project.onmotus.standin.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as a user does, with the app's static state fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String BOARD_ADDRESS = "00:11:22:33:44:55";
    protected ServerStandIn server;

    @Before
    public void resetApp() throws Exception {
        server = new ServerStandIn();
        server.pointAppHere();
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

    @After
    public void stopServer() {
        if (screensController != null && !screensController.get().isDestroyed())
            screensController.pause().stop().destroy();      // its poll timer ends with it
        screensController = null;
        BoardStandIn.switchAllOff();
        server.stop();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What a returning user has saved: the board's address and its password. */
    protected static void saveBoard(BoardStandIn board) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("btDevAdress", board.address)
                .putString("password", board.serial.substring(10)).commit();
    }

    protected static MainBluetoothActivity startFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainBluetoothActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainBluetoothActivity.class, next).setup().get();
    }

    /** The app screens that connectReturning opened, to take them through their lifecycle. */
    protected static ActivityController<FragmentsScreen> screensController;

    /** A returning user: the board's address is saved, the app reconnects on its own. */
    protected static FragmentsScreen connectReturning(BoardStandIn board) {
        saveBoard(board);
        MainBluetoothActivity main = startFromSplash();
        board.advertise();
        idle(1200);
        Intent screens = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsScreen.class.getName(), screens.getComponent().getClassName());
        screensController = Robolectric.buildActivity(FragmentsScreen.class, screens).setup().visible();
        return screensController.get();
    }

    /** Opens a bottom tab, as a tap on it does. */
    protected static void tab(FragmentsScreen screens, int id) {
        ((BottomNavigationView) screens.findViewById(R.id.bottom_navigation)).setSelectedItemId(id);
        idle(300);
    }

    /** A tap on a view of the app screens, and what it sets off. */
    protected static void click(FragmentsScreen screens, int id) {
        screens.findViewById(id).performClick();
        idle(100);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Whether the board received this request (HM11 text). */
    protected static boolean received(BoardStandIn board, String request) {
        for (byte[] r : board.received) if (new String(r, StandardCharsets.UTF_8).equals(request)) return true;
        return false;
    }

    /** Waits, as the main thread does, for work on the app's background threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(30);
        }
        assertTrue(done.getAsBoolean());
    }
}

/*
 * Runs one launch of the app end to end under Robolectric and saves what each screen draws. Setup
 * must come first: the server is pointed at, permissions and the enabled adapter are set, and the
 * board's address and password are stored, all before SplashActivity is built, so each activity
 * finds them when it is created. Each later activity is built from the Intent its predecessor
 * started, because Robolectric only records that Intent. idle advances the main looper's clock so
 * posted and delayed work runs, and screenshot renders the window's decor view to a PNG.
 */
package com.project.onmotus.throttleup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.standin.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric (its host here) as Android does: the launcher activity
 * SplashActivity, then whatever it starts. Bluetooth is on and the HM11 board stand-in is in range,
 * its address saved as a returning user's would be, so the app reconnects on its own and opens the
 * app screens. The vendor's servers are the server stand-in on 127.0.0.1. Each screen reached is
 * written to target/screens/.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.pointAppHere();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, "00:11:22:33:44:55", "THUP");
        board.speed = 72;
        board.rpm = 2200;
        board.pedal = 25;
        // The stored password is the serial from index 10 on; for a 15-character serial those are
        // its last five characters, the same part the protocol decoders keep as correctPassword.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("btDevAdress", board.address)
                .putString("password", board.serial.substring(10)).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
        screenshot(splash, "splash");
        // Half a second of looper time lets any delayed work the splash posts run before its
        // started Intent is read.
        idle(500);

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainBluetoothActivity main = Robolectric.buildActivity(MainBluetoothActivity.class, next).setup().visible().get();
        idle(100);
        screenshot(main, "main");

        // The board advertises only once MainBluetoothActivity is up, so that activity's scan can
        // find it. 1.2 s of looper time covers the one-second batch report delay the scan uses,
        // after which FragmentsScreen has been started.
        board.advertise();
        idle(1200);
        next = shadowOf(main).getNextStartedActivity();
        FragmentsScreen screens = Robolectric.buildActivity(FragmentsScreen.class, next).setup().visible().get();
        // Real sleeps alternate with looper idling, so work finished on other threads can land and
        // its posted results run on the main looper. Ten rounds give about 0.7 s of each.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(70);
            idle(70);
        }
        screenshot(screens, "cruise");
        BottomNavigationView nav = screens.findViewById(R.id.bottom_navigation);
        int[] tabs = {R.id.action_Charts, R.id.action_Maps, R.id.action_Config};
        String[] names = {"charts", "maps", "config"};
        // tabs and names are paired by index. Each selection is idled so the fragment transaction
        // finishes before the screen is drawn.
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle(500);
            screenshot(screens, names[i]);
        }
        BoardStandIn.switchAllOff();
        server.stop();
    }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs every task that falls
     * due by then.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The view must already be laid out, which setup().visible() does. Otherwise its width or
        // height is 0, and createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs does nothing if the folder already exists. The quality of 100 is ignored for PNG,
        // which is lossless.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/" + name + ".png");
    }
}

/*
 * Tests how the app finds and keeps its Bluetooth link to a BoardStandIn: picking a board on first
 * use, reconnecting a saved board, cancelling a scan, reading a WB10's info, and showing a banner
 * while the link is lost. Robolectric's shadows show whether an LE scan is running, which activity
 * was started, and which broadcasts were sent. Realtime polling runs on background threads, so one
 * test mixes real sleeps with looper idling.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.standin.BoardStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceLinkTest extends AppTestBase {

    /**
     * True while any LE scan callback is registered on the default adapter.
     */
    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void firstConnectThroughPickerOpensAppScreens() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        MainBluetoothActivity main = startFromSplash();
        // The paired-devices button starts the picker for a result, which is built by hand from
        // the captured intent.
        main.findViewById(R.id.button_PairedDevices).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        DiscoveredDevices picker = Robolectric.buildActivity(DiscoveredDevices.class, pick).setup().get();
        board.advertise();
        board.advertise();
        idle(1000);
        ListView list = picker.findViewById(R.id.discoveredDevices_list);
        // The board advertised twice but appears once, so repeated advertisements of one address
        // give one entry.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("THUP", result.getStringExtra("btDevName"));
        assertEquals(BOARD_ADDRESS, result.getStringExtra("btDevAddress"));

        // The picker's result is fed back to the main activity. The board advertises again so that
        // the reconnect scan finds it.
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), result);
        board.advertise();
        idle(1200);
        assertEquals(MyBLE.CONNECTED, MyBLE.myBleInfo.status);
        Intent screens = shadowOf(main).getNextStartedActivity();
        assertEquals(FragmentsScreen.class.getName(), screens.getComponent().getClassName());
        assertEquals("202400000054321", Preferences.userInfo.serialNumber);
        // The password is the serial from index 10 on: "202400000054321" gives "54321", as in
        // saveBoard.
        assertEquals("54321", Preferences.userInfo.correctPassword);
        assertEquals(BOARD_ADDRESS, Preferences.userInfo.btDevAdress);
        assertEquals("THUP", Preferences.userInfo.btDevName);
    }

    @Test
    public void returningUserReconnectsOnItsOwnAndPollsRealtime() throws Exception {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        board.speed = 100;
        board.rpm = 2500;
        FragmentsScreen screens = connectReturning(board);
        ImageView speedometer = screens.findViewById(R.id.frCruise_SpeedometerView);
        idle(100);
        Bitmap atRest = shown(speedometer).copy(Bitmap.Config.ARGB_8888, false);

        int polls = 0;
        // Polling runs on background threads, so real sleeps are paired with looper idling;
        // fifteen rounds of 70 ms give about a second, in which at least five "#R#" polls must
        // arrive.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(70);
            idle(70);
        }
        for (byte[] r : board.received) if (new String(r, StandardCharsets.UTF_8).equals("#R#")) polls++;
        assertTrue("polls: " + polls, polls >= 5);
        // The readings only need to come close to the board's 100 and 2500.
        assertTrue(VehicleParams.getValue(VehicleParams.PID_SPEED) > 60);
        assertTrue(VehicleParams.getValue(VehicleParams.PID_RPM) > 1500);
        assertFalse(atRest.sameAs(shown(speedometer)));

        ((BottomNavigationView) screens.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_Charts);
        idle(300);
        assertTrue(shown(screens.findViewById(R.id.frDash_fullImage)).getWidth() > 0);
    }

    @Test
    public void cancelStopsTheScan() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        saveBoard(board);
        MainBluetoothActivity main = startFromSplash();
        // The saved address starts a scan, and with no advertisement it keeps running until
        // cancelled.
        assertTrue(scanning());
        main.findViewById(R.id.cancelConnect).performClick();
        assertFalse(scanning());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_PairedDevices).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cancelConnect).getVisibility());
    }

    @Test
    public void wb10ReadyAfterInfoReadShowsItOnConfig() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP2");
        board.speed = 80;
        FragmentsScreen screens = connectReturning(board);
        idle(500);
        assertEquals(MyBLE.BLE_WB10, MyBLE.myBleInfo.version);
        // Only one broadcast carries canStartApp, so the WB10 info read is handled once.
        assertEquals("the info read is handled once", 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> i.getBooleanExtra("canStartApp", false)).count());
        assertTrue(VehicleParams.getValue(VehicleParams.PID_SPEED) > 60);
        ((BottomNavigationView) screens.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_Config);
        idle(300);
        // Each label has a prefix before its value, so only the end of the text is checked.
        assertTrue(((TextView) screens.findViewById(R.id.frConfig_TecInfo_SerialNumber)).getText().toString().endsWith("202400000054321"));
        assertTrue(((TextView) screens.findViewById(R.id.frConfig_TecInfo_FirmwareVersion)).getText().toString().endsWith("1.2.3"));
        assertTrue(((TextView) screens.findViewById(R.id.frConfig_TecInfo_PCBVersion)).getText().toString().endsWith("A"));
    }

    void linkLossBannerFollowsTheLink(int kind) {
        BoardStandIn board = new BoardStandIn(kind, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        View banner = screens.findViewById(R.id.fr_reconnecting);
        // Losing the link shows the banner and starts a new scan; the banner is hidden again, as
        // INVISIBLE, after the board advertises.
        board.dropLink();
        idle(100);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(scanning());
        board.advertise();
        idle(1200);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    /**
     * The same check is run for each board type.
     */
    @Test
    public void linkLossHm11() {
        linkLossBannerFollowsTheLink(BoardStandIn.HM11);
    }

    @Test
    public void linkLossWb10() {
        linkLossBannerFollowsTheLink(BoardStandIn.WB10);
    }
}

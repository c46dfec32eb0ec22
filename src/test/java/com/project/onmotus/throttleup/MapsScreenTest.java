/*
 * Drives the maps screen against a connected board through the test base helpers. Each map button
 * must store its index and colour, and the TC+ button must appear only after its licence flag is
 * set, then send its command. A touch on the left bar must send a map built by calcNewMap, but
 * only on a user map. The user map editor must hold each bar between the min and max tables and
 * never below the bar before it. calcNewMap and mapToPercent must agree at and between six
 * reference tables. The tests share static state in Preferences.config, LicensesManager.hwLicenses
 * and FragmentsScreen.calculatedNewMap, so each test sets what it reads.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.client.LicensesManager;

import org.junit.Test;

public class MapsScreenTest extends AppTestBase {

    /**
     * Reference tables (min, eco, original, sport, Ssport, max) that the checks compare against
     * over indices 0 to 12; the editor's twelve bars correspond to indices 1 to 12.
     */
    static final FragmentsScreen.maps MAPS = FragmentsScreen.myMaps;

    @Test
    public void mapButtonsSelectTheMapAndTcPlusFollowsItsLicence() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        tab(screens, R.id.action_Maps);
        // Before any licence flag is set, the TC+ button starts hidden.
        assertEquals(View.INVISIBLE, screens.findViewById(R.id.frMaps_TCplus).getVisibility());
        // The order matters: a button's position is the index expected in actMapValue and in
        // map_colors, so Eco is 0 and User1 is 5.
        int[] buttons = {R.id.frMaps_ButtonEco, R.id.frMaps_ButtonOriginal, R.id.frMaps_ButtonSport,
                R.id.frMaps_ButtonSSport, R.id.frMaps_ButtonUser2, R.id.frMaps_ButtonUser1};
        for (int map = 0; map < buttons.length; map++) {
            click(screens, buttons[map]);
            assertEquals(map, Preferences.config.actMapValue);
            assertEquals(MainBluetoothActivity.map_colors[map], Preferences.config.mapColor);
        }
        // The loop ends on User1, so only its edit button shows.
        assertEquals(View.VISIBLE, screens.findViewById(R.id.frMaps_User1_edit).getVisibility());
        assertEquals(View.INVISIBLE, screens.findViewById(R.id.frMaps_User2_edit).getVisibility());

        LicensesManager.hwLicenses.tcplus = true;
        // Setting the flag alone does not change the view; the screen shows the button only after
        // leaving the tab and coming back.
        tab(screens, R.id.action_Config);
        tab(screens, R.id.action_Maps);
        assertEquals(View.VISIBLE, screens.findViewById(R.id.frMaps_TCplus).getVisibility());
        click(screens, R.id.frMaps_TCplus);
        assertTrue(received(board, "#$TC$#"));
    }

    /**
     * Sends one ACTION_DOWN at x 5 and at the given fraction of the bar's height from its top; for
     * example, 0.25 on a 400 px bar touches y 100.
     */
    static void touchBar(FragmentsScreen screens, float fromTop) {
        View bar = screens.findViewById(R.id.frMaps_leftBar);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * fromTop, 0));
        idle(100);
    }

    @Test
    public void draggingTheBarOnAUserMapSendsTheComputedMap() throws Exception {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        tab(screens, R.id.action_Maps);
        click(screens, R.id.frMaps_ButtonOriginal);
        Thread.sleep(250);
        // The baseline is taken after the pause, so anything the button click sent is not counted
        // against the touch.
        int sent = board.received.size();
        touchBar(screens, 0.25f);
        // Status polls can arrive during the touch; subtracting them leaves only what the touch
        // itself sent.
        assertEquals(sent, board.received.size() - countPolls(board, sent));   // not a user map: nothing

        click(screens, R.id.frMaps_ButtonUser1);
        tab(screens, R.id.action_Cruise);
        tab(screens, R.id.action_Maps);
        Thread.sleep(250);
        touchBar(screens, 0.25f);
        // A touch a quarter of the way down is expected to mean 75 percent, so calcNewMap(75)
        // rebuilds the map the screen should have sent to slot 5, the User1 slot.
        FragmentsScreen.calcNewMap(75);
        assertArrayEquals(FragmentsScreen.calculatedNewMap, board.maps[5]);
        assertArrayEquals(board.maps[5], Preferences.config.actMapArray);
        // Rounding map entries to integers lets the read-back percent miss 75 by up to 2.
        assertEquals(75, FragmentsScreen.mapToPercent(), 2);
    }

    /**
     * Counts messages from index from onward that are exactly three bytes long and start with '#',
     * the shape treated here as a poll.
     */
    static int countPolls(BoardStandIn board, int from) {
        int n = 0;
        for (int i = from; i < board.received.size(); i++) if (board.received.get(i)[0] == '#' && board.received.get(i).length == 3) n++;
        return n;
    }

    @Test
    public void userMapEditorKeepsBarsRisingWithinLimitsAndSends() {
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        FragmentsScreen screens = connectReturning(board);
        tab(screens, R.id.action_Maps);
        click(screens, R.id.frMaps_ButtonUser1);
        click(screens, R.id.frMaps_User1_edit);
        Dialog dialog = latestDialog();
        SeekBar[] bars = new SeekBar[12];
        int[] ids = {R.id.pers_seekbar1, R.id.pers_seekbar2, R.id.pers_seekbar3, R.id.pers_seekbar4, R.id.pers_seekbar5,
                R.id.pers_seekbar6, R.id.pers_seekbar7, R.id.pers_seekbar8, R.id.pers_seekbar9, R.id.pers_seekbar10,
                R.id.pers_seekbar11, R.id.pers_seekbar12};
        for (int i = 0; i < 12; i++) bars[i] = dialog.findViewById(ids[i]);

        // A value 5 below the previous bar is raised back to that bar's value.
        bars[5].setProgress(bars[4].getProgress() - 5);
        assertEquals(bars[4].getProgress(), bars[5].getProgress());
        // The first bar cannot drop under entry 1 of the min table.
        bars[0].setProgress(0);
        assertEquals(MAPS.min[1], bars[0].getProgress());
        // Each bar is capped at its own max entry, and the order stays non-decreasing after the
        // caps.
        for (int i = 11; i >= 0; i--) bars[i].setProgress(100);
        for (int i = 0; i < 12; i++) assertEquals(MAPS.max[i + 1], bars[i].getProgress());
        for (int i = 1; i < 12; i++) assertFalse(bars[i].getProgress() < bars[i - 1].getProgress());

        dialog.findViewById(R.id.personalRemoveIcon).performClick();
        for (int i = 0; i < 12; i++) assertEquals(MAPS.original[i + 1], bars[i].getProgress());
        bars[11].setProgress(95);
        dialog.findViewById(R.id.pers_buttonOk).performClick();
        idle(100);
        // Entry 12 is the twelfth bar; entry 0 has no bar, so it keeps the original table's value.
        int[] expected = MAPS.original.clone();
        expected[12] = 95;
        assertArrayEquals(expected, board.maps[5]);
    }

    @Test
    public void calcNewMapAndMapToPercentAtAndBetweenSteps() {
        // Steps pair with tables: 0 gives min, 10 eco, 30 original, 50 sport, 70 Ssport and 100
        // max, and each table must read back as exactly its step.
        float[] steps = {0, 10, 30, 50, 70, 100};
        int[][] tables = {MAPS.min, MAPS.eco, MAPS.original, MAPS.sport, MAPS.Ssport, MAPS.max};
        for (int s = 0; s < steps.length; s++) {
            FragmentsScreen.calcNewMap(steps[s]);
            assertArrayEquals(tables[s], FragmentsScreen.calculatedNewMap);
            Preferences.config.actMapArray = tables[s].clone();
            assertEquals((int) steps[s], FragmentsScreen.mapToPercent());
        }
        // 20 lies halfway between the eco step (10) and the original step (30), so each entry is
        // eco plus half the gap, rounded; eco 40 and original 50 give 45.
        FragmentsScreen.calcNewMap(20);
        for (int i = 0; i < 13; i++)
            assertEquals(MAPS.eco[i] + Math.round((MAPS.original[i] - MAPS.eco[i]) * 0.5f), FragmentsScreen.calculatedNewMap[i]);
        // Between steps, percent to map to percent holds within 2.
        for (int p : new int[]{5, 20, 40, 60, 85}) {
            FragmentsScreen.calcNewMap(p);
            Preferences.config.actMapArray = FragmentsScreen.calculatedNewMap.clone();
            assertEquals(p, FragmentsScreen.mapToPercent(), 2);
        }
        Preferences.config.actMapArray[7] = MAPS.max[7] + 20;   // beyond max: held at 100
        assertEquals(100, FragmentsScreen.mapToPercent());
    }
}

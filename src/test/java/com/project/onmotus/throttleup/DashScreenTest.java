/*
 * Tests the dashboard tab, where the gauges are drawn into the single image frDash_fullImage. The
 * fixed screen size and native graphics mode make that bitmap real, so tests can compare frames
 * and count pixels. DashFragment keeps the gauges in the static dashGauge array and their areas in
 * rect. Settings are written to shared preferences before connecting, under keys such as
 * dashGauge2min, so the gauges start with them. The tests set board values, idle long enough for
 * the realtime reading to be drawn, and then check the gauges' fields or their pixels.
 */
package com.project.onmotus.throttleup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.client.LicensesManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashScreenTest extends AppTestBase {

    /**
     * Every gauge is drawn into this one bitmap, so it holds the whole dashboard.
     */
    static Bitmap shown(FragmentsScreen s) {
        return ((BitmapDrawable) ((ImageView) s.findViewById(R.id.frDash_fullImage)).getDrawable()).getBitmap();
    }

    /**
     * A DOWN event at the gauge's centre comes first because performLongClick carries no position.
     * The fragment takes the gauge from that touch.
     */
    static Dialog longPressGauge(FragmentsScreen screens, int gauge) {
        DashFragment dash = (DashFragment) screens.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View image = screens.findViewById(R.id.frDash_fullImage);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                dash.rect[gauge].exactCenterX(), dash.rect[gauge].exactCenterY(), 0));
        image.performLongClick();
        return latestDialog();
    }

    @Test
    public void gaugesDrawInEachStyleBehindTheLicenceOverlay() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("dashGauge1style", DashFragment.GAUGE_PONTEIRO).putInt("dashGauge2style", DashFragment.GAUGE_DIGITAL).commit();
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        board.rpm = 0;
        FragmentsScreen screens = connectReturning(board);
        tab(screens, R.id.action_Charts);
        // Without the second-parameters licence, the overlay covers the gauges.
        assertEquals(View.VISIBLE, screens.findViewById(R.id.frDash_HabilBlur).getVisibility());
        // The frame is copied, so the comparison below is made against the frame as it looked at
        // rest.
        Bitmap idleGauges = shown(screens).copy(Bitmap.Config.ARGB_8888, false);
        board.rpm = 6000;
        board.temp = 120;
        idle(1000);
        assertFalse(idleGauges.sameAs(shown(screens)));
        assertEquals(DashFragment.GAUGE_PONTEIRO, DashFragment.dashGauge[1].style);
        assertEquals(DashFragment.GAUGE_DIGITAL, DashFragment.dashGauge[2].style);

        // The overlay is checked again only after leaving the tab and opening it again.
        LicensesManager.hwLicenses.secondparameters = true;
        tab(screens, R.id.action_Cruise);
        tab(screens, R.id.action_Charts);
        assertEquals(View.INVISIBLE, screens.findViewById(R.id.frDash_HabilBlur).getVisibility());
    }

    @Test
    public void longPressEditsAGaugeSavedForTheNextStart() {
        FragmentsScreen screens = connectReturning(new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP"));
        tab(screens, R.id.action_Charts);
        Dialog dialog = longPressGauge(screens, 0);
        ((AppCompatSpinner) dialog.findViewById(R.id.frDashConfig_spinChannel)).setSelection(VehicleParams.PID_RPM);
        ((AppCompatSpinner) dialog.findViewById(R.id.frDashConfig_spinType)).setSelection(DashFragment.GAUGE_DIGITAL);
        // Runs the spinners' selection callbacks, which are posted to the looper.
        idle(0);
        dialog.findViewById(R.id.frDashConfig_alarmSwitch).performClick();
        ((SeekBar) dialog.findViewById(R.id.frDashConfig_seekAlarm)).setProgress(60);
        // Alarm progress 60 is a percentage of the RPM range 0..8000, so the label shows 4800.0.
        assertEquals(screens.getString(R.string.dialog_sub_editGauge_alarmStart) + "4800.0",
                ((TextView) dialog.findViewById(R.id.frDashConfig_textAlarm)).getText().toString());
        dialog.findViewById(R.id.frDashConfig_buttonOK).performClick();

        tab(screens, R.id.action_Cruise);
        // Overwriting the pid in memory and reopening the tab shows that the gauge is loaded from
        // what OK saved: RPM comes back.
        DashFragment.dashGauge[0].pid = VehicleParams.PID_SPEED;
        tab(screens, R.id.action_Charts);
        assertEquals(VehicleParams.PID_RPM, DashFragment.dashGauge[0].pid);
        assertEquals(DashFragment.GAUGE_DIGITAL, DashFragment.dashGauge[0].style);
        // The max is 8000 for RPM, and the alarm is stored as the percentage 60.
        assertEquals(8000f, DashFragment.dashGauge[0].max, 0);
        assertEquals(60f, DashFragment.dashGauge[0].alarm, 0);

        dialog = longPressGauge(screens, 0);
        assertTrue(((SeekBar) dialog.findViewById(R.id.frDashConfig_seekAlarm)).isEnabled());
        dialog.findViewById(R.id.frDashConfig_alarmSwitch).performClick();
        dialog.findViewById(R.id.frDashConfig_buttonOK).performClick();
        assertEquals(0f, DashFragment.dashGauge[0].alarm, 0);   // switched off: no alarm

        dialog = longPressGauge(screens, 0);
        ((EditText) dialog.findViewById(R.id.frDashConfig_inputMax)).setText("");
        dialog.findViewById(R.id.frDashConfig_buttonOK).performClick();   // a cleared field keeps the range
        assertEquals(8000f, DashFragment.dashGauge[0].max, 0);
    }

    /** Pixels of exactly this colour in a gauge's rect, or in its left half only. */
    static int pixels(FragmentsScreen s, int gauge, int color, boolean leftHalf) {
        // The x range stops before centerX when leftHalf is set; only exact colour matches are
        // counted.
        Rect r = ((DashFragment) s.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).rect[gauge];
        Bitmap b = shown(s);
        int n = 0;
        for (int x = r.left; x < (leftHalf ? r.centerX() : r.right); x++)
            for (int y = r.top; y < r.bottom; y++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void aRangeAboveZeroPlacesAlarmArcAndNeedleFromItsMinimum() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("dashGauge2min", 80).putFloat("dashGauge2alarm", 50)                 // temperature 80..120
                .putInt("dashGauge3style", DashFragment.GAUGE_PONTEIRO).putFloat("dashGauge3min", 50).commit();   // pedal 50..100
        BoardStandIn board = new BoardStandIn(BoardStandIn.WB10, BOARD_ADDRESS, "THUP");
        board.temp = 90;
        board.pedal = 50;
        FragmentsScreen screens = connectReturning(board);
        tab(screens, R.id.action_Charts);
        idle(1000);
        int alarm = Color.parseColor("#800000");
        // Temperature 90 in the range 80..120 is (90-80)/40, a quarter of the way, under the 50 %
        // alarm, so no alarm pixels are drawn.
        assertEquals(0, pixels(screens, 2, alarm, false));            // a quarter of the range: under the alarm
        int quarterArc = pixels(screens, 2, Color.CYAN, false);
        int needleLeft = pixels(screens, 3, Color.RED, true);
        // Pedal 50 is the minimum of 50..100, so the needle sits lower left: more of its red lies
        // in the left half than in the right.
        assertTrue(needleLeft > pixels(screens, 3, Color.RED, false) - needleLeft);   // at the minimum: lower left

        board.temp = 100;
        idle(1000);
        // Temperature 100 is half the range, so the cyan arc grows.
        assertTrue(pixels(screens, 2, Color.CYAN, false) > quarterArc);
        board.temp = 110;
        idle(1000);
        // Temperature 110 is three quarters of the range, past the 50 % alarm, so the alarm colour
        // appears.
        assertTrue(pixels(screens, 2, alarm, false) > 0);
    }
}

/*
 * Runs the map-selection screen: taps pick a preset or user map over BLE, dragging the side bar
 * rescales the active user map, and a dialog edits the 12 points of a user map. Map buttons send
 * REQUEST_CHANGEMAPTO with a one-byte code, while bar drags and the dialog's OK send a 13-byte
 * REQUEST_SET_NEWMAP. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * reads Preferences.config to refresh the edit buttons, the valet tint and the bar picture when a
 * new config or map arrives. The receiver uses view fields that onCreateView assigns, and the bar
 * shares FragmentsScreen.calculatedNewMap with FragmentsScreen.calcNewMap.
 */
package com.project.onmotus.throttleup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mmin18.widget.RealtimeBlurView;
import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.client.LicensesManager;
import com.skydoves.colorpickerview.ColorPickerView;

import java.util.Objects;

public class MapsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "MainBluetoothActivityy";

    /**
     * Activity captured in onCreate; the receiver is registered and unregistered on this same
     * object, and it also hosts the edit dialog.
     */
    Context context;

    ImageView buttonSSport, buttonSport, buttonOriginal, buttonEco;
    ImageView buttonUser1, buttonUser2, buttonUser1Adjust, buttonUser2Adjust, buttonValetMode, buttonTCplus;
    ImageView leftBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the Activity here lets onDestroy unregister from the Context that did the
        // registering.
        context = getActivity();
        IntentFilter filter = new IntentFilter();
        filter.addAction("service.to.fragment.transfer");

        // From here on, every broadcast with action "service.to.fragment.transfer" reaches
        // broadcastReceiver until onDestroy.
        context.registerReceiver(broadcastReceiver, filter);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    // Pairs with the registration in onCreate; unregistering a receiver that was never registered
    // throws IllegalArgumentException.
    context.unregisterReceiver(broadcastReceiver);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();


    }

    @Override
    public void onClick(View v) {
        // Each map button sends REQUEST_CHANGEMAPTO with its own single code byte; both edit
        // buttons open the same editor dialog.
        switch (v.getId()){
            case R.id.frMaps_User1_edit:
            case R.id.frMaps_User2_edit:
                editPersonalMode(context);
            break;

            case R.id.frMaps_ButtonSport:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{22});
            break;

            case R.id.frMaps_ButtonEco:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{20});
            break;

            case R.id.frMaps_ButtonSSport:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{23});
            break;

            case R.id.frMaps_ButtonOriginal:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{21});
            break;

            case R.id.frMaps_ButtonUser1:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{25});
            break;

            case R.id.frMaps_ButtonUser2:
                MyBLE.requestBLE(BLEprocess.REQUEST_CHANGEMAPTO, new byte[]{24});
            break;

            case R.id.frMaps_ValetMode:
                // Valet mode toggling is handed to FragmentsScreen rather than sent from here.
                FragmentsScreen.changeLimitedMode(getContext());
            break;

            case R.id.frMaps_TCplus:
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_TCPLUS, new byte[]{25});
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // Long-pressing either user-map button opens the same editor as the edit buttons.
        switch (v.getId()){
            case R.id.frMaps_ButtonUser1:
            case R.id.frMaps_ButtonUser2:
                editPersonalMode(context);
            break;
        }

        // Returning false leaves the long press unconsumed, so lifting the finger also runs
        // onClick and sends that button's map change.
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // The bar drag starts from a copy of the active map array, so calcNewMap's writes to
        // calculatedNewMap do not change Preferences.config.actMapArray itself.
        FragmentsScreen.calculatedNewMap = Preferences.config.actMapArray.clone();

        buttonSSport = view.findViewById(R.id.frMaps_ButtonSSport);
        buttonSSport.setOnClickListener(this);

        buttonSport = view.findViewById(R.id.frMaps_ButtonSport);
        buttonSport.setOnClickListener(this);

        buttonOriginal = view.findViewById(R.id.frMaps_ButtonOriginal);
        buttonOriginal.setOnClickListener(this);

        buttonEco = view.findViewById(R.id.frMaps_ButtonEco);
        buttonEco.setOnClickListener(this);

        buttonUser1 = view.findViewById(R.id.frMaps_ButtonUser1);
        buttonUser1.setOnClickListener(this);
        buttonUser1.setOnLongClickListener(this);

        buttonUser2 = view.findViewById(R.id.frMaps_ButtonUser2);
        buttonUser2.setOnClickListener(this);
        buttonUser2.setOnLongClickListener(this);

        buttonUser1Adjust = view.findViewById(R.id.frMaps_User1_edit);
        buttonUser1Adjust.setOnClickListener(this);
        // Only one edit button is shown at a time: user 1's when actMapValue is 5, user 2's when
        // it is 4; the receiver reapplies the same rule.
        buttonUser1Adjust.setVisibility(Preferences.config.actMapValue == 0x5 ? View.VISIBLE : View.INVISIBLE);

        buttonUser2Adjust = view.findViewById(R.id.frMaps_User2_edit);
        buttonUser2Adjust.setOnClickListener(this);
        buttonUser2Adjust.setVisibility(Preferences.config.actMapValue == 0x4 ? View.VISIBLE : View.INVISIBLE);

        buttonValetMode = view.findViewById(R.id.frMaps_ValetMode);
        buttonValetMode.setOnClickListener(this);

        buttonTCplus = view.findViewById(R.id.frMaps_TCplus);
        buttonTCplus.setOnClickListener(this);
        // The TC+ button is shown only when the hardware license has tcplus set.
        buttonTCplus.setVisibility(LicensesManager.hwLicenses.tcplus ? View.VISIBLE : View.INVISIBLE);

        leftBar = view.findViewById(R.id.frMaps_leftBar);
        leftBar.setOnTouchListener((view1, event) -> {

            int action = event.getAction();

            // The touch Y is clamped to 0..bar height so that touches above or below the bar still
            // map to the ends of the scale.
            int currentPercent = (int) event.getY();
            currentPercent = Math.max(currentPercent, 0);
            currentPercent = Math.min(currentPercent, leftBar.getHeight());

            // Drags act only while a user map is active (actMapValue above 3), and only on DOWN
            // and MOVE events, so lifting the finger sends nothing.
            if (Preferences.config.actMapValue > 3 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
                // Percent counts up from the bottom: with a 400 px bar, y=100 gives (1-0.25)*100 =
                // 75, and y=400 gives 0, which the next line raises to 5.
                int percent = (int) ((1 - (float) currentPercent / leftBar.getHeight()) * 100);
                percent = Math.max(percent, 5);
                // A send happens only when the value enters a new 5% band and more than 200 ms
                // have passed: going from 72 to 74 stays in band 14 and sends nothing, while 75
                // enters band 15 and sends.
                if (percent / 5 != oldPercent / 5 && (oldTime + 200 < System.currentTimeMillis())) {
                    oldTime = System.currentTimeMillis();
                    FragmentsScreen.calcNewMap(percent);
                    // The first 13 entries of calculatedNewMap are packed into bytes; the (byte)
                    // cast keeps only the low 8 bits of each.
                    byte[] newMap = new byte[13];
                    for (int i = 0; i < 13; i++) {
                        newMap[i] = (byte) FragmentsScreen.calculatedNewMap[i];
                    }

                    MyBLE.requestBLE(BLEprocess.REQUEST_SET_NEWMAP, newMap);
                    oldPercent = percent;
                }
            }

            // Consuming every event keeps MOVE events arriving for this view even when nothing is
            // sent.
            return true;

        });

        // drawLeftBar sizes its bitmap from the drawable's intrinsic size, not the view's, so it
        // can run before layout.
        drawLeftBar();


        RealtimeBlurView ibv = view.findViewById(R.id.frMaps_HabilBlur);
        // The blur overlay is hidden for BLE version 1, or for version 2 with the mapedit license;
        // in every other case it keeps its layout visibility.
        if (MyBLE.myBleInfo.version == 1) {
            ibv.setVisibility(View.INVISIBLE);
        } else if (LicensesManager.hwLicenses.mapedit && MyBLE.myBleInfo.version == 2) {
            ibv.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    /**
     * Both throttle values are set when the fragment is built, so the first drag can send only
     * after 200 ms have passed since construction.
     */
    int oldPercent = FragmentsScreen.percent;
    long oldTime = System.currentTimeMillis();

    /**
     * Draws the user map as a filled area: 12 points spread over 11 equal gaps, with values 0..100
     * scaled to full height. With width 220 and height 200, point i sits at x=20*i, and a value of
     * 50 is drawn at y=100. heights needs at least 12 entries, and width and height must be
     * positive or Bitmap.createBitmap throws.
     */
    public Bitmap createChart(float width, float height, int[] heights) {
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap resultBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        Path mPath = new Path();
        float xScale = width / 11f;
        float yScale = height / 100.0f;

        mPath.moveTo(0, height);
        for (int i = 0; i < 12; ++i) {
            mPath.lineTo(i * xScale, height - heights[i] * yScale);
        }
        // Extends the outline to the right edge at the last value, then closes it along the bottom
        // so the fill ends at the baseline.
        mPath.lineTo(width, height - heights[heights.length - 1] * yScale);
        mPath.lineTo(width, height);
        mPath.lineTo(0, height);

        int mapRed = Color.red(Preferences.config.mapColor);
        int mapGreen = Color.green(Preferences.config.mapColor);
        int mapBlue = Color.blue(Preferences.config.mapColor);

        // Vertical fade from the opaque map color at the top through alpha 200 and 150 to 30 at
        // the bottom; passing null positions spaces the four colors evenly.
        int[] MyColors = {
                Preferences.config.mapColor,
                Color.argb(200, mapRed, mapGreen, mapBlue),
                Color.argb(150, mapRed, mapGreen, mapBlue),
                Color.argb(30, mapRed, mapGreen, mapBlue)
        };

        Shader fillShader = new LinearGradient(
                0, 0,
                0, height, MyColors, null,
                Shader.TileMode.MIRROR);

        // With a shader set, the fill colors come from the gradient, so the color set below
        // contributes only its alpha.
        drawPaint.setShader(fillShader);

        // Set the paint color to blue
        drawPaint.setColor(Color.BLUE);
        // Set paint fill style
        drawPaint.setStyle(Paint.Style.FILL);

        // Finally, draw the path to the canvas
        canvas.drawPath(mPath, drawPaint);

        return resultBitmap;
    }

    /**
     * Renders the bar at the drawable's intrinsic size: a gradient fill from the current level
     * down to the bottom, a grey outline of the whole bar and, while a user map is active, a
     * handle at the level.
     */
    void drawLeftBar() {
        Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float width = leftBar.getDrawable().getIntrinsicWidth();
        float height = leftBar.getDrawable().getIntrinsicHeight();
        float border = width / 60;
        float radius = width / 10;
        // A negative left edge pushes the rounded rectangles partly past the bitmap, so only the
        // right corners show rounded.
        float left = -width / 5f;
        float right = width - border;
        // The fill top comes from FragmentsScreen.mapToPercent(): with height 500 and 60%, upper =
        // 500*(1-0.6) = 200.
        float upper = height * (1 - FragmentsScreen.mapToPercent() / 100.0f);
        float lower = height - border;
        Bitmap resultBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        // The horizontal gradient runs from transparent at the left to the map color at the right.
        Shader fillShader = new LinearGradient(left, border, right, border, 0x00000000, Preferences.config.mapColor, Shader.TileMode.MIRROR);

        drawPaint.setShader(fillShader);
        drawPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(left, upper, right, lower, radius, radius, drawPaint);

        // reset clears the gradient shader, so the outline draws in plain grey.
        drawPaint.reset();

        drawPaint.setColor(0xffcccccc);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeWidth(border);
        canvas.drawRoundRect(left, border, right, lower, radius, radius, drawPaint);

        // The handle is 2*radius tall, starts at the fill level, and gets a filled body and then a
        // grey border.
        if (Preferences.config.actMapValue > 3) {
            drawPaint.setColor(Preferences.config.mapColor);
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(left, upper, right, upper + 2 * radius, radius, radius, drawPaint);

            drawPaint.setColor(0xffcccccc);
            drawPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(left, upper, right, upper + 2 * radius, radius, radius, drawPaint);
        }

        // The bar image is replaced each time drawLeftBar runs, which the receiver does on every
        // new map.
        leftBar.setImageBitmap(resultBitmap);

    }


    /**
     * A broadcast may carry both extras; newConfig refreshes only the edit buttons and the valet
     * tint, and newMap also redraws the bar.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getBooleanExtra("newConfig", false)) {


                buttonUser1Adjust.setVisibility(Preferences.config.actMapValue == 0x5 ? View.VISIBLE : View.INVISIBLE);
                buttonUser2Adjust.setVisibility(Preferences.config.actMapValue == 0x4 ? View.VISIBLE : View.INVISIBLE);

                // The valet button is red while torque limiting is enabled and light grey
                // otherwise.
                buttonValetMode.setColorFilter(Preferences.config.torqueLimitEnable ? Color.RED : Color.LTGRAY);
            }

            if (intent.getBooleanExtra("newMap", false)) {

                buttonUser1Adjust.setVisibility(Preferences.config.actMapValue == 0x5 ? View.VISIBLE : View.INVISIBLE);
                buttonUser2Adjust.setVisibility(Preferences.config.actMapValue == 0x4 ? View.VISIBLE : View.INVISIBLE);

                buttonValetMode.setColorFilter(Preferences.config.torqueLimitEnable ? Color.RED : Color.LTGRAY);

                drawLeftBar();
            }


        }
    };

    /**
     * Builds the user-map editor: twelve seek bars start from actMapArray[1..12], with entry 0
     * left out, and every change reapplies the limits and redraws the chart. OK sends the bars as
     * a new map, Cancel only closes, and the delete icon loads the original map values.
     */
    public void editPersonalMode(Context context) {
        final Dialog dialog = new Dialog(context);
        // Shared by every listener and by the posted chart draws; it always holds the latest
        // clamped bar values.
        final int[] points = new int[12];
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.config_usermap);

        final ImageView personalChart = dialog.findViewById(R.id.personalChart);
        ConstraintLayout personalSeekbars = dialog.findViewById(R.id.personalSeekbars);
        ColorPickerView pickerView = dialog.findViewById(R.id.personalPicker);

        final SeekBar[] bars = {
                dialog.findViewById(R.id.pers_seekbar1),
                dialog.findViewById(R.id.pers_seekbar2),
                dialog.findViewById(R.id.pers_seekbar3),
                dialog.findViewById(R.id.pers_seekbar4),
                dialog.findViewById(R.id.pers_seekbar5),
                dialog.findViewById(R.id.pers_seekbar6),
                dialog.findViewById(R.id.pers_seekbar7),
                dialog.findViewById(R.id.pers_seekbar8),
                dialog.findViewById(R.id.pers_seekbar9),
                dialog.findViewById(R.id.pers_seekbar10),
                dialog.findViewById(R.id.pers_seekbar11),
                dialog.findViewById(R.id.pers_seekbar12),
        };

        for (int i = 0; i < 12; ++i) {
            bars[i].setProgress(Preferences.config.actMapArray[i + 1]);
        }

        for (int i = 0; i < 12; ++i) {
            final int finalI = i;
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    // Keeps the curve non-decreasing: a bar is held between its neighbours, so if
                    // bar 3 reads 40 and bar 4 is dragged to 35, bar 4 is set back to 40.
                    if (finalI > 0 && bars[finalI].getProgress() < bars[finalI - 1].getProgress()) {
                        bars[finalI].setProgress(bars[finalI - 1].getProgress());
                    }

                    if (finalI < 11 && bars[finalI].getProgress() > bars[finalI + 1].getProgress()) {
                        bars[finalI].setProgress(bars[finalI + 1].getProgress());
                    }

                    // Every bar is then clamped to myMaps' min and max at index j+1, the same
                    // offset the bars use in actMapArray.
                    for (int j = 0; j < 12; ++j) {
                        if (bars[j].getProgress() > FragmentsScreen.myMaps.max[j + 1]) {
                            // setProgress re-enters this listener when the value changes, and the
                            // nested runs stop once no bar moves.
                            bars[j].setProgress(FragmentsScreen.myMaps.max[j + 1]);
                        } else if (bars[j].getProgress() < FragmentsScreen.myMaps.min[j + 1]) {
                            bars[j].setProgress(FragmentsScreen.myMaps.min[j + 1]);
                        }
                    }

                    for (int j = 0; j < 12; ++j) {
                        points[j] = bars[j].getProgress();
                    }

                    // The chart redraw is posted to the chart view instead of drawn here, using
                    // the chart's current width and height.
                    personalChart.post(() -> personalChart.setImageBitmap(createChart(personalChart.getWidth(), personalChart.getHeight(), points)));

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        // Draws the initial curve before any bar is touched.
        for (int i = 0; i < 12; ++i) points[i] = bars[i].getProgress();
        personalChart.post(() -> personalChart.setImageBitmap(createChart(personalChart.getWidth(), personalChart.getHeight(), points)));

        final ImageView pickerIcon = dialog.findViewById(R.id.personalPickerIcon);
        // Switches between the colour picker and the seek bars with their chart, and swaps the
        // icon to match the view that the next tap will open.
        pickerIcon.setOnClickListener(v -> {
            if (pickerView.getVisibility() == View.INVISIBLE) {
                pickerView.setVisibility(View.VISIBLE);
                personalSeekbars.setVisibility(View.INVISIBLE);
                personalChart.setVisibility(View.INVISIBLE);
                pickerIcon.setImageResource(R.drawable.ic_editmap);
            } else {
                pickerView.setVisibility(View.INVISIBLE);
                personalSeekbars.setVisibility(View.VISIBLE);
                personalChart.setVisibility(View.VISIBLE);
                pickerIcon.setImageResource(R.drawable.ic_pickcolor);
            }
        });

        Button dialogButtonOk = dialog.findViewById(R.id.pers_buttonOk);
        dialogButtonOk.setOnClickListener(v -> {

            byte[] newMap = new byte[13];
            // Byte 0 is sent as 0 and bytes 1..12 carry the bars, matching the offset used to fill
            // them from actMapArray.
            newMap[0] = 0;
            for (int i = 1; i < 13; ++i) {
                newMap[i] = (byte) bars[i - 1].getProgress();
            }

            MyBLE.requestBLE(BLEprocess.REQUEST_SET_NEWMAP, newMap);

            dialog.dismiss();
        });

        Button dialogButtonCancel = dialog.findViewById(R.id.pers_buttonCancel);
        dialogButtonCancel.setOnClickListener(v -> dialog.dismiss());

        final ImageView deleteIcon = dialog.findViewById(R.id.personalRemoveIcon);
        // Loads the original map into the bars; each setProgress runs that bar's listener, which
        // reapplies the limits and redraws the chart.
        deleteIcon.setOnClickListener(v -> {
            for (int i = 1; i < 13; ++i) {
                bars[i - 1].setProgress(FragmentsScreen.myMaps.original[i]);
            }
        });

        // The dialog is pinned to the bottom of the screen at full width; requireNonNull throws if
        // the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_dialog);

        dialog.show();

    }


}

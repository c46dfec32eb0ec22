/*
 * Shows eight configurable vehicle gauges in one ImageView and repaints them into a fresh bitmap
 * every 100 ms. Each gauge's channel, range, alarm percentage and style live in the static
 * dashGauge array. onCreate loads that array from default SharedPreferences, and the edit dialog's
 * OK button writes it back. onCreateView wires the touch and long-press listeners.
 * calcInitialDimensions then waits for the image to be measured and lays out the square slots in
 * rect, and manageScreen draws one gauge per laid-out slot through manageGaugeToDraw. A touch-down
 * stores the finger position, so a following long press opens editGauge for the slot under it.
 */
package com.project.onmotus.throttleup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.color.MaterialColors;
import com.project.onmotus.throttleup.client.LicensesManager;

public class DashFragment extends Fragment implements View.OnLongClickListener {
    private static final String TAG = "MainBluetoothActivity";
    /**
     * Default min and max for each channel, indexed by pid. They are used when no range is saved
     * and whenever the dialog switches to a new channel.
     */
    public static final tab presetTable = new tab();
    /**
     * Static, so it is shared by every instance. onCreate replaces all eight entries with fresh
     * objects before loading the saved values.
     */
    public static DashboardGaugeInfo[] dashGauge = new DashboardGaugeInfo[8];
    Context context;
    ImageView fullImage;
    /**
     * Zero means the image has not been measured yet. calcInitialDimensions keeps deferring and
     * manageScreen draws nothing until both sizes are non-zero.
     */
    int fullImageW = 0;
    int fullImageH = 0;

    Runnable mTicker;

    /**
     * Slot bounds in fullImage pixel coordinates. Slot i always shows dashGauge[i] and is also the
     * hit area for the long press that edits it.
     */
    Rect[] rect = new Rect[8];
    /**
     * Rows in portrait or columns in landscape, each holding two gauges. Slots 4 and 5 are laid
     * out and drawn only when this exceeds 2, and slots 6 and 7 only when it exceeds 3.
     */
    int maxLines = 0;
    /**
     * GAUGE_CIRCULAR has no initializer, so it is 0. The three styles are therefore 0, 1 and 2,
     * the same numbers the dialog stores straight from the style spinner position.
     */
    static int GAUGE_CIRCULAR, GAUGE_PONTEIRO = 1, GAUGE_DIGITAL = 2;
    /**
     * A Handler built without a Looper posts to the looper of the thread that constructs the
     * fragment, which is where mTicker runs.
     */
    final Handler mHandler = new Handler();

    /**
     * Position of the most recent touch-down, relative to fullImage; onLongClick reads it.
     */
    int lastX = 0,lastY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The Rect objects must exist before calcInitialDimensions calls set on them, and every
        // gauge starts from the class defaults until loadDashboardConfig overwrites it.
        for(int i = 0; i < 8; i++) {
            rect[i] = new Rect();
            dashGauge[i] = new DashboardGaugeInfo();
        }
        loadDashboardConfig();
    }

    /**
     * Keys are "dashGauge" plus the slot index plus a field name, e.g. slot 3's minimum is
     * "dashGauge3min". Each pid is read before its range because the range defaults come from
     * presetTable at that pid, so a stored pid must be a valid index into its 14 entries.
     */
    public void loadDashboardConfig() {
        Log.i(TAG,"load Dashboard Config");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dashGauge[0].pid = prefs.getInt("dashGauge0pid", VehicleParams.PID_SPEED);
        dashGauge[1].pid = prefs.getInt("dashGauge1pid", VehicleParams.PID_RPM);
        dashGauge[2].pid = prefs.getInt("dashGauge2pid", VehicleParams.PID_TEMP);
        dashGauge[3].pid = prefs.getInt("dashGauge3pid", VehicleParams.PID_TPS);
        dashGauge[4].pid = prefs.getInt("dashGauge4pid", VehicleParams.PID_INTAKE_PRES);
        dashGauge[5].pid = prefs.getInt("dashGauge5pid", VehicleParams.PID_LAMBDA);
        dashGauge[6].pid = prefs.getInt("dashGauge6pid", VehicleParams.PID_SHORT_TERM);
        dashGauge[7].pid = prefs.getInt("dashGauge7pid", VehicleParams.PID_LONG_TERM);
        for(int i = 0; i < 8; i++) {
            int gaugePid = dashGauge[i].pid;
            dashGauge[i].min = prefs.getFloat( "dashGauge".concat(String.valueOf(i)).concat("min"), presetTable.min[gaugePid]);
            dashGauge[i].max = prefs.getFloat( "dashGauge".concat(String.valueOf(i)).concat("max"), presetTable.max[gaugePid]);
            // A missing alarm defaults to 0, which every draw method and the dialog treat as alarm
            // off; this differs from the field default of 60 in DashboardGaugeInfo.
            dashGauge[i].alarm = prefs.getFloat( "dashGauge".concat(String.valueOf(i)).concat("alarm"), 0);
            dashGauge[i].style = prefs.getInt( "dashGauge".concat(String.valueOf(i)).concat("style"), GAUGE_CIRCULAR);
        }
    }

    /**
     * Writes all eight gauges under the same keys loadDashboardConfig reads. apply() updates the
     * in-memory preferences at once and commits to disk in the background.
     */
    public void saveDashboardConfig(){
        Log.i(TAG,"save Dashboard Config");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 0; i < 8; i++) {
            editor.putInt("dashGauge".concat(String.valueOf(i)).concat("pid"), dashGauge[i].pid);
            editor.putFloat("dashGauge".concat(String.valueOf(i)).concat("min"), dashGauge[i].min);
            editor.putFloat("dashGauge".concat(String.valueOf(i)).concat("max"), dashGauge[i].max);
            editor.putFloat("dashGauge".concat(String.valueOf(i)).concat("alarm"), dashGauge[i].alarm);
            editor.putInt("dashGauge".concat(String.valueOf(i)).concat("style"), dashGauge[i].style);
        }
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mTicker);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the pending tick would keep drawing into an ImageView whose view hierarchy
        // is gone.
        mHandler.removeCallbacks(mTicker);
    }

    /**
     * Redraws every 100 ms by reposting itself. onDestroyView and onDestroy remove it through the
     * same mTicker reference, and onCreateView starts it again.
     */
    void realtimeHandler() {
        // Each run draws one frame and then schedules itself, so a single post chain keeps the
        // dashboard refreshing until removeCallbacks cancels the pending post.
        mTicker = () -> {
            manageScreen();
            mHandler.postDelayed(mTicker, 100);
        };
        // The first frame is drawn synchronously, and the next one follows 100 ms later.
        mTicker.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dash, container, false);
        fullImage = v.findViewById(R.id.frDash_fullImage);
        // Both listeners sit on the same view. touchListener returns false, so the view still sees
        // the touch and can detect the long press that onLongClick handles.
        fullImage.setOnLongClickListener(this);
        fullImage.setOnTouchListener(touchListener);
        v.findViewById(R.id.frDash_HabilBlur).setVisibility(LicensesManager.hwLicenses.secondparameters?View.INVISIBLE:View.VISIBLE);
        // Sizes are still zero here on the first view creation, so this only posts a deferred
        // measure. The manageScreen call below then returns early, and the ticker starts drawing
        // once the slots exist.
        calcInitialDimensions();
        manageScreen();
        realtimeHandler();
        return v;
    }

    @Override
    public boolean onLongClick(View view) {

        if (view.getId() == R.id.frDash_fullImage ) {
            for(int i = 0; i < 8; i++) {
                // Every slot is tested. A slot that was never laid out keeps an empty Rect, and
                // Rect.contains is false for an empty rect, so it never matches.
                if (rect[i].contains(lastX, lastY)) {
                    editGauge(i);
                }
            }
        }
        // Returning false reports the long press as not consumed.
        return false;
    }

    /**
     * The dialog edits gauginha, a copy of the gauge, so Cancel leaves dashGauge untouched. Only
     * OK copies the widget states into dashGauge[gaugeNum] and persists them.
     */
    void editGauge(int gaugeNum) {
        Dialog mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.config_gauge);
        final DashboardGaugeInfo gauginha = new DashboardGaugeInfo(dashGauge[gaugeNum]);
        final SeekBar seekAlarm = mDialog.findViewById(R.id.frDashConfig_seekAlarm);
        final TextView textAlarm = mDialog.findViewById(R.id.frDashConfig_textAlarm);
        AppCompatSpinner spinChannel = mDialog.findViewById(R.id.frDashConfig_spinChannel);
        AppCompatSpinner spinType = mDialog.findViewById(R.id.frDashConfig_spinType);
        EditText inputMin = mDialog.findViewById(R.id.frDashConfig_inputMin);
        EditText inputMax = mDialog.findViewById(R.id.frDashConfig_inputMax);
        Button buttonOK = mDialog.findViewById(R.id.frDashConfig_buttonOK);
        Button buttonCancel = mDialog.findViewById(R.id.frDashConfig_buttonCancel);
        SwitchCompat alarmSwitch = mDialog.findViewById(R.id.frDashConfig_alarmSwitch);

        // Spinner positions are used directly as style and pid values, so the item order in the
        // dialog layout must match those numbers.
        spinType.setSelection(gauginha.style);
        spinChannel.setSelection(gauginha.pid);
        seekAlarm.setProgress((int)gauginha.alarm);
        // The alarm is a percentage of the range, and 0 means off, so the switch and the seek
        // bar's enabled state both come from alarm > 0.
        alarmSwitch.setChecked(gauginha.alarm > 0);
        seekAlarm.setEnabled(gauginha.alarm > 0);
        inputMin.setText(String.valueOf(gauginha.min));
        inputMax.setText(String.valueOf(gauginha.max));
        if(alarmSwitch.isChecked()) {
            // The threshold is shown as the percentage of the span above min. For example, min 0,
            // max 8000 and alarm 60 give 0+(8000-0)*60/100 = 4800.
            textAlarm.setText(getResources().getString(R.string.dialog_sub_editGauge_alarmStart).concat(String.valueOf((gauginha.min + (gauginha.max - gauginha.min) * gauginha.alarm / 100f)).concat(VehicleParams.getUnit(gauginha.pid))));
        } else {
            textAlarm.setText(getResources().getString(R.string.dialog_sub_editGauge_alarmDisabled));
        }

        seekAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The seek bar's progress is the percentage itself. The label uses gauginha's min
                // and max, which change when the channel changes but not while the min and max
                // fields are typed into.
                gauginha.alarm = progress;
                textAlarm.setText(getResources().getString(R.string.dialog_sub_editGauge_alarmStart).concat(String.valueOf((gauginha.min + (gauginha.max - gauginha.min) * gauginha.alarm / 100f)).concat(VehicleParams.getUnit(gauginha.pid))));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spinChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The initial selection made by setSelection reports a position equal to
                // gauginha.pid, so this check keeps the saved range. Only a real channel change
                // loads the preset range, e.g. picking position 1 sets 0..200, while the alarm
                // percentage is kept.
                if (i != gauginha.pid) {
                    inputMin.setText(String.valueOf(presetTable.min[i]));
                    inputMax.setText(String.valueOf(presetTable.max[i]));
                    gauginha.min = presetTable.min[i];
                    gauginha.max = presetTable.max[i];
                    gauginha.pid = i;
                    textAlarm.setText(getResources().getString(R.string.dialog_sub_editGauge_alarmStart).concat(String.valueOf((gauginha.min + (gauginha.max - gauginha.min) * gauginha.alarm / 100f)).concat(VehicleParams.getUnit(gauginha.pid))));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        alarmSwitch.setOnClickListener(view -> {
                // Switching off only disables the seek bar and keeps the percentage in gauginha,
                // so switching back on restores it. The value 0 is written only at OK.
                seekAlarm.setEnabled(alarmSwitch.isChecked());
                textAlarm.setText(!alarmSwitch.isChecked() ? getResources().getString(R.string.dialog_sub_editGauge_alarmDisabled) : getResources().getString(R.string.dialog_sub_editGauge_alarmStart).concat(String.valueOf((gauginha.min + (gauginha.max - gauginha.min) * gauginha.alarm / 100f)).concat(VehicleParams.getUnit(gauginha.pid))));
        });

        buttonOK.setOnClickListener(view -> {
            // Style, channel and range are read from the widgets here, not from gauginha; gauginha
            // is only the fallback when parsing fails.
            dashGauge[gaugeNum].style = spinType.getSelectedItemPosition();
            dashGauge[gaugeNum].pid = spinChannel.getSelectedItemPosition();
            // An empty or non-numeric field keeps the range the dialog showed for the channel.
            try {
                dashGauge[gaugeNum].min = Float.parseFloat(inputMin.getText().toString());
                dashGauge[gaugeNum].max = Float.parseFloat(inputMax.getText().toString());
            } catch (NumberFormatException e) {
                // Both bounds fall back together. If min parses and max does not, the min already
                // written is overwritten by gauginha.min as well.
                dashGauge[gaugeNum].min = gauginha.min;
                dashGauge[gaugeNum].max = gauginha.max;
            }
            // Storing 0 when the switch is off makes every draw method skip the alarm colour,
            // because each requires alarm > 0.
            dashGauge[gaugeNum].alarm = alarmSwitch.isChecked()? seekAlarm.getProgress():0;
            // Persists all eight gauges, not just this one. The next tick draws with the new
            // settings because it reads dashGauge directly.
            saveDashboardConfig();
            mDialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> mDialog.dismiss());

        Window window = mDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setBackgroundDrawableResource(R.drawable.popup_dialog);
        // The dialog spans the full width and takes only the height its content needs.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        mDialog.show();

    }

    View.OnTouchListener touchListener = (view, motionEvent) -> {
        // Only the down event is recorded, because that is where a long press starts. Returning
        // false leaves the event to the view's own click and long-press handling.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = (int) motionEvent.getX();
            lastY = (int) motionEvent.getY();
        }
        return false;
    };

    void calcInitialDimensions () {
        // If either size is unknown, posting to the view's queue defers the measurement past the
        // pending layout pass, and the method then re-enters. It keeps reposting until both sizes
        // are non-zero.
        if(fullImageH == 0 || fullImageW == 0) {
            fullImage.post(() -> {
                fullImageW = fullImage.getMeasuredWidth();
                fullImageH = fullImage.getMeasuredHeight();
                calcInitialDimensions();
            });
        } else {

            int s, n, m;
            // Portrait uses two columns of square slots with as many rows as fit. Slots fill row
            // by row: 0 and 1 are the first row, 2 and 3 the second.
            if(fullImageH > fullImageW) {
                //// retrato
                s = (int)(fullImageW*0.43); /// tamanho ao quadrado inicial dos retangulos
                // Example 1000x2000: s = 430, n = 2000/438.6 = 4, m = (2000-1720)/5 = 56. Because
                // the height exceeds the width, n is always at least 2. n is not capped, so a
                // taller view spaces rows for more than four while only four are filled.
                n = (int)(fullImageH/(s*1.02)); /// quantidade de linhas que cabem
                maxLines = n;
                m = (fullImageH - (maxLines*s))/(maxLines+1);  // espacamento da margem
                int margemLateral = (fullImageW - s*2)/3;  // espacamento lateral
                int coluna1left = margemLateral;
                int coluna1right = margemLateral+s;
                int coluna2left = margemLateral*2+s;
                // Measuring column 2's right edge from the far side puts integer rounding into
                // that column's width. In the example, the side margin is (1000-860)/3 = 46, so
                // column 2 runs from 522 to 954, 432 wide.
                int coluna2right = fullImageW-margemLateral;

                rect[0].set(coluna1left, m, coluna1right, m+s);
                rect[1].set(coluna2left, m, coluna2right, m+s);
                rect[2].set(coluna1left, m*2+s, coluna1right, m*2+s+s);
                rect[3].set(coluna2left, m*2+s, coluna2right, m*2+s+s);

                if (maxLines > 2) {
                    rect[4].set(coluna1left, m*3+s+s, coluna1right, m*3+s+s+s);
                    rect[5].set(coluna2left, m*3+s+s, coluna2right, m*3+s+s+s);
                }
                if( maxLines > 3) {
                    rect[6].set(coluna1left, m*4+s+s+s, coluna1right, m*4+s+s+s+s);
                    rect[7].set(coluna2left, m*4+s+s+s, coluna2right, m*4+s+s+s+s);
                }
            } else {
                /// paisagem
                s = (int)(fullImageH*0.47); /// tamanho ao quadrado inicial dos retangulos
                // Landscape uses two rows with up to four columns, capped so the eight slots are
                // enough. Example 2000x1000: s = 470, n = min(2000/479.4, 4) = 4, m =
                // (2000-1880)/5 = 24, and the vertical margin is (1000-940)/3 = 20. Since the
                // width is at least the height here, n is at least 2.
                n = Math.min((int)(fullImageW/(s*1.02)),4); /// quantidade de colunas que cabem
                maxLines = n;
                m = (fullImageW - (maxLines*s))/(maxLines+1);  // espacamento da margem
                int margemVertical = (fullImageH - s*2)/3;  // espacamento vertical
                int line1top = margemVertical;
                int line1bottom = margemVertical+s;
                int line2top = margemVertical*2+s;
                int line2bottom = fullImageH-margemVertical;

                // Slots here fill column by column: 0 and 1 are the top and bottom of the first
                // column. A given slot index therefore sits in a different place than in portrait.
                rect[0].set(m, line1top, m+s, line1bottom);
                rect[1].set(m, line2top, m+s, line2bottom);
                rect[2].set(m*2+s, line1top, m*2+s+s, line1bottom);
                rect[3].set(m*2+s, line2top, m*2+s+s, line2bottom);

                if (maxLines > 2) {
                    rect[4].set(m*3+s+s, line1top, m*3+s+s+s, line1bottom);
                    rect[5].set(m*3+s+s, line2top, m*3+s+s+s, line2bottom);
                }
                if( maxLines > 3) {
                    rect[6].set(m*4+s+s+s, line1top, m*4+s+s+s+s, line1bottom);
                    rect[7].set(m*4+s+s+s, line2top, m*4+s+s+s+s, line2bottom);
                }
            }
        }
    }

    /**
     * A style outside 0 to 2 matches no branch, so that slot stays blank apart from whatever else
     * is drawn on the canvas.
     */
    void manageGaugeToDraw(Rect gaugeRect, Canvas canvas, DashboardGaugeInfo dGauge){
        if (dGauge.style == GAUGE_CIRCULAR) {
            drawGaugeCircular(gaugeRect, canvas, dGauge);
        } else if(dGauge.style == GAUGE_PONTEIRO) {
            drawGaugePonteiro(gaugeRect, canvas, dGauge);
        } else if (dGauge.style == GAUGE_DIGITAL) {
            drawGaugeDigital(gaugeRect, canvas, dGauge);
        }
    }

    void manageScreen(){
        // Bitmap.createBitmap throws for a zero width or height, so nothing is drawn before the
        // first measurement.
        if (fullImageH == 0 || fullImageW == 0) return;
        // Each tick starts from a new transparent bitmap, so nothing from the previous frame
        // remains. The bitmap matches the image's measured size, so slot coordinates line up with
        // the touch coordinates.
        final Bitmap bitmap = Bitmap.createBitmap(fullImageW, fullImageH, Bitmap.Config.ARGB_8888);
        Bitmap mutableBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(mutableBitmap);
        /// draw gauges
        manageGaugeToDraw(rect[0], canvas, dashGauge[0]);
        manageGaugeToDraw(rect[1], canvas, dashGauge[1]);
        manageGaugeToDraw(rect[2], canvas, dashGauge[2]);
        manageGaugeToDraw(rect[3], canvas, dashGauge[3]);
        if (maxLines > 2) {
            manageGaugeToDraw(rect[4], canvas, dashGauge[4]);
            manageGaugeToDraw(rect[5], canvas, dashGauge[5]);
        }
        if( maxLines > 3) {
            manageGaugeToDraw(rect[6], canvas, dashGauge[6]);
            manageGaugeToDraw(rect[7], canvas, dashGauge[7]);
        }
        fullImage.setImageBitmap(mutableBitmap);

    }

    private void drawGaugeCircular(Rect gaugeRect, Canvas canvas, DashboardGaugeInfo gaugeInfo) {
        // Works on copies, so the margin insets below never alter the shared rect[] entries.
        DashboardGaugeInfo dGaugeInfo = new DashboardGaugeInfo(gaugeInfo);
        Rect gRect = new Rect(gaugeRect);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int margin = gRect.width()/20;
        int sWidth = gRect.width()/10;
        float val = (float) VehicleParams.getValue(dGaugeInfo.pid);
        // val is shown and tested for the alarm unclamped, while gaugeVal is clamped to min..max
        // for the arc, so a reading outside the range pins the arc at one end.
        float gaugeVal = (float) Math.min(Math.max(VehicleParams.getValue(dGaugeInfo.pid), dGaugeInfo.min), dGaugeInfo.max);
        String valString;
        if (VehicleParams.getType(dGaugeInfo.pid) == VehicleParams.VAL_INT) {
            valString = String.valueOf((int)(val));
        } else {
            // VAL_INT channels show a truncated whole number; the others use two decimals in the
            // default locale's format.
            valString = String.format("%.02f", val);
        }
        float delta = (float)dGaugeInfo.max - dGaugeInfo.min;
        // The alarm is on when val above min, as a percentage of delta, exceeds the alarm setting.
        // For example, 5000 of a span of 0..8000 is 62.5%, which is above 60.
        boolean alarme = (((val - dGaugeInfo.min)/delta)*100f) > dGaugeInfo.alarm && dGaugeInfo.alarm > 0;
        int colorFont = MaterialColors.getColor(context, R.attr.primaryTextColor, Color.BLACK);
        int colorFontLight = MaterialColors.getColor(context, R.attr.secondaryTextColor, Color.BLACK);
        /// draw retangulo de fundo
        paint.setColor(Color.argb(25,127,127,127));
        canvas.drawRoundRect(new RectF(gRect), (float) gRect.height()/10, (float) gRect.height()/10, paint);
        // Insets the sides by margin and the top by twice that, with no bottom inset. For a 200 px
        // wide slot, margin is 10 and the arc stroke is 20.
        gRect.set(gRect.left+margin,gRect.top+margin*2,gRect.right-margin,gRect.bottom);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(sWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(colorFontLight);
        // Android measures angles clockwise from 3 o'clock, so a 270° sweep starting at 135°
        // leaves a 90° gap centred at the bottom.
        canvas.drawArc(new RectF(gRect), 135, 270, false, paint);
        paint.setColor(alarme?Color.parseColor("#800000"):Color.CYAN);
        // Example: range 0..8000 with a reading of 4000 sweeps 0.5*270 = 135°.
        canvas.drawArc(new RectF(gRect), 135, ((gaugeVal - dGaugeInfo.min)/delta)*270f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // The name, value and unit below are drawn into horizontal bands of the inset rect at 3/20
        // to 6/20, 7/20 to 14/20 and 8/10 to 9/10 of its height.
        paint.setTextAlign(Paint.Align.CENTER);
// nome
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left+gRect.width()*1/10, gRect.top+gRect.height()*3/20, gRect.left+ gRect.width()*9/10, gRect.top+ gRect.height()*6/20), VehicleParams.getName(dGaugeInfo.pid), Paint.Align.CENTER, 0.7, colorFontLight);
// valor
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left+gRect.width()/10, gRect.top+gRect.height()*7/20, gRect.left+ gRect.width()*9/10, gRect.top+ gRect.height()*14/20), valString, Paint.Align.CENTER, 0.9, alarme?Color.parseColor("#800000"):colorFont);
        // unidade
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left+gRect.width()*2/10, gRect.top+gRect.height()*8/10, gRect.left+ gRect.width()*8/10, gRect.top+ gRect.height()*9/10), VehicleParams.getUnit(dGaugeInfo.pid), Paint.Align.CENTER, 0.9, colorFontLight);

    }

    private void drawGaugePonteiro(Rect gaugeRect, Canvas canvas, DashboardGaugeInfo gaugeInfo){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        DashboardGaugeInfo dGaugeInfo = new DashboardGaugeInfo(gaugeInfo);
        Rect gRect = new Rect(gaugeRect);
        int margin = gRect.width()/30;
        float val = (float) VehicleParams.getValue(dGaugeInfo.pid);
        // The pointer uses the clamped value, so it never swings past either end of the scale.
        float gaugeVal = Math.min(Math.max(val, dGaugeInfo.min), dGaugeInfo.max);
        String valString;
        if (VehicleParams.getType(dGaugeInfo.pid) == VehicleParams.VAL_INT) {
            valString = String.valueOf((int)val);
        } else {
            valString = String.format("%.02f", val);
        }
        float delta = (float)dGaugeInfo.max - dGaugeInfo.min;
        boolean alarme = (((val - dGaugeInfo.min)/delta)*100f) > dGaugeInfo.alarm && dGaugeInfo.alarm > 0;
        int colorFont = MaterialColors.getColor(context, R.attr.primaryTextColor, Color.BLACK);
        int colorFontLight = MaterialColors.getColor(context, R.attr.secondaryTextColor, Color.BLACK);
        /// ajusta retangulo com as margens
        gRect.set(gRect.left+margin,gRect.top+margin*2,gRect.right-margin,gRect.bottom);
        int halfWidth = gRect.width()/2;
        int cx = gRect.left + halfWidth;
        // The centre is half the width down from the top, so the dial is a circle of radius
        // halfWidth even when the inset rect is not square.
        int cy = gRect.top + halfWidth;
        /// draw retangulo de fundo
        paint.setColor(Color.argb(25,127,127,127));
        canvas.drawRoundRect(new RectF(gaugeRect), (float) gaugeRect.height()/10, (float) gaugeRect.height()/10, paint);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float)gRect.width()/80f);
        paint.setColor(colorFont);
        /// draw marks
        for(int deg = 0; deg < 271; deg+=45) {
            float startX = (float) (cx + (halfWidth * 0.945) * Math.cos(Math.toRadians(135 + deg)));
            float startY = (float) (cy + (halfWidth * 0.945) * Math.sin(Math.toRadians(135 + deg)));
            float stopX = (float) (cx + (halfWidth * 0.870) * Math.cos(Math.toRadians(135 + deg)));
            float stopY = (float) (cy + (halfWidth * 0.870) * Math.sin(Math.toRadians(135 + deg)));
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }

        paint.setStrokeWidth((float)gRect.width()/20);
        paint.setColor(Color.CYAN);
        // The ring is always drawn in full in cyan, so here only the pointer and the value's text
        // colour follow the reading.
        canvas.drawArc(new RectF(gRect), 135, 270, false, paint);
        /// draw digital
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left+gRect.width()/4, gRect.top+gRect.height()*7/10, gRect.left+ gRect.width()*3/4, gRect.top+ gRect.height()*9/10), valString, Paint.Align.CENTER, 0.9, alarme?Color.parseColor("#800000"):colorFont);
        // unidade
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left, gRect.top+gRect.height()*9/10, gRect.left+ gRect.width(), gRect.top+ gRect.height()*10/10), VehicleParams.getUnit(dGaugeInfo.pid), Paint.Align.CENTER, 0.9, colorFontLight);
        // The name sits between 1/10 and 2.5/10 of the inset height, above the dial centre.
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left, gRect.top+gRect.height()*1/10, gRect.left+ gRect.width(), gRect.top+ (int)(gRect.height()*2.5/10)), VehicleParams.getName(dGaugeInfo.pid), Paint.Align.CENTER, 0.9, colorFontLight);
        //// draw ponteiro
        paint.setStyle(Paint.Style.FILL);
        // Example: range 0..200 with a reading of 50 gives 0.25*270 + 135 = 202.5°.
        float pointerAngle = ((gaugeVal - dGaugeInfo.min)/delta)*270f + 135;
        Path leftPath = new Path();
        leftPath.moveTo(cx, cy);
        // The pointer is two triangles that share the centre and a tip at 90% of the radius. Their
        // side corners lie at 10% of the radius, 120° either side of the pointer angle, and the
        // halves are drawn in two different reds.
        leftPath.lineTo((float) (cx + ((halfWidth*0.10) * Math.cos(Math.toRadians(pointerAngle+120)))),(float) (cy + ((halfWidth*0.10) * Math.sin(Math.toRadians(pointerAngle+120)))));
        leftPath.lineTo((float) (cx + ((halfWidth*0.90) * Math.cos(Math.toRadians(pointerAngle)))),(float) (cy + ((halfWidth*0.90) * Math.sin(Math.toRadians(pointerAngle)))));
        leftPath.lineTo(cx, cy);
        paint.setColor(Color.parseColor("#FFFF0000"));
        canvas.drawPath(leftPath,paint);
        Path rightPath = new Path();
        rightPath.moveTo(cx, cy);
        rightPath.lineTo((float) (cx + ((halfWidth*0.10) * Math.cos(Math.toRadians(pointerAngle-120)))),(float) (cy + ((halfWidth*0.10) * Math.sin(Math.toRadians(pointerAngle-120)))));
        rightPath.lineTo((float) (cx + ((halfWidth*0.90) * Math.cos(Math.toRadians(pointerAngle)))),(float) (cy + ((halfWidth*0.90) * Math.sin(Math.toRadians(pointerAngle)))));
        rightPath.lineTo(cx, cy);
        paint.setColor(Color.parseColor("#FFAF0000"));
        canvas.drawPath(rightPath,paint);
    }

    private void drawGaugeDigital(Rect gaugeRect, Canvas canvas, DashboardGaugeInfo gaugeInfo){
        DashboardGaugeInfo dGaugeInfo = new DashboardGaugeInfo(gaugeInfo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect gRect = new Rect(gaugeRect);
        int margin = gRect.width()/20;
        float val = (float) VehicleParams.getValue(dGaugeInfo.pid);
        String valString;
        if (VehicleParams.getType(dGaugeInfo.pid) == VehicleParams.VAL_INT) {
            valString = String.valueOf((int)val);
        } else {
            valString = String.format("%.02f", val);
        }
        float delta = (float)dGaugeInfo.max - dGaugeInfo.min;
        // There is no arc here, so only the unclamped reading is used, for both the text and the
        // alarm test.
        boolean alarme = (((val - dGaugeInfo.min)/delta)*100f) > dGaugeInfo.alarm && dGaugeInfo.alarm > 0;
        int colorFont = MaterialColors.getColor(context, R.attr.primaryTextColor, Color.BLACK);
        int colorFontLight = MaterialColors.getColor(context, R.attr.secondaryTextColor, Color.BLACK);
        /// draw retangulo de fundo
        paint.setColor(Color.argb(25,127,127,127));
        canvas.drawRoundRect(new RectF(gaugeRect), (float) gaugeRect.height()/10, (float) gaugeRect.height()/10, paint);
        // Unlike the other two styles, this one insets all four sides equally.
        gRect.set(gRect.left+margin,gRect.top+margin,gRect.right-margin,gRect.bottom-margin);
        /// draw digital
        // nome
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left, gRect.top, gRect.right, gRect.top+ gRect.height()*2/10), VehicleParams.getName(dGaugeInfo.pid), Paint.Align.CENTER, 0.6, colorFontLight);
        // The value takes the middle 6/10 of the height, between a name band and a unit band of
        // 2/10 each.
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left, gRect.top+gRect.height()*2/10, gRect.right, gRect.top+ gRect.height()*8/10), valString, Paint.Align.CENTER, 0.8, alarme?Color.parseColor("#800000"):colorFont);
        // unidade
        CruiseFragment.drawTextOnRect(paint, canvas, new Rect(gRect.left, gRect.top+gRect.height()*8/10, gRect.right, gRect.top+ gRect.height()*10/10), VehicleParams.getUnit(dGaugeInfo.pid), Paint.Align.CENTER, 0.6, colorFontLight);
    }


    ////////////    Classes de variaveis  ////////////////////////////////////
    public static class DashboardGaugeInfo{
        /**
         * Defaults for a fresh object. onCreate overwrites every field through
         * loadDashboardConfig, whose defaults differ, e.g. alarm falls back to 0 there.
         */
        int pid = VehicleParams.PID_RPM;
        float min = 0f;
        float max = 8000f;
        float alarm = 60f;
        int style = DashFragment.GAUGE_CIRCULAR;
        public DashboardGaugeInfo() {
        }
        /**
         * Field-by-field copy, used for the dialog's working copy and for the per-frame snapshot
         * in each draw method.
         */
        public DashboardGaugeInfo(DashboardGaugeInfo gauge) {
            this.pid = gauge.pid;
            this.min = gauge.min;
            this.max = gauge.max;
            this.alarm = gauge.alarm;
            this.style = gauge.style;
        }
    }

    /**
     * Two parallel 14-entry arrays indexed by pid. They supply the default range for a channel,
     * and the int values widen to float when assigned to a gauge.
     */
    public static class tab {
        int[] min = {0, 0, 0, 0, 0, 0, 0, 80, 80, 0, 0, 0, 0, 0};
        int[] max = {8000, 200, 1, 100, 120, 90, 200, 120, 120, 200, 200, 2, 2, 8};

    }

}

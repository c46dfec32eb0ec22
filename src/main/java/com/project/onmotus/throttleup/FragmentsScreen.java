/*
 * Hosts the main screen: a bottom navigation bar swaps cruise, dashboard, maps and config
 * fragments into one container, while a repeating timer polls the connected board over BLE and a
 * broadcast receiver reacts to connection and configuration updates from the service. Static
 * helpers shared with the fragments turn a 0–100 throttle percentage into a 13-point map by
 * interpolating between six fixed curves, turn the stored map back into a percentage, and frame
 * CAN messages for sending. State is shared through public static fields and the Preferences
 * objects, so calcNewMap must run before calculatedNewMap or newPercent hold anything useful. The
 * lock, valet-limit and password dialogs send BLE requests, and the lock overlay changes only when
 * a later config broadcast reports the new protected state.
 */
package com.project.onmotus.throttleup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mmin18.widget.RealtimeBlurView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.client.Client;
import com.project.onmotus.throttleup.client.LocationService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentsScreen extends AppCompatActivity {
    //FIELDS
    public Context context;
    /**
     * Static so addDebugMsg can be called without an instance; it stays null until onCreate
     * assigns it, and addDebugMsg returns early in that case.
     */
    public static TextView textDebugGeneral;
    public static Vibrator vibrate;
    /**
     * Result of the latest calcNewMap call; holds 13 zeros until one is made.
     */
    public static int[] calculatedNewMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static maps myMaps = new maps();
    /**
     * Last value computed by mapToPercent, already clamped to 0..100.
     */
    public static int percent = 0;
    /**
     * The percentage last passed to calcNewMap, truncated to an int.
     */
    public static int newPercent = 0;
    public static boolean debugPause = false;
    ConstraintLayout lockButton;
    RealtimeBlurView rtBlur;
    Runnable mTicker;
    Intent myIntent;
    ImageView lockedMask;
    TextView reconnectingText;
    /**
     * Created while the activity is constructed on the main thread, so work posted from the Timer
     * thread runs on the main thread.
     */
    final Handler mHandler = new Handler();
    Timer tmr;
    static final String TAG = "MainBluetoothActivityy";


    //MISC UI CODE
    BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //THEME STUFF
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_NO:
                if (!Preferences.userInfo.forceFullscreen) {
                    setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
                } else {
                    setTheme(R.style.Theme_AppCompat_Light_ForceFull);
                }
                break;
            default:
                if (!Preferences.userInfo.forceFullscreen) {
                    setTheme(R.style.Theme_AppCompat_Dark_NoActionBar_FullScreen);
                } else {
                    setTheme(R.style.Theme_AppCompat_Dark_ForceFull);
                }
                break;
        }
        setContentView(R.layout.activity_fragments_screen);
        //GET INTENT
        myIntent = getIntent();
        // Hands the incoming intent back with RESULT_OK to whatever started this activity.
        setResult(RESULT_OK, myIntent);

        //KEEP SCREEN ACTIVE
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //GET CONTEXT
        context = getBaseContext();

        //CANT TOUCH THIS
        setFinishOnTouchOutside(false);

        //BOTTOM MENU NAVIGATION
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnItemSelectedListener(navListener);

        //MANAGE LOCK SCREEN STUFF
        lockedMask = findViewById(R.id.fr_LockedMask);
        rtBlur = findViewById(R.id.fr_LockedBlur);
        lockButton = findViewById(R.id.fr_lockButton);

        textDebugGeneral = findViewById(R.id.fragment_generaldebug);
        //DEBUG THINGS
        textDebugGeneral.setOnClickListener(view -> debugPause = !debugPause);
        // Each long press raises the alpha by 0.2 until it reaches at least 1, then drops it back
        // to 0.2; returning false leaves the long press unconsumed.
        textDebugGeneral.setOnLongClickListener(view -> {
            if (textDebugGeneral.getAlpha() < 1) {
                textDebugGeneral.setAlpha(.2f + textDebugGeneral.getAlpha());
            } else
                textDebugGeneral.setAlpha(.2f);
            return false;
        });
        reconnectingText = findViewById(R.id.fr_reconnecting);

        //LOAD DEFAULT FRAGMENT ON FIRST START (cruise)
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the fragment
            // that was showing.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new CruiseFragment()).commit();
        }
        //PUT CALLBACK IF NOTIFIED BY BLUETOOTH SERVICE
        IntentFilter filter = new IntentFilter();
        filter.addAction("service.to.fragment.transfer");
        // Stays registered until onDestroy unregisters it.
        registerReceiver(broadcastReceiver, filter);

        //ASK GLOBAL PASSWORD
        if (Preferences.userInfo.password != null) {
            // The blur and key prompt appear only when a password is stored and differs from the
            // correct one, and never in demo mode; a null password skips the prompt entirely.
            if (!(Preferences.userInfo.password.equals(Preferences.userInfo.correctPassword)) && (!MainBluetoothActivity.DEMO_MODE)) {
                rtBlur.setVisibility(View.VISIBLE);
                requestAccessKey();

            }
        }
        // Shown at full alpha with no animation; oldProtected records the state so the receiver
        // animates only on a later change.
        if (Preferences.config.protectedMode) {
            lockedMask.setVisibility(View.VISIBLE);
            lockedMask.setAlpha(1f);
            rtBlur.setVisibility(View.VISIBLE);
            rtBlur.setAlpha(1f);
            oldProtected = true;
        }
        //SEND BLE COMMANDS ROUTINE
        var ref = new Object() {
            int cont = 0;
        };
        tmr = new Timer();
        // Every 70 ms after a 70 ms delay a request is posted to the main thread; ticks 1–5 ask
        // for realtime params and tick 6 for secondary params, so secondary data is requested
        // about every 420 ms.
        tmr.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // the BLE queue is only touched on the main thread
                mHandler.post(() -> {
                    // The counter only advances while connected, because the increment sits inside
                    // this check.
                    if ((MyBLE.myBleInfo.status == MyBLE.CONNECTED)) {
                        if (++ref.cont % 6 == 0) {
                            MyBLE.requestBLE(BLEprocess.REQUEST_SECONDARYPARAMS);
                        } else {
                            MyBLE.requestBLE(BLEprocess.REQUEST_REALTIMEPARAMS);
                        }
                    }
                });
            }
        }, 70, 70);
        vibrate = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);

        //CLOUD SETTINGS AND RADAR: need the board's serial number, so not in DEMO
        if (!MainBluetoothActivity.DEMO_MODE) {
            new Client(getApplicationContext(), Preferences.userInfo.serialNumber);
            new LocationService(this);
        }
    }

    /**
     * Sends three CAN messages with empty payloads, in this order, through requestCanMessage.
     */
    public static void testa() {
        requestCanMessage(0x700, new byte[]{});
        requestCanMessage(0x713, new byte[]{});
        requestCanMessage(0x719, new byte[]{});
    }

    /**
     * Keeps a rolling log in the debug view, each entry prefixed with the time in tenths of a
     * second modulo 100000; for example 1234567890123 ms gives 12345678901, shown as 78901.
     */
    public static void addDebugMsg(String msg) {
        try {
            String debugText;
            String[] msgLines;
            if (textDebugGeneral == null) return;
            if (debugPause) return;
            debugText = textDebugGeneral.getText().toString();
            if (debugText.indexOf('\n') >= 0) {
                msgLines = debugText.split("\n");
                // Only the oldest line is dropped per call, so with six or seven lines already
                // present the view ends up with seven.
                if (msgLines.length > 6) {
                    debugText = debugText.substring(debugText.indexOf('\n') + 1);
                }
            }
            debugText += (System.currentTimeMillis() / 100 % 100000) + ": " + msg + "\n";
            // While the view is GONE the text is not updated, and since each call rebuilds from
            // the view's text, those messages are lost.
            if (textDebugGeneral.getVisibility() != View.GONE) {
                textDebugGeneral.setText(debugText);
            }
        } catch (Exception e) {
            // Any failure is only logged and the message is dropped.
            Log.e(TAG, "exception adding debug Message");
        }
    }

    /**
     * Each selection shows the item labels and restarts a 3 s CountDownTimer, cancelling any
     * earlier one so at most one is pending, then replaces the container's fragment.
     */
    private final NavigationBarView.OnItemSelectedListener navListener = item -> {
        Fragment selectedFragment = null;

        bottomNav.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
        if (this.labelTimer != null) this.labelTimer.cancel();
        labelTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        }.start();

        switch (item.getItemId()) {
            case R.id.action_Cruise:
                selectedFragment = new CruiseFragment();
                break;
            case R.id.action_Charts:
                selectedFragment = new DashFragment();
                break;
            case R.id.action_Maps:
                selectedFragment = new MapsFragment();
                break;
            case R.id.action_Lock:
                changeProtectedMode(FragmentsScreen.this);
                // Lock opens a dialog instead of a screen; returning false keeps the current item
                // highlighted.
                return false;
            case R.id.action_Config:
                selectedFragment = new ConfigFragment();
                break;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, selectedFragment).commit();

        return true;
    };

    private long mBackPressed;
    /**
     * Window within which a second back press closes the app.
     */
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    CountDownTimer labelTimer = null;
    boolean oldProtected;

    /**
     * Frames the message as byte 250, the ID as four big-endian bytes, the data, then byte 250
     * again; for example ID 0x700 with no data gives 250, 0, 0, 7, 0, 250.
     */
    public static void requestCanMessage(int mCanId, byte[] mData) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(250);
            ByteBuffer b = ByteBuffer.allocate(4);
            b.putInt(mCanId);
            outputStream.write(b.array());
            outputStream.write(mData);
            outputStream.write(250);
            MyBLE.requestBLE(BLEprocess.REQUEST_CAN_SENDMSG, outputStream.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "Exception requesting CAN");
        }
    }

    public void disableLockMode(View view) {
        // Sends the lock-off request straight away, with no confirmation dialog.
        MyBLE.requestBLE(BLEprocess.REQUEST_SET_LOCK_OFF, new byte[]{00});
    }

    public void enableLockMode(View view) {
        // Opens the same toggle dialog as the Lock item, so it turns the lock on or off depending
        // on protectedMode when Yes is pressed.
        changeProtectedMode(this);
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms of the last one finishes, moves the task back and ends the
        // process with status 1; otherwise a toast is shown. The timestamp is updated either way,
        // so presses at 0 and 1500 ms exit, while 0 and 2500 ms only show the toast twice.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            moveTaskToBack(true);
            System.exit(1);
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_pressAgainToClose), Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling timer and the receiver so neither outlives the activity.
        tmr.cancel();
        unregisterReceiver(broadcastReceiver);
    }

    //CALC NEW MAP BASED ON MAP PERCENT
    public static void calcNewMap(float percent) {
        // Piecewise-linear between neighbouring curves, with band edges at 10, 30, 50 and 70. For
        // 20, the fraction is (20-10)/20 = 0.5, so index 7 becomes 37 + round((58-37)*0.5) = 37 +
        // 11 = 48. Inputs outside 0..100 are not clamped and extrapolate past min or max.
        float requestedPercent = percent;
        // The clone only supplies the array; every branch overwrites indices 0 to 12.
        int[] newMap = Preferences.config.actMapArray.clone();
        //STEP 1 and 2 (0 to 10) %
        if (percent < 10) {
            percent /= 10f;
            for (int i = 0; i < 13; i++) {
                newMap[i] = myMaps.min[i] + Math.round((myMaps.eco[i] - myMaps.min[i]) * percent);
            }
        }
        //STEP 3 and 4 (10 to 30) %
        else if (percent < 30) {
            percent = (percent - 10) / 20;
            for (int i = 0; i < 13; i++) {
                newMap[i] = myMaps.eco[i] + Math.round((myMaps.original[i] - myMaps.eco[i]) * percent);
            }
        }
        //STEP 5 and 6 (30 to 50) %
        else if (percent < 50) {
            percent = (percent - 30) / 20;
            for (int i = 0; i < 13; i++) {
                newMap[i] = myMaps.original[i] + Math.round((myMaps.sport[i] - myMaps.original[i]) * percent);
            }
        }
        //STEP 7 and 8 (50 to 70) %
        else if (percent < 70) {
            percent = (percent - 50) / 20;
            for (int i = 0; i < 13; i++) {
                newMap[i] = myMaps.sport[i] + Math.round((myMaps.Ssport[i] - myMaps.sport[i]) * percent);
            }
        }
        //STEP 9 and 10 (70 to 100) %
        else {
            percent = (percent - 70) / 30;
            for (int i = 0; i < 13; i++) {
                newMap[i] = myMaps.Ssport[i] + Math.round((myMaps.max[i] - myMaps.Ssport[i]) * percent);
            }
        }
        // At the exact band edges the curve array itself is assigned; the interpolation already
        // gives the same values there because its fraction is 0.
        if (requestedPercent == 10) newMap = myMaps.eco;
        else if (requestedPercent == 30) newMap = myMaps.original;
        else if (requestedPercent == 50) newMap = myMaps.sport;
        else if (requestedPercent == 70) newMap = myMaps.Ssport;
        calculatedNewMap = newMap;
        newPercent = (int) requestedPercent;
    }

    //CALCULATES ACTUAL % BASED ON ECO, ORIGINAL AND MAX+
    public static int mapToPercent() {
        // Only index 7 of the stored map is used. A value of 48 falls in the eco-to-original band:
        // (48-37)/(58-37)*20 = 10.48, rounded to 10, plus 10 gives 20, matching calcNewMap(20).
        int[] base = Preferences.config.actMapArray.clone();
        int lastPercent = 0;

        // Only the first test is strict, so a value equal to eco[7] (37) lands in the second band
        // and yields 10.
        if (base[7] < myMaps.eco[7]) {
            lastPercent = Math.round((float) (base[7] - myMaps.min[7]) / (float) (myMaps.eco[7] - myMaps.min[7]) * 10f);
        } else if (base[7] <= myMaps.original[7]) {
            lastPercent = Math.round((float) (base[7] - myMaps.eco[7]) / (float) (myMaps.original[7] - myMaps.eco[7]) * 20f) + 10;
        } else if (base[7] <= myMaps.sport[7]) {
            lastPercent = Math.round((float) (base[7] - myMaps.original[7]) / (float) (myMaps.sport[7] - myMaps.original[7]) * 20f) + 30;
        } else if (base[7] <= myMaps.Ssport[7]) {
            lastPercent = Math.round((float) (base[7] - myMaps.sport[7]) / (float) (myMaps.Ssport[7] - myMaps.sport[7]) * 20f) + 50;
        } else {
            lastPercent = Math.round((float) (base[7] - myMaps.Ssport[7]) / (float) (myMaps.max[7] - myMaps.Ssport[7]) * 30f) + 70;
        }
        // Values below min[7] would give negative results and values above max[7] more than 100,
        // hence the clamp before storing into percent.
        percent = Math.min(Math.max(0, lastPercent), 100);
        return percent;
    }

    /**
     * The title and the request sent are both picked from protectedMode; the overlay is not
     * touched here and changes only when the receiver later sees a new config.
     */
    public void changeProtectedMode(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle((Preferences.config.protectedMode) ? context.getResources().getString(R.string.dialog_title_AntiTheftDisable) : context.getResources().getString(R.string.dialog_title_AntiTheftEnable));
        builder.setMessage(getResources().getString(R.string.dialog_sub_AntiTheft));
        builder.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> MyBLE.requestBLE((Preferences.config.protectedMode) ? BLEprocess.REQUEST_SET_LOCK_OFF : BLEprocess.REQUEST_SET_LOCK_ON, new byte[]{0x00}));

        builder.setNegativeButton(getResources().getString(R.string.no), (dialogInterface, i) -> {
        });

        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog);
        dialog.show();
    }



    /**
     * Static so it can be called with any context. On BLE_WB10 boards it sends the low 8 bits of
     * torqueLimit plus a flag byte, 0 when the limit is currently on and 1 when it is off; other
     * boards get a separate on or off request.
     */
    public static void changeLimitedMode(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle((Preferences.config.torqueLimitEnable) ? context.getResources().getString(R.string.dialog_title_ValetModeDisable) : context.getResources().getString(R.string.dialog_title_ValetModeEnable));
        builder.setMessage(context.getResources().getString(R.string.dialog_sub_ValetMode));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), (dialogInterface, i) ->
        {
            if (MyBLE.myBleInfo.version == MyBLE.BLE_WB10) {
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_TORQUELIMIT, new byte[]{(byte) Preferences.config.torqueLimit, (byte) (Preferences.config.torqueLimitEnable ? 0x00 : 0x01)});
            } else {
                MyBLE.requestBLE((Preferences.config.torqueLimitEnable) ? BLEprocess.REQUEST_SET_LIMIT_OFF : BLEprocess.REQUEST_SET_LIMIT_ON, new byte[]{0x00});
            }

        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), (dialogInterface, i) -> {
        });

        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog);
        dialog.show();
    }

    /**
     * Not cancelable. A matching entry is stored, saved and clears the blur; a wrong one shows an
     * alert whose OK calls this method again, so the prompt repeats until the entry matches.
     */
    private void requestAccessKey() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        EditText input = new EditText(this);
        input.setTextColor(Color.BLACK);

        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setTitle(getResources().getString(R.string.dialog_title_insertPass));
        builder.setMessage(getResources().getString(R.string.dialog_sub_insertPass));
        builder.setView(input);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (input.getText().toString().equals(Preferences.userInfo.correctPassword)) {
                Preferences.userInfo.password = input.getText().toString();
                MainBluetoothActivity.preferences.saveUserSettings();
                rtBlur.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.dialog_title_wrongPass));
                alert.setMessage(getResources().getString(R.string.dialog_sub_wrongPass));
                alert.setPositiveButton("OK", (dialog1, whichButton1) -> requestAccessKey());
                alert.create().show();
            }
        });

        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog);
        dialog.show();
        // Focus is requested after show so the numeric field is ready for typing.
        input.requestFocus();
    }

    /**
     * Each extra is checked on its own, so one intent can trigger several of these branches.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("BLEdisconnected", false)) {
                reconnectingText.setVisibility(View.VISIBLE);
            }
            if (intent.getBooleanExtra("BLEconnected", false)) {
                reconnectingText.setVisibility(View.INVISIBLE);
            }
            if (intent.getBooleanExtra("newConfig", false)) {
                // While calibrating it rebroadcasts on the same action with only "calibrating"
                // set; this receiver gets that intent too, but none of the extras it checks are
                // present, so it does nothing.
                if (Preferences.config.calibStatus == MainBluetoothActivity.CALIB_ING) {
                    Log.i(TAG, "CALIBRATING NEW CONFIG");
                    Intent myIntent = new Intent("service.to.fragment.transfer");
                    myIntent.putExtra("calibrating", true);
                    context.sendBroadcast(myIntent);
                }
                if (Preferences.config.calibStatus == MainBluetoothActivity.CALIB_ER) {
                    // The uncalibrated warning appears at most once per activity instance.
                    if (!firstOutCalib) {
                        firstOutCalib = true; //disable it for next time
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        builder.setCancelable(false);
                        builder.setTitle(getResources().getString(R.string.dialog_title_uncalibrated));
                        builder.setMessage(getResources().getString(R.string.dialog_sub_uncalibrated));
                        builder.setPositiveButton("OK", (dialogInterface, i) -> {
                        });

                        AlertDialog dialog = builder.create();
                        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog);
                        dialog.show();
                    }
                }
                // Fades over 2 s in either direction; on unlock the views become GONE only when
                // the fade ends. Updating oldProtected keeps repeated configs with the same state
                // from animating again.
                if (Preferences.config.protectedMode != oldProtected) {
                    if (Preferences.config.protectedMode) {
                        lockedMask.setVisibility(View.VISIBLE);
                        lockedMask.setAlpha(0f);
                        // Clearing the listener stops a listener left from an earlier fade-out
                        // from hiding the view when this fade-in ends.
                        lockedMask.animate().alpha(1f).setDuration(2000).setListener(null);
                        rtBlur.setVisibility(View.VISIBLE);
                        rtBlur.setAlpha(0f);
                        rtBlur.animate().alpha(1f).setDuration(2000).setListener(null);
                    } else {
                        lockedMask.animate().alpha(0f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                lockedMask.setVisibility(View.GONE);
                            }
                        });
                        rtBlur.animate().alpha(0f).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                rtBlur.setVisibility(View.GONE);
                            }
                        });
                    }
                    oldProtected = Preferences.config.protectedMode;
                }
            }
        }

    };

    boolean firstOutCalib = false;

    /**
     * Six 13-point curves, each starting at 0. At index 7, the one mapToPercent reads, the values
     * rise strictly (17, 37, 58, 75, 86, 94), so none of its divisions is by zero.
     */
    public static class maps {
        int[] min = {0, 1, 3, 5, 7, 10, 13, 17, 22, 28, 36, 50, 70};
        int[] eco = {0, 4, 8, 13, 18, 24, 30, 37, 45, 54, 65, 80, 100};
        int[] original = {0, 8, 17, 25, 33, 42, 50, 58, 67, 75, 83, 92, 100};
        int[] sport = {0, 14, 27, 39, 50, 60, 68, 75, 82, 88, 93, 97, 100};
        int[] Ssport = {0, 20, 37, 52, 64, 73, 80, 86, 90, 94, 97, 99, 100};
        int[] max = {0, 30, 50, 65, 76, 84, 90, 94, 97, 99, 100, 100, 100};
    }
}

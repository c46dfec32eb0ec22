/*
 * Shows the settings screen for a device reached through MyBLE, filling each label from
 * Preferences and sending every change to the device as a MyBLE.requestBLE call. onCreateView
 * wires the tiles to onClick, which opens one of several dialogs built on demand; each dialog
 * reads the current Preferences values when it opens and writes the user's choice back to
 * Preferences and/or the device. A receiver registered in onCreate on the action
 * "service.to.fragment.transfer" refreshes the torque-limit title, and the pedal-calibration
 * dialog registers its own receiver on that same action for as long as it is open. The kickdown
 * dialog polls the live throttle value through the shared mHandler and mTicker fields.
 */
package com.project.onmotus.throttleup;

import static com.google.android.material.color.MaterialColors.getColor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.client.LicensesManager;
import com.project.onmotus.throttleup.ota.OTAFirmwareUpdate;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorListener;

import java.util.Objects;

/**
 * Acts as the click listener for every settings tile and as the change listener for the
 * torque-limit seek bar, so both kinds of event are dispatched through this one instance.
 */
public class ConfigFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "MainBluetoothActivityy";
    SeekBar seekBarLimit;
    /**
     * Set to the host activity in onCreate; the fragment's receiver is registered and unregistered
     * on this same context, and the dialogs are built with it.
     */
    Context context;
    private TextView titleTorqueLimit;
    /**
     * Handler and Runnable used only by calibKickdown: the runnable reposts itself every 200 ms
     * until it is removed when the kickdown dialog closes.
     */
    final Handler mHandler = new Handler();
    Runnable mTicker;
    /**
     * Time of the previous tap on the technical-info tile and the running count of quick taps,
     * used by onClick to open the serial dialog.
     */
    long oldClickTime = 0;
    int clicksCount = 0;


    /**
     * Registers the fragment-wide receiver before any view exists, so the matching unregister must
     * stay in onDestroy on the same context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.fragment.transfer");
        context.registerReceiver(broadcastReceiver, intentFilter);
        Log.i(TAG, "onCreate ConfigFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; both calls use the same context field,
        // which is why that field is set once and not reassigned.
        context.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Listens for service broadcasts and rebuilds the torque-limit title only when the intent
     * carries newConfig set to true; it reads titleTorqueLimit, which onCreateView assigns.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("newConfig", false)) {
                // Same text format as onCreateView and onStopTrackingTouch, e.g. a limit of 80
                // gives the title string, a space, then "80%".
                titleTorqueLimit.setText(getResources().getString(R.string.config_title_TorqueLimit).concat(" ").concat(String.valueOf(Preferences.config.torqueLimit)).concat("%"));
            }

        }
    };
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; each case either starts an activity or opens a
        // dialog built by a method in this class or in another class.
        switch (v.getId()) {
            case R.id.frConfig_buttonDownloadManual:
                Uri uri = Uri.parse("https://www.vendor.example/downloads/quickguide-ThrottleUP.pdf"); // missing 'http://' will cause crashed
                // Hands the manual's address to whatever activity handles ACTION_VIEW for it,
                // normally a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            case R.id.frConfig_buttonPedalCalib:
                requestCalib(context);
                break;
            case R.id.frConfig_buttonInsertHabilCode:
                insertHabilitCode(context);
                break;
            case R.id.frConfig_buttonSetPassword:
                setPasswordToUnlock(context);
                break;
            case R.id.frConfig_buttonCruiseConfig:
                CruiseFragment.optionsCruise(context);
                break;
            case R.id.frConfig_buttonBrilhoLED:
                ledPickerDialog(context);
                break;
            case R.id.frConfig_buttonOtherConfigs:
                otherConfigs(context);
                break;
            case R.id.frConfig_buttonKickdown:
                calibKickdown(context);
                break;
            case R.id.frConfig_buttonDeviceConfigs:
                deviceConfigs(context);
                break;
            case R.id.frConfig_buttonFirmwareUpdate:
                OTAFirmwareUpdate.fwUpdateDialog(context);
                break;
            case R.id.frConfig_tecInfo:
                // ten quick taps open the internal serial dialog
                long clickTime = System.currentTimeMillis();
                // A tap within one second of the previous tap increments the counter; a slower
                // tap, or the first tap ever since oldClickTime starts at 0, resets it to 0.
                if (clickTime < (oldClickTime + 1000)) {
                    clicksCount++;
                } else {
                    clicksCount = 0;
                }
                oldClickTime = clickTime;
                // The counter reaches 10 on the eleventh tap of a quick streak, and the equality
                // test means the dialog opens once per streak even if tapping continues past it.
                if (clicksCount == 10) {
                    new InternalConfig(context).setSerialDialog();
                }
                break;

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: configFragment");
        // Inflates without attaching to the container; the fragment framework attaches the
        // returned view itself.
        View root = inflater.inflate(R.layout.fragment_config, container, false);

        root.findViewById(R.id.frConfig_buttonPedalCalib).setOnClickListener(this);
        root.findViewById(R.id.frConfig_tecInfo).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonDownloadManual).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonCruiseConfig).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonSetPassword).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonKickdown).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonOtherConfigs).setOnClickListener(this);
        ConstraintLayout deviceConfigs = root.findViewById(R.id.frConfig_buttonDeviceConfigs);
        deviceConfigs.setOnClickListener(this);

        seekBarLimit = root.findViewById(R.id.frConfig_seekLimit);
        // The seek bar stores the limit offset by 20, so a stored limit of 80 shows as progress
        // 60; onStopTrackingTouch adds the 20 back.
        seekBarLimit.setProgress(Preferences.config.torqueLimit - 20);
        seekBarLimit.setOnSeekBarChangeListener(this);


        root.findViewById(R.id.frConfig_buttonInsertHabilCode).setOnClickListener(this);
        root.findViewById(R.id.frConfig_buttonBrilhoLED).setOnClickListener(this);

        // Asks the device for its current LED color when the screen is built, so the reply can
        // update Preferences before the LED dialog is opened.
        MyBLE.requestBLE(BLEprocess.REQUEST_GET_COLOR);


        TextView serialNumberText = root.findViewById(R.id.frConfig_TecInfo_SerialNumber);
        serialNumberText.setText(getResources().getString(R.string.config_sub0_TechInfo).concat(" ").concat(Preferences.userInfo.serialNumber));

        TextView firmwareVersionText = root.findViewById(R.id.frConfig_TecInfo_FirmwareVersion);
        firmwareVersionText.setText(getResources().getString(R.string.config_sub1_TechInfo).concat(" ").concat(Preferences.userInfo.firmwareVersion));

        TextView pcbVersionText = root.findViewById(R.id.frConfig_TecInfo_PCBVersion);
        pcbVersionText.setText(getResources().getString(R.string.config_sub2_TechInfo).concat("").concat(Preferences.userInfo.boardVersion));

        TextView licensesText = root.findViewById(R.id.frConfig_TecInfo_Habilitacoes);
        // The license suffix is empty when tcplus is set or when both secondparameters and cruise
        // are set; otherwise it reads "Cruise".
        licensesText.setText(getResources().getString(R.string.config_sub3_TechInfo)
                .concat(" Throttle UP ")
                .concat((LicensesManager.hwLicenses.tcplus) ? "" : (LicensesManager.hwLicenses.secondparameters && LicensesManager.hwLicenses.cruise) ? "" : "Cruise"));

        TextView appVersionText = root.findViewById(R.id.frConfig_TecInfo_AppVersion);
        appVersionText.setText(getResources().getString(R.string.config_sub4_TechInfo).concat(" ").concat("1.0.2"));

        titleTorqueLimit = root.findViewById(R.id.frConfigTorqueLimitTitle);
        titleTorqueLimit.setText(getResources().getString(R.string.config_title_TorqueLimit).concat(" ").concat(String.valueOf(Preferences.config.torqueLimit)).concat("%"));

        ConstraintLayout fwUpdateButton = root.findViewById(R.id.frConfig_buttonFirmwareUpdate);
        // On a module reporting the HM11 version, the firmware-update and device-configs tiles are
        // hidden altogether.
        if (MyBLE.myBleInfo.version == MyBLE.BLE_HM11) {
            fwUpdateButton.setVisibility(View.GONE);
            deviceConfigs.setVisibility(View.GONE);
        }
        fwUpdateButton.setOnClickListener(this);
        fwUpdateButton.setEnabled(false);
        // An update is offered only when the installed firmware number is lower than the number
        // reported by OTAFirmwareUpdate; equal or higher leaves the button disabled.
        boolean haveFwUpdate = (Preferences.userInfo.firmwareVersionInt < OTAFirmwareUpdate.getOTAupdateVersion());
        fwUpdateButton.setEnabled(haveFwUpdate);
        Log.i(TAG, "fwbutton: " + haveFwUpdate + " atual: " + Preferences.userInfo.firmwareVersionInt + " novo: " + OTAFirmwareUpdate.getOTAupdateVersion());
        TextView versionFW = root.findViewById(R.id.frConfig_fwVersionUpdate);
        // The subtitle shows Preferences.config.haveUpdateTo, not the number compared just above;
        // without an update the subtitle text is left as in the layout.
        if (haveFwUpdate)
            versionFW.setText(getResources().getString(R.string.config_sub_FwUpdate).concat(" ").concat(String.valueOf(Preferences.config.haveUpdateTo)));
        else
            fwUpdateButton.setEnabled(false);

        return root;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the release of the thumb commits a value, so dragging sends a single BLE request
     * instead of one per progress step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        if (id == R.id.frConfig_seekLimit) {
            // Example: progress 60 gives a limit of 80, the title shows 80%, and the device
            // receives the bytes 80 and the enable flag as 1 or 0.
            Preferences.config.torqueLimit = seekBarLimit.getProgress() + 20;
            titleTorqueLimit.setText(getResources().getString(R.string.config_title_TorqueLimit).concat(" ").concat(String.valueOf(Preferences.config.torqueLimit)).concat("%"));
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_TORQUELIMIT, new byte[]{(byte) Preferences.config.torqueLimit, (byte) (Preferences.config.torqueLimitEnable ? 0x01 : 0x00)});
        }
    }

    /**
     * Two-stage pedal calibration dialog: OK sends REQUEST_CALIB, the device's "calibrating"
     * broadcast starts a 10 s progress timer, and when the timer ends the dialog switches to the
     * finished text with a single OK button.
     */
    public void requestCalib(Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_progress_calib);

        ProgressBar progressBar = dialog.findViewById(R.id.dialogProgress_progress);
        TextView dialogTitle = dialog.findViewById(R.id.dialogProgress_title);
        TextView dialogSub = dialog.findViewById(R.id.dialogProgress_message);
        Button okButton = dialog.findViewById(R.id.dialogProgress_ok);
        Button cancelButton = dialog.findViewById(R.id.dialogProgress_cancel);
        ImageView imgIcon = dialog.findViewById(R.id.dialogProgress_icon);

        imgIcon.setImageResource(R.drawable.ic_calib);
        // The icon and progress bar start hidden; the bar only appears once the device confirms
        // calibration has begun.
        imgIcon.setVisibility(View.GONE);
        dialogTitle.setText(getResources().getString(R.string.dialog_title_pedalCalib));
        dialogSub.setText(getResources().getString(R.string.dialog_sub_pedalCalib));

        progressBar.setVisibility(View.GONE);

        // Progress still at 0 means calibration has not started, so OK sends the request; once the
        // timer has moved the bar, the same button just closes the dialog.
        okButton.setOnClickListener(v -> {
            if (progressBar.getProgress() == 0)
                MyBLE.requestBLE(BLEprocess.REQUEST_CALIB);
            else
                dialog.dismiss();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        // Runs 10 s with a tick every 100 ms; each tick maps the remaining time to 0..100, e.g.
        // 4000 ms left gives 100 - 40 = 60.
        CountDownTimer t = new CountDownTimer(10000, 100) {
            public void onTick(long millisUntilFinished) {
                progressBar.setProgress(100 - (int) (millisUntilFinished / 100));
            }

            public void onFinish() {
                // Re-anchors the OK button to the parent's start edge, so that it lays out on its
                // own now that Cancel is hidden.
                okButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                dialogTitle.setText(getResources().getString(R.string.dialog_title_pedalCalibrated));
                dialogSub.setText(getResources().getString(R.string.dialog_sub_pedalCalibrated));
                cancelButton.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) okButton.getLayoutParams();
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                okButton.setLayoutParams(lp);
            }
        };


        // A receiver local to this dialog, on the same action as the fragment's receiver, so that
        // both receive each service broadcast.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("calibrating", false)) {
                    // The progress check makes repeated "calibrating" broadcasts start the timer
                    // only once; later ones arrive with progress above 0 and are ignored.
                    if (progressBar.getProgress() == 0) {
                        t.start();
                        progressBar.setVisibility(View.VISIBLE);
                        dialogTitle.setText(getResources().getString(R.string.dialog_title_pedalCalibrating));
                        dialogSub.setText(getResources().getString(R.string.dialog_sub_pedalCalibrating));
                        okButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.fragment.transfer");
        context.registerReceiver(broadcastReceiver, intentFilter);
        // However the dialog closes, the timer is cancelled and this dialog's receiver is
        // unregistered, so nothing keeps updating views of a closed dialog.
        dialog.setOnDismissListener(d -> {
            t.cancel();
            context.unregisterReceiver(broadcastReceiver);
        });


        // Docks the dialog to the bottom of the screen at full width, with the popup background
        // drawable.
        Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);

        Objects.requireNonNull(dialog.getWindow()).setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_dialog);

        dialog.show();


    }

    /**
     * Reads the string two characters at a time as hexadecimal and turns each pair into one char,
     * e.g. "0123" gives the chars 0x01 and 0x23; the input length must be even, which
     * insertHabilitCode ensures by padding.
     */
    private byte[] hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder("");

        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        // getBytes uses the platform default charset to encode the built string.
        return output.toString().getBytes();
    }




    /**
     * LED dialog whose controls send the whole LED setting to the device on every change, so the
     * device shows the result live; Cancel resends the values captured when the dialog opened.
     */
    public void ledPickerDialog(Context context) {
        Dialog ledColor = new Dialog(context);
        ledColor.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ledColor.setContentView(R.layout.config_ledcolor);
        // Snapshot of brightness, color and mode taken before any listener can change Preferences,
        // used only by the Cancel button.
        int initialBright = Preferences.config.ledBright;
        int initialColor = Preferences.config.ledColor;
        int initialLedMode = Preferences.config.ledMode;

        ConstraintLayout lightMode = ledColor.findViewById(R.id.ledPicker_layoutMode);
        ConstraintLayout lightColor = ledColor.findViewById(R.id.ledPicker_layoutColor);
        Button cancelButton = ledColor.findViewById(R.id.ledPicker_buttonCancel);
        Button okButton = ledColor.findViewById(R.id.ledPicker_buttonOk);
        ColorPickerView colorPickerView = ledColor.findViewById(R.id.ledPicker_picker);
        colorPickerView.setInitialColor(Preferences.config.ledColor);

        SwitchCompat switchLedColor = ledColor.findViewById(R.id.ledPicker_switchColorLed);
        switchLedColor.setChecked(Preferences.config.ledMode != 0);
        SwitchCompat switchEffect = ledColor.findViewById(R.id.ledPicker_switchEffectLed);
        SeekBar ledBright = ledColor.findViewById(R.id.ledPicker_seekBright);
        // On a module reporting the HM11 version, only brightness can be adjusted; the color
        // picker and mode sections are hidden.
        if (MyBLE.myBleInfo.version == MyBLE.BLE_HM11) {
            lightColor.setVisibility(View.GONE);
            lightMode.setVisibility(View.GONE);
        }

        // Mode 1 enables the color picker and mode 0 greys it out at 30 % opacity, and the new
        // mode is sent right away.
        switchLedColor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Preferences.config.ledMode =  isChecked ? 1 : 0;
            // Payload order is brightness, red, green, blue, mode: shifting the packed color right
            // by 16 and 8 and casting to byte keeps the red and green channels, and the mask keeps
            // blue.
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_LEDCONFIG, new byte[]{(byte) Preferences.config.ledBright, (byte) (Preferences.config.ledColor >> 16), (byte) (Preferences.config.ledColor >> 8), (byte) (Preferences.config.ledColor & 0xFF), (byte) Preferences.config.ledMode});
            colorPickerView.setEnabled(Preferences.config.ledMode != 0);
            colorPickerView.setAlpha( Preferences.config.ledMode != 0 ? 1f: 0.3f);
        });

        // Inverse of the quadratic curve used in onProgressChanged: a stored brightness of 100
        // gives sqrt(100 * 100) / 5 = 20.
        ledBright.setProgress((int) (Math.sqrt(Preferences.config.ledBright * 100d) / 5));
        ledBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // quadratic brightness curve, inverse of the sqrt used for the initial progress
                Preferences.config.ledBright = (byte) (progress * 5 * progress * 5 / 100);
                // Sends on every progress step, including the call triggered when the listener is
                // in place and the bar moves, with the same five-byte layout as the mode switch.
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_LEDCONFIG, new byte[]{(byte) Preferences.config.ledBright, (byte) (Preferences.config.ledColor >> 16), (byte) (Preferences.config.ledColor >> 8), (byte) (Preferences.config.ledColor & 0xFF), (byte) Preferences.config.ledMode});
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        colorPickerView.setColorListener(new ColorListener() {
            @Override
            public void onColorSelected(int newColor, boolean fromUser) {
                // Stores the picked color and immediately sends it with the current brightness and
                // mode.
                Preferences.config.ledColor = newColor;
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_LEDCONFIG, new byte[]{(byte) Preferences.config.ledBright, (byte) (Preferences.config.ledColor >> 16), (byte) (Preferences.config.ledColor >> 8), (byte) (Preferences.config.ledColor & 0xFF), (byte) Preferences.config.ledMode});
            }
        });
        // OK only closes the dialog, since every change was already sent while the user adjusted
        // it.
        okButton.setOnClickListener(v -> {
            ledColor.dismiss();
        });

        cancelButton.setOnClickListener(v -> {
            // Resends the brightness, color and mode captured when the dialog opened, in the same
            // five-byte order.
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_LEDCONFIG, new byte[]{(byte) initialBright, (byte) (initialColor >> 16), (byte) (initialColor >> 8), (byte) (initialColor & 0xFF), (byte) initialLedMode});
            ledColor.dismiss();
        });
        Objects.requireNonNull(ledColor.getWindow()).setGravity(Gravity.BOTTOM);
        ledColor.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        ledColor.getWindow().setBackgroundDrawableResource(R.drawable.popup_dialog);
        ledColor.show();
    }


    /**
     * Activation-code dialog: the number typed is divided by 3 and its decimal digits are then
     * read as hex pairs, so the device receives one byte per pair under request code 0x32.
     */
    public void insertHabilitCode(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        Drawable dr = context.getResources().getDrawable(R.drawable.ic_lock);
        dr.setColorFilter(getColor(context, R.attr.primaryTextColor, Color.BLACK), PorterDuff.Mode.SRC_IN);
        alert.setIcon(dr);
        alert.setTitle("Insira o código de ativação");
        alert.setView(input);
        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            if (input.getText().length() != 0) {
                // Example: 3690 / 3 = 1230, giving "1230" and the bytes 0x12 and 0x30; 369 / 3 =
                // 123 is padded to "0123" and gives 0x01 and 0x23; an empty field sends nothing.
                String data = Long.toString(Long.valueOf(input.getText().toString()) / 3);
                // Padding to an even length is required because hexToAscii consumes two characters
                // per byte.
                if (data.length() % 2 == 1) data = "0" + data;
                data = data.toUpperCase();
                MyBLE.requestBLE(0x32, hexToAscii(data));
            }
        });
        AlertDialog dialogView = alert.create();
        Objects.requireNonNull(dialogView.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog_wide);
        dialogView.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        dialogView.show();
    }

    /**
     * Password dialog that accepts exactly five digits and sends them as their character bytes.
     */
    public void setPasswordToUnlock(Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The first filter replaces any inserted text that appears inside "056789" with nothing,
        // so typing 0 or 5 to 9 has no effect; the length filter then caps the field at five
        // characters.
        input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String blockCharacterSet = "056789";
            return source != null && blockCharacterSet.contains("" + source) ? "" : null;
        }, new InputFilter.LengthFilter(5)});
        Drawable dr = context.getResources().getDrawable(R.drawable.ic_lock);
        dr.setColorFilter(getColor(context, R.attr.primaryTextColor, Color.BLACK), PorterDuff.Mode.SRC_IN);
        alert.setIcon(dr);
        alert.setTitle("Insira a nova senha");
        alert.setView(input);
        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            // Fewer than five digits sends nothing and the dialog still closes.
            if (input.getText().length() == 5) {
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_PASSWORD_LOCK, input.getText().toString().getBytes());

            }
        });
        AlertDialog dialogView = alert.create();
        Objects.requireNonNull(dialogView.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog_wide);
        dialogView.show();
    }

    /**
     * Device dialog with two spinners; OK sends the brake mode then the communication mode as the
     * two bytes of REQUEST_SET_COMM_INFO.
     */
    public void deviceConfigs(Context context) {
        Dialog devConf = new Dialog(context);
        devConf.setContentView(R.layout.device_config);

        AppCompatSpinner spinnerComm = devConf.findViewById(R.id.frDeviceConfig_spinComm);
        AppCompatSpinner spinBrake = devConf.findViewById(R.id.frDeviceConfig_spinBrake);
        Button buttonOK = devConf.findViewById(R.id.frDeviceConfig_buttonOK);
        Button buttonCancel = devConf.findViewById(R.id.frDeviceConfig_buttonCancel);

        // A stored index that is not below the spinner's item count falls back to the first entry,
        // e.g. value 4 with 3 items selects index 0.
        spinnerComm.setSelection((Preferences.config.commISO < spinnerComm.getCount()) ? Preferences.config.commISO : 0);
        spinBrake.setSelection((Preferences.config.brakeMode < spinBrake.getCount()) ? Preferences.config.brakeMode : 0);

        buttonCancel.setOnClickListener(v -> devConf.dismiss());
        buttonOK.setOnClickListener(v -> {
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_COMM_INFO, new byte[]{(byte) spinBrake.getSelectedItemPosition(), (byte) spinnerComm.getSelectedItemPosition()});
            devConf.dismiss();
        });
        Window window = devConf.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.popup_dialog);
        // The transparent drawable replaces the popup background set on the line before.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        devConf.show();
    }

    /**
     * Dialog for the tyre speed offset and the fullscreen flag; both are app-side settings saved
     * through MainBluetoothActivity.preferences rather than sent over BLE.
     */
    public void otherConfigs(Context context) {
        Dialog otherConfigs = new Dialog(context);
        otherConfigs.setContentView(R.layout.other_configs);
        SwitchCompat spdOffset = otherConfigs.findViewById(R.id.frConfig_otherConfigs_switchSpdOffset);
        SwitchCompat forceFull = otherConfigs.findViewById(R.id.frConfig_otherConfigs_switchForceFull);
        SeekBar spdOffsetLevel = otherConfigs.findViewById(R.id.frConfig_otherConfigs_seekSpeedOffset);
        TextView valSpeedOffset = otherConfigs.findViewById(R.id.frConfig_otherConfigs_valSeekSpdOffset);
        Button buttonOK = otherConfigs.findViewById(R.id.frConfig_otherConfigs_buttonOK);
        Button buttonCancel = otherConfigs.findViewById(R.id.frConfig_otherConfigs_buttonCancel);

        // A stored offset above 0 means the feature is on; the seek bar and its label are enabled
        // only in that case.
        spdOffset.setChecked(Preferences.userInfo.offsetTyres > 0);
        spdOffsetLevel.setEnabled(Preferences.userInfo.offsetTyres > 0);
        spdOffsetLevel.setProgress((int) (Preferences.userInfo.offsetTyres));
        valSpeedOffset.setEnabled(Preferences.userInfo.offsetTyres > 0);
        valSpeedOffset.setText(String.valueOf(spdOffsetLevel.getProgress()).concat("%"));
        forceFull.setChecked(Preferences.userInfo.forceFullscreen);

        // Turning the switch off zeroes the seek bar and the label, so pressing OK afterwards
        // stores an offset of 0, which reads as "off" the next time the dialog opens.
        spdOffset.setOnClickListener(v -> {
            if (spdOffset.isChecked()) {
                valSpeedOffset.setText(String.valueOf(spdOffsetLevel.getProgress()).concat("%"));
                spdOffsetLevel.setEnabled(true);
                valSpeedOffset.setEnabled(true);

            } else {
                spdOffsetLevel.setEnabled(false);
                spdOffsetLevel.setProgress(0);
                valSpeedOffset.setText("0%");
                valSpeedOffset.setEnabled(false);
            }
        });
        // The fullscreen flag is saved as soon as the switch is clicked, independent of OK or
        // Cancel.
        forceFull.setOnClickListener(v -> {
            Preferences.userInfo.forceFullscreen = forceFull.isChecked();
            MainBluetoothActivity.preferences.saveUserSettings();
        });

        spdOffsetLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valSpeedOffset.setText(String.valueOf(progress).concat("%"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        buttonCancel.setOnClickListener(v -> otherConfigs.dismiss());
        // Only OK stores the seek bar's value as the offset and saves user settings; Cancel leaves
        // the stored offset unchanged.
        buttonOK.setOnClickListener(v -> {
            Preferences.userInfo.offsetTyres = spdOffsetLevel.getProgress();
            MainBluetoothActivity.preferences.saveUserSettings();
            otherConfigs.dismiss();
        });
        Window window = otherConfigs.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.popup_dialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        otherConfigs.show();
    }

    /**
     * Kickdown dialog: RESET arms live tracking of the throttle position, and DEFINE, pressed
     * while the throttle is between 75 and 95 %, stores and sends that position; the switch sends
     * the delete flag with the current percentage.
     */
    public void calibKickdown(Context context) {
        Dialog kickDialog = new Dialog(context);
        kickDialog.setContentView(R.layout.config_kickdown);

        SeekBar seekBarPercent = kickDialog.findViewById(R.id.frConfig_dialogKkd_percentSeek);
        SwitchCompat switchdelete = kickDialog.findViewById(R.id.frConfig_dialogKkd_Switch);
        TextView percentLabel = kickDialog.findViewById(R.id.frConfig_dialogKkd_percentText);
        Button buttonOk = kickDialog.findViewById(R.id.frConfig_dialogKkd_buttonOK);
        Button buttonCancel = kickDialog.findViewById(R.id.frConfig_dialogKkd_buttonCancel);
        Button buttonDefine = kickDialog.findViewById(R.id.frConfig_dialogKkd_ButtonDefine);

        // One-element array so the click lambdas and mTicker can flip the flag; it starts true,
        // meaning a stored value is shown and tracking is off.
        boolean[] defined = new boolean[]{true};

        buttonDefine.setText("RESET");
        buttonDefine.setBackgroundTintList(ColorStateList.valueOf(getColor(context, R.attr.colorButtonNormal, Color.BLACK)));
        percentLabel.setText("Limitar percentual em: " + Preferences.config.kickdownPercent + "%");
        seekBarPercent.setProgress(Preferences.config.kickdownPercent);
        switchdelete.setChecked(Preferences.config.kickdownDelete);
        percentLabel.setEnabled(false);
        seekBarPercent.setEnabled(false);

        // while not defined, follow the live throttle position clamped to 75..95 %
        mTicker = () -> {
            if (!defined[0]) {
                // Clamps the throttle value into 75..95 before showing it, e.g. 60 shows 75 and 99
                // shows 95.
                seekBarPercent.setProgress(Math.max(Math.min((int) VehicleParams.getValue(VehicleParams.PID_TPS), 95), 75));
                percentLabel.setText("Limitar percentual em: " + seekBarPercent.getProgress() + "%");
            }
            // Reposts itself whether or not tracking is active, so the loop keeps going until
            // removeCallbacks is called on OK, Cancel or dismiss.
            mHandler.postDelayed(mTicker, 200);
        };
        mTicker.run();

        buttonOk.setOnClickListener(v -> {
            mHandler.removeCallbacks(mTicker);
            kickDialog.dismiss();
        });
        switchdelete.setOnClickListener(v -> {
            Preferences.config.kickdownDelete = switchdelete.isChecked();
            // Sends the delete flag as 1 or 0 followed by the stored percentage, both under
            // REQUEST_SET_CONFIGS and REQUEST_SET_KICKDOWN.
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_CONFIGS, BLEprocess.REQUEST_SET_KICKDOWN, new byte[]{(byte) (Preferences.config.kickdownDelete ? 1 : 0), (byte) Preferences.config.kickdownPercent});
        });
        buttonDefine.setOnClickListener(v -> {
            if (!defined[0]) {
                // A press outside the 75..95 window changes nothing and tracking continues, so the
                // user must hold the pedal in range while pressing DEFINE.
                if ((VehicleParams.getValue(VehicleParams.PID_TPS) > 74) && (VehicleParams.getValue(VehicleParams.PID_TPS) < 96)) {
                    buttonDefine.setText("RESET");
                    // Stores the throttle value read at the moment of the press, which can differ
                    // from the value last shown by the 200 ms ticker.
                    Preferences.config.kickdownPercent = (byte) VehicleParams.getValue(VehicleParams.PID_TPS);
                    buttonDefine.setBackgroundTintList(ColorStateList.valueOf(getColor(context, R.attr.colorButtonNormal, Color.BLACK)));
                    MyBLE.requestBLE(BLEprocess.REQUEST_SET_KICKDOWN_PERC, BLEprocess.REQUEST_SET_KICKDOWN, new byte[]{(byte) (Preferences.config.kickdownDelete ? 1 : 0), (byte) Preferences.config.kickdownPercent});
                    defined[0] = true;
                }
            } else {
                // Pressing RESET switches to tracking mode and relabels the button DEFINE; nothing
                // is sent to the device until a value is defined.
                buttonDefine.setText("DEFINE");
                buttonDefine.setBackgroundTintList(ColorStateList.valueOf(getColor(context, R.attr.primaryTextColor, Color.BLACK)));
                defined[0] = false;
            }
            percentLabel.setEnabled(!defined[0]);
            seekBarPercent.setEnabled(!defined[0]);
        });

        // Consuming every touch keeps the seek bar display-only, so it moves only through the
        // ticker.
        seekBarPercent.setOnTouchListener((v, event) -> true);
        buttonCancel.setOnClickListener(v -> {
            mHandler.removeCallbacks(mTicker);
            kickDialog.dismiss();
        });
        // Removes the ticker on any dismissal, including back press or an outside tap, which the
        // OK and Cancel handlers alone do not cover.
        kickDialog.setOnDismissListener(d -> mHandler.removeCallbacks(mTicker));
        Window window = kickDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.popup_dialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        kickDialog.show();
    }


}

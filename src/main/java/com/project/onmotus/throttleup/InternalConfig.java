/*
 * Shows a service dialog on the given context with a firmware-update trigger, a factory request
 * and a form that packs a serial number and PCB version into a BLE request, while OK only closes
 * the dialog. Nothing is sent until a button is pressed, and each button acts on its own.
 */
package com.project.onmotus.throttleup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;

import java.util.Objects;

public class InternalConfig {
    Context context;
    private static final String TAG = "MainBluetoothActivity";

    public InternalConfig(Context mContext) {
        context = mContext;
    }

    public void setSerialDialog() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.internal_configsn);//your custom view.
        EditText snEditText = dialog.findViewById(R.id.frInternal_snEditText);
        EditText pcbVersionEditText = dialog.findViewById(R.id.frInternal_pcbVersionEditText);
        Button okButton = dialog.findViewById(R.id.frInternal_okButton);
        Button fwUpdateButton = dialog.findViewById(R.id.frInternal_fwUpdateButton);
        Button factoryButton = dialog.findViewById(R.id.frInternal_factoryButton);
        Button setProductInfoButton = dialog.findViewById(R.id.frInternal_setProductInfo);

        // Enabled and fully opaque only when the installed firmware number is below haveUpdateTo;
        // otherwise it is dimmed to half alpha.
        fwUpdateButton.setEnabled((Preferences.userInfo.firmwareVersionInt < Preferences.config.haveUpdateTo));
        if ((Preferences.userInfo.firmwareVersionInt < Preferences.config.haveUpdateTo)) {
            fwUpdateButton.setAlpha(1f);
        } else {
            fwUpdateButton.setAlpha(0.5f);
        }
        fwUpdateButton.setOnClickListener(v -> {

            //RE-SEND TO BLE SERVICE TO FORCE UPDATE
            Intent mIntent = new Intent("to.ble.transfer");
            mIntent.putExtra("startUpdate", true);
            context.sendBroadcast(mIntent);
        });
        factoryButton.setOnClickListener(v -> MyBLE.requestBLE(BLEprocess.REQUEST_SET_FACTORY, new byte[]{0x00}));
        setProductInfoButton.setOnClickListener(v -> {
            // Requires exactly one PCB character and fifteen serial characters; anything else only
            // shows a short toast.
            if ((pcbVersionEditText.getText().length() == 1) && (snEditText.getText().length() == 15)) {
                byte[] arrayToSend = {0, 0, 0, 0, 0, 0, 0, 0, 0};
                long serialNumberLong;

                Log.i(TAG, "" + pcbVersionEditText.getText());
                arrayToSend[8] = Byte.parseByte((pcbVersionEditText.getText().toString()));
                serialNumberLong = Long.parseLong(snEditText.getText().toString());
                Log.i(TAG, "" + snEditText.getText());
                // Stores the serial big-endian in bytes 0 to 7, with the PCB version in byte 8;
                // for example 100000000000001 becomes 00 00 5A F3 10 7A 40 01.
                arrayToSend[0] = (byte) (serialNumberLong >> 56);
                arrayToSend[1] = (byte) (serialNumberLong >> 48);
                arrayToSend[2] = (byte) (serialNumberLong >> 40);
                arrayToSend[3] = (byte) (serialNumberLong >> 32);
                arrayToSend[4] = (byte) (serialNumberLong >> 24);
                arrayToSend[5] = (byte) (serialNumberLong >> 16);
                arrayToSend[6] = (byte) (serialNumberLong >> 8);
                arrayToSend[7] = (byte) (serialNumberLong >> 0);
                MyBLE.requestBLE(BLEprocess.REQUEST_SET_SERIALNUMBER, arrayToSend);
            } else {
                Toast.makeText(context, "Informa\u00e7\u00f5es incorretas", Toast.LENGTH_SHORT).show();
            }
        });
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        // Makes the dialog span the full screen width while its height fits the content.
        Objects.requireNonNull(dialog.getWindow()).setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_dialog);
        dialog.show();

    }
}

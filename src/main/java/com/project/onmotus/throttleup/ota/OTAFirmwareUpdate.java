/*
 * Runs an over-the-air firmware update of a Bluetooth board: it fetches a list of firmware builds
 * from a web service, lets the user pick one in a dialog, and then downloads the image with the
 * system download manager. The image is split into 20-byte chunks, and each chunk is written to
 * BLE characteristics. Progress lives in the static OTA record, whose status field drives
 * updatingOTA as a state machine. Each BLE write completion must be reported through
 * OTA_onWriteReturn to advance it. The download-complete broadcast re-enters through
 * createDataArray.
 */
package com.project.onmotus.throttleup.ota;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.project.onmotus.bluetooth.BleARMprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.Preferences;
import com.project.onmotus.throttleup.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OTAFirmwareUpdate extends AppCompatActivity {
    private static final String TAG = "MainBluetoothActivityy";

    // BLE UUID
    public final String UUID_CHARACTERISTIC_UPDATE_ADDRESS = "0000fe21-8e22-4541-9d4c-21edae82ed20";
    /**
     * Each UUID string is parsed into a UUID object on every call to the matching getter near the
     * end of the class.
     */
    public final String UUID_CHARACTERISTIC_UPDATE_REBOOT = "0000fe22-8e22-4541-9d4c-21edae82ed20";
    public final String UUID_CHARACTERISTIC_UPDATE_DATA = "0000fe23-8e22-4541-9d4c-21edae82ed20";

    private static Context context;
    /**
     * The signed JWT from checkForUpdate is appended directly after this prefix, so the string
     * must end where the token value begins.
     */
    static String requestFirmwareURL = "https://appservice.vendor.example/api/firmware?token=";
    /**
     * Static, so every instance and the static dialog code share one update state.
     */
    public static final otaStruct OTA = new otaStruct();
    /**
     * Bytes per page: calcFirmwareSize divides the image byte count by this to get a page count.
     */
    static int WB10_PAGESIZE = 2048;
    /**
     * Both views are assigned only when fwUpdateDialog builds its dialog, and updatingOTA writes
     * progress into them.
     */
    static AppCompatSeekBar seekUpdateProgress;
    static TextView textUpdateStatus = null;

    /**
     * Values stored in OTA.status; updatingOTA and OTA_onWriteReturn move between them, and the
     * gaps between numbers carry no meaning in this code.
     */
    public final int STATUS_OTA_NONE = 0;
    public final int STATUS_OTA_START = 1;
    public final int STATUS_OTA_START_DOWNLOAD = 3;
    public final int STATUS_OTA_REBOOT_START = 10;
    public final int STATUS_OTA_CHECK_FIRMWARE = 11;
    public final int STATUS_OTA_RECONNECT_START = 12;
    public final int STATUS_OTA_START_UPDATE = 20;
    public final int STATUS_OTA_UPDATING = 30;
    public final int STATUS_OTA_END_UPLOAD = 40;
    public final int STATUS_OTA_REBOOT_END = 50;
    public final int STATUS_OTA_RECONNECT = 60;
    public final int STATUS_OTA_COMPLETE = 70;

    /**
     * Stores the given context in a static field, so the latest instance's context is what
     * downloads, the dialog and the receivers use. The receivers registered here stay registered
     * on that context.
     */
    public OTAFirmwareUpdate(Context appContext){

        context = appContext;

        context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // registers the receiver for OTA transfer broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("to.OTA.transfer");
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Holds the firmware offers parsed from the server, the chunked image awaiting upload and the
     * current update state.
     */
    public static class otaStruct{
        // Variables for the new firmware
        FwAvailable fwAlpha;
        FwAvailable fwBeta;
        FwAvailable fwRelease;
        public FwAvailable fwSelected;

        /**
         * Chunks still to send; updatingOTA removes from the front, so the list shrinks as the
         * upload proceeds while bufferSize keeps the original count for progress.
         */
        List<String> fwBuffer = new ArrayList<>();
        int bufferSize = 0;
        public int status = 0;

        // Variables required for downloading the firmware
        DownloadManager manager;
        /**
         * Download ID returned by enqueue, used later to open and then remove the finished file.
         */
        long DL_FW_ID = 0;
    }

    /**
     * One firmware build offered by the server, built from one JSON entry.
     */
    public static class FwAvailable {

        String updateURL;
        String versionStr;
        int version;
        String changeLog;
        String warning;
        String type;

        FwAvailable(String url, String ver, String changelog, String warn, String typ)
        {
            updateURL = url;
            versionStr = ver;  //x.y.z
            // Dots are stripped to form a comparable integer, for example "1.2.3" becomes 123; a
            // version string that is not digits and dots makes parseInt throw.
            version = Integer.parseInt(ver.replace(".",""));
            changeLog = changelog;
            warning = warn;
            type = typ; // ALPHA, BETA, RELEASE
        }
    }

    /**
     * Picks the most experimental stage available: alpha first, then beta, then release, and
     * returns 0 when none was parsed. Math.max clamps a negative version to 0.
     */
    public static int getOTAupdateVersion()
    {
        int OTAversion = 0;
        if(OTA.fwAlpha != null)
            OTAversion = Math.max(OTA.fwAlpha.version,0);
        else if(OTA.fwBeta != null)
            OTAversion = Math.max(OTA.fwBeta.version,0);
        else if(OTA.fwRelease != null)
            OTAversion = Math.max(OTA.fwRelease.version,0);
        return OTAversion;
    }

    // Parse the json code from the firmware server
    public static void parseFirmwareUpdateVersion(String response){
        // Any exception ends the loop, but stages set by earlier entries stay stored, and stages
        // missing from this response keep values from an earlier call.
        try {

            JSONArray jsonArray = new JSONArray(response);
            // Each entry needs all five string fields; if the same stage appears twice, the later
            // entry replaces the earlier one, and unknown stages are ignored.
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String temp_versionStr = jsonObject.getString("version");
                String temp_type = jsonObject.getString("devStage");

                String temp_changeLog = jsonObject.getString("changeLog");
                String temp_warnings = jsonObject.getString("warnings");
                String temp_updateURL = jsonObject.getString("fileUrl");

                if (temp_type.equals("ALPHA"))
                    OTA.fwAlpha = new FwAvailable(temp_updateURL, temp_versionStr, temp_changeLog, temp_warnings, temp_type);
                if (temp_type.equals("BETA"))
                    OTA.fwBeta = new FwAvailable(temp_updateURL, temp_versionStr, temp_changeLog, temp_warnings, temp_type);
                if (temp_type.equals("RELEASE"))
                    OTA.fwRelease = new FwAvailable(temp_updateURL, temp_versionStr, temp_changeLog, temp_warnings, temp_type);
            }
        } catch (Exception e) {
            Log.e(TAG, "NÃO ABRI O JSONN "+e);
        }
    }

    /**
     * Runs the HTTP request on a one-thread executor so the main thread is not blocked, then posts
     * the UI follow-up back to the main looper.
     */
    public void checkForUpdate() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                // The HMAC secret is the serial number reversed, for example "AB12" gives "21BA",
                // so the server can derive the same key from the serial claim.
                String APIKey = new StringBuilder(Preferences.userInfo.serialNumber).reverse().toString();

                try {
                    Algorithm algorithm = Algorithm.HMAC256(APIKey);
                    String token = JWT.create()
                            .withIssuer("auth0")
                            .withClaim("serial", Preferences.userInfo.serialNumber.length() > 1 ? Preferences.userInfo.serialNumber : "0")
                            .withClaim("firmwareStatus", "ALPHA")
                            .withClaim("board", Preferences.userInfo.boardVersion)
                            .withClaim("product", "thup")
                            .sign(algorithm);

                    URL url = new URL(requestFirmwareURL + token);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    int responseCode = con.getResponseCode();
                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // Only the first line of the body is parsed, so the JSON array must arrive
                        // on a single line.
                        String inputLine = in.readLine();
                        parseFirmwareUpdateVersion(inputLine);
                        // Stores the version from getOTAupdateVersion, which is 0 when nothing was
                        // parsed.
                        Preferences.config.haveUpdateTo = getOTAupdateVersion();
                    } else {
                        BufferedReader errorStream = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        String errorMessage = errorStream.readLine();
                        Log.e(TAG, "Error " + responseCode + ": " + errorMessage);
                    }
                    con.disconnect();

                } catch (JWTCreationException exception) {
                    Log.e(TAG, "ERROR CREATING JWT:" + exception);
                }
            } catch ( Exception e){
                Log.e(TAG, "error getting the new firmware link");
                e.printStackTrace();
            }
                // Posted whether or not the request succeeded, so release is preselected even when
                // fwRelease is still null.
                handler.post(() -> {
                    OTA.fwSelected = OTA.fwRelease;     // fwSelected default value

                    if(MyBLE.myBleInfo.status == MyBLE.CONNECTED_TO_UPDATE)
                        fwUpdateDialog(context);
                    // With status still at its initial 0, no branch in updatingOTA matches and
                    // this call changes nothing.
                    updatingOTA();
                });
            });
        // shutdown stops new tasks but lets the queued request finish.
        executor.shutdown();
    }

    /**
     * Splits the image into 20-byte strings for BLE writes, then moves the state on and continues
     * the update.
     */
    public void createDataArray(InputStream archiveReader)
    {
        String construct_string;
        long bin_byte_position;
        int string_length;
        int construct_index;
        int bin_array_length;

        try {

            construct_string = "";

            bin_byte_position = 0;
            string_length = 20;
            construct_index = 0;
            // available() is taken as the total length, so the loop reads exactly that many bytes.
            bin_array_length = archiveReader.available();

            // Reading the file
            while (bin_byte_position < bin_array_length) {
                // read() returns 0 to 255, so each char holds one byte and updatingOTA casts it
                // back; for example a 45-byte file gives chunks of 20, 20 and 5.
                construct_string += (char) archiveReader.read();
                construct_index++;
                bin_byte_position++;

                if (construct_index == string_length) {
                    OTA.fwBuffer.add(construct_string);
                    construct_string = "";
                    construct_index = 0;
                }
            }
            if (construct_string.length() > 0)
                OTA.fwBuffer.add(construct_string);

            archiveReader.close();
            Log.i(TAG, "Split the firmware file by 20 bytes, total: " + OTA.fwBuffer.size() + " lines");
            OTA.bufferSize = OTA.fwBuffer.size();
            // After a fresh download the board must first be told to reboot; an image that arrives
            // in any other state goes straight to the ready-flag write.
            if (OTA.status == STATUS_OTA_START_DOWNLOAD) // we just downloaded the FW, goto reboot
                OTA.status = STATUS_OTA_REBOOT_START;
            else
                OTA.status = STATUS_OTA_START_UPDATE;
            updatingOTA();

        } catch (IOException e) {
            Log.i(TAG, "Error reading .bin file");
        }
    }

    /**
     * Queues the file with the system DownloadManager; the result arrives later through
     * onDownloadComplete and not from this call.
     */
    private void downloadFromUrl(String fwUrl){
        Log.i(TAG, "" + fwUrl);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fwUrl));
        request.setDescription("descrition");   //appears the same in Notification bar while downloading
        request.setTitle("");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        OTA.manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        OTA.DL_FW_ID = OTA.manager.enqueue(request);

        Log.i(TAG, "OTA: download started: " +fwUrl);
    }

    // Reads the downloaded firmware file into the buffer and continues the update
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ParcelFileDescriptor filePD = null;

            try {
                Log.i(TAG, "OTA: download completed");

                // Opens the file by the stored ID, not by the ID carried in the intent.
                filePD = OTA.manager.openDownloadedFile(OTA.DL_FW_ID);

                // The auto-close stream closes the descriptor when createDataArray closes the
                // stream.
                FileInputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(filePD);
                createDataArray(inputStream);

                // Runs after createDataArray, so removing the download happens only once the bytes
                // are in memory.
                OTA.manager.remove(OTA.DL_FW_ID); // delete the file after reading it

            } catch (FileNotFoundException e) {
                Log.e(TAG, "OTA: error opening the downloaded firmware");
                if (textUpdateStatus != null)
                    textUpdateStatus.setText("Download failed");
            }
        }
    };

    /**
     * Clearing the buffer makes updatingOTA see bufferSize 0 and start a new download.
     */
    public void startUpdate() {
        // an image left from an earlier update is not sent again: it is downloaded anew
        OTA.fwBuffer.clear();
        OTA.bufferSize = 0;
        OTA.status = STATUS_OTA_START;
        updatingOTA();
    }

    /**
     * Page count of the image, rounded up by adding one: 500 chunks give 500*20 = 10000 bytes,
     * 10000/2048 = 4, plus 1 = 5. The result is cast to byte.
     */
    private byte calcFirmwareSize(int BufferSize)
    {
        return (byte)((BufferSize * 20 / (WB10_PAGESIZE))+1);
    }

    /**
     * Independent ifs, not else-ifs: a block that changes status lets later blocks run in the same
     * call. For example, START becomes START_DOWNLOAD; if data is already buffered, it becomes
     * REBOOT_START and the reboot message is sent at once.
     */
    public void updatingOTA()
    {
        // Called to start the OTA update
        if (OTA.status == STATUS_OTA_START) { // start download
            OTA.status = STATUS_OTA_START_DOWNLOAD;
        }

        if (OTA.status == STATUS_OTA_START_DOWNLOAD) {
            // With no data yet, the call returns after queuing the download; createDataArray
            // re-enters here once the file arrives.
            if (OTA.bufferSize == 0) { //we haven't downloaded yet
                if (textUpdateStatus != null)
                    Log.i(TAG, "OTA: downloading new firmware A");
                if(OTA.fwSelected != null)
                    downloadFromUrl(OTA.fwSelected.updateURL);

            } else { // downloaded, we have the data, continue
                OTA.status = STATUS_OTA_REBOOT_START;
            }
        }

        // when the bin file is downloaded, we start update
        if (OTA.status == STATUS_OTA_REBOOT_START) {
            Log.i(TAG, "OTA: Sending reboot message: size " + calcFirmwareSize(OTA.bufferSize));
            // The third byte carries the page count from calcFirmwareSize; OTA_onWriteReturn then
            // moves the state to RECONNECT_START.
            BleARMprocess.writeCharacteristic(BleARMprocess.OTAcharacteristic, new byte[]{0x01, 0x0E, calcFirmwareSize(OTA.bufferSize)});
            // wait for the write return
        }

        // Nothing in this code sets CHECK_FIRMWARE, so it is entered only when other code sets the
        // status; buffered data falls through to START_UPDATE below in the same call.
        if(OTA.status == STATUS_OTA_CHECK_FIRMWARE) {
            if (OTA.bufferSize == 0) { //we haven't downloaded yet
                Log.i(TAG, "OTA: downloading new firmware B");
                if(textUpdateStatus != null)
                    textUpdateStatus.setText("Downloading new firmware");
                if(OTA.fwSelected != null)
                    downloadFromUrl(OTA.fwSelected.updateURL);
            } else { // downloaded, we have the data, continue
                OTA.status = STATUS_OTA_START_UPDATE;
            }
        }

        if(OTA.status == STATUS_OTA_START_UPDATE) {
            // we restarted, downloaded firmware, now write ready flag
            Log.i(TAG, "OTA: reconnected, starting update");
            // An empty write to the address characteristic signals readiness; its completion moves
            // the state to UPDATING in OTA_onWriteReturn.
            BleARMprocess.writeCharacteristic(MyBLE.UPcharAddress, new byte[]{});
            // wait for the write return
        }

        if(OTA.status == STATUS_OTA_UPDATING) {
            // An empty buffer falls through to the END_UPLOAD block in the same call.
            if(OTA.fwBuffer.isEmpty()){
                // update if finished
                OTA.status = STATUS_OTA_END_UPLOAD;
            }
            else{
                String currentBuffer = OTA.fwBuffer.remove(0);
                // Always 20 bytes long; a shorter final chunk leaves trailing zeros, for example a
                // 5-byte chunk is followed by 15 zero bytes.
                byte[] WriteBuffer = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
                for (int i = 0; i < currentBuffer.length(); i++)
                    WriteBuffer[i] = (byte) currentBuffer.charAt(i);
                BleARMprocess.writeCharacteristic(MyBLE.UPcharData, WriteBuffer);
                // Computed after the removal: with 100 chunks and 75 left, progress is 25%.
                int updateProgress = (OTA.bufferSize - OTA.fwBuffer.size()) * 100 / OTA.bufferSize;
                textUpdateStatus.setText("Uploading: "+updateProgress+"%");
                seekUpdateProgress.setProgress(updateProgress);
                // wait for the write return (OTA_onWriteReturn)
            }
        }

        if(OTA.status == STATUS_OTA_END_UPLOAD) {
            // we finalize the prog, now clean control
            Log.i(TAG, "OTA: ending update, restarting");
            textUpdateStatus.setText("Upload Finished. Rebooting");
            // A second empty write to the address characteristic ends the upload; its completion
            // moves the state to REBOOT_END.
            BleARMprocess.writeCharacteristic(MyBLE.UPcharAddress, new byte[]{});
            // wait for the write return, then the reboot is written
        }

        if (OTA.status == STATUS_OTA_REBOOT_END) {
            // Called after the end-of-upload write returned
            Log.i(TAG, "OTA: end update, restart");
            // Last write of the sequence; no branch of OTA_onWriteReturn handles REBOOT_END.
            BleARMprocess.writeCharacteristic(MyBLE.UPcharReboot, new byte[]{});
        }

        // Resets to idle so a later update starts from a clean state.
        if (OTA.status == STATUS_OTA_COMPLETE) {

            OTA.status = STATUS_OTA_NONE;
        }
    }

    /**
     * Must be called after each BLE write completes; only four states react, and others are left
     * unchanged.
     */
    public void OTA_onWriteReturn(String characteristic)
    {
        if (OTA.status == STATUS_OTA_UPDATING)
            updatingOTA();
        else if (OTA.status == STATUS_OTA_END_UPLOAD){
            OTA.status = STATUS_OTA_REBOOT_END;
            updatingOTA();
        }
        else if(OTA.status == STATUS_OTA_REBOOT_START){
            // No write follows here, so the update pauses until other code advances the status.
            OTA.status = STATUS_OTA_RECONNECT_START;
        }
        else if(OTA.status == STATUS_OTA_START_UPDATE){
            // The ready-flag write finished, so the first chunk is sent immediately.
            OTA.status = STATUS_OTA_UPDATING;
            updatingOTA();
        }
    }

    public UUID getUUID_CHARACTERISTIC_UPDATE_ADDRESS()
    {
        return UUID.fromString(UUID_CHARACTERISTIC_UPDATE_ADDRESS);
    }

    public UUID getUUID_CHARACTERISTIC_UPDATE_REBOOT()
    {
        return UUID.fromString(UUID_CHARACTERISTIC_UPDATE_REBOOT);
    }

    public UUID getUUID_CHARACTERISTIC_UPDATE_DATA()
    {
        return UUID.fromString(UUID_CHARACTERISTIC_UPDATE_DATA);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { // BROADCAST RECEIVER FUNCTION
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Builds the dialog on the main thread and stores its progress views in the static fields that
     * updatingOTA writes to.
     */
    public static void fwUpdateDialog(Context context) {
        Executor executor = ContextCompat.getMainExecutor(context);
        executor.execute(() -> {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_update);

            ConstraintLayout layoutFwChangeLog = dialog.findViewById(R.id.dialogUpdate_layoutFwChangeLog);
            ConstraintLayout layoutFwType = dialog.findViewById(R.id.dialogUpdate_layoutFwType);
            Spinner spinType = dialog.findViewById(R.id.dialogUpdate_spinType);
            TextView textChangeLog = dialog.findViewById(R.id.dialogUpdate_textChangeLog);
            TextView textVersion = dialog.findViewById(R.id.dialogUpdate_textVersion);
            Button buttonUpdate = dialog.findViewById(R.id.dialogUpdate_buttonUpdate);
            textUpdateStatus = dialog.findViewById(R.id.dialogUpdate_textProgress);
            seekUpdateProgress = dialog.findViewById(R.id.dialogUpdate_seekProgress);

            List<String> spinnerArray =  new ArrayList<>();
            // Alpha and beta appear only if parsed, while release is always listed, so its entry
            // exists even without data.
            if(OTA.fwAlpha != null)
                spinnerArray.add("Alpha");
            if(OTA.fwBeta != null)
                spinnerArray.add("Beta");
            spinnerArray.add("Release");
            try {
                // Integer.valueOf drops leading zeros in each part, for example "01.02.3" shows as
                // 1.2.3; any failure, such as a null fwRelease, leaves the label unchanged.
                String[] version = OTA.fwRelease.versionStr.split("\\.");
                textVersion.setText("Versão: " + Integer.valueOf(version[0]) + "." + Integer.valueOf(version[1]) + "." + Integer.valueOf(version[2]));
            } catch (Exception e){}
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinType.setAdapter(adapter);
            spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String versionString = "";
                        // Matching on the displayed text keeps the selection correct whichever
                        // stages were added to the spinner.
                        if(parent.getItemAtPosition(position).toString().equals("Release")) {
                            textChangeLog.setText(OTA.fwRelease.changeLog);
                            versionString = OTA.fwRelease.versionStr;
                            OTA.fwSelected = OTA.fwRelease;
                        }
                        else if(parent.getItemAtPosition(position).toString().equals("Beta")) {
                            textChangeLog.setText(OTA.fwBeta.changeLog);
                            versionString = OTA.fwBeta.versionStr;
                            OTA.fwSelected = OTA.fwBeta;
                        }
                        else if(parent.getItemAtPosition(position).toString().equals("Alpha")) {
                            textChangeLog.setText(OTA.fwAlpha.changeLog);
                            versionString = OTA.fwAlpha.versionStr;
                            OTA.fwSelected = OTA.fwAlpha;
                        }
                        String[] version = versionString.split("\\.");
                        textVersion.setText("Versão: " + Integer.valueOf(version[0]) + "." + Integer.valueOf(version[1]) + "." + Integer.valueOf(version[2]));
                    } catch (Exception e){}
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            buttonUpdate.setOnClickListener(view ->{
                // The update is requested by broadcast rather than by a direct call, so a receiver
                // for this action elsewhere must call startUpdate.
                Intent intent = new Intent("to.ble.transfer");
                intent.putExtra("startUpdate", true);
                context.sendBroadcast(intent);
                // Dimming and disabling the controls keeps the user from changing the selection or
                // pressing Update again during the upload.
                layoutFwChangeLog.setEnabled(false);
                layoutFwChangeLog.setAlpha(0.6F);
                layoutFwType.setEnabled(false);
                layoutFwType.setAlpha(0.6F);
                buttonUpdate.setEnabled(false);
                buttonUpdate.setAlpha(0.6F);
            });

            Window window = dialog.getWindow();
            // requireNonNull fails fast if the dialog has no window before styling it.
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setBackgroundDrawableResource(R.drawable.popup_dialog_wide);
            window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            dialog.show();
        });
    }

}

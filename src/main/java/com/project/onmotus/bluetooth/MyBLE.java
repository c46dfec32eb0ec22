/*
 * Finds and connects to a Bluetooth LE peripheral, then sends its traffic to one of two protocol
 * handlers, chosen by the GATT service the device exposes. startBluetoothService starts an
 * unfiltered batched scan. The scan callback picks a device by address and opens a GATT
 * connection. The GATT callback then discovers services, stores characteristics, enables
 * notifications and records the protocol in the static myBleInfo. After that, the static
 * requestBLE and handleBluetoothQueue methods dispatch on myBleInfo.version, and each read, write
 * or descriptor completion calls handleBluetoothQueue again. A disconnect closes the connection
 * and restarts scanning.
 */
package com.project.onmotus.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.onmotus.throttleup.MainBluetoothActivity;
import com.project.onmotus.throttleup.Preferences;
import com.project.onmotus.throttleup.ota.OTAFirmwareUpdate;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class MyBLE {

    private static final String TAG = "MainBluetoothActivityy";
    /**
     * Protocol kinds stored in myBleInfo.version. It stays BLE_NONE until a known service is
     * discovered, and while it does, requestBLE and handleBluetoothQueue do nothing.
     */
    public static final int BLE_NONE=0;
    public static final int BLE_HM11=1; //old version
    public static final int BLE_WB10=2; //new version

    /**
     * The same instance is passed to armBLE in the constructor, so both share one update state.
     */
    public OTAFirmwareUpdate myOTA;
    BLEprocess oldBLE;
    BleARMprocess armBLE;

    /**
     * Connection state shared by every MyBLE instance and by the static dispatch methods; the GATT
     * callback writes most of it.
     */
    public static class MyBleGlobalInfoClass {
        public int version=BLE_NONE;
        public String devName;
        public String devAddress;
        public int status=MyBLE.DISCONNECTED;
        /**
         * Lets the HM11 path request initial info only once. It is cleared after the first
         * request, and nothing in this class sets it back.
         */
        boolean requestStartInfo=true;
        public int requestRltOld=0;
    }
    public static MyBleGlobalInfoClass myBleInfo = new MyBleGlobalInfoClass();

    /**
     * Values for myBleInfo.status. They are not final, so they are not compile-time constants and
     * cannot be used as switch case labels.
     */
    public static int DISCONNECTED=0;
    public static int CONNECTED=1;
    public static int CONNECTED_TO_UPDATE=2;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so each connectGatt call in the scan callback replaces any earlier handle.
     */
    public static BluetoothGatt mBluetoothGatt;

    Context context;

    /**
     * OTA characteristics. They are set when the update service is discovered and stay null until
     * then.
     */
    public static BluetoothGattCharacteristic UPcharAddress;
    public static BluetoothGattCharacteristic UPcharData;
    public static BluetoothGattCharacteristic UPcharReboot;

    /**
     * Field initializers run before this body, so bleBroadcastReceiver and both callbacks already
     * exist when the receiver is registered. The receiver is not exported, so only broadcasts from
     * inside the app reach it. Scanning does not start here; startBluetoothService must be called
     * for that.
     */
    public MyBLE(Context c){
        context=c;

        myOTA = new OTAFirmwareUpdate(context);

        oldBLE = new BLEprocess(context);
        armBLE = new BleARMprocess(context, myOTA);

        IntentFilter filter = new IntentFilter();
        filter.addAction("to.ble.transfer");

        ContextCompat.registerReceiver(context, bleBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        requestLocationPermissionIfNeeded();
    }

    /**
     * Returns false only when the adapter is off and the connect permission is granted, and in
     * that case it first launches the system request to turn Bluetooth on. An adapter that is off
     * while the permission is missing also yields true.
     */
    public boolean isBluetoothEnabled() {
        // Check if bluetooth is enabled
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled() && checkBluetoothConnectPermission()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
            return false;
        }
        return true;
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31, S). Below that, this
     * method always returns true.
     */
    public boolean checkBluetoothConnectPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    /**
     * Below Android 12, a BLE scan finds nothing unless location services are on, so this warns
     * the user when both the GPS and network providers are off. It only shows a dialog: it neither
     * requests a permission nor waits for the user.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationPermissionIfNeeded() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
            //Location check versions below 12
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;
            // A failure in either check leaves its flag false, so an exception here also leads to
            // the warning.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}
            if(!gps_enabled && !network_enabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("AVISO!");
                builder.setMessage("Para continuar, habilite a localização do dispositivo");
                // The OK handler is empty, so the button only closes the dialog.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick( final DialogInterface dialog, final int which) {
                    }
                });
                builder.create().show();
            }
        }
    }


    /*Callback handles results from new devices that appear during scan*/
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Results arrive here rather than in onScanResult because startBluetoothService sets a
        // report delay, which makes the scanner deliver batches. Each result is tested in order
        // against three addresses: the saved address with its last byte plus one, the saved
        // address itself, and the address in myBleInfo. A match stops the scan and connects. Later
        // results in the same batch are still checked, so they can start another connection.
        @SuppressLint({"MissingPermission", "LongLogTag"})
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            if(!checkBluetoothConnectPermission()){
                return;
            }
            if(!results.isEmpty()) {
                for(ScanResult r: results) {
                    String foundID=r.getDevice().getAddress();

                    // Builds the address of the update-mode device from the saved one. For
                    // example, a last part of 0F parses to 15; adding one gives 16, which formats
                    // as 10. A last part of FF gives 100, a three-digit part. A saved address
                    // without six parts builds nothing, so only the later branches can match. A
                    // last part that is not hex makes parseInt throw NumberFormatException.
                    String[] parts = Preferences.userInfo.btDevAdress.split(":");
                    String start="";
                    if (parts.length == 6) {
                        String hexValue = parts[5];
                        int intValue = Integer.parseInt(hexValue, 16);
                        // Uppercase hex is used because Android reports device addresses in
                        // uppercase and equals is case-sensitive.
                        String hexResult=String.format("%02X", intValue+1);

                        start=parts[0]+":"+parts[1]+":"+parts[2]+":"+parts[3]+":"+parts[4]+":"+hexResult;
                    }

                    if(start.equals(foundID)){ //normal address + 1 = THUP_OTA
                        BluetoothDevice device_temp = mBluetoothAdapter.getRemoteDevice(foundID);

                        Log.i(TAG, "conectando ao THUP_OTA");
                        stopBluetoothScan();
                        // autoConnect is false here and in the myBleInfo branch, so these are
                        // direct connection attempts.
                        mBluetoothGatt = device_temp.connectGatt(context, false, mGattCallback);


                    }else if(Preferences.userInfo.btDevAdress.equals(foundID)){
                        BluetoothDevice device_temp = mBluetoothAdapter.getRemoteDevice(foundID);
                        Log.i(TAG, "previous conectando ao "+device_temp.getName()+" - "+device_temp.getAddress());
                        stopBluetoothScan();
                        // autoConnect is true for the remembered device, so the system keeps the
                        // request pending and connects when the device comes in range.
                        mBluetoothGatt = device_temp.connectGatt(context, true, mGattCallback);

                    }else{
                        // devAddress has no initial value, hence the null check before comparing.
                        if(myBleInfo.devAddress !=null){
                            if(myBleInfo.devAddress.equals(foundID)){
                                BluetoothDevice device_temp = mBluetoothAdapter.getRemoteDevice(foundID);
                                Log.i(TAG, "conectando ao "+ myBleInfo.devName);
                                stopBluetoothScan();
                                mBluetoothGatt = device_temp.connectGatt(context, false, mGattCallback);
                            }
                        }
                    }

                }
            }
        }
    };


    /*Gatt callback handles all connections callbacks with peripheral devices*/
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // The connection state drives the whole cycle. A connect starts service discovery, whose
        // callback does the setup. A disconnect closes this handle and starts a fresh scan so the
        // device can be found again. Other states are ignored. The status argument is not checked,
        // so a failed connect that reports disconnected takes the same path.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if(!checkBluetoothConnectPermission()){
                return;
            }
            if(newState == BluetoothProfile.STATE_CONNECTED){

                gatt.discoverServices();

            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                Log.i(TAG, "Disconnected from GATT client.");
                // Closing releases this client connection before a new one is opened from the next
                // scan.
                gatt.close();
                sendBroadcastConnectStatus(false);
                startBluetoothService();
            }
        }

        // Each service is tested against every known UUID with separate ifs, so a device exposing
        // several services runs several blocks in one pass, in the order the services are listed.
        // The WB10 blocks depend on that order: the fb40 block writes descriptors for the config,
        // map and answer characteristics that the fe40 block sets, and requireNonNull throws if
        // fe40 has not run yet.
        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(!checkBluetoothConnectPermission()){
                return;
            }
            if(status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }

            for(BluetoothGattService s: gatt.getServices()) {
                // Matching this service marks the device as HM11, saves it as the device to
                // reconnect to, and reports connected.
                if(s.getUuid().toString().equals(oldBLE.getUUID_UNIQUE_SERVICE())){

                    BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();

                    if(scannerCompat !=null){
                        scannerCompat.stopScan(mScanCallback);
                    }

                    BLEprocess.Companion.setMCharacteristic(s.getCharacteristic(UUID.fromString(oldBLE.getUUID_MY_CHARACTERISTIC())));
                    // Notifications need both the local flag and the descriptor write. The flag
                    // routes incoming values to this callback, and the descriptor write tells the
                    // device to send them.
                    gatt.setCharacteristicNotification(BLEprocess.Companion.getMCharacteristic(), true);
                    BLEprocess.writeDescriptor(Objects.requireNonNull(BLEprocess.Companion.getMCharacteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    myBleInfo.version=MyBLE.BLE_HM11;

                    if(myBleInfo.requestStartInfo){
                        // version is set just above so that requestBLE routes this to BLEprocess.
                        // In the other order the request could be dropped or sent to the other
                        // handler.
                        requestBLE(BLEprocess.REQUEST_INITIALINFO);
                        myBleInfo.requestStartInfo=false;
                    }

                    myBleInfo.status=MyBLE.CONNECTED;

                    // Saving the name and address lets the second branch of the scan callback
                    // reconnect to this device later with autoConnect.
                    Preferences.userInfo.btDevName=gatt.getDevice().getName();
                    Preferences.userInfo.btDevAdress=gatt.getDevice().getAddress();

                    MainBluetoothActivity.preferences.saveUserSettings();

                    Log.i(TAG, "myBLE: will auto connect to: "+Preferences.userInfo.btDevName +" - "+Preferences.userInfo.btDevAdress );

                    sendBroadcastConnectStatus(true);
                }

                //service: config, map, transfer, answer and OTA characteristics
                if(s.getUuid().toString().equals("0000fe40-cc7a-482a-984a-7f2ed5b3e58f")){
                    // Notifications are enabled locally here; the matching descriptor writes
                    // happen in the fb40 block.
                    armBLE.setCFGcharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_CFG())));
                    armBLE.setMAPcharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_MAP())));
                    BleARMprocess.Companion.setTRFcharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_TRF())));
                    armBLE.setANScharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_ANS())));

                    BleARMprocess.Companion.setOTAcharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_OTA())));
                    gatt.setCharacteristicNotification(armBLE.getCFGcharacteristic(), true);
                    gatt.setCharacteristicNotification(armBLE.getMAPcharacteristic(), true);
                    gatt.setCharacteristicNotification(armBLE.getANScharacteristic(), true);


                    myBleInfo.version=MyBLE.BLE_WB10;
                    Preferences.userInfo.btDevName=gatt.getDevice().getName();
                    Preferences.userInfo.btDevAdress=gatt.getDevice().getAddress();
                    MainBluetoothActivity.preferences.saveUserSettings();
                    Log.i(TAG, "NEW auto connect: "+Preferences.userInfo.btDevName +" - "+Preferences.userInfo.btDevAdress );

                    myBleInfo.status=MyBLE.CONNECTED;
                    sendBroadcastConnectStatus(true);
                }

                //service: info characteristic
                if(s.getUuid().toString().equals("0000fa40-cc7a-482a-984a-7f2ed5b3e58f")){
                    // The read result comes back through characteristicRead, which passes the INFO
                    // value to charToInfo.
                    armBLE.setINFOcharacteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_INFO())));
                    armBLE.readCharacteristic(armBLE.getINFOcharacteristic());
                }

                //service: realtime characteristics rlt1 and rlt2
                if(s.getUuid().toString().equals("0000fb40-cc7a-482a-984a-7f2ed5b3e58f")){
                    armBLE.setRLT1characteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_RLT1())));
                    armBLE.setRLT2characteristic(s.getCharacteristic(UUID.fromString(armBLE.getUUID_CHARACTERISTIC_RLT2())));
                    gatt.setCharacteristicNotification(armBLE.getRLT1characteristic(), true);
                    gatt.setCharacteristicNotification(armBLE.getRLT2characteristic(), true);

                    // Android GATT runs one operation at a time. handleBluetoothQueue is called
                    // after these writes and reads, and again from each completion callback below.
                    armBLE.writeDescriptor(Objects.requireNonNull(armBLE.getRLT1characteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    armBLE.writeDescriptor(Objects.requireNonNull(armBLE.getRLT2characteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    armBLE.writeDescriptor(Objects.requireNonNull(armBLE.getCFGcharacteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    armBLE.writeDescriptor(Objects.requireNonNull(armBLE.getMAPcharacteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    armBLE.writeDescriptor(Objects.requireNonNull(armBLE.getANScharacteristic()), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    armBLE.readCharacteristic(armBLE.getRLT1characteristic());
                    armBLE.readCharacteristic(armBLE.getRLT2characteristic());
                    armBLE.readCharacteristic(armBLE.getCFGcharacteristic());
                    armBLE.readCharacteristic(armBLE.getMAPcharacteristic());
                    armBLE.readCharacteristic(armBLE.getANScharacteristic());

                    // Goes through the version that the fe40 block set, so it reaches
                    // BleARMprocess only if that block ran first.
                    requestBLE(BLEprocess.REQUEST_INITIALINFO);
                    handleBluetoothQueue();
                }

                //service: OTA (update address, reboot and data characteristics)
                if(s.getUuid().toString().equals("0000fe20-cc7a-482a-984a-7f2ed5b3e59f") && myBleInfo.status != CONNECTED_TO_UPDATE){
                    BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();

                    if(scannerCompat !=null){
                        scannerCompat.stopScan(mScanCallback);
                    }


                    // These take UUID objects from myOTA directly, while the other blocks convert
                    // UUID strings.
                    UPcharAddress = s.getCharacteristic(myOTA.getUUID_CHARACTERISTIC_UPDATE_ADDRESS());
                    UPcharReboot = s.getCharacteristic(myOTA.getUUID_CHARACTERISTIC_UPDATE_REBOOT());
                    UPcharData = s.getCharacteristic(myOTA.getUUID_CHARACTERISTIC_UPDATE_DATA());

                    Log.i(TAG, "connected to OTA, starts update");

                    myBleInfo.status=CONNECTED_TO_UPDATE;

                    if(OTAFirmwareUpdate.OTA.status == myOTA.STATUS_OTA_NONE){
                        myOTA.checkForUpdate();
                    }


                    // The status is set after checkForUpdate, so STATUS_OTA_NONE here always leads
                    // to checkForUpdate before updatingOTA.
                    OTAFirmwareUpdate.OTA.status=myOTA.STATUS_OTA_CHECK_FIRMWARE;
                    myOTA.updatingOTA();

                }


            }
        }

        // Passes a read value to the armBLE parser whose UUID matches. Each read finishes one GATT
        // operation, so the queue is advanced even when no parser matches.
        public void characteristicRead(BluetoothGattCharacteristic c){
            if(c.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_CFG())){
                armBLE.charToConfig(c.getValue());
            }

            if(c.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_INFO())){
                armBLE.charToInfo(c.getValue());
            }

            if(c.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_RLT1())){
                armBLE.charToRealtime(c.getValue());
            }

            if(c.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_MAP())){
                armBLE.charToMap(c.getValue());
            }

            handleBluetoothQueue();
        }

        // Both read overloads go to the same handler, so platform versions that call either one
        // behave the same. The four-argument super method calls the three-argument one, so it is
        // not called here, or each read would be handled twice.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            characteristicRead(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            characteristicRead(characteristic);
        }

        //push the rest of the queue when a cahracteristic is delivered
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // While an update is running, each write completion is also reported to myOTA by
            // characteristic UUID before the queue moves on.
            if(OTAFirmwareUpdate.OTA.status != myOTA.STATUS_OTA_NONE){
                myOTA.OTA_onWriteReturn(characteristic.getUuid().toString());
            }
            //liberar o loop de bluetooth agora
            handleBluetoothQueue();
        }

        // Handles notifications from both protocols in one place. The HM11 value is turned into a
        // String with the platform default charset before BLEprocess parses it.
        public void characteristicChanged(BluetoothGattCharacteristic characteristic){
            if(characteristic.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_CFG())){
                armBLE.charToConfig(characteristic.getValue());
            }

            if(characteristic.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_RLT1())){
                armBLE.charToRealtime(characteristic.getValue());
            }

            if(characteristic.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_MAP())){
                armBLE.charToMap(characteristic.getValue());
            }

            if(characteristic.getUuid().toString().equals(armBLE.getUUID_CHARACTERISTIC_ANS())){
                armBLE.charToAnswer(characteristic.getValue());
            }

            if(characteristic.getUuid().toString().equals(oldBLE.getUUID_MY_CHARACTERISTIC())) {
                oldBLE.trataDadosBluetooth(new String(characteristic.getValue()));
            }

            handleBluetoothQueue();
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            characteristicChanged(characteristic);
        }

        // Descriptor writes made during service discovery also take GATT operations, so their
        // completions advance the queue too.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorWrite: "+status);
            //liberar o loop de bluetooth agora
            handleBluetoothQueue();
        }
    };

    /**
     * Always returns true. Passing the same callback object that startScan received is what
     * identifies the scan to stop.
     */
    public boolean stopBluetoothScan(){
        BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();
        scannerCompat.stopScan(mScanCallback);

        return true;
    }

    /**
     * Stores the adapter that the scan callback later uses for getRemoteDevice; this happens
     * before the scan starts, so it is set when results arrive. Stopping first keeps mScanCallback
     * from being registered twice when this runs again after a disconnect. A null filter list
     * scans all devices, and the callback matches them by address. Returns false only when the
     * Bluetooth system service is unavailable.
     */
    @SuppressLint("MissingPermission")
    public boolean startBluetoothService() {
        //Start the Bluetooth service
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            BluetoothLeScannerCompat scannerCompat = BluetoothLeScannerCompat.getScanner();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(1000) // batch results each second
                    .build();

            scannerCompat.stopScan(mScanCallback);
            scannerCompat.startScan(null, settings, mScanCallback);

            return true;
        }
        return false;
    }

    /**
     * Uses a different extra key for each state rather than one boolean, so a receiver checks
     * which key is present. The intent goes out both through LocalBroadcastManager and as a normal
     * broadcast, so listeners registered either way receive it.
     */
    private void sendBroadcastConnectStatus(boolean setStatus){

        Intent intent = new Intent("service.to.fragment.transfer");

        if(setStatus) {
            intent.putExtra("BLEconnected", true);
        }else{
            intent.putExtra("BLEdisconnected", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        context.sendBroadcast(intent);
    }


    /*
        ###################################################
        ###################################################
        ###################################################
        ###################################################
        This part will be receiving message from App version
     */

    BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        // Only the startUpdate extra is acted on; other intents with this action are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if is an instruction to do bluetooth action
            if(intent.getBooleanExtra("startUpdate", false)){
                myOTA.startUpdate();
            }
        }
    };

    /**
     * Sends the request with a one-byte zero payload to the handler for the connected protocol.
     * While version is BLE_NONE, the request is dropped.
     */
    public static void requestBLE(int message){
        if(myBleInfo.version == BLE_HM11) {
            BLEprocess.request(message, new byte[]{0});
        }else if(myBleInfo.version == BLE_WB10) {
            BleARMprocess.request(message, new byte[]{0});
        }
    }

    /**
     * Same dispatch as the one-argument form, but with the caller's payload.
     */
    public static void requestBLE(int message, byte[] data){
        if(myBleInfo.version == BLE_HM11) {
            BLEprocess.request(message, data);
        }else if(myBleInfo.version == BLE_WB10) {
            BleARMprocess.request(message, data);
        }
    }

    /**
     * Lets a caller give a different message code to each handler: message goes to BLEprocess and
     * messageArm to BleARMprocess, with the same payload.
     */
    public static void requestBLE(int message, int messageArm, byte[] data){
        if(myBleInfo.version == BLE_HM11) {
            BLEprocess.request(message, data);
        }else if(myBleInfo.version == BLE_WB10) {
            BleARMprocess.request(messageArm, data);
        }
    }


    /**
     * Called after each GATT completion in this class. It does nothing until a discovered service
     * sets version.
     */
    public static void handleBluetoothQueue(){
        if(myBleInfo.version == BLE_HM11) {
            BLEprocess.handleBluetoothQueue();
        }else if(myBleInfo.version == BLE_WB10) {
            BleARMprocess.handleBluetoothQueue();
        }
    }

}

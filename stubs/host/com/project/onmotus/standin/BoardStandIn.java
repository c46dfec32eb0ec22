package com.project.onmotus.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the throttle controller board, on Robolectric's Bluetooth shadows. The board is not
 * rebuilt: this plays an HM11 board (text frames on service ffe0) or a WB10 board (binary frames on
 * services fe40, fa40, fb40), answers every request the app writes from its own state, in the
 * frames the app decodes, and calls the app back later on the main looper, as a phone does.
 * Its live values can be set by a run. It reports no licence on and refuses every activation code.
 * Told to reboot into update mode, the WB10 comes back at its address + 1 with the update
 * service, keeps the image written to it and, rebooted, comes back reporting the image's version.
 */
public class BoardStandIn {

    public static final int HM11 = 1;
    public static final int WB10 = 2;

    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String HM11_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    static final String HM11_CHAR = "0000ffe1-0000-1000-8000-00805f9b34fb";
    static final String WB_SERVICE = "-cc7a-482a-984a-7f2ed5b3e58f";
    static final String WB_CHAR = "-8e22-4541-9d4c-21edae82ed19";
    static final String OTA_CHAR = "0000fe11-8e22-4541-9d4c-21edae82ed20";
    static final String UPDATE_SERVICE = "0000fe20-cc7a-482a-984a-7f2ed5b3e59f";
    static final String UPDATE_ADDRESS = "0000fe21-8e22-4541-9d4c-21edae82ed20";
    static final String UPDATE_REBOOT = "0000fe22-8e22-4541-9d4c-21edae82ed20";
    static final String UPDATE_DATA = "0000fe23-8e22-4541-9d4c-21edae82ed20";

    static final List<BoardStandIn> powered = new ArrayList<>();

    final Handler main = new Handler(Looper.getMainLooper());
    final BluetoothAdapter adapter;
    public final int kind;
    public final String address;
    public final BluetoothDevice device;
    /** In update mode the board answers at its address + 1, with the update service only. */
    final BluetoothDevice updateDevice;
    boolean updateMode;
    /** The firmware image written to it in update mode; its first 4 bytes carry the version. */
    public final java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();

    BluetoothGatt gatt;
    BluetoothGattCallback app;
    volatile boolean connected;
    final List<BluetoothGattService> boardServices = new ArrayList<>();
    final List<BluetoothGattService> updateServices = new ArrayList<>();
    List<BluetoothGattService> services = boardServices;
    final Set<UUID> notifying = new HashSet<>();
    /** Every request the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    // identity
    public String serial = "202400000054321";
    public String firmwareHm11 = "3.2";
    public int firmwareWb10 = 1002003;
    public int pcb = 1;

    // live values
    public volatile double speed, rpm, pedal, brake, temp = 90, intakeAir = 30, intakePres = 100,
            shortTerm = 100, longTerm = 100, maf = 12, fuelPres = 300, lambda = 1.0, lambdaTgt = 1, oilPres = 3;

    // configuration
    public int ledBright = 50, ledColor = 0x00FF00, ledMode = 1;
    public boolean cambioAutomatico, kickdownDelete, protectedMode, torqueLimitEnable;
    public int kickdownPercent = 85, accelCruise = 1, biasPos = 20, torqueLimit = 40;
    public int brakeMode, commISO, calibStatus, protectKey;
    public String unlockPassword = "";
    public boolean cruiseEnabled, limitEnabled;
    public int cruiseTarget, limitTarget;
    public int mapIndex = 1;
    /** Map tables 0 eco, 1 original, 2 sport, 3 S-sport, 4 user2, 5 user1, 6 spare, 7 valet. */
    public final int[][] maps = new int[8][13];

    public BoardStandIn(int kind, String address, String name) {
        this.kind = kind;
        this.address = address;
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        String[] parts = address.split(":");
        parts[5] = String.format("%02X", Integer.parseInt(parts[5], 16) + 1);
        updateDevice = adapter.getRemoteDevice(String.join(":", parts));
        shadowOf(updateDevice).setGattConnectionInterceptor(this::onNewGattConnection);
        powered.add(this);
        double[] factor = {0.7, 1.0, 1.3, 1.6, 1.0, 1.0, 1.0, 0.5};
        for (int m = 0; m < 8; m++)
            for (int i = 0; i < 13; i++)
                maps[m][i] = (int) Math.min(100, Math.round(i * 100 / 12.0 * factor[m]));
        if (kind == HM11) {
            services.add(service(HM11_SERVICE, HM11_CHAR));
        } else {
            updateServices.add(service(UPDATE_SERVICE, UPDATE_ADDRESS, UPDATE_REBOOT, UPDATE_DATA));
            services.add(service("0000fe40" + WB_SERVICE, "0000fe41" + WB_CHAR, "0000fe42" + WB_CHAR,
                    "0000fe43" + WB_CHAR, "0000fe44" + WB_CHAR, OTA_CHAR));
            services.add(service("0000fa40" + WB_SERVICE, "0000fa41" + WB_CHAR));
            services.add(service("0000fb40" + WB_SERVICE, "0000fc41" + WB_CHAR, "0000fc42" + WB_CHAR));
            refreshReadValues();
        }
    }

    static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
        }
        return s;
    }

    BluetoothGattCharacteristic characteristic(String uuid) {
        List<BluetoothGattService> all = new ArrayList<>(boardServices);
        all.addAll(updateServices);
        for (BluetoothGattService s : all) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) return c;
        }
        return null;
    }

    /** Sends one advertisement to every scan that is running now. */
    public void advertise() {
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(updateMode ? updateDevice : device, null, -50, SystemClock.elapsedRealtimeNanos()));
        }
    }

    /** Every board made so far is switched off: it answers nothing more (end of a run). */
    public static void switchAllOff() {
        for (BoardStandIn b : powered) {
            b.connected = false;
            b.main.removeCallbacksAndMessages(null);
        }
        powered.clear();
    }

    /** The board goes out of range: the app sees the link drop. */
    public void dropLink() {
        connected = false;
        notifying.clear();
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    }

    /** The board's configuration changed on its own side (a run set its fields): it reports it. */
    public void configChanged() {
        if (kind == HM11) sendText(hm11Config());
        else sendWb10Config();
    }

    void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt sg = shadowOf(gatt);
        app = sg.getGattCallback();
        sg.setGattCallback(relay);
        for (BluetoothGattService s : services) sg.addDiscoverableService(s);
        main.post(() -> {
            connected = true;
            sg.notifyConnection(newGatt.getDevice().getAddress());
        });
    }

    /** Sits between the shadow and the app: it sees what the app does, and calls the app back later. */
    final BluetoothGattCallback relay = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!connected) return;
            // the shadow keeps its services in a set: give them in the board's order
            List<BluetoothGattService> list = ReflectionHelpers.getField(shadowOf(g), "services");
            list.clear();
            list.addAll(services);
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (!connected) return;
            main.post(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!connected) return;
            main.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!connected) return;
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            String uuid = c.getUuid().toString();
            main.post(() -> {
                app.onCharacteristicWrite(g, c, status);
                received.add(value);
                onRequest(uuid, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!connected) return;
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
                shadowOf(g).allowCharacteristicNotification(d.getCharacteristic());
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }
    };

    /** Notifies the app with a value, later, if it asked for notifications on that characteristic. */
    void notifyApp(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristic(uuid);
        main.post(() -> {
            if (!connected || !notifying.contains(c.getUuid())) return;
            byte[] keep = c.getValue();
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
            c.setValue(keep);
        });
    }

    /** Reboots: the link drops and the board comes back, in or out of update mode, half a second later. */
    void reboot(boolean intoUpdateMode) {
        dropLink();
        updateMode = intoUpdateMode;
        services = intoUpdateMode ? updateServices : boardServices;
        if (intoUpdateMode) image.reset();
        if (!intoUpdateMode && image.size() >= 4) firmwareWb10 = ByteBuffer.wrap(image.toByteArray(), 0, 4).getInt();
        refreshReadValues();
        main.postDelayed(this::advertise, 500);
    }

    void onRequest(String uuid, byte[] value) {
        if (uuid.equals(OTA_CHAR) && value.length == 3 && value[0] == 0x01 && value[1] == 0x0E) reboot(true);
        if (uuid.equals(UPDATE_DATA)) image.write(value, 0, value.length);
        if (uuid.equals(UPDATE_REBOOT)) reboot(false);
        if (kind == HM11 && uuid.equals(HM11_CHAR)) onHm11Request(new String(value, StandardCharsets.UTF_8));
        if (kind == WB10 && uuid.equals("0000fe43" + WB_CHAR)) onWb10Request(value);
    }

    // ---------------------------------------------------------------- HM11 text protocol

    /** A real HM11 sends at most 20 bytes a notification, so longer frames arrive in pieces. */
    void sendText(String frame) {
        byte[] b = frame.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i += 20) notifyApp(HM11_CHAR, Arrays.copyOfRange(b, i, Math.min(b.length, i + 20)));
    }

    static char c(double v) {
        return (char) ((int) Math.round(v) + 20);
    }

    static String pair(double v) {
        int i = (int) Math.round(v);
        return "" + (char) (i / 100 + 20) + (char) (i % 100 + 20);
    }

    static char flag(boolean b) {
        return b ? '1' : '0';
    }

    String hm11Config() {
        return "#$P" + c(ledBright) + flag(cambioAutomatico) + flag(kickdownDelete) + c(kickdownPercent)
                + flag(protectedMode) + c(accelCruise) + c(torqueLimit) + c(biasPos) + "P$#";
    }

    String hm11Map() {
        StringBuilder b = new StringBuilder("#$M").append((char) ('0' + mapIndex));
        for (int v : maps[mapIndex]) b.append(c(v));
        return b.append("S$#").toString();
    }

    String hm11Cruise() {
        return "#$C" + flag(cruiseEnabled) + pair(cruiseTarget) + "C$#";
    }

    String hm11Limit() {
        return "#$s" + flag(limitEnabled) + pair(limitTarget) + "l$#";
    }

    String hm11Realtime() {
        return "#$R00" + pair(speed) + c(pedal) + "0" + pair(rpm) + flag(brake > 0) + "T$#";
    }

    String hm11Secondary() {
        return "#$Y" + pair(temp) + pair(intakeAir) + pair(intakePres) + pair(shortTerm) + pair(longTerm) + pair(maf)
                + pair(fuelPres) + pair(lambda * 100) + pair(lambdaTgt) + pair(oilPres) + "K$#";
    }

    void onHm11Request(String m) {
        if (m.equals("#$INIT$#")) {
            sendText("#$S" + serial + "N#");
            sendText("#$F" + firmwareHm11 + "W$#");
            sendText("#$e000000n$#");
            sendText(hm11Config());
            sendText(hm11Cruise());
            sendText(hm11Map());
        } else if (m.equals("#R#")) {
            sendText(hm11Realtime());
        } else if (m.equals("#Y#")) {
            sendText(hm11Secondary());
        } else if (m.equals("#$CR_IN$#") || m.equals("#$CR_RST$#")) {
            if (m.equals("#$CR_IN$#") || cruiseTarget == 0) cruiseTarget = (int) speed;
            cruiseEnabled = true;
            limitEnabled = false;
            sendText("[IN_CRUISE]");
            sendText(hm11Cruise());
        } else if (m.equals("#$CR_ST$#")) {
            cruiseEnabled = false;
            sendText("[ST_CRUISE]");
        } else if (m.equals("#$CR_INC$#") || m.equals("#$CR_DEC$#")) {
            cruiseTarget += m.equals("#$CR_INC$#") ? 1 : -1;
            sendText(hm11Cruise());
        } else if (m.equals("#$MSPD_IN$#")) {
            if (limitTarget == 0) limitTarget = Math.max((int) speed, 30);
            limitEnabled = true;
            cruiseEnabled = false;
            sendText("[IN_LIMIT]");
            sendText(hm11Limit());
        } else if (m.equals("#$MSPD_ST$#")) {
            limitEnabled = false;
            sendText("[ST_LIMIT]");
        } else if (m.equals("#$LSPD_INC$#") || m.equals("#$LSPD_DEC$#")) {
            limitTarget += m.equals("#$LSPD_INC$#") ? 1 : -1;
            sendText(hm11Limit());
        } else if (m.startsWith("#$cr") && m.endsWith("st$#") && m.length() == 10) {
            int target = (m.charAt(4) - 20) * 100 + (m.charAt(5) - 20);
            if (limitEnabled) {
                limitTarget = target;
                sendText(hm11Limit());
            } else {
                cruiseTarget = target;
                sendText(hm11Cruise());
            }
        } else if (m.equals("#$LOCK$#") || m.equals("#$UNLK$#")) {
            protectedMode = m.equals("#$LOCK$#");
            sendText(hm11Config());
        } else if (m.startsWith("#$p") && m.endsWith("W$#")) {
            unlockPassword = m.substring(3, m.length() - 3);
            sendText("[KEY_UP]");
        } else if (m.equals("#$KKD$#")) {
            kickdownPercent = (int) pedal;
            sendText(hm11Config());
        } else if (m.startsWith("#$H") && m.endsWith("B$#")) {
            sendText("[HA_ER]");
        } else if (m.equals("#$CALIB$#")) {
            calibStatus = 0x80;
            sendText("[CALIB]");
        } else if (m.startsWith("#$N") && m.endsWith("M$#") && m.length() == 7) {
            mapIndex = Math.min(Math.max(m.charAt(3) - 20, 0), 7);
            torqueLimitEnable = mapIndex == 7;
            sendText(hm11Map());
        } else if (m.equals("#$NX$#")) {
            mapIndex = (mapIndex + 1) % 6;
            sendText(hm11Map());
        } else if (m.startsWith("#$S") && m.endsWith("M#") && m.length() == 20) {
            for (int i = 0; i < 13; i++) maps[mapIndex][i] = m.charAt(5 + i) - 20;
            sendText("[MAP_UP]");
            sendText(hm11Map());
        } else if (m.startsWith("#$P") && m.endsWith("P$#") && m.length() == 12) {
            ledBright = m.charAt(3) - 20;
            cambioAutomatico = m.charAt(4) == '1';
            kickdownDelete = m.charAt(5) == '1';
            accelCruise = m.charAt(6) - 20;
            torqueLimit = m.charAt(7) - 20;
            biasPos = m.charAt(8) - 20;
            sendText(hm11Config());
        }
    }

    // ---------------------------------------------------------------- WB10 binary protocol

    void refreshReadValues() {
        characteristic("0000fa41" + WB_CHAR).setValue(wb10Info());
        characteristic("0000fe41" + WB_CHAR).setValue(wb10Device());
        characteristic("0000fe42" + WB_CHAR).setValue(wb10Map());
        characteristic("0000fe44" + WB_CHAR).setValue(new byte[]{0});
        characteristic("0000fc41" + WB_CHAR).setValue(wb10Realtime());
        characteristic("0000fc42" + WB_CHAR).setValue(new byte[]{0x02});
        characteristic(OTA_CHAR).setValue(new byte[]{0});
    }

    byte[] wb10Info() {
        return ByteBuffer.allocate(15).putLong(Long.parseLong(serial)).put((byte) 0).putInt(firmwareWb10)
                .put((byte) 0).put((byte) pcb).array();
    }

    byte[] wb10Device() {
        byte[] b = new byte[20];
        b[0] = 1;
        b[1] = (byte) (protectedMode ? 1 : 0);
        b[2] = (byte) (kickdownDelete ? 1 : 0);
        b[3] = (byte) kickdownPercent;
        b[4] = (byte) (cambioAutomatico ? 1 : 0);
        b[5] = (byte) (torqueLimitEnable ? 1 : 0);
        b[6] = (byte) torqueLimit;
        b[12] = (byte) brakeMode;
        b[14] = (byte) (protectKey >> 8);
        b[15] = (byte) protectKey;
        b[17] = 0; // no licence on
        b[18] = (byte) calibStatus;
        b[19] = (byte) commISO;
        return b;
    }

    byte[] wb10Cruise() {
        return new byte[]{2, (byte) accelCruise, (byte) biasPos, (byte) cruiseTarget, (byte) limitTarget,
                (byte) (cruiseEnabled ? 1 : 0), (byte) (limitEnabled ? 1 : 0)};
    }

    byte[] wb10Led() {
        return new byte[]{3, (byte) ledBright, (byte) (ledColor >> 16), (byte) (ledColor >> 8), (byte) ledColor, (byte) ledMode};
    }

    byte[] wb10Map() {
        byte[] b = new byte[14];
        b[0] = (byte) mapIndex;
        for (int i = 0; i < 13; i++) b[i + 1] = (byte) maps[mapIndex][i];
        return b;
    }

    byte[] wb10Realtime() {
        return ByteBuffer.allocate(18).put((byte) 0x01).putShort((short) rpm).put((byte) speed).putShort((short) 0)
                .put((byte) pedal).put((byte) 0).put((byte) temp).put((byte) intakeAir).put((byte) brake)
                .put((byte) shortTerm).put((byte) longTerm).putShort((short) maf).put((byte) Math.round(lambda * 100))
                .put((byte) lambdaTgt).put((byte) intakePres).array();
    }

    void sendWb10(String charPrefix, byte[] value) {
        refreshReadValues();
        notifyApp(charPrefix + WB_CHAR, value);
    }

    void sendWb10Config() {
        sendWb10("0000fe41", wb10Device());
        sendWb10("0000fe41", wb10Cruise());
        sendWb10("0000fe41", wb10Led());
    }

    /** The board pushes its realtime values every 100 ms while it is connected. */
    final Runnable realtimeTicker = new Runnable() {
        @Override
        public void run() {
            if (!connected) return;
            sendWb10("0000fc41", wb10Realtime());
            main.postDelayed(this, 100);
        }
    };

    void onWb10Request(byte[] v) {
        if (v.length < 2) return;
        int head = v[0] & 0xFF;
        if (v.length == 3 && head == 0x01) {                  // INIT
            sendWb10Config();
            sendWb10("0000fe42", wb10Map());
            main.removeCallbacks(realtimeTicker);
            realtimeTicker.run();
            return;
        }
        switch (head) {
            case 0x20:
                mapIndex = Math.min(Math.max(v[2], 0), 7);
                sendWb10("0000fe42", wb10Map());
                break;
            case 0x51:                                          // TC+: no licence
                sendWb10("0000fe44", new byte[]{0x10, 0x10, 7, 0});
                break;
            case 0x40:
                calibStatus = 0x80;
                sendWb10("0000fe41", wb10Device());
                break;
            case 0x80:
                protectedMode = v[2] == 1;
                sendWb10("0000fe41", wb10Device());
                break;
            case 0x60:
                torqueLimitEnable = v[2] == 1;
                sendWb10("0000fe41", wb10Device());
                break;
            case 0x90:
                ledBright = v[2] & 0xFF;
                ledColor = ((v[3] & 0xFF) << 16) | ((v[4] & 0xFF) << 8) | (v[5] & 0xFF);
                ledMode = v[6];
                sendWb10("0000fe41", wb10Led());
                break;
            case 0xa0:
                torqueLimit = v[2];
                torqueLimitEnable = v[3] == 1;
                sendWb10("0000fe41", wb10Device());
                break;
            case 0x30:
                mapIndex = v[1];
                for (int i = 0; i < 13; i++) maps[mapIndex][i] = v[2 + i];
                sendWb10("0000fe42", wb10Map());
                break;
            case 0xb1:
            case 0xb4:
                if (head == 0xb1 || cruiseTarget == 0) cruiseTarget = (int) speed;
                cruiseEnabled = true;
                limitEnabled = false;
                sendWb10("0000fe44", new byte[]{(byte) 0xb1, (byte) 0xb1, 1});
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xb2:
            case 0xb3:
                cruiseTarget += head == 0xb2 ? v[2] : -v[2];
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xb5:
                cruiseEnabled = false;
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xb6:
                cruiseTarget = v[2] & 0xFF;
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xb0:
                cambioAutomatico = v[2] == 1;
                accelCruise = v[3];
                biasPos = v[4];
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xc1:
                if (limitTarget == 0) limitTarget = Math.max((int) speed, 30);
                limitEnabled = true;
                cruiseEnabled = false;
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xc2:
            case 0xc3:
                limitTarget += head == 0xc2 ? v[2] : -v[2];
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xc5:
                limitEnabled = false;
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0xc6:
                limitTarget = v[2] & 0xFF;
                sendWb10("0000fe41", wb10Cruise());
                break;
            case 0x10:                                          // activation code: refused
                sendWb10("0000fe44", new byte[]{0x10, 0x10, 0, 0});
                break;
            case 0x70:
                kickdownDelete = v[2] != 0;
                kickdownPercent = v[3];
                sendWb10("0000fe41", wb10Device());
                break;
            case 0xf1:                                          // factory reset
                ledBright = 50;
                kickdownPercent = 85;
                accelCruise = 1;
                biasPos = 20;
                torqueLimit = 40;
                protectedMode = torqueLimitEnable = kickdownDelete = cambioAutomatico = false;
                sendWb10Config();
                break;
            case 0xf0:
                if (v.length >= 11) {
                    serial = Long.toString(ByteBuffer.wrap(v, 1, 8).getLong());
                    pcb = v[9];
                    sendWb10("0000fa41", wb10Info());
                }
                break;
            case 0xf9:
                brakeMode = v[2];
                commISO = v[3];
                sendWb10("0000fe41", wb10Device());
                break;
            default:
                break;
        }
    }
}

/*
 * Checks how BleARMprocess decodes WB10 binary characteristic values and how MyBLE.requestBLE
 * encodes byte requests for that board. Unlike the HM11 text stream, each kind of value has its
 * own decoder (info, config, map, realtime and answer). Each decoder is given a byte array, built
 * directly or with a big-endian ByteBuffer. Decoded values are read from the same shared state as
 * the HM11 tests, and written requests come back through sent.
 */
package com.project.onmotus.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.project.onmotus.throttleup.MainBluetoothActivity;
import com.project.onmotus.throttleup.Preferences;
import com.project.onmotus.throttleup.VehicleParams;
import com.project.onmotus.throttleup.client.LicensesManager;
import com.project.onmotus.throttleup.ota.OTAFirmwareUpdate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

public class Wb10ProtocolTest extends ProtocolTestBase {

    BleARMprocess wb10;

    /**
     * TRFcharacteristic is set so requests can be written, and the version is set to WB10 so
     * requestBLE produces byte frames.
     */
    @Before
    public void setUpWb10() {
        wb10 = new BleARMprocess(context, new OTAFirmwareUpdate(context));
        BleARMprocess.Companion.setTRFcharacteristic(writable());
        MyBLE.myBleInfo.version = MyBLE.BLE_WB10;
    }

    @Test
    public void infoGivesSerialPasswordFirmwareBoardAndStarts() {
        // The 15-byte layout built here is an 8-byte serial, a zero byte, a 4-byte firmware
        // number, a zero byte and a board byte. 2015007 reads as "2.15.7", split as 2, 015 and
        // 007, and board byte 3 gives "C". The 14-byte value below is one byte short of this
        // layout.
        wb10.charToInfo(ByteBuffer.allocate(15).putLong(202400000054321L).put((byte) 0).putInt(2015007)
                .put((byte) 0).put((byte) 3).array());
        assertEquals("202400000054321", Preferences.userInfo.serialNumber);
        assertEquals("54321", Preferences.userInfo.correctPassword);
        assertEquals("2.15.7", Preferences.userInfo.firmwareVersion);
        assertEquals(2015007, Preferences.userInfo.firmwareVersionInt);
        assertEquals("C", Preferences.userInfo.boardVersion);
        assertEquals(1, broadcasts("canStartApp"));
        wb10.charToInfo(new byte[14]);                       // short: ignored
        assertEquals(1, broadcasts("canStartApp"));
    }

    @Test
    public void configurationKindsAreDecoded() {
        // The first byte selects the configuration kind: 1 is this 20-byte device block, 2 the
        // cruise block and 3 the LED block, as the three calls show.
        byte[] device = new byte[20];
        device[0] = 1;
        device[1] = 1;
        device[3] = 90;
        device[5] = 1;
        device[6] = 35;
        device[12] = 2;
        device[14] = 1;
        // protectKey is 0x01 × 256 + 0x90 (144), which is 400. The low byte must be read unsigned;
        // read as a signed -112, it would give 144.
        device[15] = (byte) 0x90;                            // low key byte above 127
        // These two bytes hold licence bits. The asserted flags show tcplus and secondparameters
        // set and mapedit clear.
        device[17] = 0b011;
        device[18] = (byte) 0x80;
        device[19] = 1;
        wb10.charToConfig(device);
        assertTrue(Preferences.config.protectedMode);
        assertEquals(90, Preferences.config.kickdownPercent);
        assertTrue(Preferences.config.torqueLimitEnable);
        assertEquals(35, Preferences.config.torqueLimit);
        assertEquals(2, Preferences.config.brakeMode);
        assertEquals(400, Preferences.config.protectKey);
        assertEquals(MainBluetoothActivity.CALIB_ING, Preferences.config.calibStatus);
        assertEquals(1, Preferences.config.commISO);
        assertTrue(LicensesManager.hwLicenses.tcplus);
        assertTrue(LicensesManager.hwLicenses.secondparameters);
        assertFalse(LicensesManager.hwLicenses.mapedit);

        // Kind 2 carries cruise acceleration, bias and the two target speeds, then the cruise and
        // limit switches. The speeds 150 and 140 are above a signed byte's range, so they must be
        // read unsigned.
        wb10.charToConfig(new byte[]{2, 3, 25, (byte) 150, (byte) 140, 1, 0});
        assertEquals(3, Preferences.config.accelCruise);
        assertEquals(25, Preferences.config.biasPos);
        assertEquals(150, MainBluetoothActivity.Pilot.cruiseTargetSpeed);
        assertEquals(140, MainBluetoothActivity.Pilot.limitTargetSpeed);
        assertTrue(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertFalse(MainBluetoothActivity.Pilot.limitEnabled);

        // Kind 3 carries the brightness, three colour bytes joined high byte first into 0xF23486,
        // and the LED mode. 0xF2 and 0x86 must be read unsigned for that value to match.
        wb10.charToConfig(new byte[]{3, 70, (byte) 0xF2, 0x34, (byte) 0x86, 2});
        assertEquals(70, Preferences.config.ledBright);
        assertEquals(0xF23486, Preferences.config.ledColor);
        assertEquals(2, Preferences.config.ledMode);
    }

    @Test
    public void mapRealtimeAndAnswers() {
        // actMapValue staying 0 shows the whole frame is dropped.
        wb10.charToMap(new byte[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});   // no such map
        assertEquals(0, Preferences.config.actMapValue);
        byte[] map = new byte[14];
        map[0] = 3;
        for (int i = 1; i < 14; i++) map[i] = (byte) (i * 7);
        wb10.charToMap(map);
        assertEquals(3, Preferences.config.actMapValue);
        assertEquals(MainBluetoothActivity.map_colors[3], Preferences.config.mapColor);
        // The 13 cells after the map number are i × 7, so the last one, i = 13, is 91.
        assertEquals(91, Preferences.config.actMapArray[12]);

        // Fields are big-endian in the order built here. Each expected reading is 0.8 of its raw
        // field: 3000 gives 2400, 150 gives 120 and 50 gives 40. The lambda byte 98 gives 0.784,
        // as on HM11.
        wb10.charToRealtime(ByteBuffer.allocate(18).put((byte) 1).putShort((short) 3000).put((byte) 150)
                .putShort((short) 0).put((byte) 50).put((byte) 0).put((byte) 90).put((byte) 30).put((byte) 1)
                .put((byte) 100).put((byte) 100).putShort((short) 12).put((byte) 98).put((byte) 1).put((byte) 100).array());
        assertEquals(2400.0, VehicleParams.getValue(VehicleParams.PID_RPM), 0.01);
        assertEquals(120.0, VehicleParams.getValue(VehicleParams.PID_SPEED), 0.01);   // 150 km/h, above a signed byte
        assertEquals(40.0, VehicleParams.getValue(VehicleParams.PID_TPS), 0.01);
        assertEquals(1.0, VehicleParams.getValue(VehicleParams.PID_BRAKE), 0);
        assertEquals(0.784, VehicleParams.getValue(VehicleParams.PID_LAMBDA), 0.001);

        // An answer starts with its type byte twice. A last byte of 0 gives the failure toast, and
        // 1 gives a success toast.
        wb10.charToAnswer(new byte[]{0x10, 0x10, 2, 0});
        idle(0);
        assertEquals("Erro ao habilitar", ShadowToast.getTextOfLatestToast());
        wb10.charToAnswer(new byte[]{0x10, 0x10, 7, 1});
        idle(0);
        assertEquals("Função TC+ habilitada com sucesso", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsAreEncodedAsTheBoardReadsThem() {
        // WB10 requests start with a type byte repeated twice and, for several types, end with it
        // again. The speed arrives in the HM11 offset form, 21 and 60, meaning hundreds 1 and
        // remainder 40, and is written as the plain byte 140; 20 and 110 likewise give 90.
        assertArrayEquals(new byte[]{(byte) 0xb6, (byte) 0xb6, (byte) 140, (byte) 0xb6}, sent(25, new byte[]{21, 60}));
        assertArrayEquals(new byte[]{(byte) 0xc6, (byte) 0xc6, 90, (byte) 0xc6}, sent(34, new byte[]{20, 110}));
        assertArrayEquals(new byte[]{0x20, 0x20, 2}, sent(1, new byte[]{22}));
        assertArrayEquals(new byte[]{(byte) 0x90, (byte) 0x90, 50, 1, 2, 3, 1, (byte) 0x90}, sent(8, new byte[]{50, 1, 2, 3, 1}));
        assertArrayEquals(new byte[]{(byte) 0xa0, (byte) 0xa0, 40, 1}, sent(9, new byte[]{40, 1}));
        assertArrayEquals(new byte[]{0x70, 0x70, 1, 85}, sent(53, new byte[]{1, 85}));
        // The data bytes of these types are copied unchanged after the two marker bytes.
        assertArrayEquals(new byte[]{0x10, 0x10, 0x12, 0x34, 0x10}, sent(50, new byte[]{0x12, 0x34}));
        assertArrayEquals(new byte[]{(byte) 0xb0, (byte) 0xb0, 1, 2, 20}, sent(29, new byte[]{1, 2, 20}));
        Preferences.config.actMapValue = 4;
        byte[] map = new byte[13];
        for (int i = 0; i < 13; i++) map[i] = (byte) (i * 8);
        // The map write is the marker, the map number from actMapValue, the 13 cells and the
        // marker again, 16 bytes in all. Cell 12 is 12 × 8 = 96, at index 14.
        byte[] out = sent(10, map);
        assertEquals(16, out.length);
        assertEquals(0x30, out[0]);
        assertEquals(4, out[1]);
        assertEquals(96, out[14]);
        assertEquals(0x30, out[15]);
        // Type 255 writes 1, 1, 1, and type 100 writes nothing for WB10.
        assertArrayEquals(new byte[]{1, 1, 1}, sent(255, new byte[]{0}));
        assertNull(sent(100, new byte[]{0}));
    }
}

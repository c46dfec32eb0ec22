/*
 * Checks how BLEprocess decodes HM11 text frames and how MyBLE.requestBLE encodes requests for
 * that board. Each test feeds strings to trataDadosBluetooth the way notification text arrives. It
 * then reads the decoded values from Preferences, VehicleParams, LicensesManager and
 * MainBluetoothActivity.Pilot, or reads back the bytes written to the GATT through sent. Numeric
 * fields travel as single characters offset by 20, built with c, so a value v becomes the
 * character with code v + 20.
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class Hm11ProtocolTest extends ProtocolTestBase {

    BLEprocess hm11;

    /**
     * The characteristic is set before each test so requests have somewhere to be written. The
     * board version is set to HM11 so requestBLE produces text frames.
     */
    @Before
    public void setUpHm11() {
        hm11 = new BLEprocess(context);
        BLEprocess.Companion.setMCharacteristic(writable());
        MyBLE.myBleInfo.version = MyBLE.BLE_HM11;
    }

    /**
     * Values above 99 are sent as two such characters, hundreds first and then the remainder. For
     * example, 120 becomes c(1) + c(20), the characters with codes 21 and 40.
     */
    static String c(int v) {
        return String.valueOf((char) (v + 20));
    }

    @Test
    public void framesAreCutFromTheBuffer() {
        // The frame is split across two notifications and is still decoded, so the decoder keeps
        // partial text between calls. "3.2" is stored both as text and as the integer 3.
        hm11.trataDadosBluetooth("#$F3.");
        hm11.trataDadosBluetooth("2W$#");
        assertEquals("3.2", Preferences.userInfo.firmwareVersion);
        assertEquals(3, Preferences.userInfo.firmwareVersionInt);

        hm11.trataDadosBluetooth("W$#xx#$F4.1W$#");           // an end before a begin is no frame
        assertEquals("4.1", Preferences.userInfo.firmwareVersion);

        hm11.trataDadosBluetooth("#$F5.");
        // The expected version stays "4.1", so the frame completed after the overflow is not
        // applied either.
        hm11.trataDadosBluetooth("z".repeat(100));             // overfull: the buffer is dropped
        hm11.trataDadosBluetooth("0W$#");
        assertEquals("4.1", Preferences.userInfo.firmwareVersion);
    }

    @Test
    public void serialGivesPasswordAndTroller() {
        // The expected values show the layout: the 15 characters after "S" are the serial, and its
        // last five become correctPassword. With the trailing "N", isTroller reads true.
        hm11.trataDadosBluetooth("#$S202400010054321N#");
        assertEquals("202400010054321", Preferences.userInfo.serialNumber);
        assertEquals("54321", Preferences.userInfo.correctPassword);
        assertTrue(Preferences.config.isTroller);
    }

    @Test
    public void realtimeAppliesTyreOffsetAndFilters() {
        // With offsetTyres 10, the raw speed c(1) + c(0) = 100 km/h is raised by 10 % to 110.
        // Speed is then smoothed as 0.8 × previous + 0.2 × new, starting from 0, which gives 22.
        Preferences.userInfo.offsetTyres = 10;
        hm11.trataDadosBluetooth("#$R00" + c(1) + c(0) + c(50) + "0" + c(25) + c(0) + "1T$#");
        assertEquals(22.0, VehicleParams.getValue(VehicleParams.PID_SPEED), 0.01);   // 0.2 * 110
        assertEquals(40.0, VehicleParams.getValue(VehicleParams.PID_TPS), 0.01);     // 0.8 * 50
        assertEquals(2000.0, VehicleParams.getValue(VehicleParams.PID_RPM), 0.01);
        assertEquals(1.0, VehicleParams.getValue(VehicleParams.PID_BRAKE), 0);

        hm11.trataDadosBluetooth("#$R00" + c(0) + c(60) + c(2) + "0" + c(0) + c(0) + "0T$#");
        // The second frame's raw speed is 60, raised to 66 and blended with the previous 22 by the
        // same weights.
        assertEquals(22.0 * 0.8 + 66 * 0.2, VehicleParams.getValue(VehicleParams.PID_SPEED), 0.01);
        // TPS is weighted the other way, 0.2 × previous + 0.8 × new. With the new reading taken as
        // 0, the result is 0.2 × 40 = 8.
        assertEquals(8.0, VehicleParams.getValue(VehicleParams.PID_TPS), 0.01);      // under 3 % reads as 0
        assertEquals(0.0, VehicleParams.getValue(VehicleParams.PID_BRAKE), 0);
    }

    /**
     * Builds a secondary-values frame of ten two-character values (hundreds, then remainder) in
     * which only the eighth value, lambdaRaw, varies. For example, 350 is sent as c(3) + c(50).
     */
    static String secondary(int lambdaRaw) {
        StringBuilder b = new StringBuilder("#$Y");
        int[] values = {90, 30, 100, 100, 100, 12, 300, lambdaRaw, 1, 3};
        for (int v : values) b.append(c(v / 100)).append(c(v % 100));
        return b.append("K$#").toString();
    }

    @Test
    public void secondaryValuesAndTheLambdaGuard() {
        // With a raw lambda of 350, temperature is expected to stay 0, so the out-of-range lambda
        // keeps the frame's other values from being applied. A raw value of 98 is accepted and
        // gives lambda 0.784, which is 98 × 0.008.
        hm11.trataDadosBluetooth(secondary(350));
        assertEquals(0.0, VehicleParams.getValue(VehicleParams.PID_TEMP), 0);
        hm11.trataDadosBluetooth(secondary(98));
        assertEquals(72.0, VehicleParams.getValue(VehicleParams.PID_TEMP), 0.01);
        assertEquals(0.784, VehicleParams.getValue(VehicleParams.PID_LAMBDA), 0.001);
        assertEquals(240.0, VehicleParams.getValue(VehicleParams.PID_FUEL_PRES), 0.01);
        assertEquals("Oil Press bar", VehicleParams.getName(VehicleParams.PID_OIL_PRES) + " " + VehicleParams.getUnit(VehicleParams.PID_OIL_PRES));
    }

    @Test
    public void licencesConfigurationTargetsAndStatus() {
        // Each digit of "101011" is a licence flag; only the five flags asserted below are
        // checked.
        hm11.trataDadosBluetooth("#$e101011n$#");
        assertTrue(LicensesManager.hwLicenses.cruise);
        assertFalse(LicensesManager.hwLicenses.secondparameters);
        assertTrue(LicensesManager.hwLicenses.antitheft);
        assertTrue(LicensesManager.hwLicenses.kickdown);
        assertTrue(LicensesManager.hwLicenses.tcplus);

        // The expected values fix the field order of the configuration frame: LED brightness, then
        // the automatic gearbox and kickdown-delete flags as "1" and "0", kickdown percent,
        // protected mode, cruise acceleration, torque limit and bias.
        hm11.trataDadosBluetooth("#$P" + c(60) + "10" + c(85) + "1" + c(2) + c(45) + c(22) + "P$#");
        assertEquals(60, Preferences.config.ledBright);
        assertTrue(Preferences.config.cambioAutomatico);
        assertFalse(Preferences.config.kickdownDelete);
        assertEquals(85, Preferences.config.kickdownPercent);
        assertTrue(Preferences.config.protectedMode);
        assertEquals(2, Preferences.config.accelCruise);
        assertEquals(45, Preferences.config.torqueLimit);
        assertEquals(22, Preferences.config.biasPos);

        // A cruise target of 120 also sets the limit target to 120. The "s" frame that follows
        // sets the limit target to 90.
        hm11.trataDadosBluetooth("#$C1" + c(1) + c(20) + "C$#");
        assertEquals(120, MainBluetoothActivity.Pilot.cruiseTargetSpeed);
        assertEquals(120, MainBluetoothActivity.Pilot.limitTargetSpeed);
        hm11.trataDadosBluetooth("#$s1" + c(0) + c(90) + "l$#");
        assertEquals(90, MainBluetoothActivity.Pilot.limitTargetSpeed);

        // Bracketed status words need no "#$" framing, and two can arrive in one notification;
        // each one sets or clears its flag.
        hm11.trataDadosBluetooth("[IN_CRUISE][IN_LIMIT]");
        assertTrue(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertTrue(MainBluetoothActivity.Pilot.limitEnabled);
        hm11.trataDadosBluetooth("[ST_CRUISE][ST_LIMIT]");
        assertFalse(MainBluetoothActivity.Pilot.cruiseEnabled);
        assertFalse(MainBluetoothActivity.Pilot.limitEnabled);
        hm11.trataDadosBluetooth("[CALIB]");
        assertEquals(1, broadcasts("calibrating"));
        // idle(0) lets the toast show before its text is read.
        hm11.trataDadosBluetooth("[HA_ER]");
        idle(0);
        assertEquals("Erro ao habilitar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapColourValetAndTheFirstStart() {
        // A map frame carries the map number and then 13 cell values; with i × 8, the last cell is
        // 96.
        StringBuilder map = new StringBuilder("#$M2");
        for (int i = 0; i < 13; i++) map.append(c(i * 8));
        hm11.trataDadosBluetooth(map.append("S$#").toString());
        assertEquals(2, Preferences.config.actMapValue);
        assertEquals(MainBluetoothActivity.map_colors[2], Preferences.config.mapColor);
        assertEquals(96, Preferences.config.actMapArray[12]);
        assertFalse(Preferences.config.torqueLimitEnable);
        // The first map frame broadcasts canStartApp. Map 7 also turns on torqueLimitEnable, and
        // the count staying at 1 shows the second frame does not broadcast again.
        assertEquals(1, broadcasts("canStartApp"));

        hm11.trataDadosBluetooth(map.toString().replace("#$M2", "#$M7"));
        assertTrue(Preferences.config.torqueLimitEnable);
        assertEquals(1, broadcasts("canStartApp"));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void requestsAreEncodedAsTheBoardReadsThem() {
        // The data bytes are written out as characters unchanged, so callers pass values already
        // offset by 20. Here 21 and 40 become the characters for 1 and 20, that is, 120.
        assertArrayEquals(text("#$cr" + c(1) + c(20) + "st$#"), sent(25, new byte[]{21, 40}));
        assertArrayEquals(text("#$cr" + c(0) + c(90) + "st$#"), sent(34, new byte[]{20, 110}));
        assertArrayEquals(text("#$N" + c(2) + "M$#"), sent(1, new byte[]{22}));
        assertArrayEquals(text("#$p12341W$#"), sent(51, text("12341")));
        assertArrayEquals(text("#$HABB$#"), sent(50, text("AB")));
        Preferences.config.ledBright = 40;
        Preferences.config.cambioAutomatico = true;
        Preferences.config.accelCruise = 1;
        Preferences.config.torqueLimit = 30;
        Preferences.config.biasPos = 25;
        // Type 11 ignores its data and builds the configuration frame from Preferences.config,
        // which is why those fields are set first.
        assertArrayEquals(text("#$P" + c(40) + "10" + c(1) + c(30) + c(25) + "P$#"), sent(11, new byte[]{0}));
        Preferences.config.actMapValue = 5;
        byte[] map = new byte[13];
        // Type 10 frames the 13 map cells after the map number taken from actMapValue (here 5),
        // followed by a comma.
        StringBuilder expected = new StringBuilder("#$S5,");
        for (int i = 0; i < 13; i++) {
            map[i] = (byte) (i * 7);
            expected.append(c(i * 7));
        }
        assertArrayEquals(text(expected.append("M#").toString()), sent(10, map));
        assertArrayEquals(text("#$INIT$#"), sent(255, new byte[]{0}));
    }

    @Test
    public void pollingStopsAfterTenUnansweredRequests() {
        // Starting from requestRltOld 0, ten type-100 requests are written and the eleventh writes
        // nothing. After any incoming text, here "x", a type-99 request is written again.
        MyBLE.myBleInfo.requestRltOld = 0;
        for (int i = 0; i < 10; i++) assertArrayEquals(text("#R#"), sent(100, new byte[]{0}));
        assertNull(sent(100, new byte[]{0}));
        hm11.trataDadosBluetooth("x");
        assertArrayEquals(text("#Y#"), sent(99, new byte[]{0}));
    }
}

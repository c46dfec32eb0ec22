/*
 * Checks the cloud client against the test server. TokenManager signs a JWT with HMAC-SHA256 under
 * the serial with its digits reversed, and broadcasts whether it holds a valid token. Settings
 * stored under a serial are applied to Preferences after a board connects. Uploads made through
 * Client come back on download. A request for another serial, or an expired token, leaves settings
 * unchanged. loadSettings clamps values and stops at the first missing key. Exports, licences and
 * SharedPreferences user settings round-trip. Preferences.config, Preferences.userInfo,
 * LicensesManager.hwLicenses and TokenManager.TOKEN_LIFETIME_MS are static and shared between
 * tests.
 */
package com.project.onmotus.throttleup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.AppTestBase;
import com.project.onmotus.throttleup.MainBluetoothActivity;
import com.project.onmotus.throttleup.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class CloudTest extends AppTestBase {

    static final String SERIAL = "202400000054321";

    /**
     * Builds settings in the shape the server stores them. Only bias, preset speed 0, LED
     * brightness and torque limit vary, so clamping can be checked on them.
     */
    static JSONObject settings(int bias, int preset0, int ledBright, int torqueLimit) throws Exception {
        return new JSONObject()
                .put("cruiseSettings", new JSONObject().put("AccelCruise", 2).put("biasPos", bias)
                        .put("pressetSpeed0", preset0).put("pressetSpeed1", 90).put("pressetSpeed2", 110))
                .put("ledBright", ledBright).put("cambioAutomatico", true).put("kickdownDelete", true)
                .put("protectedMode", false).put("kickdownPercent", 88).put("torqueLimit", torqueLimit)
                .put("offsetTyres", 4).put("isTroller", false);
    }

    @Test
    public void tokenVerifiesWithReversedSerialAndBroadcastSaysValid() {
        Context context = RuntimeEnvironment.getApplication();
        TokenManager token = new TokenManager(context, SERIAL);
        assertTrue(token.isTokenValid());
        // verify throws on a bad signature or an expired token, so reaching the claim check proves
        // the key is the reversed serial.
        DecodedJWT jwt = JWT.require(Algorithm.HMAC256("123450000004202")).build().verify(token.getToken());
        assertEquals(SERIAL, jwt.getClaim("serial").asString());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The newest recorded broadcast is taken to be the status sent when the token was made.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("token.to.client", last.getAction());
        assertTrue(last.getBooleanExtra("haveValidToken", false));
    }

    @Test
    public void appDownloadsAndAppliesSettingsAndLicences() throws Exception {
        // Stored before connecting, so the download that follows the connection finds them.
        server.stored.put(SERIAL, new JSONObject().put("settings", settings(25, 70, 60, 35)));
        // The stored object has no licences, and this flag is expected to be cleared once the
        // download is applied.
        LicensesManager.hwLicenses.secondparameters = true;
        connectReturning(new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP"));
        // The download finishes off the test thread; biasPos changing to 25 marks its arrival.
        waitFor(() -> Preferences.config.biasPos == 25);
        assertEquals(2, Preferences.config.accelCruise);
        assertEquals(70, Preferences.userInfo.presetSpeed0);
        assertEquals(60, Preferences.config.ledBright);
        assertTrue(Preferences.config.cambioAutomatico);
        assertEquals(88, Preferences.config.kickdownPercent);
        assertEquals(35, Preferences.config.torqueLimit);
        assertEquals(4f, Preferences.userInfo.offsetTyres, 0);
        assertFalse(LicensesManager.hwLicenses.secondparameters);
    }

    @Test
    public void uploadedSettingsAndFullSetComeBackOnDownload() throws Exception {
        startFromSplash();
        Client client = new Client(RuntimeEnvironment.getApplication(), SERIAL);
        Preferences.config.biasPos = 18;
        Preferences.config.torqueLimit = 50;
        Preferences.config.actMapArray[5] = 42;
        client.updateFullSetToServer();
        waitFor(() -> server.stored.containsKey(SERIAL));
        // The full set carries actMapArray as userMaps map0, so index 5 holds the 42 set above.
        assertEquals(42, server.stored.get(SERIAL).getJSONObject("userMaps").getJSONArray("map0").getInt(5));

        Preferences.config.biasPos = 22;
        client.updateSettingsToServer();
        // A settings-only upload must replace the stored settings, nested as
        // cruiseSettings.biasPos.
        waitFor(() -> server.stored.get(SERIAL).optJSONObject("settings").optJSONObject("cruiseSettings").optInt("biasPos") == 22);

        // Local values are spoiled so that the download has to restore them: 22 from the later
        // settings upload and 50 from the full set.
        Preferences.config.biasPos = 10;
        Preferences.config.torqueLimit = 0;
        Client.requestAllSettings(SERIAL);
        waitFor(() -> Preferences.config.biasPos == 22);
        assertEquals(50, Preferences.config.torqueLimit);
    }

    @Test
    public void refusedOrExpiredTokenLeavesSettingsAsTheyWere() throws Exception {
        startFromSplash();
        server.stored.put("999", new JSONObject().put("settings", settings(25, 70, 60, 35)));
        new Client(RuntimeEnvironment.getApplication(), SERIAL);
        Preferences.config.biasPos = 12;
        Client.requestAllSettings("999");   // token names another serial: refused
        // A refusal gives nothing to wait on, so the test sleeps and then drains the main looper
        // before checking that biasPos is still 12.
        Thread.sleep(300);
        idle(0);
        assertEquals(12, Preferences.config.biasPos);

        long lifetime = TokenManager.TOKEN_LIFETIME_MS;
        // A negative lifetime makes a new token already expired; the finally block restores the
        // lifetime, so later tests get valid tokens.
        TokenManager.TOKEN_LIFETIME_MS = -1;
        try {
            TokenManager expired = new TokenManager(RuntimeEnvironment.getApplication(), SERIAL);
            assertFalse(expired.isTokenValid());
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertFalse(sent.get(sent.size() - 1).getBooleanExtra("haveValidToken", true));
        } finally {
            TokenManager.TOKEN_LIFETIME_MS = lifetime;
        }
    }

    @Test
    public void loadSettingsClampsAndStopsAtMissingKey() throws Exception {
        startFromSplash();
        // 45, 150 and 120 are above their limits and clamp to 30, 140 and 100. Removing
        // protectedMode stops loading there: kickdownDelete, read before it, is applied, while
        // kickdownPercent, read after it, keeps 77.
        JSONObject s = settings(45, 150, 120, 90);
        s.remove("protectedMode");
        Preferences.config.kickdownPercent = 77;
        MainBluetoothActivity.preferences.loadSettings(s);
        assertEquals(30, Preferences.config.biasPos);
        assertEquals(140, Preferences.userInfo.presetSpeed0);
        assertEquals(100, Preferences.config.ledBright);
        assertTrue(Preferences.config.kickdownDelete);
        assertEquals(77, Preferences.config.kickdownPercent);   // after the missing key: untouched

        // Low values clamp upward: bias 5 becomes 10, preset 10 becomes 40 and LED -3 becomes 0.
        MainBluetoothActivity.preferences.loadSettings(settings(5, 10, -3, 20));
        assertEquals(10, Preferences.config.biasPos);
        assertEquals(40, Preferences.userInfo.presetSpeed0);
        assertEquals(0, Preferences.config.ledBright);
    }

    @Test
    public void exportedSettingsImportBack() throws Exception {
        startFromSplash();
        Preferences.config.biasPos = 27;
        Preferences.config.accelCruise = 3;
        Preferences.userInfo.presetSpeed2 = 120;
        Preferences.config.kickdownPercent = 90;
        Preferences.userInfo.offsetTyres = 7;
        JSONObject exported = MainBluetoothActivity.preferences.createFullSetJSON().getJSONObject("settings");
        // Fresh objects make sure the asserted values can only come from the import.
        Preferences.config = new Preferences.conf();
        Preferences.userInfo = new Preferences.info();
        MainBluetoothActivity.preferences.loadSettings(exported);
        assertEquals(27, Preferences.config.biasPos);
        assertEquals(3, Preferences.config.accelCruise);
        assertEquals(120, Preferences.userInfo.presetSpeed2);
        assertEquals(90, Preferences.config.kickdownPercent);
        assertEquals(7f, Preferences.userInfo.offsetTyres, 0);
    }

    @Test
    public void licencesRoundTrip() throws Exception {
        LicensesManager manager = new LicensesManager();
        LicensesManager.hwLicenses.secondparameters = true;
        LicensesManager.hwLicenses.tcplus = true;
        LicensesManager.hwLicenses.mapedit = true;
        JSONArray exported = manager.licensesToJSON().getJSONArray("licenses");
        // A fresh licence object, so any flag that is true afterwards came from loadLicenses.
        LicensesManager.hwLicenses = new LicensesManager.hardwareLicenses();
        manager.loadLicenses(exported);
        assertTrue(LicensesManager.hwLicenses.secondparameters);
        assertTrue(LicensesManager.hwLicenses.tcplus);
        assertTrue(LicensesManager.hwLicenses.mapedit);
        assertFalse(LicensesManager.hwLicenses.cruise);
        // The export lists licences in a fixed order, with id 7 at position 5.
        assertEquals(7, exported.getJSONObject(5).getInt("id"));
    }

    @Test
    public void userSettingsComeBackFromSharedPreferences() {
        startFromSplash();
        Preferences.userInfo.presetSpeed1 = 95;
        Preferences.userInfo.offsetTyres = 3;
        Preferences.userInfo.forceFullscreen = true;
        Preferences.userInfo.btDevAdress = BOARD_ADDRESS;
        MainBluetoothActivity.preferences.saveUserSettings();
        // A fresh info object and a new Preferences instance, so the values read back can only
        // come from SharedPreferences.
        Preferences.userInfo = new Preferences.info();
        new Preferences(RuntimeEnvironment.getApplication()).loadUserSettings();
        assertEquals(95, Preferences.userInfo.presetSpeed1);
        assertEquals(3f, Preferences.userInfo.offsetTyres, 0);
        assertTrue(Preferences.userInfo.forceFullscreen);
        assertEquals(BOARD_ADDRESS, Preferences.userInfo.btDevAdress);
    }
}

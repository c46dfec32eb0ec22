/*
 * Holds the app's shared state in two static holders, userInfo for user and device data and config
 * for the applied settings, and moves it between JSON and the default SharedPreferences. The JSON
 * builders nest: createFullSetJSON calls createSettingsJSON, which calls createCruiseSettingsJSON,
 * and each takes the inner object out of its one-key wrapper so the nesting happens once.
 * loadSettings reads that same "settings" shape back, so key names must stay the same on both
 * sides. Because the holders are static, every Preferences instance shares them, and the instance
 * only carries the Context needed by loadUserSettings and saveUserSettings.
 */
package com.project.onmotus.throttleup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {

    /**
     * Used only to reach the default SharedPreferences in loadUserSettings and saveUserSettings.
     */
    private final Context context;

    private static final String TAG = "MainBluetoothActivity";

    public enum DevStage {
        DEVSTAGE_RELEASE,
        DEVSTAGE_BETA,
        DEVSTAGE_ALPHA
    }

    /**
     * User and connected-device data; the field defaults apply until loadUserSettings or
     * loadSettings overwrite them, and the speed defaults 60/80/100 match the fallbacks in
     * loadUserSettings.
     */
    public static class info{
        public String btDevName;
        public String btDevAdress;
        public String password = "";
        public String correctPassword = "";
        public String serialNumber = "0";
        public String firmwareVersion = "";
        public int firmwareVersionInt;
        public DevStage devStage= DevStage.DEVSTAGE_RELEASE;
        public String boardVersion = " ";
        public int presetSpeed0 = 60;
        public int presetSpeed1 = 80;
        public int presetSpeed2 = 100;
        public float offsetTyres = 0;
        public boolean forceFullscreen = false;

    }

    public static class conf{
        public int accelCruise;
        public int biasPos;

        // Mapa de throttle do usuário
        public int actMapValue;
        /**
         * Thirteen entries, exported unchanged as JSON arrays by createUserMapsJSON.
         */
        public int actMapArray[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        public int ledBright = 0;
        public boolean cambioAutomatico = false;
        public boolean kickdownDelete = false;
        public boolean protectedMode = false;
        public int protectKey = 0;
        public int kickdownPercent = 100;
        public boolean torqueLimitEnable;
        public int torqueLimit;
        public int calibStatus = -1;
        public boolean isTroller = false;
        public double haveUpdateTo = 0;
        public int ledColor = 0xFFFFFF;
        public int ledMode = 1;
        public int brakeMode = 0;
        public int commISO = 0;
        public int disableButton = 0;
        public int mapColor;
    }

    // Informação do usuário
    public static info userInfo = new info();
    // Configuração aplicada
    public static conf config = new conf();

    public Preferences(Context context) {
        this.context = context;
    }


    /**
     * Reads an object shaped like the "settings" block from createSettingsJSON, clamping numbers
     * into range. A missing key or wrong type throws JSONException, which is caught here and skips
     * every field after it. Parsed values go straight into the static config and userInfo.
     */
    public void loadSettings(JSONObject conf){

        conf userConf = config;

        try {
            JSONObject cruiseJSON = conf.getJSONObject("cruiseSettings");

            // Each number is clamped with min then max, for example AccelCruise 5 becomes
            // min(5,3)=3 and then max(3,0)=3, and biasPos 5 becomes max(5,10)=10.
            userConf.accelCruise = Math.max(Math.min(cruiseJSON.getInt("AccelCruise"), 3),0);
            userConf.biasPos = Math.max(Math.min(cruiseJSON.getInt("biasPos"), 30),10);

            // Preset speeds are held to 40..140, so 150 loads as 140 and 20 as 40; the JSON keys
            // keep the spelling "presset" written by createCruiseSettingsJSON.
            userInfo.presetSpeed0 = Math.max(Math.min(cruiseJSON.getInt("pressetSpeed0"), 140),40);
            userInfo.presetSpeed1 = Math.max(Math.min(cruiseJSON.getInt("pressetSpeed1"), 140),40);
            userInfo.presetSpeed2 = Math.max(Math.min(cruiseJSON.getInt("pressetSpeed2"), 140),40);

            userConf.ledBright = Math.max(Math.min(conf.getInt("ledBright"), 100),0);
            userConf.cambioAutomatico = conf.getBoolean("cambioAutomatico");
            userConf.kickdownDelete = conf.getBoolean("kickdownDelete");
            userConf.protectedMode = conf.getBoolean("protectedMode");
            userConf.kickdownPercent = Math.max(Math.min(conf.getInt("kickdownPercent"), 100),0);
            userConf.torqueLimit = Math.max(Math.min(conf.getInt("torqueLimit"), 60),0);
            // The float offset is read with getInt, which drops the fraction before clamping to
            // 0..20, so 12.5 loads as 12.
            userInfo.offsetTyres = Math.max(Math.min(conf.getInt("offsetTyres"), 20),0);
            userConf.isTroller = conf.getBoolean("isTroller");

            if(!config.equals(userConf)){
                Log.i(TAG, "É DIFERENTE");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"cruiseSettings":{...}}; accel and bias come from config while the three preset
     * speeds come from userInfo.
     */
    public JSONObject createCruiseSettingsJSON(){

        JSONObject SettingsCruiseFile = new JSONObject();

        try {
            JSONObject dadosCruiseSettings = new JSONObject();
            dadosCruiseSettings.put("AccelCruise", config.accelCruise);
            dadosCruiseSettings.put("biasPos", config.biasPos);
            dadosCruiseSettings.put("pressetSpeed0", userInfo.presetSpeed0);
            dadosCruiseSettings.put("pressetSpeed1", userInfo.presetSpeed1);
            dadosCruiseSettings.put("pressetSpeed2", userInfo.presetSpeed2);
            SettingsCruiseFile.put("cruiseSettings", dadosCruiseSettings);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return SettingsCruiseFile;
    }

    /**
     * Produces {"map0":[...],"map1":[...]}, each a 13-element JSON array built from
     * config.actMapArray.
     */
    public JSONObject createUserMapsJSON() {
        JSONObject mapsFile = new JSONObject();

        try {
            JSONArray mapa_0 = new JSONArray(config.actMapArray);
            JSONArray mapa_1 = new JSONArray(config.actMapArray);

            mapsFile.put("map0",mapa_0);
            mapsFile.put("map1",mapa_1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapsFile;
    }

    /**
     * Wraps under "settings" the object loadSettings expects. If the cruise builder failed and
     * returned an object without "cruiseSettings", getJSONObject throws, the catch runs, and an
     * empty object is returned.
     */
    public JSONObject createSettingsJSON() {
        JSONObject settingsFile = new JSONObject();

        try {
            JSONObject dadosSettings = new JSONObject();
            JSONObject Cruisetemp = createCruiseSettingsJSON();
            Cruisetemp = Cruisetemp.getJSONObject("cruiseSettings");
            dadosSettings.put("cruiseSettings", Cruisetemp);
            dadosSettings.put("ledBright", config.ledBright);
            dadosSettings.put("cambioAutomatico", config.cambioAutomatico);
            dadosSettings.put("kickdownDelete", config.kickdownDelete);
            dadosSettings.put("protectedMode", config.protectedMode);
            dadosSettings.put("kickdownPercent", config.kickdownPercent);
            dadosSettings.put("torqueLimit", config.torqueLimit);
            dadosSettings.put("offsetTyres", userInfo.offsetTyres);
            dadosSettings.put("isTroller", config.isTroller);
            settingsFile.put("settings", dadosSettings);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settingsFile;
    }

    /**
     * Full export with settings, userMaps and firmwareVersion. firmwareVersion is empty until the
     * device reports it.
     */
    public JSONObject createFullSetJSON() {
        JSONObject FullSetFile = new JSONObject();

        try {
            // Takes the inner object out of the "settings" wrapper so it nests once, while
            // userMaps keeps its own map0/map1 keys.
            JSONObject SettingsTemp = createSettingsJSON();
            SettingsTemp = SettingsTemp.getJSONObject("settings");
            FullSetFile.put("settings", SettingsTemp);
            FullSetFile.put("userMaps", createUserMapsJSON());
            FullSetFile.put("firmwareVersion", userInfo.firmwareVersion);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return FullSetFile;
    }

    /**
     * Fills userInfo from the default SharedPreferences, falling back to empty name and address,
     * password "1", speeds 60/80/100 and offset 0. These keys (speed0, offsetTyres and so on)
     * differ from the JSON keys, and the speeds are not clamped here as they are in loadSettings.
     */
    public void loadUserSettings() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        userInfo.btDevName = sharedPref.getString("btDevName", "");
        userInfo.btDevAdress = sharedPref.getString("btDevAdress", "");
        Log.i(TAG, "USER PREF: devName: " + userInfo.btDevName + " - " + userInfo.btDevAdress);

        userInfo.password = sharedPref.getString("password", "1");

        userInfo.presetSpeed0 = sharedPref.getInt("speed0", 60);
        userInfo.presetSpeed1 = sharedPref.getInt("speed1", 80);
        userInfo.presetSpeed2 = sharedPref.getInt("speed2", 100);
        // Stored with putFloat in saveUserSettings; reading a key stored under another type throws
        // ClassCastException.
        userInfo.offsetTyres = sharedPref.getFloat("offsetTyres", 0);
        userInfo.forceFullscreen = sharedPref.getBoolean("forceFullscreen", false);
    }

    /**
     * Writes exactly the keys loadUserSettings reads. apply() updates the in-memory preferences at
     * once and writes to disk in the background, with no result reported.
     */
    public void saveUserSettings() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("btDevName", userInfo.btDevName);
        editor.putString("btDevAdress", userInfo.btDevAdress);

        editor.putString("password", userInfo.password);

        editor.putInt("speed0", userInfo.presetSpeed0);
        editor.putInt("speed1", userInfo.presetSpeed1);
        editor.putInt("speed2", userInfo.presetSpeed2);

        editor.putFloat("offsetTyres", userInfo.offsetTyres);
        editor.putBoolean("forceFullscreen", userInfo.forceFullscreen);

        editor.apply();
    }

};

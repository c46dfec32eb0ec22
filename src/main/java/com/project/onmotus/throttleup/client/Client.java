/*
 * Fetches and uploads a device's settings through an HTTP product-detail API, keyed by a serial
 * number. Constructing a Client stores the serial, replaces the shared static LicensesManager and
 * TokenManager, and registers a receiver for the "token.to.client" broadcast. When that broadcast
 * reports a valid token, requestAllSettings runs a GET on a background thread and passes the reply
 * to decodeSettingsInfo, which loads settings into MainBluetoothActivity.preferences and license
 * flags into the LicensesManager. The two update methods PUT JSON built from that same preferences
 * object. The manager and token fields are static, so a Client must be constructed before the
 * static methods run, and the most recent one decides which token every request uses.
 */
package com.project.onmotus.throttleup.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.project.onmotus.throttleup.MainBluetoothActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    private static final String TAG = "MainBluetoothActivity";

    /**
     * Static, so the static methods and every instance share one manager; each constructor call
     * replaces it and myToken.
     */
    static LicensesManager licensesManager;
    static TokenManager myToken;
    String serialNumber;

    /**
     * Ends with the serial query key; each request appends "=" and the serial, so serial ABC123
     * gives a query of ?serial=ABC123.
     */
    static String requestConfigURL="https://mobileapi.vendor.example/api/productdetail?serial";


    //FULLSET
    static String INFO_SETTINGS="&info=settings";
    static String INFO_USERMAPS="&info=usermaps";
    static String INFO_CRUISESETTINGS="&info=cruisesettings";
    /**
     * updateFullSetToServer appends this after the serial, giving ?serial=ABC123&info=fullSet;
     * updateSettingsToServer appends INFO_SETTINGS the same way.
     */
    static String INFO_FULLSET="&info=fullSet";


    /**
     * The download starts only when the intent's haveValidToken extra is true; a missing extra
     * counts as false.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Boolean hat=intent.getBooleanExtra("haveValidToken",false);
            if(hat==true){
                requestAllSettings(serialNumber);
            }

        }

    };

    /**
     * The receiver is registered before the TokenManager is created, so a matching broadcast sent
     * from this point on is caught. On API 33 and above it is registered as not exported, so other
     * apps' broadcasts do not reach it.
     */
    public Client(final Context context, String serialnumber) {
        Log.i(TAG, "Client Constructor Started");
        serialNumber=serialnumber;
        licensesManager=new LicensesManager();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("token.to.client");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver,intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver,intentFilter);
        }

        myToken=new TokenManager(context,serialNumber);

    }
    /**
     * Runs the GET on a new single-thread executor so the network call stays off the main thread;
     * shutdown right after execute still lets the queued task finish. If isTokenValid is false, no
     * request is sent. Errors and exceptions are only logged.
     */
    public static void requestAllSettings(String serial_number){
        Log.i(TAG, "REQUEST FULL SET");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Background work here
            if (myToken.isTokenValid()) {
                try {
                    String requestURL = requestConfigURL + "=" + serial_number;

                    URL url = new URL(requestURL);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    // A connect or read that stalls for 15000 ms, that is 15 s, throws and ends up
                    // in the catch block.
                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("GET");
                    // Set the Content-Type header
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Bearer " + myToken.getToken());


                    int responseCode = con.getResponseCode();

                    if (responseCode == 200) // 200 means that the server returned the response without any error
                    {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // Only the first line of the body is read, so the JSON reply must fit on
                        // one line.
                        String inputLine = in.readLine();
                        // Runs on the executor thread, so the preference and license updates that
                        // follow also happen off the main thread.
                        decodeSettingsInfo(inputLine);

                    } else {
                        // The server returned an error response
                        String errorMessage = new BufferedReader(new InputStreamReader(con.getErrorStream())).readLine();
                        Log.e(TAG, "Error " + responseCode + ": " + errorMessage);
                    }
                    con.disconnect();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            handler.post(() -> {
                //UI Thread work here
            });
        });
        executor.shutdown();
    }

    /**
     * A false isSettingsSet loads nothing. When it is true, settings load first and then userMaps
     * and licenses are looked up, so a reply missing userMaps still updates preferences but leaves
     * the license flags unchanged. A missing or mistyped key throws JSONException, which is only
     * printed.
     */
    public static void decodeSettingsInfo(String str){
        try {
            JSONObject jsonObj = new JSONObject(str);
            boolean isSettingsSet =jsonObj.getBoolean("isSettingsSet");
            Log.i(TAG, "IS SETTINGS SET: "+ isSettingsSet);
            if (isSettingsSet){
                JSONObject settings=jsonObj.getJSONObject("settings");
                MainBluetoothActivity.preferences.loadSettings(settings);

                // Required in the response, though not used yet
                JSONObject usermaps=jsonObj.getJSONObject("userMaps");

                JSONArray licenses=  jsonObj.getJSONArray("licenses");
                licensesManager.loadLicenses(licenses);
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    /**
     * Unlike requestAllSettings, this does not check isTokenValid before sending. The headers and
     * setDoOutput must be set before getOutputStream opens the connection. The body is written
     * before getResponseCode, which sends the request and waits for the reply.
     */
    public  void updateFullSetToServer(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {

            //Background work here
            try {

                String requestURL = requestConfigURL + "=" + serialNumber + INFO_FULLSET;

                URL url = new URL(requestURL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);

                con.setRequestMethod("PUT");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + myToken.getToken());
                // Encoded as UTF-8 so the bytes match the JSON Content-Type whatever the
                // platform's default charset is.
                byte[] jsonDataBytes = MainBluetoothActivity.preferences.createFullSetJSON().toString().getBytes(StandardCharsets.UTF_8);
                con.getOutputStream().write(jsonDataBytes);

                int responseCode = con.getResponseCode();

                if (responseCode == 200) // 200 means that the server returned the response without any error
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine = in.readLine();
                    Log.i(TAG, "SET FULL SET OK: " + inputLine);

                } else {
                    // The server returned an error response
                    String errorMessage = new BufferedReader(new InputStreamReader(con.getErrorStream())).readLine();
                    Log.e(TAG, "Error " + responseCode + ": " + errorMessage);
                }
                con.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                //UI Thread work here
            });
        });
        executor.shutdown();

    }

    /**
     * Follows the same steps as updateFullSetToServer, but the URL ends in &info=settings and the
     * body comes from createSettingsJSON.
     */
    public  void updateSettingsToServer()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            //Background work here
            try {

                String requestURL = requestConfigURL + "=" + serialNumber + INFO_SETTINGS;

                URL url = new URL(requestURL);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(15000);
                con.setConnectTimeout(15000);

                con.setRequestMethod("PUT");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + myToken.getToken());
                byte[] jsonDataBytes = MainBluetoothActivity.preferences.createSettingsJSON().toString().getBytes(StandardCharsets.UTF_8);
                con.getOutputStream().write(jsonDataBytes);

                int responseCode = con.getResponseCode();

                if (responseCode == 200) // 200 means that the server returned the response without any error
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine = in.readLine();
                    Log.i(TAG,"SET SETTINGS OK: "+ inputLine);

                } else {
                    // The server returned an error response
                    String errorMessage = new BufferedReader(new InputStreamReader(con.getErrorStream())).readLine();
                    Log.e(TAG, "Error " + responseCode + ": " + errorMessage);
                }
                con.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                //UI Thread work here
            });
        });
        executor.shutdown();
    }

}

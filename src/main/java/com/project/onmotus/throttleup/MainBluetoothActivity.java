/*
 * Entry screen that prepares the app and then hands off to FragmentsScreen. It loads user settings
 * first, picks a theme from night mode and the fullscreen setting, requests runtime permissions by
 * API level, and builds the BLE connection. If Bluetooth is on and a device address was saved, it
 * reconnects at once; otherwise the user picks a device in DiscoveredDevices and the result starts
 * the connection. FragmentsScreen opens when a "to.main.transfer" broadcast carries
 * canStartApp=true, or straight from the Demo dialog. Settings are saved in both onStop and
 * onDestroy.
 */
package com.project.onmotus.throttleup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.project.onmotus.bluetooth.MyBLE;

import java.util.Objects;

public class MainBluetoothActivity extends AppCompatActivity {

    //Bluetooth
    public static int ENABLE_BLUETOOTH = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult treats 2 and 3 the same, so a
     * successful result under either code starts a connection.
     */
    public static int SELECT_PAIRED_DEVICE = 2;
    public static int SELECT_DISCOVERED_DEVICE = 3;
    public MyBLE bleConnection;

    //Bluetooth message codes
    public static byte CALIB_ING = (byte) 0x80,
                       CALIB_ER  = (byte) 0x10;

    //Cores do mapa
    public static int[] map_colors = {0xFF2FD64A, 0xFF1DD8E4, 0xFF141CE1, 0xFFE52121, 0xFF8F00FF, 0xFFFF8A00, 0xFFFF7F00, 0x78FFFFFF};

    //Cruise control class
    public static class cruiseClass{
        public boolean cruiseEnabled = false;
        public boolean limitEnabled = false;
        public int cruiseTargetSpeed = 0;
        public int limitTargetSpeed = 0;
        /**
         * Cruise and limit flags start off with targets at 0, while the three presets default to
         * 60, 80 and 100 and, unlike the other fields, are package-private.
         */
        int presetSpeed0 = 60;
        int presetSpeed1 = 80;
        int presetSpeed2 = 100;
    }

    public static cruiseClass Pilot = new cruiseClass();

    //Preferencias do user
    public static Preferences preferences;

    //Estados Do throttle - Cruise/Limite DEMO VERSION
    public static boolean DEMO_MODE = false;

    //Objetos de tela
    Button button_connect;
    Button button_cancel;
    ProgressBar progressConnecting;
    TextView statusMessage;

    ImageView logo;

    Button naotemThUP;


    //Dados do veiculo atualmente selecionado
    public VehicleParams vehicle = new VehicleParams();

    //intents
    public static Intent fragmentScreenIntent;

    //BROADCAST RECEIVER
    BroadcastReceiver brReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only a broadcast that carries canStartApp=true
            // opens the next screen; any other broadcast on this action does nothing.
            boolean canStart = intent.getBooleanExtra("canStartApp", false);

            if (canStart){
                // Uses the intent built in onCreate; the receiver is registered after that
                // assignment, so the intent is set before any broadcast can arrive.
                startActivity(fragmentScreenIntent);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Preferencias do user - primeira chamada
        preferences = new Preferences(this);
        // Must run before the theme choice and the auto-connect check, both of which read
        // Preferences.userInfo.
        preferences.loadUserSettings();


        //Forçando um tema
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO){
            // setTheme runs before setContentView so the style applies to the inflated layout; in
            // day mode with forceFullscreen false, for example, the light NoActionBar_FullScreen
            // style is used.
            if(!Preferences.userInfo.forceFullscreen)
                setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
            else
                setTheme(R.style.Theme_AppCompat_Light_ForceFull);
        }else{
            if(!Preferences.userInfo.forceFullscreen)
                setTheme(R.style.Theme_AppCompat_Dark_NoActionBar_FullScreen);
            else
                setTheme(R.style.Theme_AppCompat_Dark_ForceFull);
        }

        setContentView(R.layout.activity_main_bluetooth);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the screen on and hides the status bar whatever theme was chosen above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Solicitação de permissão do usuário
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and up also asks for notifications; Android 12 and up replace the
            // location and Bluetooth admin pair with the Bluetooth connect and scan permissions.
            // All three branches use request code 100.
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.POST_NOTIFICATIONS
            }, 100);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 100);
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 100);
        }

        // Conexão BLE
        bleConnection = new MyBLE(this);

        //Objetos que estarão na tela
        button_connect = findViewById(R.id.button_PairedDevices);
        naotemThUP = findViewById(R.id.comprarAgora);
        logo = findViewById(R.id.logo);
        button_cancel = findViewById(R.id.cancelConnect);
        statusMessage = findViewById(R.id.statusMessage);
        progressConnecting = findViewById(R.id.progressConnecting);

        // Built once here and shared by the broadcast receiver and the Demo button.
        fragmentScreenIntent = new Intent(this, FragmentsScreen.class);

        naotemThUP.setVisibility(View.VISIBLE);


        //Intent Filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("to.main.transfer");

        //Registra um receiver
        registerReceiver(brReceiver, intentFilter);

        //Inicializando o oneSignal
        OneSignalPush thUpOnS = new OneSignalPush();
        thUpOnS.start(this);

        //Se bluetooth estiver ativo ao abrir o app, nada melhor que tentar a última configuração disponível
        if (bleConnection.isBluetoothEnabled() && !Preferences.userInfo.btDevAdress.isEmpty()){
            // Reached only when Bluetooth is on and an address was saved; with an empty saved
            // address the user has to press connect.
            logo.setVisibility(View.VISIBLE);
            button_cancel.setVisibility(View.VISIBLE);
            // The progress layout appears only if the service start succeeds; on failure the logo
            // and cancel button stay visible without the spinner.
            if(bleConnection.startBluetoothService()){
                tryingToConnect();
            }
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
        // Settings are written each time the screen leaves view, not only when it is destroyed.
        preferences.saveUserSettings();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the transition animation when this screen is paused.
        overridePendingTransition(0, 0);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        preferences.saveUserSettings();
        // Unless the screen is only recreated (rotation, theme), the process is killed right after
        // saving, so every static field (Pilot, DEMO_MODE, preferences, fragmentScreenIntent)
        // starts fresh on the next launch. The save must stay before this call or the settings
        // are lost.
        if (!isChangingConfigurations())
            Process.killProcess(Process.myPid());
    }


    public void cancelConnect(View view) {
        // The idle connect layout comes back only if stopping the scan succeeds; otherwise the
        // connecting layout stays on screen.
        if(bleConnection.stopBluetoothScan()){
            button_connect.setVisibility(View.VISIBLE);
            logo.setVisibility(View.INVISIBLE);
            progressConnecting.setVisibility(View.INVISIBLE);
            button_cancel.setVisibility(View.INVISIBLE);
            button_connect.setText("CONECTAR");
            button_connect.setTextSize(30);
            button_connect.setTextColor(Color.rgb(255, 255, 255));
        }
    }

    /**
     * Same visibility set as the success branch in onActivityResult, except that the progress bar
     * is not reset to 0.
     */
    private void tryingToConnect(){
            logo.setVisibility(View.VISIBLE);
            button_connect.setVisibility(View.INVISIBLE);
            button_cancel.setVisibility(View.VISIBLE);
            progressConnecting.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unsuccessful picker result leaves the screen unchanged.
        if ((requestCode == SELECT_PAIRED_DEVICE) || (requestCode == SELECT_DISCOVERED_DEVICE)) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // If either extra is missing, requireNonNull throws a NullPointerException here,
                // before the device fields are set.
                statusMessage.setText("Trying to connect at " + Objects.requireNonNull(data.getStringExtra("btDevName")) + " " + Objects.requireNonNull(data.getStringExtra("btDevAddress")));
                //Definindo o dispositivo bluetooth escolhido
                MyBLE.myBleInfo.devName = data.getStringExtra("btDevName");
                // Both fields are set before startBluetoothService is called.
                MyBLE.myBleInfo.devAddress = data.getStringExtra("btDevAddress");
                //Começando a conexao com o dispositivo escolhido
                if(bleConnection.startBluetoothService()){
                    logo.setVisibility(View.VISIBLE);
                    button_connect.setVisibility(View.INVISIBLE);
                    button_cancel.setVisibility(View.VISIBLE);
                    progressConnecting.setVisibility(View.VISIBLE);
                    progressConnecting.setProgress(0);
                }
            }
        }
    }

    public void searchPairedDevices(View view){

        //Intent para escolher um dispositivo para conectar
        Intent devicesTaskIntent = new Intent(this, DiscoveredDevices.class);
        // The chosen device comes back under code 3 and is handled in onActivityResult.
        startActivityForResult(devicesTaskIntent, SELECT_DISCOVERED_DEVICE);
    }


    public void goToSite(View view){


        // The dialog offers two choices: Site opens the URL in an external viewer, and Demo opens
        // the main screen with no Bluetooth connection.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        alertDialog.setTitle("Conheça o Throttle UP");
        alertDialog.setMessage("VocÊ pode visualizar nosso site ou a versão DEMO do Aplicativo");
        alertDialog.setPositiveButton("Site", (dialog, which) -> {
            Uri destinationUri = Uri.parse("https://www.company.example/");
            Intent openDestination = new Intent(Intent.ACTION_VIEW, destinationUri);
            startActivity(openDestination);
        });
        alertDialog.setNeutralButton("Demo", (dialog, which) -> {
            //DEMO VERSION
            DEMO_MODE = true;
            // DEMO_MODE is set before the screen starts, so it is already true when that activity
            // launches, and it stays true until the process ends.
            startActivity(fragmentScreenIntent);
        });

        AlertDialog alert = alertDialog.create();
        Objects.requireNonNull(alert.getWindow()).setBackgroundDrawableResource(R.drawable.popup_dialog);
        // Background and width are set before show(); the second getWindow call relies on the
        // non-null check on the line above.
        alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alert.show();
    }


}

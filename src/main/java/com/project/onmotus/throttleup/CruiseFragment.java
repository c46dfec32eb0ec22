/*
 * Shows a cruise-control and speed-limiter screen. A speedometer is redrawn into a bitmap every 70
 * ms from a smoothed speed reading. Buttons send start, stop, restart, preset-speed and step
 * requests through MyBLE, and dialogs edit the speed presets and cruise settings. State lives in
 * static fields shared with other classes (MainBluetoothActivity.Pilot, Preferences.userInfo,
 * Preferences.config, VehicleParams), and updateButtons refreshes button dimming and labels when a
 * broadcast reports new configuration or pilot status. onCreateView wires the views and starts the
 * ticker, which keeps rescheduling itself until onDestroyView or onDestroy removes it, while a
 * receiver registered in onCreate also adds radar markers and route segments to the static map
 * view.
 */
package com.project.onmotus.throttleup;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.color.MaterialColors;
import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.client.GeoMath;
import com.project.onmotus.throttleup.client.LocationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own click, long-click and map-ready listener, so onClick and onLongClick choose
 * their action by the clicked view's id.
 */
public class CruiseFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, OnMapReadyCallback {
    private static final String TAG = "MainBluetoothActivity";

    /**
     * Self-rescheduling drawing task built in realtimeHandler; it is kept in a field so the
     * lifecycle methods can remove it from mHandler.
     */
    Runnable mTicker;
    ImageView imageCruiseAtivar;
    TextView textCruiseAtivar;
    Context context;
    ImageView imageCruiseReativar;
    TextView textCruiseReativar;
    ImageView imageSpdLimit;
    TextView textSpdLimit;
    Button buttonPreset0;
    Button buttonPreset1;
    Button buttonPreset2;
    ConstraintLayout blurLayout;
    ImageView speedometer;
    ImageView canIcon;
    ImageView brakeIcon;
    /**
     * Low-pass-filtered speed used for both the needle and the large number; only the ticker
     * updates it.
     */
    double filteredActualSpeed=0;
    /**
     * Pixel size of the speedometer view; both stay 0 until the post in onCreateView reads them
     * after layout, and drawVelocimetro does nothing while either is 0.
     */
    int speedometerH=0;
    int speedometerW=0;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Static and not assigned in this class; newMarkerMap skips its work while it is null.
     */
    public static MapView myMap;
    /**
     * Bound to the looper of the thread that creates the fragment, so the ticker's view updates
     * run on that thread.
     */
    final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity context is kept for the receiver, the dialogs and the colour lookup in
        // drawing. Because the receiver is registered here and unregistered in onDestroy, it
        // follows the fragment instance rather than its view.
        context=getActivity();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("service.to.fragment.transfer");
        context.registerReceiver(broadcastReceiver,intentFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.unregisterReceiver(broadcastReceiver);
        // Removed again here as well; removing a callback that is not queued has no effect.
        mHandler.removeCallbacks(mTicker);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticker when the view goes away, because every tick touches canIcon, brakeIcon
        // and the speedometer of this view hierarchy.
        mHandler.removeCallbacks(mTicker);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public CruiseFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View root= inflater.inflate(R.layout.fragment_cruise, container, false);
        // Saved presets are copied into Pilot before the buttons are labelled, so each label
        // matches the value that a click sends.
        MainBluetoothActivity.Pilot.presetSpeed0=Preferences.userInfo.presetSpeed0;
        MainBluetoothActivity.Pilot.presetSpeed1= Preferences.userInfo.presetSpeed1;
        MainBluetoothActivity.Pilot.presetSpeed2= Preferences.userInfo.presetSpeed2;
        buttonPreset0 = root.findViewById(R.id.frCruise_CruiseSpeedPreset0);
        buttonPreset0.setOnClickListener(this);
        buttonPreset0.setOnLongClickListener(this);
        buttonPreset0.setText(String.valueOf(MainBluetoothActivity.Pilot.presetSpeed0).concat(" km/h"));
        buttonPreset1 = root.findViewById(R.id.frCruise_CruiseSpeedPreset1);
        buttonPreset1.setOnClickListener(this);
        buttonPreset1.setOnLongClickListener(this);
        buttonPreset1.setText(String.valueOf(MainBluetoothActivity.Pilot.presetSpeed1).concat(" km/h"));
        root.findViewById(R.id.frCruise_ButtonCruiseAtivar).setOnClickListener(this);
        root.findViewById(R.id.frCruise_ButtonCruiseReiniciar).setOnClickListener(this);
        root.findViewById(R.id.frCruise_ButtonStartLimitador).setOnClickListener(this);
        root.findViewById(R.id.frCruise_buttonCruiseOptions).setOnClickListener(this);
        root.findViewById(R.id.frCruise_SpeedMore).setOnClickListener(this);
        root.findViewById(R.id.frCruise_SpeedLess).setOnClickListener(this);
        speedometer = root.findViewById(R.id.frCruise_SpeedometerView);
        canIcon = root.findViewById(R.id.frCruise_IconCan);
        brakeIcon = root.findViewById(R.id.frCruise_IconBrake);
        textCruiseAtivar = root.findViewById(R.id.frCruise_ButtonAtivarText);
        imageCruiseAtivar = root.findViewById(R.id.frCruise_ButtonAtivarIcon);
        textCruiseReativar = root.findViewById(R.id.frCruise_ButtonRestartText);
        imageCruiseReativar = root.findViewById(R.id.frCruise_ButtonRestartIcon);
        textSpdLimit = root.findViewById(R.id.frCruise_ButtonLimitText);
        imageSpdLimit = root.findViewById(R.id.frCruise_ButtonLimitIcon);
        blurLayout = root.findViewById(R.id.frCruise_layoutBlurWallet);
        root.findViewById(R.id.frCruise_buttonDisableWallet).setOnClickListener(this);
        // Measured sizes are 0 until layout runs; posting defers reading them until the view has
        // been laid out, then draws the first frame.
        speedometer.post(() -> {
            speedometerW = speedometer.getMeasuredWidth();
            speedometerH = speedometer.getMeasuredHeight();
            drawVelocimetro();
        });

        // The first tick runs at once: its drawing is skipped until the size is known, but the
        // icon alphas are set immediately.
        realtimeHandler();
        updateButtons();
        return root;
    }

    void realtimeHandler() {
        mTicker = () -> {
            // Exponential smoothing with weight 0.2 per 70 ms tick. Starting from 0 with a steady
            // reading of 100, the value goes 20, 36, 48.8 and passes 89 after 10 ticks, about 0.7
            // s.
            filteredActualSpeed = filteredActualSpeed * 0.8 + VehicleParams.getValue(VehicleParams.PID_SPEED)*0.2;
            drawVelocimetro();

            // The CAN icon is fully opaque only while RPM is above 300, and the brake icon only
            // while the brake value is exactly 1; otherwise they fade to 0.15.
            canIcon.setAlpha((float) (VehicleParams.getValue(VehicleParams.PID_RPM) > 300 ? 1 : 0.15));
            brakeIcon.setAlpha((float) (VehicleParams.getValue(VehicleParams.PID_BRAKE) != 1 ? 0.15 : 1));
            // Reschedules itself every 70 ms on the handler's thread. The loop only stops through
            // removeCallbacks in onDestroyView or onDestroy.
            mHandler.postDelayed(mTicker, 70);
        };
        mTicker.run();
    }

    /**
     * Derives the dim state (0.3) from three flags. The cruise buttons dim while the limiter or
     * the torque limit is on, restart also dims while cruise is on, and the limiter button dims
     * while cruise or the torque limit is on. The labels switch between start and stop text from
     * the matching flag, and torqueLimitEnable shows the blur overlay.
     */
    void updateButtons() {
        textCruiseAtivar.setAlpha((float) (!(MainBluetoothActivity.Pilot.limitEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        textCruiseAtivar.setText(MainBluetoothActivity.Pilot.cruiseEnabled ? "Desativar" : "Ativar");
        imageCruiseReativar.setAlpha((float) (!(MainBluetoothActivity.Pilot.limitEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        imageCruiseAtivar.setAlpha((float) (!(MainBluetoothActivity.Pilot.limitEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        textCruiseReativar.setAlpha((float) (!(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        imageCruiseReativar.setAlpha((float) (!(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        textSpdLimit.setAlpha((float) (!(MainBluetoothActivity.Pilot.cruiseEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        imageSpdLimit.setAlpha((float) (!(MainBluetoothActivity.Pilot.cruiseEnabled || Preferences.config.torqueLimitEnable) ? 1 : 0.3));
        textSpdLimit.setText(!MainBluetoothActivity.Pilot.limitEnabled ? "Iniciar" : "Desativar");
        buttonPreset0.setAlpha((float) (Preferences.config.torqueLimitEnable ? 0.3 : 1));
        buttonPreset1.setAlpha((float) (Preferences.config.torqueLimitEnable ? 0.3 : 1));
        blurLayout.setVisibility((Preferences.config.torqueLimitEnable ? View.VISIBLE : View.GONE));
    }

    /**
     * Receives the action registered in onCreate. Each extra is tested on its own, so one intent
     * can both refresh the buttons and add a marker; missing coordinates default to 0.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("newConfig", false)) {
                updateButtons();
            }
            if (intent.getBooleanExtra("newPilotStatus", false)) {
                updateButtons();
            }
            intent.getBooleanExtra("newLocation", false);
            if (intent.getBooleanExtra("newMarkerMap", false)) {
                newMarkerMap(intent.getDoubleExtra("newMarkerLatitude",0),intent.getDoubleExtra("newMarkerLongitude",0));
            }
            if (intent.getBooleanExtra("locationNewArray", false)) {
                Toast.makeText(context, "Sent new array of points to DB", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.frCruise_buttonCruiseOptions:
                optionsCruise(context);
                break;

            case R.id.frCruise_ButtonStartLimitador:
                if(!MainBluetoothActivity.Pilot.cruiseEnabled) {
                    // Only sent while cruise is off: start when the limiter is off, stop when it is
                    // on.
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.limitEnabled ? BLEprocess.REQUEST_SET_SPDLIMIT_START : BLEprocess.REQUEST_SET_SPDLIMIT_STOP, new byte[]{0});
                    // Vibration is given only for HM11; the request is sent regardless.
                    if (MyBLE.myBleInfo.version == MyBLE.BLE_HM11)
                        FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_ButtonCruiseAtivar: //BOTÃO PARA ATIVAR O CRUISE

                // Start when cruise is off, stop when it is on. Sent without checking the limiter.
                MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_CRUISE_START : BLEprocess.REQUEST_SET_CRUISE_STOP, new byte[]{0});
                if (MyBLE.myBleInfo.version == MyBLE.BLE_HM11) FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                break;

            case R.id.frCruise_ButtonCruiseReiniciar: //BOTÃO PARA REATIVAR O CRUISE

                // Restart is sent only while cruise is off.
                if(!MainBluetoothActivity.Pilot.cruiseEnabled){
                    MyBLE.requestBLE(BLEprocess.REQUEST_SET_CRUISE_RESTART, new byte[]{0});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11) FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_CruiseSpeedPreset0: //BOTÃO PARA DEFINIR O PRESET 0

                // Does nothing unless cruise or the limiter is on. The speed goes as two bytes,
                // the hundreds plus 20 and the remainder below 100 plus 20, so 115 km/h gives 21
                // and 35.
                if(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled){
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_SPDLIMITSPEED : BLEprocess.REQUEST_SET_CRUISESPEED, new byte[]{(byte)(MainBluetoothActivity.Pilot.presetSpeed0/100+20), (byte)(MainBluetoothActivity.Pilot.presetSpeed0%100+20)});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11)FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_CruiseSpeedPreset1: //BOTÃO PARA DEFINIR O PRESET 1

                if(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled){
                    // The limiter speed when only the limiter is on, the cruise speed when cruise
                    // is on. Uses the same two-byte speed encoding as preset 0.
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_SPDLIMITSPEED : BLEprocess.REQUEST_SET_CRUISESPEED, new byte[]{(byte)(MainBluetoothActivity.Pilot.presetSpeed1/100+20), (byte)(MainBluetoothActivity.Pilot.presetSpeed1%100+20)});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11)FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_CruiseSpeedPreset2: //BOTÃO PARA DEFINIR O PRESET 2

                // Same condition, request choice and encoding as preset 0, using presetSpeed2.
                if(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled){
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_SPDLIMITSPEED : BLEprocess.REQUEST_SET_CRUISESPEED, new byte[]{(byte)(MainBluetoothActivity.Pilot.presetSpeed2/100+20), (byte)(MainBluetoothActivity.Pilot.presetSpeed2%100+20)});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11)FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_SpeedMore: //BOTÃO PARA AUMENTAR A VEL. ALVO
                // Steps the limiter target when only the limiter is on and the cruise target when
                // cruise is on; the press is ignored when neither is on.
                if(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled){
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_SPDLIMIT_INC : BLEprocess.REQUEST_SET_CRUISE_INC, new byte[]{0});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11)FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_SpeedLess: //BOTÃO PARA DIMINUIR A VEL. ALVO
                // Mirror of the increase button, using the decrement requests.
                if(MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled){
                    MyBLE.requestBLE(!MainBluetoothActivity.Pilot.cruiseEnabled ? BLEprocess.REQUEST_SET_SPDLIMIT_DEC : BLEprocess.REQUEST_SET_CRUISE_DEC, new byte[]{0});
                    if(MyBLE.myBleInfo.version == MyBLE.BLE_HM11)FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50, 100));
                }
                break;

            case R.id.frCruise_buttonDisableWallet:
                Log.i(TAG, "AQUI AA 0");
                // This button sits on the blur overlay, which updateButtons shows while
                // torqueLimitEnable is set.
                FragmentsScreen.changeLimitedMode(getContext());
                break;

            default:
                break;
        }
    }


    /**
     * Renders the whole gauge into a new bitmap on each call and sets it on the view. The layers
     * are a blue rim arc, tick marks, the target marker, the needle and the text, with an alpha
     * mask from the gradient2 drawable applied last.
     */
    void drawVelocimetro() {
        Paint paint;
        Rect rect;
        RadialGradient shaderGradient;
        Bitmap bitmap;
        Canvas canvas;
        int velRad, pontoCentroY, posX, posRight;
        int txtColor = MaterialColors.getColor(context, R.attr.primaryTextColor, Color.BLACK);   // cor do texto do velocimetro

        float needleAngle;
        // Skipped until onCreateView has stored a non-zero size, since Bitmap.createBitmap rejects
        // zero dimensions.
        if(speedometerW == 0 || speedometerH == 0) return;
        rect=new Rect();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bitmap = Bitmap.createBitmap(speedometerW, speedometerH, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        //CÁLCULOS AUXILIARES PARA DESENHAR O VELOCIMETRO
        pontoCentroY = speedometerH /2;
        // The gauge circle has its left edge at x 0, its centre at (velRad, H/2) and a radius of
        // 5/8 of the height, so its top and bottom fall outside the bitmap. For H = 400 the centre
        // is (250, 200) and the radius is 250.
        velRad = speedometerH * 5 / 8;
        // Speed maps linearly to degrees, starting at 135 and adding 0.7583333 per unit, so 0 sits
        // at 135 and 120 at about 226, the span of the tick marks. Angles follow Canvas
        // convention: clockwise from the positive x axis, with y pointing down.
        needleAngle=(float)filteredActualSpeed*0.7583333f+135; //ângulo de inclinação em graus da velocidade
        // The marker follows the limiter target while the limiter is on, otherwise the cruise
        // target.
        float targetAngle = (float) ((MainBluetoothActivity.Pilot.limitEnabled ? MainBluetoothActivity.Pilot.limitTargetSpeed : MainBluetoothActivity.Pilot.cruiseTargetSpeed)*0.7583333f+135);

        //DESENHANDO BAIXA OPACIDADE DO VELOC
        shaderGradient = new RadialGradient(velRad,
                pontoCentroY,
                velRad,
                new int[]{Color.TRANSPARENT,Color.TRANSPARENT, Color.argb(75, 0, 0, 255),
                        Color.BLUE, Color.BLUE, },
                new float[]{0,0.92f, 0.96f, 0.97f, 1},
                Shader.TileMode.CLAMP);
        paint.setShader(shaderGradient);
        // The gradient is transparent inside 92% of the radius and blue at the rim. The filled
        // wedge from 125 to 246 degrees therefore shows only as an edge band, slightly wider than
        // the 135–226 scale.
        canvas.drawArc(0, pontoCentroY -velRad,velRad*2,pontoCentroY +velRad,125,121,true,paint);

        //DEFININDO OS PONTOS DA LINHA
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeCap(Paint.Cap.ROUND);

        //RISCOS DO VELOCIMETRO (MARCAS MAIORES A CADA 5 RISCOS)
        for (int i = 0; i < 911; i += 13){
            // i counts tenths of a degree from 0 to 910 in steps of 13, giving 71 ticks 1.3
            // degrees apart from 135 to 226. Every fifth tick, where i is a multiple of 65, ends
            // at 0.92 instead of 0.94 of the radius, so it is longer.
            double inc=Math.toRadians(i/10f+135);
            float marcaFim = i%65 != 0 ? 0.94f : 0.92f;
            paint.setColor(Color.LTGRAY);
            float marcaInicio= 0.945f*velRad;
            canvas.drawLine(velRad+(float) (marcaInicio*Math.cos(inc)),
                    pontoCentroY +(float) (marcaInicio*Math.sin(inc)),
                    velRad+(float) (velRad*marcaFim*Math.cos(inc)),
                    pontoCentroY +(float) (velRad*marcaFim*Math.sin(inc)),paint);
        }
        // The target marker is a small triangle: its base lies on 1.01 of the radius at plus and
        // minus 1 degree, and its tip points inward at 0.975. The radii are truncated to whole
        // pixels.
        Path targetPath = new Path();
        //DESENHANDO OS PONTEIROS
        //Alvo Velocidade Cruise
        //Define o angulo do Alvo
        targetPath.moveTo((float)(velRad+(((int)(velRad *1.01))*Math.cos(Math.toRadians(targetAngle-1)))),(float)(pontoCentroY+(((int)(velRad *1.01))*Math.sin(Math.toRadians(targetAngle-1)))));
        targetPath.lineTo((float) (velRad + (((int) (velRad * 0.975)) * Math.cos(Math.toRadians(targetAngle)))), (float) (pontoCentroY + (((int) (velRad * 0.975)) * Math.sin(Math.toRadians(targetAngle)))));
        targetPath.lineTo((float)(velRad+(((int)(velRad *1.01))*Math.cos(Math.toRadians(targetAngle+1)))),(float)(pontoCentroY+(((int)(velRad *1.01))*Math.sin(Math.toRadians(targetAngle+1)))));
        targetPath.lineTo((float) (velRad + (((int) (velRad * 1.01)) * Math.cos(Math.toRadians(targetAngle - 1)))), (float) (pontoCentroY + (((int) (velRad * 1.01)) * Math.sin(Math.toRadians(targetAngle - 1)))));
        paint.setColor(Color.CYAN);
        // Drawn only when the chosen target is above 0.
        if((MainBluetoothActivity.Pilot.limitEnabled ? MainBluetoothActivity.Pilot.limitTargetSpeed : MainBluetoothActivity.Pilot.cruiseTargetSpeed)>0){
            canvas.drawPath(targetPath, paint);
        }

        //PONTEIRO DE VELOCIDADE
        Path needlePath = new Path();
        // The needle is a triangle whose base sits at half the radius, 3 degrees either side, with
        // its tip at 0.96 of the radius; the last lineTo returns to the first point to close it.
        needlePath.moveTo((float)(velRad+(((int)(velRad *0.5))*Math.cos(Math.toRadians(needleAngle-3)))),(float)(pontoCentroY+(((int)(velRad *0.5))*Math.sin(Math.toRadians(needleAngle-3)))));
        needlePath.lineTo((float)(velRad+(((int)(velRad *0.96))*Math.cos(Math.toRadians(needleAngle)))),(float)(pontoCentroY+(((int)(velRad *0.96))*Math.sin(Math.toRadians(needleAngle)))));
        needlePath.lineTo((float)(velRad+(((int)(velRad *0.5))*Math.cos(Math.toRadians(needleAngle+3)))),(float)(pontoCentroY+(((int)(velRad *0.5))*Math.sin(Math.toRadians(needleAngle+3)))));
        needlePath.lineTo((float)(velRad+(((int)(velRad *0.5))*Math.cos(Math.toRadians(needleAngle-3)))),(float)(pontoCentroY+(((int)(velRad *0.5))*Math.sin(Math.toRadians(needleAngle-3)))));
        paint.setColor(Color.RED);
        canvas.drawPath(needlePath, paint);

        //ESCREVENDO O VALOR DA VELOCIDADE
        paint.reset();

        //TXT VELOCIDADE
        paint.setTextAlign(Paint.Align.RIGHT);
        // The text rects end at 11/12 of the width, and the text is right-aligned to that edge.
        posX=speedometerW /5;
        posRight=speedometerW *11/12;
        // Text bands are placed around the centre line in fractions of velRad: the speed number
        // just above centre, the unit just below, then the Target label and the target value
        // further down.
        rect.set(posX, (int)(pontoCentroY -velRad *0.1), posRight, (int)(pontoCentroY +velRad *0.05));
        // Math.round turns the filtered value into a whole number for display.
        drawTextOnRect(paint,canvas, rect, String.valueOf(Math.round(filteredActualSpeed)), Paint.Align.RIGHT, 0.9,txtColor);
        rect.set(posX, (int)(pontoCentroY +velRad *0.07), posRight, (int)(pontoCentroY +velRad *0.12));
        drawTextOnRect(paint,canvas,rect,VehicleParams.getUnit(VehicleParams.PID_SPEED), Paint.Align.RIGHT,0.9,Color.GRAY);

        rect.set(posX, (int)(pontoCentroY +velRad *0.2), posRight, (int)(pontoCentroY +velRad *0.24));
        if(MainBluetoothActivity.Pilot.limitEnabled || MainBluetoothActivity.Pilot.cruiseEnabled){
            drawTextOnRect(paint,canvas,rect,"Target", Paint.Align.RIGHT,0.9,Color.GRAY);
        }

        // The target value box starts at 4/10 of the width, further right than the other boxes,
        // which can cap how large setTextSizeForRect makes that text.
        rect.set(speedometerW *4/10, (int)(pontoCentroY +velRad *0.25), posRight, (int)(pontoCentroY +velRad *0.3));
        if(MainBluetoothActivity.Pilot.limitEnabled || MainBluetoothActivity.Pilot.cruiseEnabled){
            int vel = MainBluetoothActivity.Pilot.limitEnabled ? MainBluetoothActivity.Pilot.limitTargetSpeed : MainBluetoothActivity.Pilot.cruiseTargetSpeed;
            drawTextOnRect(paint,canvas,rect,vel+"km/h",Paint.Align.RIGHT,0.9,txtColor);
        }


        //DEFINE A OPACIDADE DO GRADIENT INSIDE SPEEDOMETER
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        //DESENHA O CONTORNO
        Bitmap src = BitmapFactory.decodeResource(this.getResources(), R.drawable.gradient2);
        // DST_IN keeps gauge pixels only where the scaled gradient2 image has alpha, multiplying
        // their alpha by it. It must therefore come after all other drawing, and the xfermode is
        // cleared afterwards.
        canvas.drawBitmap(Bitmap.createScaledBitmap(src, speedometerW, speedometerH, true), 0, 0, paint);
        paint.setXfermode(null);

        //DEFINE A VISÃO DO VELOCIMETRO
        speedometer.setImageBitmap(bitmap);
    }

    /**
     * Sizes the text to fit the rect and anchors x at the rect edge or centre that matches the
     * alignment. The baseline goes half the text height below the rect's vertical centre, so the
     * glyphs sit roughly centred. The paint keeps the size, colour, style and alignment set here
     * for later callers.
     */
    public static void drawTextOnRect(Paint paint, Canvas canvas, Rect r, String text, Paint.Align align, double sizePercent, int cor) {
        Rect bounds=new Rect();
        int x=0;
        float y;
        paint.setTextAlign(align);
        paint.setStyle(Paint.Style.FILL);
        setTextSizeForRect( paint, r, sizePercent, text);
        paint.getTextBounds(text, 0, text.length(), bounds);
        paint.setColor(cor);
        switch (align){
            case RIGHT:
                x=r.right;
                break;
            case CENTER:
                x=r.centerX();
                break;
            case LEFT:
                x=r.left;
                break;
        }
        y=r.centerY();
        y=y+bounds.height()/2f;
        canvas.drawText(text, x, y, paint);
    }
    /**
     * Grows the size by 1 from 6 until the measured text reaches the given fraction of the rect's
     * height or width, or the size reaches 800, then sets the last size measured. When a limit
     * stops the loop, that size is the first one to meet it, so it can overshoot by one step. With
     * empty text the bounds stay empty and the size ends at 799; with a zero-height rect the loop
     * never runs and the size is 5.
     */
    public static void setTextSizeForRect(Paint paint, Rect r, double percent, String text) {
        float testTextSize = 6f;
        double widthSize = r.width()*percent;
        double heightSize = r.height()*percent;
        Rect bounds=new Rect();
        while(bounds.height()<heightSize && bounds.width()<widthSize && testTextSize<800) {
            paint.setTextSize(testTextSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            testTextSize = testTextSize + 1;
        }
        // set the paint for that size.
        paint.setTextSize(testTextSize-1);
    }

    /**
     * Opens a bottom dialog whose seek bar starts at the saved value of preset numPreset (0 to 2).
     * OK stores the chosen speed, relabels that preset's button and saves the user settings.
     */
    public void definePresetSpeed(int numPreset){
        int max = 160;
        Dialog dialogSpeed = new Dialog(context);
        dialogSpeed.setContentView(R.layout.config_speed_preset);

        TextView textSpeedPreset = dialogSpeed.findViewById(R.id.idPreset_value);
        TextView textPresetNum = dialogSpeed.findViewById(R.id.idPreset_title);
        SeekBar seekPresetSpeed = dialogSpeed.findViewById(R.id.idPreset_seek);
        Button buttonOK = dialogSpeed.findViewById(R.id.idPreset_buttonOK);

        seekPresetSpeed.setMax(max);
        seekPresetSpeed.setMinimumHeight(max+40);
        if(numPreset == 0) {
            seekPresetSpeed.setProgress(Preferences.userInfo.presetSpeed0);
        }else if(numPreset == 1) {
            seekPresetSpeed.setProgress(Preferences.userInfo.presetSpeed1);
        }else if(numPreset == 2) {
            seekPresetSpeed.setProgress(Preferences.userInfo.presetSpeed2);
        }
        // Titles count from 1, so preset 0 is shown as the first.
        textPresetNum.setText(String.valueOf(numPreset+1).concat("° Preset de velocidade"));
        textSpeedPreset.setText(String.valueOf(seekPresetSpeed.getProgress()).concat(" km/h"));

        buttonOK.setOnClickListener(v-> {
            if(numPreset == 0){
                MainBluetoothActivity.Pilot.presetSpeed0=Preferences.userInfo.presetSpeed0=seekPresetSpeed.getProgress();
                buttonPreset0.setText(String.valueOf(seekPresetSpeed.getProgress()).concat(" km/h"));
            }else if(numPreset == 1){
                MainBluetoothActivity.Pilot.presetSpeed1=Preferences.userInfo.presetSpeed1=seekPresetSpeed.getProgress();
                buttonPreset1.setText(String.valueOf(seekPresetSpeed.getProgress()).concat(" km/h"));
            }else if(numPreset == 2){
                Preferences.userInfo.presetSpeed2=seekPresetSpeed.getProgress();
                buttonPreset2.setText(String.valueOf(seekPresetSpeed.getProgress()).concat(" km/h"));
            }
            MainBluetoothActivity.preferences.saveUserSettings();
            dialogSpeed.dismiss();
        });

        //OUVINTE PARA O VALOR DO SEEKBAR SER EXIBIDO EM TEXT -> SEMPRE MOSTRA O PROGRESS DO SEEKBAR
        seekPresetSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 30 snap back to 30, making the usable range 30 to 160. The
                // setProgress call re-enters this listener with 30, so the text always shows the
                // bar's current progress.
                if(progress<30) seekPresetSpeed.setProgress(30);
                textSpeedPreset.setText(String.valueOf(seekPresetSpeed.getProgress()).concat(" km/h"));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        //EXIBE O POPUP
        Window window = dialogSpeed.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.popup_dialog);
        // This transparent drawable replaces the resource set just before it, so the window ends
        // with a transparent background.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        dialogSpeed.show();

    }

    /**
     * Lets the user edit three cruise settings, which the controls write live into
     * Preferences.config. OK sends them to the module, and Cancel restores the values captured on
     * entry. Being static, it needs only a context.
     */
    public static void optionsCruise(Context context) {
        // Snapshot taken before any listener can change the config, so that Cancel can restore it.
        int                 accelAux = Preferences.config.accelCruise,
                            biasAux = Preferences.config.biasPos;
        boolean             cambioAux = Preferences.config.cambioAutomatico;

        Dialog dialogCruise = new Dialog(context);
        dialogCruise.setContentView(R.layout.config_cruise);
        // Not cancelable, so back or an outside tap cannot close the dialog without going through
        // OK or Cancel; closing that way would skip the restore.
        dialogCruise.setCancelable(false);
        SwitchCompat swAutomatico = dialogCruise.findViewById(R.id.idCruise_SwitchCambio);
        SeekBar seekBias = dialogCruise.findViewById(R.id.idCruise_seekBias);
        SeekBar seekReposta = dialogCruise.findViewById(R.id.idCruise_seekResposta);
        TextView valueBias = dialogCruise.findViewById(R.id.frCruiseConfig_valueBias);
        TextView valueAgres = dialogCruise.findViewById(R.id.idCruise_valueResposta);
        Button buttonOK = dialogCruise.findViewById(R.id.idCruise_buttonOK);
        Button buttonCancel = dialogCruise.findViewById(R.id.idCruise_buttonCancel);

        //DEFINE O MAXIMO DE VALORES DA SEEK
        seekBias.setMax(30);
        // The bar holds biasPos minus 10 over 0 to 30, so the bias spans 10 to 40 percent; for
        // example, 25 percent sits at progress 15.
        seekBias.setProgress(Preferences.config.biasPos-10);
        seekReposta.setMax(3);
        seekReposta.setProgress(Preferences.config.accelCruise);

        swAutomatico.setChecked(Preferences.config.cambioAutomatico);

        //DEFINE O TEXTO DO TIPO DE ACELERAÇÃO
        valueAgres.setText((Preferences.config.accelCruise == 0) ? "CONFORT" : (Preferences.config.accelCruise == 1) ? "NORMAL" : (Preferences.config.accelCruise == 2) ? "SPORT" : (Preferences.config.accelCruise == 3) ? "SUPER SPORT" : "");
        valueBias.setText(String.valueOf(Preferences.config.biasPos).concat("%"));

        //OUVINTE PARA O VALOR DO SEEKBAR SER EXIBIDO EM TEXT
        seekBias.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes straight into the shared config on every move, not only on OK.
                Preferences.config.biasPos= progress+10;
                valueBias.setText(String.valueOf(Preferences.config.biasPos).concat("%"));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        //OUVINTE PARA O VALOR DO SEEKBAR SER EXIBIDO EM TEXT
        seekReposta.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.config.accelCruise=progress;
                valueAgres.setText((progress == 0) ? "CONFORT" : (progress == 1) ? "NORMAL" : (progress == 2) ? "SPORT" : (progress == 3) ? "SUPER SPORT" : "");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The click fires after the switch has toggled, so isChecked reads the new state.
        swAutomatico.setOnClickListener(v -> Preferences.config.cambioAutomatico=swAutomatico.isChecked());

        //AÇÃO DO BOTÃO DE OK
        buttonOK.setOnClickListener(v->{
            // Two configuration requests are sent in this order. On WB10 the second is the cruise
            // settings request, with three bytes: cambioAutomatico as 1 or 0, the response level,
            // and the bias percent.
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_CONFIGS,new byte[]{0});
            MyBLE.requestBLE(BLEprocess.REQUEST_SET_CONFIGS,BLEprocess.REQUEST_SET_CRUISE_SETTINGS, new byte[]{(byte) (Preferences.config.cambioAutomatico ? 1:0),(byte)Preferences.config.accelCruise,(byte)Preferences.config.biasPos});
            dialogCruise.dismiss();
        });

        //AÇÃO DO BOTÃO DE CANCELAR
        buttonCancel.setOnClickListener(v -> {
            // Puts back the entry snapshot, undoing the live writes made by the listeners.
            Preferences.config.biasPos=biasAux;
            Preferences.config.accelCruise=accelAux;
            Preferences.config.cambioAutomatico=cambioAux;
            dialogCruise.dismiss();
        });

        //EXIBE O POPUP
        Window window = dialogCruise.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Here the resource is applied after the transparent drawable, so popup_dialog is the
        // final background.
        window.setBackgroundDrawableResource(R.drawable.popup_dialog);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        dialogCruise.show();
    }

    @Override
    public boolean onLongClick(View view) {
        // Each preset button opens the editor dialog for its own preset number.
        switch (view.getId()){
            case R.id.frCruise_CruiseSpeedPreset0:
                definePresetSpeed(0);
                break;
            case R.id.frCruise_CruiseSpeedPreset1:
                definePresetSpeed(1);
                break;
            case R.id.frCruise_CruiseSpeedPreset2:
                definePresetSpeed(2);
                break;
        }
        // Returning true consumes the long press, so releasing the button does not also deliver
        // onClick and send the old preset.
        return true;
    }

    /**
     * Applies the night style from the raw resource. If parsing fails or the resource is missing,
     * the error is only logged and the style is not applied.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Customize the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_night));

            if (!success) {
                Log.e(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find style. Error: ", e);
        }
    }

    /**
     * Returns early unless fine or coarse location is granted, since the my-location layer needs
     * one of them. It then locks the map view and its gestures, and pads the top by 65% of the
     * height so the camera's focus moves to the lower part. Finally it animates over 1 s to the
     * last known position at zoom 15 and tilt 30, turned to the device bearing.
     */
    private void newLocationToMap(){
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        myMap.setClickable(false);
        myMap.getMapAsync(googleMap -> {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(myMap.getContext());

            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.setPadding(0,(int)(myMap.getMeasuredHeight()*0.65),0,0);

            // getLastLocation can yield null when no fix is cached; in that case the camera stays
            // where it is.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    googleMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to location user
                                    .zoom(15)                   // Sets the zoom
                                    .bearing(location.getBearing())                // Sets the orientation of the camera to the location bearing
                                    .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                                    .build()),1000,null);
                }
            });
        });

    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB bitmap for use as a marker icon.
     * The bounds must be set before draw, otherwise the drawable draws into an empty area.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        Objects.requireNonNull(vectorDrawable).setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Adds a radar marker at the given coordinates, then a two-point polyline for each segment in
     * every list of LocationService.linesToMark. Each call adds a new polyline per stored segment.
     */
    private void newMarkerMap(double latitude,double longitude){
        if(myMap!=null){
            myMap.getMapAsync(googleMap -> {
                LatLng myLatLng = new LatLng(latitude, longitude);
                googleMap.addMarker(new MarkerOptions().position(myLatLng).icon(bitmapDescriptorFromVector(getActivity(),R.drawable.ic_radar)).title("Radar"));
                if(LocationService.linesToMark.size()>0){
                    for(List<GeoMath.TrackRef> list : LocationService.linesToMark) {
                        for(GeoMath.TrackRef trackRef : list) {
                            List<LatLng> points=new ArrayList<>();
                            points.add(new LatLng(trackRef.coordLine.ponto0.latitude,trackRef.coordLine.ponto0.longitude));
                            points.add(new LatLng(trackRef.coordLine.ponto1.latitude,trackRef.coordLine.ponto1.longitude));
                            // The colour string carries an alpha byte, so the lines are drawn
                            // semi-transparent over the map.
                            googleMap.addPolyline(new PolylineOptions().addAll(points).color(Color.parseColor("#7f0040ff")));
                        }
                    }
                }
            });
        }
    }
}

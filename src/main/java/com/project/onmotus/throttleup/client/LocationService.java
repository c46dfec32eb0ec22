/*
 * Turns GPS fixes into a rolling track of up to 100 points and uses it to warn about, and react
 * to, nearby speed-rated points (fixed or mobile radars) fetched from a web API. Each fix extends
 * the track and may trigger a new place query when the vehicle is over 3600 m from, or turned away
 * from, the last queried point. It then runs realtimeRadarFixo to pick the nearest candidate and
 * chegandoNoPontoDeInteresse to move the active entry vaiPassar through TRACKING, LONGE, PERTO and
 * INVALID. Along the way it shows a live dialog, sends the entry's speed over BLE as a cruise or
 * limit target, and may post the recorded track back to the server. Network calls run on one-off
 * executor threads and hand results back to the main looper, while pointArray, nearInfo and
 * vaiPassar are state shared by the listener path.
 */
package com.project.onmotus.throttleup.client;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.project.onmotus.bluetooth.BLEprocess;
import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.MainBluetoothActivity;
import com.project.onmotus.throttleup.R;
import com.project.onmotus.throttleup.VehicleParams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService {

    public LocationManager mLocationManager;

    /**
     * Subscribes to GPS updates at construction, so a service built without either location
     * permission never receives fixes and stays idle.
     */
    public LocationService(Context context) {
        Log.i(TAG, "Constructor Location Service");

        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Asks for a fix at most every 1000 ms and only after 5 m of movement; with no Looper
        // argument, callbacks go to the looper of the constructing thread.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5, locationListener);

    }

    private static final String TAG = "MainBluetoothActivity";

    /**
     * Base of the GET query; requestNearInfo appends angle, dir, places, coord and raio parameters
     * after the trailing question mark.
     */
    static String requestPlaceDataURL = "https://api.example/api/placedata?";
    static String requestRoadSpeedURL = "https://api.example/api/roadspeed";

    /**
     * Rolling window of recent fixes, oldest first; onLocationChanged appends and trims it to 100
     * entries, and several checks need it full.
     */
    LinkedList<GeoMath.Point> pointArray = new LinkedList<GeoMath.Point>();

    Context mContext;
    /**
     * Heading window sent to the server and used to filter replies; half of it (45) is the turn
     * tolerance that forces a new query.
     */
    float ANGLE_TO_REQUEST = 90;
    /**
     * Fix used for the last successful query; it starts at coordinates 0,0 with angle 0, so until
     * a reply arrives the re-query test measures against that origin.
     */
    GeoMath.Point requestedPoint = new GeoMath.Point(0, 0, 0, 0, 0, 0);
    /**
     * Candidates from the latest reply that are not yet active; decodeNearRadar clears it and
     * realtimeRadarFixo prunes and promotes from it.
     */
    LinkedList<NearInfo> nearInfo = new LinkedList<NearInfo>();
    /**
     * Placeholder entry that starts INVALID with no paths, so chegandoNoPontoDeInteresse returns
     * at once until a real candidate replaces it.
     */
    NearInfo vaiPassar = new NearInfo(0, 0, 0, 0, 0, 0, new ArrayList<>());

    /**
     * Latest fix, published statically; the newLocation broadcast tells receivers to read it.
     */
    public static GeoMath.Point actualPoint = new GeoMath.Point(0, 0, 0, 0, 0, 0);
    /**
     * Smoothed heading change, averaged with weight 0.1 per fix; it widens the angle tolerance in
     * chegandoNoPontoDeInteresse.
     */
    double mediaVarAngle = 0;
    /**
     * Percent threshold: the summed path probability must exceed 0.30 for a path-based decision.
     */
    static float MIN_PROBABILIDADE_DE_PASSAR = 30;
    /**
     * Seconds before arrival when the speed decision is taken and the dialog's countdown ends.
     */
    static float TIME_TO_MAKE_DECISION = 15;
    /**
     * Seconds before arrival when a candidate is taken or a tracked entry starts warning.
     */
    static float TIME_TO_VIEW_NEXT = 30;
    /**
     * Query radius in metres; 60% of it (3600 m) from requestedPoint triggers a new query, and
     * each NearInfo starts with this as its closest distance.
     */
    static float DISTANCE_TO_REQUEST = 6000;

    private static final int NEAR_NOTHING = 0;
    private static final int NEAR_RADARFIXO = 1;
    private static final int NEAR_RADARMOVEL = 2;
    private static final int NEAR_LOMBADA = 3;
    private static final int NEAR_PEDAGIO = 4;
    private static final int NEAR_SINALCAM = 5;

    /**
     * States of NearInfo.valid, in the order chegandoNoPontoDeInteresse moves an entry: TRACKING,
     * then LONGE, then PERTO, then INVALID.
     */
    private static final int VALIDSTATUS_INVALID = 0; // passou do ponto
    private static final int VALIDSTATUS_LONGE = 1; // ainda nao chegou no radar e avisou
    private static final int VALIDSTATUS_PERTO = 2; // chegando no radar
    private static final int VALIDSTATUS_TRACKING = 3; // seguindo o trajeto até o radar

    /**
     * Path lists of the last added entry that had any, read by broadcast receivers after a
     * haveLines extra.
     */
    public static List<List<GeoMath.TrackRef>> linesToMark = new ArrayList<List<GeoMath.TrackRef>>();

    /**
     * Previous raw fix; null until the first update, which is only stored and produces no point.
     */
    Location oldp = null;
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {

            if (oldp == null) {
                oldp = location;
            } else {
                // Location.bearingTo(oldp) is the bearing from the new fix back toward the old
                // one, which GeoMath.bearingToAngle converts into the stored angle.
                float angle = GeoMath.bearingToAngle(location.bearingTo(oldp));

                double varAngle = 0;

                // Change is the previous point's angle minus this one, or 0 for the first point;
                // the int cast below truncates toward zero, so 12.345 becomes 12.34 and -12.345
                // becomes -12.34.
                if (pointArray.size() > 0)
                    varAngle = (float) (pointArray.getLast().angle - angle);

                // inteiro para truncar em 2 casas decimais
                varAngle = ((int)((float) varAngle * 100))/100.0;

                // Speed is converted from m/s to km/h (20 m/s gives 72), and the point keeps the
                // absolute heading change while the moving average below uses the signed value.
                GeoMath.Point point = new GeoMath.Point(   location.getLatitude(),
                                                            location.getLongitude(),
                                                            3.6f * location.getSpeed(),
                                                            location.distanceTo(oldp),
                                                            angle,
                                                            Math.abs(varAngle));

                // The segment from the previous fix to this one is what every intersection test
                // matches against path segments and the radar line.
                point.track = new GeoMath.LineCoord(new GeoMath.Coord(oldp.getLatitude(), oldp.getLongitude()),
                                                    new GeoMath.Coord(location.getLatitude(), location.getLongitude()));

                pointArray.add(point);

                actualPoint = point;

                // Receivers are told a new fix is ready; the data itself is read from actualPoint.
                Intent mIntent = new Intent("service.to.fragment.transfer");
                mIntent.putExtra("newLocation", true);
                mContext.sendBroadcast(mIntent);

                // Exponential moving average: from 0 with a change of 10 it becomes 1.0, then 1.9
                // if the next change is also 10.
                mediaVarAngle = mediaVarAngle * 0.9 + varAngle * 0.1;
                oldp = location;

                // Dropping the oldest after each add keeps the window at 100 entries at most, so
                // the full-window checks see exactly 100.
                if (pointArray.size() > 100)
                    pointArray.removeFirst();

                GeoMath.Coord actual = new GeoMath.Coord(location.getLatitude(), location.getLongitude());

                // Re-queries once the fix is over 3600 m from the last queried point or its
                // heading fails the 45-degree test against that point's angle; requestedPoint
                // changes only on a 200 reply, so failed queries are retried on later fixes.
                if (GeoMath.getDistanceBetween(actual, requestedPoint.coord) > DISTANCE_TO_REQUEST * 0.6
                    ||
                    !GeoMath.testAngleHysteresis(requestedPoint.angle, angle, ANGLE_TO_REQUEST / 2.0f))
                {
                    requestNearInfo();
                }

                // Runs after the point is appended, because both steps read pointArray.getLast().
                realtimeRadarProcess();

            }
        }
    };

    /**
     * Shows a dialog for the current vaiPassar and refreshes it every 200 ms on this thread's
     * looper, reading the field anew each tick, so it follows whichever entry is active. The loop
     * stops and closes the dialog once the entry is INVALID; the OK button applies the speed at
     * once.
     */
    public void avisaPossivelRadar() {
        Dialog myDialog = new Dialog(mContext);
        myDialog.setContentView(R.layout.radar_dialog);

        ProgressBar decisionBar = myDialog.findViewById(R.id.radarDialog_decisionProgress);
        TextView message0 = myDialog.findViewById(R.id.radarDialog_MessageText0);
        TextView message1 = myDialog.findViewById(R.id.radarDialog_MessageText1);
        TextView messageTitle = myDialog.findViewById(R.id.radarDialog_MessageTitle);
        Button buttonOK = myDialog.findViewById(R.id.radarDialog_buttonOK);
        TextView speedShape = myDialog.findViewById(R.id.radarDialog_signalShape);
        TextView decisionMessage = myDialog.findViewById(R.id.radarDialog_decisionText);
        TextView message2 = myDialog.findViewById(R.id.radarDialog_MessageText2);

        buttonOK.setOnClickListener(v -> {
            vaiPassarDecideQueFazer(vaiPassar.speed);
            myDialog.dismiss();
        });

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String message0Text = "Tempo até passar: " + (int) vaiPassar.timeToGet;
                message0.setText(message0Text);

                String message1Text = "Em " + (int) vaiPassar.distancia + " metros";
                message1.setText(message1Text);

                message2.setText("Prob: " + (int)(vaiPassar.probabilidade * 100) + "%");

                speedShape.setText(String.valueOf((int) vaiPassar.speed));

                // The limit digits turn red while the vehicle's reported speed is above the
                // entry's speed.
                if (VehicleParams.getValue(VehicleParams.PID_SPEED) > vaiPassar.speed) {
                    speedShape.setTextColor(Color.RED);
                }

                // Seconds left before the decision point: with timeToGet 22.7 this is (int)(7.7) =
                // 7; at or below zero the final speed is shown and the bar is hidden.
                int tempoParaDecidir = (int) (vaiPassar.timeToGet - TIME_TO_MAKE_DECISION);

                if (tempoParaDecidir > 0)
                    decisionMessage.setText("Definindo em " + tempoParaDecidir + "s");
                else {
                    decisionMessage.setText("Velocidade definida: " + vaiPassar.speed + "km/h");
                    decisionBar.setVisibility(View.INVISIBLE);
                }

                String title = "";
                if (vaiPassar.type == NEAR_RADARFIXO)
                    title = "Radar Fixo";
                else if (vaiPassar.type == NEAR_RADARMOVEL)
                    title = "Radar Móvel";

                messageTitle.setText(title);


                if (vaiPassar.valid == VALIDSTATUS_INVALID) {
                    myDialog.dismiss();
                    return;
                }

                // Bar fill from the decision time: with timeToGet 10 it is (15 - 10) * (100 / 15)
                // = 33.
                decisionBar.setProgress((int) ((TIME_TO_MAKE_DECISION - vaiPassar.timeToGet) * (100.0f / TIME_TO_MAKE_DECISION))); // Define a porcentagem dentro da barra

                // Re-posting the same runnable forms the refresh loop; only the INVALID check
                // above ends it.
                mHandler.postDelayed(this, 200); // atualiza a cada .2 segundo
            }
        }, 200);

        Window window = myDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawableResource(R.drawable.popup_dialog);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        myDialog.show();
    }

    /**
     * Sends the given speed as a new target only while cruise or limit mode is on and at least one
     * of their targets is above it. The cruise command is chosen whenever cruise is enabled, even
     * if only the limit target was higher.
     */
    public void vaiPassarDecideQueFazer(double speed) {

        if (MainBluetoothActivity.Pilot.cruiseEnabled || MainBluetoothActivity.Pilot.limitEnabled) {

            boolean biggerCruise = MainBluetoothActivity.Pilot.cruiseTargetSpeed > speed;
            boolean biggerLimit = MainBluetoothActivity.Pilot.limitTargetSpeed > speed;

            if (biggerCruise || biggerLimit) {

                boolean isCruise = MainBluetoothActivity.Pilot.cruiseEnabled;
                int commandToCruiseObd = isCruise ? BLEprocess.REQUEST_SET_CRUISESPEED : BLEprocess.REQUEST_SET_SPDLIMITSPEED;

                byte[] sendValue = new byte[2];
                // Two bytes, each offset by 20: speed 60 gives (byte)20.6 = 20 and 60 + 20 = 80;
                // speed 110 gives (byte)21.1 = 21 and 10 + 20 = 30.
                sendValue[0] = (byte) ((speed / 100 + 20));
                sendValue[1] = (byte) ((speed % 100 + 20));

                MyBLE.requestBLE(commandToCruiseObd, sendValue);

            }
        }

    }

    /**
     * True when the fix's segment crosses the first segment of any candidate path, which
     * realtimeRadarFixo uses to start TRACKING an entry.
     */
    public boolean checkFirstTrackRef(GeoMath.Point point, List<List<GeoMath.TrackRef>> coordList) {
        for(List<GeoMath.TrackRef> list : coordList) {
            if (GeoMath.testIfLinesIntersect(list.get(0).coordLine, point.track)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Adds to the active entry's probability. While no path is chosen it scans every segment of
     * every path and keeps the index of the last one crossed, returning 0. Once a path is chosen
     * it marks the first crossed segment as passed and returns that segment's share of the path's
     * total valor, e.g. 2 out of 10 gives 0.2.
     */
    public double checkConsistenciaTrajeto(GeoMath.Point point, List<List<GeoMath.TrackRef>> coordList) {

        if (vaiPassar.idxCaminho == -1) {
            int idx = 0;
            for(List<GeoMath.TrackRef> list : coordList) {
                for (GeoMath.TrackRef track : list) {
                    if (GeoMath.testIfLinesIntersect(track.coordLine, point.track)) {
                        vaiPassar.idxCaminho = idx;
                        Log.i(TAG, "Decidiu o caminho idx: " + idx);
                    }
                }
                idx++;
            }
        } else {
                List<GeoMath.TrackRef> list = coordList.get(vaiPassar.idxCaminho);

                float totalProb = 0;
                for (GeoMath.TrackRef track : list) {
                    totalProb += track.valor;
                }

                for (GeoMath.TrackRef track : list) {
                    if (GeoMath.testIfLinesIntersect(track.coordLine, point.track)) {
                        track.passou = true;
                        return track.valor / totalProb;
                    }
                }
        }
        return 0;
    }

    /**
     * True only with a full 100-point window, an average speed from 80% of the entry's speed up to
     * 120, no chosen path and zero probability; for an entry at 60 the average must be at least
     * 48.
     */
    private boolean checkPossibleBlackList() {

        if (pointArray.size() < 100)
            return false;

        double vm = 0;

        for (GeoMath.Point p : pointArray) {
            // Dividing each term by the size gives the mean without a separate division
            // afterwards.
            vm += p.speed / pointArray.size();
        }

        if (vm < vaiPassar.speed * 0.8)
            return false;

        if (vm > 120)
            return false;

        if (vaiPassar.idxCaminho != -1)
            return false;

        if (vaiPassar.probabilidade != 0)
            return false;

        return true;
    }

    /**
     * Needs a full window. With a chosen path it is true unless over 90% of that path's points
     * were passed: 9 of 10 gives 0.9 and returns true, 10 of 10 returns false. Without a path it
     * applies the same average-speed bounds as checkPossibleBlackList.
     */
    private boolean checkPossibleNewTrack() {
        if (pointArray.size() < 100)
            return false;
        Log.i(TAG, "TRAJETO idx: " + vaiPassar.idxCaminho);
        if (vaiPassar.idxCaminho != -1) {
            float possiblePonts = vaiPassar.coordList.get(vaiPassar.idxCaminho).size();
            float passouPontos = 0;
            for (GeoMath.TrackRef ref : vaiPassar.coordList.get(vaiPassar.idxCaminho)) {
                passouPontos += (ref.passou ? 1 : 0);
            }
            int idx = vaiPassar.idxCaminho;
            float porcentage = passouPontos / possiblePonts;
            Log.i(TAG, "Trajeto idx: " + idx + " percent: " + porcentage);
            return !(porcentage > 0.9);
        }

        double vm = 0;

        for (GeoMath.Point p : pointArray) {
            vm += p.speed / pointArray.size();
        }

        if (vm < vaiPassar.speed * 0.8)
            return false;

        if (vm > 120)
            return false;

        return true;
    }
    /**
     * Advances the active entry by one fix. Leaving it while over 100 m away invalidates it and
     * may report the track with status 1; crossing its radar line in PERTO invalidates it and may
     * report with status 0.
     */
    public void chegandoNoPontoDeInteresse() {

        if (vaiPassar.valid == VALIDSTATUS_INVALID)
            return;

        GeoMath.Point point = pointArray.getLast();

        float distanciaPonto = GeoMath.getDistanceBetween(point.coord, vaiPassar.coord);
        // Seconds to arrival from metres and km/h; at speed 0 the float division gives infinity,
        // so the time thresholds below are not met.
        float timeToGet = (distanciaPonto / (float)(point.speed / 3.6f));

        // Angle tolerance that grows with smoothed turning and shrinks with distance, floored at
        // 100 m: with mediaVarAngle 1, 400 m gives 2 + 2 + 1 = 5 and 50 m gives 2 + 2 + 4 = 8.
        double maxVarAngle = 2 + 2 * mediaVarAngle + 400.0f / (distanciaPonto > 100 ? distanciaPonto: 100.0f);

        vaiPassar.timeToGet = timeToGet;

        // Distance may only shrink, except inside 100 m where it can grow while passing the point;
        // any rise beyond that means the point was left behind.
        if (distanciaPonto <= vaiPassar.distancia || distanciaPonto <= 100) {
            vaiPassar.distancia = distanciaPonto;
        }
        else {
            vaiPassar.valid = VALIDSTATUS_INVALID;
            if (checkPossibleBlackList()) {
                sendTrackPoints(vaiPassar.coord.latitude, vaiPassar.coord.longitude, 1);
            }
        }

        // Runs even after invalidation above, but then none of the state branches below match.
        vaiPassar.probabilidade += checkConsistenciaTrajeto(point, vaiPassar.coordList);

        if (vaiPassar.valid == VALIDSTATUS_TRACKING) {
            // TRACKING turns into LONGE and opens the dialog once arrival is under 30 s.
            if (vaiPassar.timeToGet < TIME_TO_VIEW_NEXT) {
                vaiPassar.valid = VALIDSTATUS_LONGE;
                avisaPossivelRadar();
            }
        } else if (vaiPassar.valid == VALIDSTATUS_LONGE) {
            // The decision is tried on each fix under 15 s until one test passes; the entry then
            // goes to PERTO and the speed is sent once.
            if (vaiPassar.timeToGet < TIME_TO_MAKE_DECISION) {
                boolean decidiu = false;

                // usa a probabilidade do caminho reconhecido; se não basta, usa o angulo
                if (vaiPassar.idxCaminho != -1 && (vaiPassar.probabilidade * 100.0f) > MIN_PROBABILIDADE_DE_PASSAR)
                    decidiu = true;
                else if (GeoMath.testAngleHysteresis(point.angle, vaiPassar.direcao, maxVarAngle))
                    decidiu = true;


                if (decidiu) {
                    Log.i(TAG, "VAI PASSAR: speed - " + vaiPassar.speed + " coord: " + vaiPassar.coord.latitude + ", " + vaiPassar.coord.longitude);
                    vaiPassarDecideQueFazer(vaiPassar.speed);

                    vaiPassar.valid = VALIDSTATUS_PERTO;
                }
            }
        } else if (vaiPassar.valid == VALIDSTATUS_PERTO) {
            // PERTO ends when the fix segment crosses the 20-unit line built across the point in
            // NearInfo's constructor.
            if (GeoMath.testIfLinesIntersect(vaiPassar.radarLine, point.track)) {
                vaiPassar.valid = VALIDSTATUS_INVALID;
                if (checkPossibleNewTrack()) {
                    sendTrackPoints(vaiPassar.coord.latitude, vaiPassar.coord.longitude, 0);
                }

            }
        }
    }

    /**
     * Updates each candidate's time and closest distance, drops a candidate that is no longer
     * approaching while over 100 m away, and, only when no entry is active, promotes the candidate
     * with the smallest time.
     */
    public void realtimeRadarFixo() {
        GeoMath.Point point = pointArray.getLast();

        NearInfo aRemover = null;
        for (NearInfo info : nearInfo) {

            float distanciaPonto = GeoMath.getDistanceBetween(point.coord, info.coord);
            float timeToGet = (distanciaPonto / (float) (point.speed / 3.6f));

            info.timeToGet = timeToGet;

            if (info.distancia > distanciaPonto) {
                info.distancia = distanciaPonto;
            } else if (distanciaPonto > 100) {
                // Only the last qualifying candidate of this pass is removed; others are caught on
                // later fixes.
                aRemover = info;
            }
        }

        if (aRemover != null)
            nearInfo.remove(aRemover);


        if (nearInfo.size() > 0) {
            NearInfo minTimeNear = nearInfo.get(0);
            for (int i = 1; i < nearInfo.size(); i++)
                if (minTimeNear.timeToGet > nearInfo.get(i).timeToGet)
                    minTimeNear = nearInfo.get(i);


            // A candidate is taken only when none is active, and only if it is under 30 s away and
            // within 15 degrees of heading. Otherwise, if the fix crosses the first segment of one
            // of its paths, the entry is taken in TRACKING.
            if (vaiPassar.valid == VALIDSTATUS_INVALID) {
                if (minTimeNear.timeToGet < TIME_TO_VIEW_NEXT && GeoMath.testAngleHysteresis(point.angle, minTimeNear.direcao, 15)) {

                    // The promoted object itself becomes vaiPassar and is removed from nearInfo,
                    // so a later decodeNearRadar clearing the list leaves it active.
                    vaiPassar = minTimeNear;
                    vaiPassar.valid = VALIDSTATUS_LONGE;

                    avisaPossivelRadar();

                    nearInfo.remove(minTimeNear);

                } else if (checkFirstTrackRef(point, minTimeNear.coordList)) {
                    vaiPassar = minTimeNear;
                    vaiPassar.valid = VALIDSTATUS_TRACKING;

                    nearInfo.remove(minTimeNear);
                }
            }
        }

    }

    public void realtimeRadarProcess() {
        realtimeRadarFixo();
        chegandoNoPontoDeInteresse();
    }

    /**
     * Lets only one place query be in flight; a call made while one runs does nothing.
     */
    final AtomicBoolean requestingNearInfo = new AtomicBoolean(false);

    /**
     * Builds a GET query from the last fix and runs it on a new single-thread executor, which
     * shutdown lets finish before the thread ends. A 200 reply's first line is decoded on the main
     * looper; other codes and exceptions are only logged.
     */
    public void requestNearInfo() {

        GeoMath.Point point = pointArray.getLast();

        String url = requestPlaceDataURL;
        url += "angle=" + ANGLE_TO_REQUEST + "&";
        url += "dir=" + point.angle + "&";
        url += "places=all&";
        url += "coord=" + point.coord.latitude + "," + point.coord.longitude + "&";
        url += "raio=" + DISTANCE_TO_REQUEST;
        final String requestUrl = url;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //background code here
            if (Client.myToken.isTokenValid() && requestingNearInfo.compareAndSet(false, true)) {

                Log.i(TAG, "request: " + requestUrl);
                try {
                    URL postUrl = new URL(requestUrl);
                    HttpURLConnection con = (HttpURLConnection) postUrl.openConnection();
                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Bearer " + Client.myToken.getToken());

                    int responseCode = con.getResponseCode();
                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        // Only the first line of the body is read, so the reply is expected as
                        // single-line JSON.
                        String response = in.readLine();

                        // Set before decoding is posted, because addRadarToNearList filters
                        // entries against this point's angle.
                        requestedPoint = point;
                        handler.post(() -> decodeNearRadar(response));

                    } else {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        String response = in.readLine();

                        Log.e(TAG, "Error " + responseCode + ": " + response);
                    }
                    con.disconnect();

                } catch (Exception e) {
                    Log.e(TAG, "EXCEPTION: " + e);
                    e.printStackTrace();
                }

                requestingNearInfo.set(false);
            }
            handler.post(() -> {
            });
        });
        executor.shutdown();
    }

    /**
     * Adds one NearInfo per array item whose direction, or its opposite for an even w, passes the
     * heading test against the queried point. Keys used: c as latitude and longitude, snippet as
     * paths of points numbered from 1, d, w and s; a malformed item aborts the rest of the array.
     */
    public void addRadarToNearList(JSONArray fixo, int radartype) {
        Log.i(TAG, "info: " + fixo);
        try {
            for (int i = 0; i < fixo.length(); i++) {

                JSONObject json = fixo.getJSONObject(i);

                JSONArray coord = json.getJSONArray("c");
                List<List<GeoMath.TrackRef>> pairsCoord = new ArrayList<List<GeoMath.TrackRef>>();

                if (json.has("snippet")) {
                    JSONArray trackObj = json.getJSONArray("snippet");
                    int trackObjSize = trackObj.length();

                    for (int j = 0; j < trackObjSize; j++) {
                        List<GeoMath.TrackRef> list = new ArrayList<>();

                        JSONArray array = trackObj.getJSONObject(j).getJSONArray("points");

                        Log.i(TAG, "list SIZE: " + array.length());
                        int idx = 0;
                        for (int k = 0; k < array.length(); k++) {
                            JSONObject point = array.getJSONObject(k);

                            GeoMath.TrackRef track = new GeoMath.TrackRef( point.getDouble("latitude"),
                                    point.getDouble("longitude"),
                                    point.getDouble("angle"),
                                    ++idx);
                            list.add(track);
                        }

                        pairsCoord.add(list);
                    }
                }

                int direcao = json.getInt("d");
                int sentido = json.getInt("w");

                // An entry facing the other way is kept when w is even by flipping its direction:
                // 270 becomes 90 and 300 becomes 120.
                if (!GeoMath.testAngleHysteresis(requestedPoint.angle, direcao, ANGLE_TO_REQUEST))// se não está no angulo pedido
                    if (sentido % 2 == 0) // sentido par: considera a direcao oposta
                        direcao = (direcao + 180) % 360;

                if (!GeoMath.testAngleHysteresis(requestedPoint.angle, direcao, ANGLE_TO_REQUEST))
                    continue;

                NearInfo radar = new NearInfo(coord.getDouble(0), coord.getDouble(1), json.getInt("s"), radartype, direcao, json.getInt("w"), pairsCoord);

                nearInfo.add(radar);

                Intent mIntent = new Intent("service.to.fragment.transfer");
                mIntent.putExtra("newMarkerLatitude", coord.getDouble(0));
                mIntent.putExtra("newMarkerLongitude", coord.getDouble(1));
                mIntent.putExtra("newMarkerMap", true);

                if (pairsCoord.size() > 0) {
                    // Each entry with paths replaces the shared list, so receivers see only the
                    // last such entry of the reply.
                    linesToMark = pairsCoord;

                    mIntent.putExtra("haveLines", true);
                }

                mContext.sendBroadcast(mIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception adding radars to Near List");
        }
    }
    /**
     * Replaces the candidates with the reply's fixo entries, then its movel entries; a missing
     * fixo array throws before movel is read, leaving the list empty.
     */
    public void decodeNearRadar(String response) {
        nearInfo.clear();

        try {
            JSONObject root = new JSONObject(response);

            JSONArray fixo = root.getJSONArray("fixo");
            addRadarToNearList(fixo, NearInfo.RADAR_FIXO);

            fixo = root.getJSONArray("movel");
            addRadarToNearList(fixo, NearInfo.RADAR_MOVEL);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the track report: end point as text, status, and every point's latitude, longitude
     * and angle; any error yields an empty object.
     */
    public JSONObject createJSONPoints(double endLatitude, double endLongitude, LinkedList<GeoMath.Point> pointArray, int status) {
        JSONObject points = new JSONObject();

        if (this.pointArray.size() == 0)
            return points;

        try {
            // Locale.ROOT keeps a dot as decimal mark on any device; 12.3456789 becomes
            // "12.345679".
            points.put("coord", String.format(Locale.ROOT, "%.6f", endLatitude) + "," + String.format(Locale.ROOT, "%.6f", endLongitude));
            points.put("roadStatus", status);

            JSONArray array = new JSONArray();

            for (int i = 0; i < pointArray.size(); i++) {
                JSONObject point = new JSONObject();
                point.put("latitude", pointArray.get(i).coord.latitude);
                point.put("longitude", pointArray.get(i).coord.longitude);
                point.put("angle", pointArray.get(i).angle);

                array.put(point);
            }

            points.put("points", array);

            Log.i(TAG, "TRACK POINTS SENDED: " + points);
            return points;
        } catch (Exception e) {
            Log.e(TAG, "Catch error on createJSONPoints: " + e);
            return new JSONObject();
        }
    }

    /**
     * Posts the track to the road-speed endpoint with status 1 from the leave-behind path or 0
     * from the pass path; a 200 reply broadcasts locationNewArray.
     */
    public void sendTrackPoints(double endLatitude, double endLongitude, int status) {
        Log.i(TAG, "VAI ENVIAR NOVOS PONTOS");
        // the background thread reads a copy, as new fixes change pointArray on this thread
        LinkedList<GeoMath.Point> trackPoints = new LinkedList<>(pointArray);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //background code here
            if (Client.myToken.isTokenValid()) {
                try {
                    URL url = new URL(requestRoadSpeedURL);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);

                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("Authorization", "Bearer " + Client.myToken.getToken());

                    Log.i(TAG, "SEND TRACK POINTS: " + url);

                    JSONObject points = createJSONPoints(endLatitude, endLongitude, trackPoints, status);
                    Log.i(TAG, "points: " + points.toString());
                    // The JSON text is sent as UTF-8 bytes written directly to the connection's
                    // output stream.
                    byte[] postData = points.toString().getBytes(StandardCharsets.UTF_8);

                    con.getOutputStream().write(postData);

                    int responseCode = con.getResponseCode();
                    if (responseCode == 200) {

                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        String response = in.readLine();

                        Log.i(TAG, "Send points: " + responseCode + ": " + response);

                        Intent mIntent = new Intent("service.to.fragment.transfer");
                        mIntent.putExtra("locationNewArray", true);
                        mContext.sendBroadcast(mIntent);

                    }

                    else {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        String response = in.readLine();

                        Log.e(TAG, "Error " + responseCode + ": " + response );

                    }
                    con.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Exception sending points...");
                    e.printStackTrace();
                }
            }
            handler.post(() -> {
            });
        });
        executor.shutdown();
    }

    /**
     * One candidate point and its tracking state; the same object moves from nearInfo into
     * vaiPassar.
     */
    private static class NearInfo {
        double speed;
        int type;
        float distancia;
        /**
         * Default of 20 s until realtimeRadarFixo or chegandoNoPontoDeInteresse computes a real
         * value.
         */
        float timeToGet = 20;
        GeoMath.Coord coord;
        int direcao;
        int sentido;
        int valid;
        GeoMath.LineCoord radarLine;
        List<List<GeoMath.TrackRef>> coordList;
        /**
         * -1 means no path chosen yet; checkConsistenciaTrajeto sets it to the index of a crossed
         * path.
         */
        int idxCaminho = -1;
        double probabilidade = 0;

        public static final int RADAR_FIXO = NEAR_RADARFIXO;
        public static final int RADAR_MOVEL = NEAR_RADARMOVEL;

        public NearInfo(double latitude, double longitude, double speed, int type, int direcao, int sentido, List<List<GeoMath.TrackRef>> coordList) {
            this.coord = new GeoMath.Coord(latitude, longitude);
            // Line across the point at its direction, whose crossing ends the PERTO state.
            radarLine = GeoMath.createLineWithCoordAndAngle(this.coord, direcao, 20);
            this.speed = speed;
            this.type = type;
            this.direcao = direcao;
            this.sentido = sentido;
            // Starts at the query radius so the first measured distance inside it becomes the
            // closest so far.
            distancia = DISTANCE_TO_REQUEST;
            this.valid = VALIDSTATUS_INVALID;
            this.coordList = coordList;
        }
    }
}

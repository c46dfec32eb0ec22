/*
 * Runs a full radar approach. A fixed 60 km/h radar is placed on the test places server 2500 m
 * north of the start, a connected board runs cruise at 100, and fixes every 20 m pass through
 * Robolectric's location manager. The run checks the request radius, decoding on the main thread,
 * the warning dialog about 30 s out, the cruise target lowered to 60 under 15 s, and one track
 * posted after the radar line is crossed. The last test shows that without location permission no
 * listener is registered.
 */
package com.project.onmotus.throttleup.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.project.onmotus.standin.BoardStandIn;
import com.project.onmotus.throttleup.AppTestBase;
import com.project.onmotus.throttleup.MainBluetoothActivity;
import com.project.onmotus.throttleup.R;
import com.project.onmotus.throttleup.FragmentsScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A car heading north at 72 km/h toward a fixed 60 km/h radar that the places server holds. */
public class RadarTest extends AppTestBase {

    /**
     * STEP is 20 m expressed as degrees of latitude.
     */
    static final double START_LAT = -23.5, LON = -46.6, STEP = 20 / 111111.0;
    static final double RADAR_LAT = START_LAT + 2500 / 111111.0;
    /**
     * Fixes sent so far; this count drives each fix's latitude and timestamps.
     */
    int fixes = 0;

    static JSONObject radar(double lat, double lon, int d, int w, int speed) throws Exception {
        return new JSONObject().put("c", new JSONArray().put(lat).put(lon)).put("d", d).put("w", w).put("s", speed);
    }

    /** The next GPS fix, 20 m further north, as the location manager delivers it. */
    Location fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(START_LAT + STEP * fixes);
        l.setLongitude(LON);
        l.setSpeed(20f);
        // Timestamps are 1.1 s apart. Latitude uses the count before the increment, so after n
        // fixes the last one is at (n-1) times 20 m.
        l.setTime(1_700_000_000_000L + fixes * 1100L);
        l.setElapsedRealtimeNanos(++fixes * 1_100_000_000L);
        return l;
    }

    void drive(int count) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < count; i++) {
            shadowOf(lm).simulateLocation(fix());
            idle(10);
        }
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void radarAheadWarnsLowersTheCruiseTargetAndPostsTheTrack() throws Exception {
        server.fixo.add(radar(RADAR_LAT, LON, 180, 1, 60));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BoardStandIn board = new BoardStandIn(BoardStandIn.HM11, BOARD_ADDRESS, "THUP");
        board.speed = 100;
        FragmentsScreen screens = connectReturning(board);
        screens.findViewById(R.id.frCruise_ButtonCruiseAtivar).performClick();
        idle(100);
        assertEquals(100, MainBluetoothActivity.Pilot.cruiseTargetSpeed);

        drive(2);
        // Counted before the answer arrives. Without idling the main looper the count must not
        // change, which holds only if the answer is handled there.
        long shown = markers();
        for (int i = 0; i < 100 && server.placeRequests.isEmpty(); i++) Thread.sleep(30);
        Thread.sleep(300);
        assertEquals("the answer is decoded on the main thread", shown, markers());
        waitFor(() -> server.placeRequests.size() == 1);
        assertTrue(server.placeRequests.get(0).contains("raio=6000"));
        waitFor(() -> !LocationService.linesToMark.isEmpty() || hasMarker());

        // The radar is 125 steps away. After 2 + 93 + 2 = 97 fixes the last fix is at 1920 m, 580
        // m or 29 s short of it.
        drive(125 - 2 - 30);                                  // 30 s before the radar: the dialog opens
        drive(2);
        Dialog dialog = latestDialog();
        idle(250);
        assertTrue(dialog.isShowing());
        assertEquals("60", text(dialog, R.id.radarDialog_signalShape));
        assertEquals("Radar Fixo", text(dialog, R.id.radarDialog_MessageTitle));

        // After 113 fixes the last is at 2240 m, 260 m or 13 s away.
        drive(16);                                            // under 15 s: the target is lowered
        idle(100);
        assertEquals(60, board.cruiseTarget);
        assertEquals(60, MainBluetoothActivity.Pilot.cruiseTargetSpeed);

        // After 133 fixes the last is at 2640 m, 140 m past the radar.
        drive(20);                                            // the radar line is crossed
        idle(250);
        assertFalse(dialog.isShowing());
        waitFor(() -> server.tracks.size() == 1);
        assertEquals(100, server.tracks.get(0).getJSONArray("points").length());
        assertEquals(1, server.placeRequests.size());
    }

    boolean hasMarker() {
        return markers() > 0;
    }

    long markers() {
        // Counts recorded broadcasts whose newMarkerMap extra is true.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getBooleanExtra("newMarkerMap", false)).count();
    }

    @Test
    public void withoutLocationPermissionNoFixIsAskedFor() {
        // No permission is granted in this test, so the service must not register for updates.
        LocationService service = new LocationService(RuntimeEnvironment.getApplication());
        assertTrue(shadowOf(service.mLocationManager).getLocationUpdateListeners().isEmpty());
    }
}

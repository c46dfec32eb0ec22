/*
 * Works on LocationService directly, without a board connection. decodeNearRadar fills nearInfo
 * from a places answer, and locationListener receives synthetic fixes. The private valid field of
 * vaiPassar is read by reflection to follow a radar through its states. GeoMath helpers are
 * checked with small worked cases. vaiPassarDecideQueFazer must write a speed command to the
 * characteristic chosen by the board version, and only when a mode is on with a target above the
 * new speed. Client.myToken, MainBluetoothActivity.Pilot, MyBLE.myBleInfo and the written list are
 * shared; they are set in setUp or in each test.
 */
package com.project.onmotus.throttleup.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import com.project.onmotus.bluetooth.MyBLE;
import com.project.onmotus.throttleup.MainBluetoothActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;

public class RadarRulesTest extends com.project.onmotus.bluetooth.ProtocolTestBase {

    LocationService service;

    static final double START_LAT = -23.5, LON = -46.6;

    @Before
    public void setUpService() {
        // Granted before the service is built; RadarTest shows that without it no location
        // listener is registered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = new LocationService(startFromSplash());
        service.requestedPoint = new GeoMath.Point(START_LAT, LON, 0, 0, 180, 0);
        // Gives server calls made by the service, such as the track post, a token for this serial.
        Client.myToken = new TokenManager(context, "202400000054321");
    }

    /** A fix at this many metres north and east of the start, at 72 km/h. */
    void at(double north, double east) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // 111111 m per degree of latitude. Longitude degrees shrink by the cosine of the latitude,
        // about 0.917 at -23.5, so 20 m east is about 0.000196 degrees. Speed 20 m/s is 72 km/h.
        l.setLatitude(START_LAT + north / 111111.0);
        l.setLongitude(LON + east / (111111.0 * Math.cos(Math.toRadians(START_LAT))));
        l.setSpeed(20f);
        service.locationListener.onLocationChanged(l);
        idle(10);
    }

    int state() {
        // The values are the states named in the test comments: 0 INVALID, 1 LONGE, 2 PERTO, 3
        // TRACKING.
        return ReflectionHelpers.getField(service.vaiPassar, "valid");
    }

    void driveNorth(int fromMetres, int toMetres) {
        // One fix every 20 m, both ends included, drifting 0.005 m east per metre north: 5 m east
        // at 1000 m.
        for (int m = fromMetres; m <= toMetres; m += 20) at(m, m * 0.005);
    }

    static GeoMath.LineCoord line(double lat0, double lon0, double lat1, double lon1) {
        return new GeoMath.LineCoord(new GeoMath.Coord(lat0, lon0), new GeoMath.Coord(lat1, lon1));
    }

    @Test
    public void geoMathLinesAnglesAndIntersections() {
        // Angle 0 gives an east-west line with ponto0 15 m to the west; angle 90 gives a
        // north-south line with ponto1 15 m to the north, at 111111 m per degree near the equator.
        GeoMath.LineCoord eastWest = GeoMath.createLineWithCoordAndAngle(new GeoMath.Coord(0, 0), 0, 15);
        assertEquals(0, eastWest.ponto0.latitude, 1e-12);
        assertEquals(-15 / 111111.0, eastWest.ponto0.longitude, 1e-9);
        GeoMath.LineCoord northSouth = GeoMath.createLineWithCoordAndAngle(new GeoMath.Coord(0, 0), 90, 15);
        assertEquals(15 / 111111.0, northSouth.ponto1.latitude, 1e-9);
        assertEquals(0, northSouth.ponto1.longitude, 1e-9);

        assertTrue(GeoMath.testIfLinesIntersect(line(0, -1, 0, 1), line(-1, 0, 1, 0)));      // crossing
        assertFalse(GeoMath.testIfLinesIntersect(line(0, -1, 0, 1), line(1, -1, 1, 1)));      // parallel
        assertFalse(GeoMath.testIfLinesIntersect(line(0, -1, 0, 1), line(0, -1, 0, 1)));      // the same line
        assertTrue(GeoMath.testIfLinesIntersect(line(0, -1, 0, 1), line(0, 1, 2, 1)));        // touching at an end
        assertFalse(GeoMath.testIfLinesIntersect(line(0, -1, 0, 1), line(1, 0, 2, 0)));       // would cross further on

        // The difference takes the short way round the circle in either order. Hysteresis is false
        // when the difference equals the limit and true when the difference is below it.
        assertEquals(20, GeoMath.testAngleDif(350, 10), 1e-9);
        assertEquals(20, GeoMath.testAngleDif(10, 350), 1e-9);
        assertFalse(GeoMath.testAngleHysteresis(350, 10, 20));
        assertTrue(GeoMath.testAngleHysteresis(350, 10, 20.5));
        // These cases all equal (360 - bearing) mod 360; for example, -90 gives 450 mod 360 = 90.
        assertEquals(270, GeoMath.bearingToAngle(90), 0);
        assertEquals(90, GeoMath.bearingToAngle(-90), 0);
        assertEquals(0, GeoMath.bearingToAngle(0), 0);
        assertEquals(180, GeoMath.bearingToAngle(180), 0);
    }

    static JSONObject radar(double lat, int d, int w) throws Exception {
        // Every radar shares one longitude and a speed of 60, so only latitude, d and w vary
        // between entries.
        return new JSONObject().put("c", new JSONArray().put(lat).put(-46.6)).put("d", d).put("w", w).put("s", 60);
    }

    @Test
    public void nearRadarsKeepTheirDirectionOrFlipItForAnEvenWay() throws Exception {
        // Fixed entries lie 0.01 degrees of latitude apart, about 1.1 km; the fourth has only
        // coordinates.
        JSONObject response = new JSONObject()
                .put("fixo", new JSONArray().put(radar(-23.49, 180, 1)).put(radar(-23.48, 0, 2)).put(radar(-23.47, 0, 1))
                        .put(new JSONObject().put("c", new JSONArray().put(-23.46).put(-46.6))).put(radar(-23.45, 180, 1)))
                .put("movel", new JSONArray().put(radar(-23.44, 200, 3)));
        service.decodeNearRadar(response.toString());
        LinkedList<?> near = service.nearInfo;
        assertEquals(3, near.size());                         // 0 for odd w is out of the cone; a malformed entry ends the list
        assertEquals(180, (int) ReflectionHelpers.getField(near.get(0), "direcao"));
        assertEquals(180, (int) ReflectionHelpers.getField(near.get(1), "direcao"));   // 0 with even w: flipped
        // Mobile entries follow the fixed ones in nearInfo.
        assertEquals(200, (int) ReflectionHelpers.getField(near.get(2), "direcao"));
        assertEquals(2, (int) ReflectionHelpers.getField(near.get(2), "type"));           // mobile

        service.decodeNearRadar("{\"movel\": []}");           // no "fixo": nothing is kept
        assertTrue(service.nearInfo.isEmpty());
    }

    @Test
    public void aTrackedPointGoesFromTrackingToFarToNearToPassed() throws Exception {
        JSONArray path = new JSONArray();
        // Path points run every 100 m from 110 m to 910 m north, on the car's line; the radar
        // itself is 1000 m north, with d 175.
        for (int m = 110; m < 1000; m += 100)
            path.put(new JSONObject().put("latitude", START_LAT + m / 111111.0).put("longitude", LON).put("angle", 10));
        JSONObject point = radar(START_LAT + 1000 / 111111.0, 175, 1)
                .put("snippet", new JSONArray().put(new JSONObject().put("points", path)));
        service.decodeNearRadar(new JSONObject().put("fixo", new JSONArray().put(point)).put("movel", new JSONArray()).toString());
        // Cruise is on at 100, so PERTO has a higher target to lower.
        MainBluetoothActivity.Pilot.cruiseEnabled = true;
        MainBluetoothActivity.Pilot.cruiseTargetSpeed = 100;
        // The HM11 version routes commands through BLEprocess, whose characteristic here feeds the
        // written list.
        MyBLE.myBleInfo.version = MyBLE.BLE_HM11;
        com.project.onmotus.bluetooth.BLEprocess.Companion.setMCharacteristic(writable());

        driveNorth(0, 60);
        assertEquals(0, state());                             // INVALID: nothing chosen yet
        driveNorth(80, 120);
        assertEquals(3, state());                             // TRACKING: the path's first segment was crossed
        driveNorth(140, 300);
        assertEquals(3, state());
        // At 20 m/s, 30 s is 600 m, so with the radar 1000 m away the switch falls past 400 m,
        // inside this stretch.
        driveNorth(320, 460);
        assertEquals(1, state());                             // LONGE: under 30 s, the dialog opens
        assertTrue(latestDialog().isShowing());
        driveNorth(480, 660);
        assertEquals(1, state());
        assertTrue(written.isEmpty());
        // At 740 m the radar is 260 m, or 13 s, away.
        driveNorth(680, 740);
        assertEquals(2, state());                             // PERTO: decided by the path, the target is lowered
        assertTrue((double) ReflectionHelpers.getField(service.vaiPassar, "probabilidade") > 0.3);
        // The first and only write is the cruise command for the HM11 path.
        assertArrayEquals("#$cr\u0014Pst$#".getBytes(), written.get(0));
        driveNorth(740, 1020);
        assertEquals(0, state());                             // INVALID: the radar line was crossed
        assertEquals(1, written.size());
    }

    @Test
    public void aSkippedPointPostsTheTrack() throws Exception {
        service.decodeNearRadar(new JSONObject().put("fixo", new JSONArray().put(
                new JSONObject().put("c", new JSONArray().put(START_LAT + 2500 / 111111.0)
                        .put(LON + 420 / (111111.0 * Math.cos(Math.toRadians(START_LAT))))).put("d", 180).put("w", 1).put("s", 60)))
                .put("movel", new JSONArray()).toString());
        // At 2400 m the radar is 100 m, or 5 s, away.
        driveNorth(0, 2400);
        assertEquals(1, state());
        assertTrue(server.tracks.isEmpty());
        driveNorth(2420, 2700);
        assertEquals(0, state());
        waitFor(() -> server.tracks.size() == 1);
        // Both this test and RadarTest expect exactly 100 track points, although more fixes were
        // sent.
        assertEquals(100, server.tracks.get(0).getJSONArray("points").length());
        assertEquals(1, server.tracks.get(0).getInt("roadStatus"));   // a possible blacklist entry
    }

    @Test
    public void theTargetIsLoweredOnlyWithAModeOnAndAHigherTarget() {
        // The WB10 version routes commands through the TRF characteristic of BleARMprocess.
        MyBLE.myBleInfo.version = MyBLE.BLE_WB10;
        com.project.onmotus.bluetooth.BleARMprocess.Companion.setTRFcharacteristic(writable());
        MainBluetoothActivity.Pilot.limitTargetSpeed = 120;
        service.vaiPassarDecideQueFazer(110);
        assertTrue(written.isEmpty());                        // no mode on
        MainBluetoothActivity.Pilot.limitEnabled = true;
        service.vaiPassarDecideQueFazer(110);
        // The third byte is the new speed, between repeated marker bytes that differ by mode: 0xc6
        // here for limit and 0xb6 below for cruise.
        assertArrayEquals(new byte[]{(byte) 0xc6, (byte) 0xc6, 110, (byte) 0xc6}, written.get(0));
        MainBluetoothActivity.Pilot.cruiseEnabled = true;
        MainBluetoothActivity.Pilot.cruiseTargetSpeed = 80;
        // Both modes are on with targets above 60, yet the final count of 2 shows this call made
        // exactly one write, the cruise one.
        service.vaiPassarDecideQueFazer(60);
        assertArrayEquals(new byte[]{(byte) 0xb6, (byte) 0xb6, 60, (byte) 0xb6}, written.get(1));
        MainBluetoothActivity.Pilot.limitTargetSpeed = 50;
        service.vaiPassarDecideQueFazer(90);
        assertEquals(2, written.size());                      // both targets already below
    }
}

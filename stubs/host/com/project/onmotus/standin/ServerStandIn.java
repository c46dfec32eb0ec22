package com.project.onmotus.standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.project.onmotus.throttleup.client.Client;
import com.project.onmotus.throttleup.client.LocationService;
import com.project.onmotus.throttleup.ota.OTAFirmwareUpdate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's servers, which can't be had here: one small HTTP server on 127.0.0.1
 * with the product-detail API (settings per serial), the places API (speed points near a
 * coordinate, and the tracks posted back) and the firmware API (versions and their files).
 * Every request needs a JWT signed with HMAC256 keyed by the reversed serial it names. As a
 * licence server it always refuses: every licence it returns is off.
 */
public class ServerStandIn {

    static final String[] LICENCES = {"cruise", "secondParameters", "antitheft", "mapEdit", "kickdown", "tcplus"};

    final HttpServer server;
    /** What was stored per serial: "settings", "userMaps", "firmwareVersion". */
    public final Map<String, JSONObject> stored = new HashMap<>();
    /** Speed points the places API knows: fixed and mobile radars, as the API gives them. */
    public final List<JSONObject> fixo = new ArrayList<>();
    public final List<JSONObject> movel = new ArrayList<>();
    /** Tracks posted to roadspeed, and the places requests made. */
    public final List<JSONObject> tracks = new ArrayList<>();
    public final List<String> placeRequests = new ArrayList<>();
    /** Firmware versions offered: version, devStage, changeLog, warnings, fileUrl. */
    public final List<JSONObject> firmwares = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/productdetail", this::productDetail);
        server.createContext("/api/placedata", this::placeData);
        server.createContext("/api/roadspeed", this::roadSpeed);
        server.createContext("/api/firmware", this::firmware);
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the app's server addresses, which are static settings, at this server. */
    public void pointAppHere() {
        ReflectionHelpers.setStaticField(Client.class, "requestConfigURL", url("/api/productdetail?serial"));
        ReflectionHelpers.setStaticField(LocationService.class, "requestPlaceDataURL", url("/api/placedata?"));
        ReflectionHelpers.setStaticField(LocationService.class, "requestRoadSpeedURL", url("/api/roadspeed"));
        ReflectionHelpers.setStaticField(OTAFirmwareUpdate.class, "requestFirmwareURL", url("/api/firmware?token="));
    }

    public void stop() {
        server.stop(0);
    }

    /** Offers a firmware file in a development stage (ALPHA, BETA, RELEASE). */
    public void addFirmware(String version, String devStage, String changeLog, byte[] image) throws Exception {
        String name = "fw-" + version + ".bin";
        files.put(name, image);
        firmwares.add(new JSONObject().put("version", version).put("devStage", devStage).put("changeLog", changeLog)
                .put("warnings", "").put("fileUrl", url("/files/" + name)));
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The serial a token names, if it verifies with its reversed serial; else null. */
    static String verifiedSerial(String token) {
        try {
            String serial = JWT.decode(token).getClaim("serial").asString();
            String key = new StringBuilder(serial).reverse().toString();
            DecodedJWT jwt = JWT.require(Algorithm.HMAC256(key)).withClaim("serial", serial).build().verify(token);
            return jwt.getClaim("serial").asString();
        } catch (Exception e) {
            return null;
        }
    }

    static String bearerSerial(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return verifiedSerial(auth.substring(7));
    }

    static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }

    static void answer(HttpExchange ex, int code, String body) throws IOException {
        answer(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    void productDetail(HttpExchange ex) throws IOException {
        try {
            String serial = query(ex).get("serial");
            String tokenSerial = bearerSerial(ex);
            if (tokenSerial == null || !tokenSerial.equals(serial)) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String info = query(ex).get("info");
            if (ex.getRequestMethod().equals("PUT")) {
                JSONObject sent = new JSONObject(body(ex));
                JSONObject kept = stored.containsKey(serial) ? stored.get(serial) : new JSONObject();
                if ("settings".equals(info)) {
                    kept.put("settings", sent.getJSONObject("settings"));
                } else if ("fullSet".equals(info)) {
                    kept.put("settings", sent.getJSONObject("settings"));
                    kept.put("userMaps", sent.getJSONObject("userMaps"));
                    if (sent.has("firmwareVersion")) kept.put("firmwareVersion", sent.get("firmwareVersion"));
                } else {
                    answer(ex, 400, "{\"error\":\"info\"}");
                    return;
                }
                stored.put(serial, kept);
                answer(ex, 200, "{\"ok\":true}");
            } else {
                JSONObject kept = stored.get(serial);
                JSONArray licences = new JSONArray();
                for (String name : LICENCES) licences.put(new JSONObject().put("name", name).put("status", false));
                JSONObject reply = new JSONObject()
                        .put("isSettingsSet", kept != null && kept.has("settings"))
                        .put("settings", kept != null && kept.has("settings") ? kept.getJSONObject("settings") : new JSONObject())
                        .put("userMaps", kept != null && kept.has("userMaps") ? kept.getJSONObject("userMaps") : new JSONObject())
                        .put("licenses", licences);
                answer(ex, 200, reply.toString());
            }
        } catch (Exception e) {
            answer(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    void placeData(HttpExchange ex) throws IOException {
        try {
            if (bearerSerial(ex) == null) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            placeRequests.add(ex.getRequestURI().getRawQuery());
            Map<String, String> q = query(ex);
            String[] coord = q.get("coord").split(",");
            double lat = Double.parseDouble(coord[0]), lon = Double.parseDouble(coord[1]);
            double raio = Double.parseDouble(q.get("raio"));
            JSONObject reply = new JSONObject().put("fixo", near(fixo, lat, lon, raio)).put("movel", near(movel, lat, lon, raio));
            answer(ex, 200, reply.toString());
        } catch (Exception e) {
            answer(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    static JSONArray near(List<JSONObject> points, double lat, double lon, double raio) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : points) {
            JSONArray c = p.getJSONArray("c");
            if (metres(lat, lon, c.getDouble(0), c.getDouble(1)) <= raio) out.put(p);
        }
        return out;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    void roadSpeed(HttpExchange ex) throws IOException {
        try {
            if (bearerSerial(ex) == null || !ex.getRequestMethod().equals("POST")) {
                answer(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            tracks.add(new JSONObject(body(ex)));
            answer(ex, 200, "{\"ok\":true}");
        } catch (Exception e) {
            answer(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    void firmware(HttpExchange ex) throws IOException {
        String token = query(ex).get("token");
        if (token == null || verifiedSerial(token) == null) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        answer(ex, 200, new JSONArray(firmwares).toString());
    }

    void file(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (data == null) answer(ex, 404, "");
        else answer(ex, 200, data);
    }
}

/*
 * Helpers for GPS positions treated as a flat plane: they build short reference segments around a
 * point at an angle, test whether two segments cross, and compare headings on a 360-degree circle.
 * createLineWithCoordAndAngle converts metre offsets into degrees using about 111111 m per degree
 * of latitude, and scales longitude by the cosine of the latitude. TrackRef builds its segment
 * through that method.
 */
package com.project.onmotus.throttleup.client;

import android.location.Location;

import java.util.Locale;

/**
 * Classe com auxiliadores de função geométricas para identificar
 *  coodenadas linhas e ângulos
 */
public class GeoMath {


    /**
     * Classe para trancar uma linha a partir de um ponto e um ângulo
     */
    public static class TrackRef {
        public LineCoord coordLine;
        public Coord coord;
        double valor;

        boolean passou = false;

        /**
         * The segment reaches 15 m on each side of the point, about 30 m in all. valor is log10 of
         * passes: 100 gives 2, 1 gives 0, and 0 gives negative infinity.
         */
        public TrackRef(double latitude, double longitude, double angle, int passes){
            coord = new Coord(latitude, longitude);
            coordLine = createLineWithCoordAndAngle(coord, (float) angle, 15);
            valor= Math.log10(passes);
        }

        @Override
        public String toString() {
            return "[" + String.format(Locale.ROOT, "%.6f", coord.latitude) +", "+String.format(Locale.ROOT, "%.6f", coord.longitude)  + "]";
        }
    }

    public static class Point{
        LineCoord track;
        float angle;
        double varAngle;
        Coord coord;
        double speed;
        String distancia;

        /**
         * The distance is kept as its decimal text, so 12.5f becomes "12.5"; track is left null
         * here.
         */
        public Point(double lat, double lon, float speed, float distancia, float angle, double varAngle){
            coord=new Coord(lat, lon);
            this.speed = speed;
            this.distancia =String.valueOf(distancia);
            this.angle=angle;
            this.varAngle=varAngle;
        }

    }

    public static class LineCoord{
        public Coord ponto0;
        public Coord ponto1;
        public LineCoord(Coord p0, Coord p1){
            ponto0=p0;
            ponto1=p1;
        }
        @Override
        public String toString() {
            return "pO: "+String.format(Locale.ROOT, "%.6f", ponto0.latitude) +", "+String.format(Locale.ROOT, "%.6f", ponto0.longitude) +
            " p1: "+String.format(Locale.ROOT, "%.6f", ponto1.latitude) +", "+String.format(Locale.ROOT, "%.6f", ponto1.longitude);
        }
    }

    public static class Coord{
        public Coord(double lat, double lon){
            latitude=lat;
            longitude=lon;
        }
        public double latitude;
        public double longitude;
    }
    /**
     * The angle is counted from east toward north: 0 gives an east-west segment and 90 a
     * north-south one. At 60° latitude the cosine is 0.5, so the same metres span twice as many
     * degrees of longitude.
     */
    public static LineCoord createLineWithCoordAndAngle(Coord coordRef, float angle, float size){

        double xOffset = Math.cos(Math.toRadians(angle)) * size;
        double yOffset = Math.sin(Math.toRadians(angle)) * size;
        // Convert latitude and longitude offsets to coordinates
        Coord coord0 = new Coord(coordRef.latitude - yOffset / 111111.0, coordRef.longitude - xOffset / (111111.0 * Math.cos(Math.toRadians(coordRef.latitude))));
        Coord coord1 = new Coord(coordRef.latitude + yOffset / 111111.0, coordRef.longitude + xOffset / (111111.0 * Math.cos(Math.toRadians(coordRef.latitude))));

        return new LineCoord(coord0,coord1);
    }
    public static float getDistanceBetween(Coord c1, Coord c2){
        float[] results = new float[1];
        Location.distanceBetween(c1.latitude, c1.longitude, c2.latitude, c2.longitude, results);
        return results[0];
    }
    /**
     * Gives the smaller gap for inputs within 0 to 360. For 350 and 10, the wrapped gap of 20
     * beats the direct 340. For 10 and 20, the direct 10 wins.
     */
    public static double testAngleDif(double val1, double val2) {
        double wrappedDif = 360 - Math.abs(val1 - val2);
        return Math.abs(Math.min(wrappedDif, Math.abs(val2 - val1)));
    }
    /**
     * A gap exactly equal to hyst returns false.
     */
    public static boolean testAngleHysteresis(double val1, double val2, double hyst) {
        return (testAngleDif(val1, val2) < hyst);
    }
    public static boolean testIfLinesIntersect(LineCoord l1, LineCoord l2){
        double A,B,C,D,E,F,G,H;
        A=l1.ponto0.latitude;
        B=l1.ponto0.longitude;
        C=l1.ponto1.latitude;
        D=l1.ponto1.longitude;

        E=l2.ponto0.latitude;
        F=l2.ponto0.longitude;
        G=l2.ponto1.latitude;
        H=l2.ponto1.longitude;
        // Latitude acts as x and longitude as y. This determinant is zero for parallel segments,
        // so segments that lie on one line and overlap also return false.
        double numerator1 = (A - C) * (F - H) - (B - D) * (E - G);
        if (numerator1 == 0) {
            // The line segments are parallel or coincident
            return false;
        }
        // Calculate the intersection point
        double numerator2 = A * D - B * C;
        double numerator3 = E * H - F * G;
        // This is where the two infinite lines meet. The bounds test keeps the point only if it
        // lies on both segments, endpoints included.
        double intersectionX = (numerator2 * (E - G) - numerator3 * (A - C)) / numerator1;
        double intersectionY = (numerator2 * (F - H) - numerator3 * (B - D)) / numerator1;
        // Check if the intersection point is within the bounds of both line segments
        if (intersectionX < Math.min(A, C) || intersectionX > Math.max(A, C) ||
                intersectionX < Math.min(E, G) || intersectionX > Math.max(E, G) ||
                intersectionY < Math.min(B, D) || intersectionY > Math.max(B, D) ||
                intersectionY < Math.min(F, H) || intersectionY > Math.max(F, H)) {
            // The intersection point is not within the bounds of both line segments
            return false;
        }
        return true;
    }

    /**
     * A positive input a becomes 360 - a and any other input is negated: 30 gives 330 and -30
     * gives 30, so inputs from -180 to 180 map into 0 to 360.
     */
    public static float bearingToAngle(float angle){
        if (angle > 0) {
            angle = 180 - angle + 180;
        } else {
            angle *= -1;
        }
        return angle;
    }
}

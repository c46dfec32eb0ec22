/*
 * Keeps a process-wide table of live vehicle readings, indexed by the PID_* constants, with a
 * name, unit, value type and latest value in each slot. The constructor fills all 30 slots with
 * blank channels and then labels the 14 defined ids, 0 through 13. The static getters and setters
 * work by id on that shared table. Until an instance is constructed every slot is null, so the
 * getters return -1 or "" and the setters do nothing. Constructing again replaces every channel
 * and resets each value to 0.
 */
package com.project.onmotus.throttleup;

public class VehicleParams {

    /**
     * Type codes stored in typeVal and returned by getType.
     */
    static int VAL_INT = 0;
    static int VAL_FLOAT = 1;
    static int VAL_BOOL = 2;
    private static final String TAG = "MainBluetoothActivityy";

    /**
     * Ids double as array indices 0..13; MAX_REALTIME_CHANNELS is their count.
     */
    public static int PID_RPM = 0;
    public static int PID_SPEED = 1;
    public static int PID_BRAKE = 2;
    public static int PID_TPS = 3;
    public static int PID_TEMP = 4;
    public static int PID_INTAKE_AIR = 5;
    public static int PID_INTAKE_PRES = 6;
    public static int PID_SHORT_TERM = 7;
    public static int PID_LONG_TERM = 8;
    public static int PID_MAF = 9;
    public static int PID_FUEL_PRES = 10;
    public static int PID_LAMBDA = 11;
    public static int PID_LAMBDA_TGT = 12;
    public static int PID_OIL_PRES = 13;
    public static int MAX_REALTIME_CHANNELS = 14;

    public static class ChannelClass {
        public String name;
        public double value;
        public String unit;
        public int typeVal;

        ChannelClass(String name, double value, String unit, int typeVal) {
            this.name = name;
            this.value = value;
            this.unit = unit;
            this.typeVal = typeVal;
        }
    };

    /**
     * Slots 14..29 stay blank, with an empty name and type 0; ids outside 0..29 throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final ChannelClass[] channel = new ChannelClass[30];

    public VehicleParams () {

        for (int i = 0; i < channel.length; i++) {
            channel[i] = new ChannelClass("", 0, "", 0);
        }

        channel[PID_RPM] = new ChannelClass("RPM", 0, "", VAL_INT);
        channel[PID_SPEED] = new ChannelClass("Speed", 0, "Km/h", VAL_INT);
        channel[PID_BRAKE] = new ChannelClass("Break", 0, "-", VAL_BOOL);
        channel[PID_TPS] = new ChannelClass("Pedal", 0, "%", VAL_INT);
        channel[PID_TEMP] = new ChannelClass("Motor Temp", 0, "ºC", VAL_INT);
        channel[PID_INTAKE_AIR] = new ChannelClass("Intake Air", 0, "ºC", VAL_INT);
        channel[PID_INTAKE_PRES] = new ChannelClass("Intake Pres", 0, "kPa", VAL_INT);
        channel[PID_SHORT_TERM] = new ChannelClass("Short Trim", 0, "%", VAL_INT);
        channel[PID_LONG_TERM] = new ChannelClass("Long Trim", 0, "%", VAL_INT);
        channel[PID_MAF] = new ChannelClass("MAF", 0, "g/s", VAL_INT);
        channel[PID_FUEL_PRES] = new ChannelClass("Fuel Press", 0, "kPa", VAL_INT);
        channel[PID_LAMBDA] = new ChannelClass("Lambda", 0, "v", VAL_FLOAT);
        channel[PID_LAMBDA_TGT] = new ChannelClass("Lambda TGT", 0, "l", VAL_FLOAT);
        channel[PID_OIL_PRES] = new ChannelClass("Oil Press", 0, "bar", VAL_INT);

    }

    /**
     * Returns -1 for an unset slot, so a stored -1 reads the same.
     */
    public static double getValue(int channelId){
        double channelToReturn = -1;
        ChannelClass channelObj = channel[channelId];
        if(channelObj != null) {
            channelToReturn = channelObj.value;
        }
        return channelToReturn;
    }

    /**
     * Clamps the reading to minValue..maxValue, clamps reactivity to 0..1, then blends it with the
     * stored value. For example, stored 1000, reading 2000, range 0..8000, reactivity 0.25 gives
     * 2000*0.25 + 1000*0.75 = 1250. A reactivity of 1 replaces the value and 0 keeps it.
     */
    public static void setValueFiltered(int channelId, double value, double minValue, double maxValue, double reactivity) {
        double limitedValue = Double.max(Double.min(value, maxValue), minValue);
        reactivity = Double.min(1, Double.max(reactivity, 0));
        ChannelClass channelObj = channel[channelId];
        if(channelObj != null) {
            channelObj.value = limitedValue * (reactivity) + channelObj.value * (1 - reactivity);
        }
    }

    /**
     * Stores the reading as given, with no clamping or smoothing.
     */
    public static void setValue(int channelId, double value) {
        ChannelClass channelObj = channel[channelId];
        if(channelObj != null) {
            channelObj.value = value;
        }
    }

    public static String getName(int channelId){
        ChannelClass channelObj = channel[channelId];
        String channelToReturn = "";
        if(channelObj != null) {
            channelToReturn = channelObj.name;
        }

        return channelToReturn;
    }

    public static String getUnit(int channelId){
        ChannelClass channelObj = channel[channelId];
        String channelToReturn = "";
        if(channelObj != null) {
            channelToReturn = channelObj.unit;
        }

        return channelToReturn;
    }

    /**
     * Returns one of the VAL_* codes, or -1 before construction.
     */
    public static int getType(int channelId){
        ChannelClass channelObj = channel[channelId];
        int typeToReturn = -1;
        if(channelObj != null) {
            typeToReturn = channelObj.typeVal;
        }
        return typeToReturn;
    }

}

// Stand-in for the OneSignal push service, which no registry here serves. It keeps what the app
// gives it (log levels, context, app id) and sends nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    public static LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;
    public static Context appContext;
    public static String appId;

    public static void setLogLevel(LOG_LEVEL inLogCatLevel, LOG_LEVEL inVisualLogLevel) {
        logLevel = inLogCatLevel;
        visualLogLevel = inVisualLogLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }
}

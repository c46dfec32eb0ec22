/*
 * Sets up push messaging: start turns off the library's log output, then initializes it with the
 * given context before assigning the app ID held in ONESIGNAL_APP_ID.
 */
package com.project.onmotus.throttleup

import android.app.Application
import android.content.Context

import com.onesignal.OneSignal

@Suppress("unused")
class OneSignalPush : Application() {
    private val TAG = "MainBluetoothActivityy"
    private val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    fun start(ctx: Context) {
        // OneSignal logging is turned off.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.NONE, OneSignal.LOG_LEVEL.NONE)

        // OneSignal Initialization
        OneSignal.initWithContext(ctx)
        OneSignal.setAppId(ONESIGNAL_APP_ID)
    }
}

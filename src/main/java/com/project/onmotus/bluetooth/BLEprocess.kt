/*
 * Turns app requests into short text frames written to one BLE characteristic, and parses the
 * device's framed replies back into shared preference, pilot, license and vehicle-parameter state.
 * On the way out, request builds a frame from a type code and writeCharacteristic puts it on
 * bleQueue. handleBluetoothQueue then gives the head item to MyBLE.mBluetoothGatt and drops it
 * only once the GATT call returns true. On the way in, trataDadosBluetooth adds each chunk to
 * BLE_buffer, cuts out every known frame between its begin and end markers, passes the payload to
 * a charTo* decoder and broadcasts an intent so screens refresh. Numbers travel as characters
 * offset by 20, and two-character values combine as high*100+low.
 */
package com.project.onmotus.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.project.onmotus.throttleup.FragmentsScreen
import com.project.onmotus.throttleup.MainBluetoothActivity
import com.project.onmotus.throttleup.Preferences
import com.project.onmotus.throttleup.VehicleParams
import com.project.onmotus.throttleup.client.LicensesManager
import java.util.LinkedList
import java.util.NoSuchElementException

/**
 * The instance side keeps the receive buffer and decoders for one context, while the companion
 * keeps the send queue shared by the whole process.
 */
class BLEprocess(var context: Context) {

    companion object {
        const val TAG = "MainBluetoothActivityy"
        /**
         * Type codes passed to request, where each one picks a frame. A code with no branch there
         * falls to the else case and queues a write of zero bytes.
         */
        const val REQUEST_CHANGEMAPTO = 1
        const val REQUEST_CALIB = 2
        const val REQUEST_GET_COLOR = 13
        const val REQUEST_SECONDARYPARAMS = 99
        const val REQUEST_REALTIMEPARAMS = 100
        const val REQUEST_SET_TCPLUS = 129
        const val REQUEST_SET_LOCK_ON = 3
        const val REQUEST_SET_LOCK_OFF = 4
        const val REQUEST_NEXT_MAP = 5
        const val REQUEST_SET_LIMIT_ON = 6
        const val REQUEST_SET_LIMIT_OFF = 7
        const val REQUEST_SET_LEDCONFIG = 8
        const val REQUEST_SET_TORQUELIMIT = 9
        const val REQUEST_SET_NEWMAP = 10
        const val REQUEST_SET_CONFIGS = 11
        const val REQUEST_INITIALINFO = 255
        const val REQUEST_CAN_SENDMSG = 250
        const val REQUEST_SET_COMM_INFO = 249
        const val REQUEST_CAN_REQUEST_QUERY = 252
        const val REQUEST_CAN_REQUEST_ASNSWER = 253

        // CRUISE CONTROL REQUESTS
        const val REQUEST_SET_CRUISE_START = 20
        const val REQUEST_SET_CRUISE_INC = 21
        const val REQUEST_SET_CRUISE_DEC = 22
        const val REQUEST_SET_CRUISE_RESTART = 23
        const val REQUEST_SET_CRUISE_STOP = 24
        const val REQUEST_SET_CRUISESPEED = 25
        // SPEED LIMIT REQUESTS
        const val REQUEST_SET_SPDLIMIT_START = 30
        const val REQUEST_SET_SPDLIMIT_INC = 31
        const val REQUEST_SET_SPDLIMIT_DEC = 32
        const val REQUEST_SET_SPDLIMIT_STOP = 33
        const val REQUEST_SET_SPDLIMITSPEED = 34
        const val REQUEST_SET_CRUISE_SETTINGS = 29

        // SECURITY REQUESTS
        const val REQUEST_SET_SERIALNUMBER = 98
        const val REQUEST_SET_FACTORY = 97

        const val REQUEST_SET_HABILITACAO = 50
        const val REQUEST_SET_PASSWORD_LOCK = 51
        const val REQUEST_SET_KICKDOWN_PERC = 52
        const val REQUEST_SET_KICKDOWN = 53
        /**
         * Every request frame is written to this characteristic. request reads it with !!, so it
         * must be set before the first request or a NullPointerException is thrown.
         */
        var mCharacteristic : BluetoothGattCharacteristic? = null

        /**
         * Tags that tell handleBluetoothQueue which GATT call to make for a queued item.
         */
        private const val QUEUE_TYPE_WRITECHARACTERISTIC = 1
        private const val QUEUE_TYPE_READCHARACTERISTIC  = 2
        private const val QUEUE_TYPE_WRITEDESCRIPTOR     = 3
        private const val QUEUE_TYPE_READDESCRIPTOR      = 4
        /**
         * myObject holds a characteristic or a descriptor, depending on type. bytes is only read
         * for characteristic writes; the other kinds queue an empty array.
         */
        class BLEQueueObject (var type: Int, var myObject: Any?, var bytes : ByteArray)
        /**
         * FIFO shared by all callers. Each pass of handleBluetoothQueue tries only the head item,
         * so operations reach the stack one at a time, in order.
         */
        var bleQueue: LinkedList<BLEQueueObject> = LinkedList()
        @JvmStatic
        fun writeCharacteristic (characteristic : BluetoothGattCharacteristic, bytes : ByteArray) {
            bleQueue.add(BLEQueueObject(QUEUE_TYPE_WRITECHARACTERISTIC, characteristic, bytes))
            handleBluetoothQueue()
        }
        @JvmStatic
        fun readCharacteristic (characteristic : BluetoothGattCharacteristic?) {
            bleQueue.add(BLEQueueObject(QUEUE_TYPE_READCHARACTERISTIC, characteristic, byteArrayOf()))
            handleBluetoothQueue()
        }
        @JvmStatic
        fun writeDescriptor(characteristic : BluetoothGattCharacteristic, descriptor: ByteArray?) {
            // Write Characteristic descriptor
            val mGattDescriptor = characteristic.descriptors[0]
            mGattDescriptor.setValue(descriptor)
            bleQueue.add(BLEQueueObject(QUEUE_TYPE_WRITEDESCRIPTOR, mGattDescriptor, byteArrayOf()))
            handleBluetoothQueue()
        }
        @SuppressLint("MissingPermission")
        @JvmStatic
        fun handleBluetoothQueue () {
            // In demo mode nothing is sent and queued items stay in bleQueue.
            if (MainBluetoothActivity.DEMO_MODE) {
                return
            }
            if (!bleQueue.isEmpty()) {
                try {
                    // first() only looks at the head; the item stays queued until the GATT call
                    // accepts it.
                    var first = bleQueue.first()
                    var success = false
                    when (first.type) {
                        QUEUE_TYPE_WRITECHARACTERISTIC -> {
                            (first.myObject as BluetoothGattCharacteristic).value = first.bytes
                            success = MyBLE.mBluetoothGatt.writeCharacteristic(first.myObject as BluetoothGattCharacteristic)
                        }
                        QUEUE_TYPE_READCHARACTERISTIC -> {
                            success = MyBLE.mBluetoothGatt.readCharacteristic(first.myObject as BluetoothGattCharacteristic)
                        }
                        QUEUE_TYPE_READDESCRIPTOR -> {
                            success = MyBLE.mBluetoothGatt.readDescriptor(first.myObject as BluetoothGattDescriptor)
                        }
                        QUEUE_TYPE_WRITEDESCRIPTOR -> {
                            success = MyBLE.mBluetoothGatt.writeDescriptor(first.myObject as BluetoothGattDescriptor)
                        }
                    }
                    // If the stack refuses the operation (returns false), the item stays at the
                    // head and is tried again the next time handleBluetoothQueue runs.
                    if (success) {
                        try {
                            // BLEQueueObject is a plain class, so == compares identity and only
                            // this exact queued object is removed, not other items with equal
                            // contents.
                            bleQueue.removeIf { obj: BLEQueueObject -> obj == first }
                        } catch (e: Exception) {
                            Log.e (TAG, "Error removing object from bleQueue ERRROR: $e")
                        }
                    }
                }
                catch (e : NoSuchElementException) {
                    // already removed object... Don't do anything
                }
            }
        }
        /**
         * Builds the outgoing config frame: "#$P", six payload characters, then "P$#". Example:
         * ledBright 50 becomes the character with code 70. The incoming P frame read by
         * charToConfiguracoes has eight fields, so the two layouts differ.
         */
        private fun encodeConfigToSend () : String {
            var msg = "#\$P"
            msg += (Preferences.config.ledBright + 20).toChar()                 // 0
            msg += if (Preferences.config.cambioAutomatico) '1' else  '0'       // 1
            msg += if (Preferences.config.kickdownDelete) '1' else '0'          // 2
            msg += (Preferences.config.accelCruise + 20).toChar()               // 3
            msg += (Preferences.config.torqueLimit + 20).toChar()               // 4
            msg += (Preferences.config.biasPos + 20).toChar()                   // 5
            msg += "P$#"                                                        // 6
            return msg
        }
        @JvmStatic
        fun request(type : Int, msg: ByteArray) {

            val message = when (type) {
                REQUEST_INITIALINFO -> {        //   '#$INIT$#'
                    "#\$INIT$#"
                }
                REQUEST_SET_TCPLUS -> {        //   '#$TC$#'
                    "#\$TC$#"
                }
                // CRUISE CONTROL REQUESTS
                REQUEST_SET_CRUISE_START -> {        //   '#$CR_IN$#'
                    "#\$CR_IN$#"
                }
                REQUEST_SET_CRUISE_INC -> {        //   '#$CR_INC$#'
                    "#\$CR_INC$#"
                }
                REQUEST_SET_CRUISE_DEC -> {        //   '#$CR_DEC$#'
                    "#\$CR_DEC$#"
                }
                REQUEST_SET_CRUISE_RESTART -> {        //   '#$CR_RST$#'
                    "#\$CR_RST$#"
                }
                REQUEST_SET_CRUISE_STOP -> {        //   '#$CR_ST$#'
                    "#\$CR_ST$#"
                }
                REQUEST_SET_CRUISESPEED -> {        //   '#$crhhunsst$#'
                    "#\$cr" + msg[0].toInt().toChar() + msg[1].toInt().toChar() + "st$#"
                }
                // SPEED LIMIT REQUESTS
                REQUEST_SET_SPDLIMIT_START -> {     //   '#$MSPD_IN$#'
                    "#\$MSPD_IN$#"
                }
                REQUEST_SET_SPDLIMIT_INC -> {        //   '#$LSPD_INC$#'
                    "#\$LSPD_INC$#"
                }
                REQUEST_SET_SPDLIMIT_DEC -> {        //   '#$LSPD_DEC$#'
                    "#\$LSPD_DEC$#"
                }
                REQUEST_SET_SPDLIMIT_STOP -> {        //   '#$MSPD_ST$#'
                    "#\$MSPD_ST$#"
                }
                REQUEST_SET_SPDLIMITSPEED -> {        //   '#$crhhunsst$#'
                    "#\$cr" + msg[0].toInt().toChar() + msg[1].toInt().toChar() + "st$#"
                }

                // SECURITY REQUESTS
                REQUEST_SET_LOCK_ON -> {        //   '#$LOCK$#'
                    "#\$LOCK$#"
                }
                REQUEST_SET_LOCK_OFF -> {        //   '#$UNLK$#'
                    "#\$UNLK$#"
                }
                REQUEST_SET_PASSWORD_LOCK -> {        //   '#$p<password>W$#'
                    "#\$p" + String(msg) + "W$#"
                }
                REQUEST_SET_KICKDOWN_PERC -> {        //   '#$KKD$#'
                    "#\$KKD$#"
                }

                //HABILITACOES REQUISITIONS
                REQUEST_SET_HABILITACAO -> {        //   '#$H1111B$#'
                    "#\$H" + String(msg) + "B$#"
                }

                REQUEST_REALTIMEPARAMS -> {        //   '#R#'
                    // The prefix increment runs before the check. This counter is shared with the
                    // Y poll and reset to 0 by any incoming data, so ten polls go out unanswered
                    // and the eleventh call (counter 11) and later ones are skipped until the
                    // device sends something.
                    if (++MyBLE.myBleInfo.requestRltOld > 10) return
                    "#R#"
                }
                REQUEST_SECONDARYPARAMS -> {        //   '#Y#'
                    if (++MyBLE.myBleInfo.requestRltOld > 10) return
                    "#Y#"
                }
                REQUEST_CHANGEMAPTO -> {    // #$N1M$#
                    "#\$N" + String(msg) + "M$#"
                }
                REQUEST_NEXT_MAP -> {        //  '#$NX$#'
                    "#\$NX$#"
                }
                REQUEST_SET_LIMIT_ON -> {        //  '#$N' + 0x1B + 'M$#'
                    "#\$N\u001bM$#"
                }
                REQUEST_SET_LIMIT_OFF -> {        //  '#$N' + 0x14 + 'M$#'
                    "#\$N\u0014M$#"
                }
                REQUEST_CALIB -> {        //  '#$CALIB$#'
                    "#\$CALIB$#"
                }
                // REQUEST_SET_LEDCONFIG, REQUEST_SET_TORQUELIMIT and REQUEST_SET_CONFIGS all send
                // the same frame, built from Preferences.config; msg is ignored.
                REQUEST_SET_LEDCONFIG -> {        //  '#$PAAAAAAP$#'
                    encodeConfigToSend()
                }
                REQUEST_SET_TORQUELIMIT -> {        //  '#$PAAAAAAP$#'
                    encodeConfigToSend()
                }
                REQUEST_SET_NEWMAP -> {        //  '#$S1,@@@@@@@@@@@@@M#' //save map
                    // The frame carries the active map number, a comma, then 13 map points each
                    // offset by 20 (point 50 becomes the character with code 70), ending with
                    // "M#". msg must hold at least 13 bytes or an index exception is thrown.
                    var a = "#\$S" + Preferences.config.actMapValue + ","
                    var idx = 0
                    while (idx < 13) {
                        a += (msg[idx++] + 20).toChar()
                    }
                    a += "M#"
                    // The byte form is only built for the log line; the string itself is returned
                    // and encoded again below.
                    val b = a.toByteArray(Charsets.UTF_8)
                    Log.i(TAG, "${b.contentToString()}")
                    a
                }
                REQUEST_SET_CONFIGS -> {        //  '#$PAAAAAAP$#'
                    encodeConfigToSend()
                }

                else -> { "" }
            }
            // Characters above code 127 become several bytes in UTF-8, so the device receives more
            // bytes than the frame has characters.
            writeCharacteristic(mCharacteristic!!,message.toByteArray(Charsets.UTF_8))
        }
    }
    val TAG = "MainBluetoothActivityy"
    /**
     * Collects notification text across calls, so a frame split over several chunks is parsed once
     * its end marker arrives.
     */
    private var BLE_buffer = ""
    var UUID_UNIQUE_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb"
    var UUID_MY_CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb"

    init {
        Log.i(TAG,"created BLEprocess by $context")
    }
    /**
     * Finds the last begin marker and the first end marker after it, returns the text between them
     * and cuts the whole frame out of the buffer. Example: "xx#$R123T$#yy" gives "123" and leaves
     * "xxyy". If either marker is missing, it returns "" and leaves the buffer as it was. A frame
     * with an empty payload is removed but still returns "", so callers treat it as not found.
     */
    private fun getSubstringAndRemove (begin : String, end : String) : String {
        var substr = ""
        try {
            val begin_pos = BLE_buffer.lastIndexOf(begin)
            val end_pos = BLE_buffer.indexOf(end,begin_pos)

            if (begin_pos != -1 && end_pos != -1 && end_pos<begin_pos) {
                /* found ending before begin: clear the buffer */
                BLE_buffer = ""
                return substr
            }

            if ( begin_pos != -1 && end_pos != -1) {
                substr = BLE_buffer.substring (begin_pos + begin.length , end_pos )
                // remove from buffer to be in order
                BLE_buffer = BLE_buffer.removeRange(begin_pos, end_pos + end.length).toString()
            }
        } catch (e : Exception) {
        }
        return substr
    }
    /**
     * Removes the first occurrence of a bracketed status token, wherever it sits, and reports
     * whether it was there. Only one occurrence is removed per call.
     */
    private fun searchMessageOrder(message : String) : Boolean {
        val pos = BLE_buffer.indexOf(message)
        if (pos == -1) {
            return false
        }
        BLE_buffer = BLE_buffer.removeRange(pos, pos + message.length).toString()
        return true
    }

    /**
     * Makes sure canStartApp is broadcast only once per instance, on the first map frame.
     */
    var isStarted = false
    /**
     * Entry point for incoming text. Each frame type is extracted at most once per call, so a
     * second frame of the same type waits in the buffer for the next call. Serial, firmware,
     * realtime, license, config, cruise, map, secondary and limit frames are tried in that order,
     * then the status tokens.
     */
    fun trataDadosBluetooth(msg : String) {
        BLE_buffer += msg
        // Any received data counts as a reply, which lets request resume the realtime and
        // secondary polls.
        MyBLE.myBleInfo.requestRltOld = 0

        var serialStr = getSubstringAndRemove("#\$S","N#")
        if (serialStr != "") {
            charToSerialNumber(serialStr)
        }

        var fwStr = getSubstringAndRemove("#\$F","W$#")
        if (fwStr != "") {
            Log.i(TAG, "FW: $fwStr")
            Preferences.userInfo.firmwareVersion = fwStr
            // The version text is parsed as a double and truncated, so "2.7" gives 2. Non-numeric
            // text throws NumberFormatException out of this method.
            Preferences.userInfo.firmwareVersionInt = fwStr.toDouble().toInt()
        }

        val rltStr = getSubstringAndRemove ("#\$R", "T$#")
        if (rltStr != "") {
            charToRealtime (rltStr)
        }

        var mapstr3 = getSubstringAndRemove("#\$e","n$#")
        if (mapstr3 != "") {
            charToHabilitacoes(mapstr3)
        }

        val configStr = getSubstringAndRemove("#\$P","P$#")
        if (configStr != "") {
            charToConfiguracoes (configStr)
        }

        val cruiseStr = getSubstringAndRemove("#\$C","C$#")
        if (cruiseStr != "") {
            charToCuiseConfig (cruiseStr)
        }

        val mapStr = getSubstringAndRemove("#\$M","S$#")
        if (mapStr != "") {
            charToMap(mapStr)
            if (!isStarted) {
                val intent = Intent("to.main.transfer")
                intent.putExtra ("canStartApp", true)
                context.sendBroadcast(intent)
                isStarted = true
            }
        }
        val secondaryStr = getSubstringAndRemove("#\$Y","K$#")
        if (secondaryStr != "") {
            charToRealtimeSecondary(secondaryStr)
        }

        val limitStr = getSubstringAndRemove("#\$s","l$#")
        if (limitStr != "") {
            charToSpeedLimitConfig(limitStr)
        }
        if (searchMessageOrder("[ST_LIMIT]")) {
            MainBluetoothActivity.Pilot.limitEnabled = false
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("newPilotStatus", true)
                context.sendBroadcast(it)
            }
        }
        if (searchMessageOrder("[IN_LIMIT]")) {
            MainBluetoothActivity.Pilot.limitEnabled = true
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("newPilotStatus", true)
                context.sendBroadcast(it)
            }
        }
        if (searchMessageOrder("[ST_CRUISE]")) {
            MainBluetoothActivity.Pilot.cruiseEnabled = false
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("newPilotStatus", true)
                context.sendBroadcast(it)
            }
        }
        if (searchMessageOrder("[IN_CRUISE]")) {
            MainBluetoothActivity.Pilot.cruiseEnabled = true
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("newPilotStatus", true)
                context.sendBroadcast(it)
            }
        }
        // These tokens are removed with no other action, so they do not pile up in the buffer.
        searchMessageOrder("[ERR_CFG]")
        if (searchMessageOrder("[HA_UN]")) {
            // The toast is posted through the main-thread executor.
            ContextCompat.getMainExecutor(context).execute {
                Toast.makeText(context, "Função habilitada com sucesso", Toast.LENGTH_LONG).show()
            }
        }
        if (searchMessageOrder("[HA_ER]")) {
            ContextCompat.getMainExecutor(context).execute {
                Toast.makeText(context, "Erro ao habilitar", Toast.LENGTH_LONG).show()
            }
        }
        if (searchMessageOrder("[KEY_UP]")) {
            Toast.makeText(context, "Senha alterada com sucesso", Toast.LENGTH_SHORT).show()
        }
        searchMessageOrder("[MAP_UP]")
        searchMessageOrder("[MAP_ER]")
        searchMessageOrder("[ERR_CFG]")
        if (searchMessageOrder("[CALIB]")) {
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("calibrating", true)
                context.sendBroadcast(it)
            }
        }

        // Runs after extraction. A buffer still over 100 characters is cleared, which also drops
        // any partial frame waiting for its end.
        if (BLE_buffer.length > 100) {
            // discard an overfull buffer
            BLE_buffer = ""
        }
    }
    /**
     * Characters 10 to 14 of the serial become the expected password, so a serial shorter than 15
     * characters throws. A '1' at index 7 sets isTroller, and nothing here ever clears it.
     */
    private fun charToSerialNumber (msg : String) {
        Preferences.userInfo.serialNumber = msg
        Preferences.userInfo.correctPassword = Preferences.userInfo.serialNumber.substring(10,15)
        if (msg[7] == '1') Preferences.config.isTroller = true
        Log.i(TAG, "SN: ${Preferences.userInfo.serialNumber}")
    }
    /**
     * Character 0 is an ASCII digit giving the active map, so '3' (code 51) gives 3; this indexes
     * map_colors, and map 7 turns on the torque limit. Characters 1 to 13 are the 13 map points,
     * each minus 20, so the payload needs at least 14 characters. Points above 100 are only
     * logged.
     */
    private fun charToMap (msg : String) {

        Preferences.config.actMapValue = msg[0].toInt() - 48

        Preferences.config.mapColor = MainBluetoothActivity.map_colors[Preferences.config.actMapValue]
        Preferences.config.torqueLimitEnable = Preferences.config.actMapValue == 7

        var idx = 0
        while (idx < 13) Preferences.config.actMapArray[idx] = (msg[1 + idx++].toInt() - 20)
        for (i in 0..12) {
            if (Preferences.config.actMapArray[i] > 100) {
                Log.i(TAG,"MAPA COM ERRO")
            }
        }
        // Marks the start-up information as received.
        MyBLE.myBleInfo.requestStartInfo = false

        Intent ("service.to.fragment.transfer").also {
            it.putExtra("newMap", true)
            context.sendBroadcast(it)
        }
    }
    private fun charToSpeedLimitConfig (msg : String) {

        // Character 0 is skipped. Characters 1 and 2 give high*100+low, so codes 21 and 40 give
        // 1*100+20 = 120.
        MainBluetoothActivity.Pilot.limitTargetSpeed = (msg[1].toInt() - 20 )  * 100 + (msg[2].toInt() - 20)
    }

    private fun charToCuiseConfig (msg : String) {

        // The cruise target is decoded like the limit target and also copied into it, so the two
        // stay equal after a cruise frame.
        MainBluetoothActivity.Pilot.cruiseTargetSpeed = (msg[1].toInt() - 20 )  * 100 + (msg[2].toInt() - 20)
        MainBluetoothActivity.Pilot.limitTargetSpeed = MainBluetoothActivity.Pilot.cruiseTargetSpeed
    }

    /**
     * Each of the first five characters is a license flag ('1' means on). A sixth character, if
     * present, sets tcplus; otherwise tcplus keeps its previous value.
     */
    private fun charToHabilitacoes (msg: String) {
        LicensesManager.hwLicenses.cruise = msg[0] == '1'
        LicensesManager.hwLicenses.secondparameters = msg[1] == '1'
        LicensesManager.hwLicenses.antitheft = msg[2] == '1'
        LicensesManager.hwLicenses.mapedit = msg[3] == '1'
        LicensesManager.hwLicenses.kickdown = msg[4] == '1'
        if (msg.length > 5) LicensesManager.hwLicenses.tcplus = msg[5] == '1'
    }
    /**
     * Reads eight fields in a fixed order, so the payload needs at least eight characters. Numbers
     * are offset by 20 and flags are '1' or not.
     */
    private fun charToConfiguracoes (msg : String) {
        var idx = 0
        Preferences.config.ledBright = msg[idx++].toInt() - 20
        Preferences.config.cambioAutomatico = msg[idx++] == '1'
        Preferences.config.kickdownDelete = msg[idx++] == '1'
        Preferences.config.kickdownPercent = msg[idx++].toInt() - 20
        Preferences.config.protectedMode =  msg[idx++] == '1'
        Preferences.config.accelCruise =  msg[idx++].toInt() - 20
        Preferences.config.torqueLimit = msg[idx++].toInt() - 20
        Preferences.config.biasPos = msg[idx++].toInt() - 20
        Intent ("service.to.fragment.transfer").also {
            it.putExtra("newConfig", true)
            context.sendBroadcast(it)
        }
    }
    private fun charToRealtime (msg: String) {


        // Frames of any other length are ignored, and no broadcast is sent for them.
        if (msg.length == 9) {
            // speed in chars 2-3, TPS in char 4, RPM in chars 6-7, brake flag in char 8
            val newspeed = ((msg[2].toInt() - 20 )  * 100 + (msg[3].toInt() - 20)) * (1 + Preferences.userInfo.offsetTyres / 100)
            // Exponential smoothing keeps 80% of the old speed and adds 20% of the new one, so old
            // 100 and new 120 give 104.
            VehicleParams.setValue(VehicleParams.PID_SPEED, VehicleParams.getValue(VehicleParams.PID_SPEED) * 0.80 + newspeed * 0.20)
            var tpsint = (msg[4].toInt() - 20) / 1.0
            // Throttle readings below 3 are forced to 0.
            if (tpsint < 3) tpsint = 0.0
                VehicleParams.setValueFiltered(VehicleParams.PID_TPS, tpsint,0.0, 100.0, 0.80)

            val rpmit = ((msg[6].toInt() - 20 )  * 100 + (msg[7].toInt() - 20)) / 1.0
            VehicleParams.setValueFiltered(VehicleParams.PID_RPM, rpmit,0.0, 10000.0, 0.80)

            // Only the character '1' (code 0x31) counts as the brake being pressed.
            VehicleParams.setValue(VehicleParams.PID_BRAKE,
                    if (msg[8].toInt() == 0x31) 1.0 else 0.0)
                Intent ("service.to.fragment.transfer").also {
                    it.putExtra("newRealtime", true)
                    context.sendBroadcast(it)
                }
        }
    }
    /**
     * The payload holds ten two-character fields, read in pairs from index 0 to 19.
     */
    private fun charToRealtimeSecondary (msg: String) {

        FragmentsScreen.addDebugMsg("-- received secondary")

        try {

            var idx = 0
            // The frame is used only if it is exactly 20 characters and the pair at 14 to 15 (the
            // lambda field) is below 300. The refresh broadcast below is sent whether or not the
            // frame was used, and any exception is swallowed.
            if (((msg[14].toInt() - 20 )  * 100 + (msg[15].toInt() - 20)) < 300.0 && msg.length == 20) {

                // Kotlin evaluates arguments left to right, so each decode call reads the next two
                // characters in order.
                VehicleParams.setValueFiltered(VehicleParams.PID_TEMP, decode(msg[idx++],msg[idx++],1.0),0.0, 150.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_INTAKE_AIR, decode(msg[idx++],msg[idx++],1.0), 0.0,130.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_INTAKE_PRES, decode(msg[idx++],msg[idx++],1.0), 0.0,3000.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_SHORT_TERM, decode(msg[idx++],msg[idx++],1.0), 0.0,130.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_LONG_TERM, decode(msg[idx++],msg[idx++],1.0), 0.0,130.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_MAF, decode(msg[idx++],msg[idx++],1.0), 0.0,1000.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_FUEL_PRES, decode(msg[idx++],msg[idx++],1.0), 0.0,30000.0, 0.80)
                // Lambda is divided by 100, so a raw value of 98 becomes 0.98.
                VehicleParams.setValueFiltered(VehicleParams.PID_LAMBDA, decode(msg[idx++],msg[idx++],100.0), 0.0,30.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_LAMBDA_TGT, decode(msg[idx++],msg[idx++],1.0), 0.0,30.0, 0.80)
                VehicleParams.setValueFiltered(VehicleParams.PID_OIL_PRES, decode(msg[idx++],msg[idx++],1.0), 0.0,100.0, 0.80)



            }
            Intent ("service.to.fragment.transfer").also {
                it.putExtra("newRealtime", true)
                context.sendBroadcast(it)
            }
        }
        catch (e: Exception) {}
    }
    /**
     * Joins two offset characters as high*100+low and divides by div. Codes 21 and 45 give
     * 1*100+25 = 125, so div 1.0 returns 125.0.
     */
    private fun decode (a : Char, b : Char , div : Double) : Double {
        return ((a.toInt() - 20 )  * 100 + (b.toInt() - 20)) / div
    }
}

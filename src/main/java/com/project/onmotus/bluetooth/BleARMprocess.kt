/*
 * Turns app requests into byte packets for a BLE device and decodes the packets it sends back into
 * shared app state. Outgoing GATT operations from request, writeCharacteristic and the read/write
 * helpers go into one shared FIFO, bleQueueARM, and handleBluetoothQueue sends only the head entry
 * through MyBLE.mBluetoothGatt. An entry leaves the queue only when the GATT call returns true.
 * Incoming packets pass through the charTo* methods, which check the length, pick a decoder from
 * the first byte, write into Preferences, VehicleParams, LicensesManager or
 * MainBluetoothActivity.Pilot, and then send a broadcast so screens can refresh.
 */
package com.project.onmotus.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.project.onmotus.throttleup.FragmentsScreen
import com.project.onmotus.throttleup.MainBluetoothActivity
import com.project.onmotus.throttleup.Preferences
import com.project.onmotus.throttleup.VehicleParams
import com.project.onmotus.throttleup.client.LicensesManager
import com.project.onmotus.throttleup.ota.OTAFirmwareUpdate

import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.NoSuchElementException

class BleARMprocess(var context: Context, var OTA: OTAFirmwareUpdate) {

    val TAG = "MainBluetoothActivityy"

    //UUIDs de acesso à caracteristica
    val UUID_CHARACTERISTIC_OTA 	= "0000fe11-8e22-4541-9d4c-21edae82ed20"
    val UUID_CHARACTERISTIC_CFG 	= "0000fe41-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_MAP 	= "0000fe42-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_TRF 	= "0000fe43-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_ANS 	= "0000fe44-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_INFO 	= "0000fa41-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_RLT1 	= "0000fc41-8e22-4541-9d4c-21edae82ed19"
    val UUID_CHARACTERISTIC_RLT2 	= "0000fc42-8e22-4541-9d4c-21edae82ed19"

    var MAPcharacteristic: BluetoothGattCharacteristic? = null
    var CFGcharacteristic: BluetoothGattCharacteristic? = null
    var ANScharacteristic: BluetoothGattCharacteristic? = null
    var INFOcharacteristic: BluetoothGattCharacteristic? = null
    var RLT1characteristic: BluetoothGattCharacteristic? = null
    var RLT2characteristic: BluetoothGattCharacteristic? = null

    companion object {
        const val TAG = "MainBluetoothActivityy"

        /**
         * Must be assigned before request is called, because request always writes here; reading
         * it unassigned throws UninitializedPropertyAccessException.
         */
        lateinit var TRFcharacteristic : BluetoothGattCharacteristic
        lateinit var OTAcharacteristic : BluetoothGattCharacteristic

        @JvmStatic
        fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray){
            // The bytes are kept in the queue entry, not on the characteristic, so several queued
            // writes to one characteristic each keep their own payload until they are sent.
            bleQueueARM.add(BLEQueueObject(QUEUE_TYPE_WRITECHARACTERISTIC, characteristic, bytes))
            handleBluetoothQueue()
        }

        @JvmStatic
        fun handleBluetoothQueue() {

            // In demo mode nothing is sent, and any queued entries stay in the queue.
            if (MainBluetoothActivity.DEMO_MODE) return

            var success: Boolean
            try {
                // first() throws NoSuchElementException on an empty queue, which the catch below
                // swallows, so an empty queue makes this call do nothing. Only one entry is
                // handled per call, and later entries wait for another call.
                val first = bleQueueARM.first()
                when (first.type){
                    QUEUE_TYPE_WRITECHARACTERISTIC -> {
                        (first.myObject as BluetoothGattCharacteristic).value = first.bytes
                        success = MyBLE.mBluetoothGatt.writeCharacteristic(first.myObject as BluetoothGattCharacteristic)
                    }
                    QUEUE_TYPE_READCHARACTERISTIC -> {
                        success = MyBLE.mBluetoothGatt.readCharacteristic(first.myObject as BluetoothGattCharacteristic)
                    }
                    QUEUE_TYPE_WRITEDESCRIPTOR -> {
                        success = MyBLE.mBluetoothGatt.writeDescriptor(first.myObject as BluetoothGattDescriptor)
                    }
                    QUEUE_TYPE_READDESCRIPTOR -> {
                        success = MyBLE.mBluetoothGatt.readDescriptor(first.myObject as BluetoothGattDescriptor)
                    }
                    else -> success = false
                }
                // If the GATT call returns false, the entry stays at the head and is tried again
                // on the next call, and nothing behind it moves.
                if (success) bleQueueARM.remove(first)
            }
            //Fila vazia
            catch (e: NoSuchElementException){
            }
        }

        @JvmStatic
        fun request(type: Int, value: ByteArray){

            // In demo mode the request is dropped before any packet is built or queued.
            if (MainBluetoothActivity.DEMO_MODE) return

            var bytes: ByteArray
            //Monta o pacote de acordo com o tipo de requisição
            when (type) {
                // The value is offset by 20 before sending, so value[0] = 23 sends map byte 3.
                BLEprocess.REQUEST_CHANGEMAPTO -> bytes = byteArrayOf(0x20.toByte(), 0x20.toByte(), (value[0] - 20).toByte())
                BLEprocess.REQUEST_CALIB -> bytes = byteArrayOf(0x40.toByte(), 0x40.toByte())
                BLEprocess.REQUEST_SET_LOCK_ON -> bytes = byteArrayOf(0x80.toByte(), 0x80.toByte(), 0x01)
                BLEprocess.REQUEST_SET_LOCK_OFF -> bytes = byteArrayOf(0x80.toByte(), 0x80.toByte(), 0x00)
                BLEprocess.REQUEST_SET_LIMIT_ON -> bytes = byteArrayOf(0x60.toByte(), 0x60.toByte(), 0x01)
                BLEprocess.REQUEST_SET_LIMIT_OFF -> bytes = byteArrayOf(0x60.toByte(), 0x60.toByte(), 0x00)
                // Needs at least five bytes in value, otherwise indexing throws. The header byte
                // is repeated at the end as a trailer.
                BLEprocess.REQUEST_SET_LEDCONFIG -> bytes = byteArrayOf(0x90.toByte(), 0x90.toByte(), value[0], value[1], value[2], value[3], value[4], 0x90.toByte())
                BLEprocess.REQUEST_SET_TORQUELIMIT -> bytes = byteArrayOf(0xa0.toByte(), 0xa0.toByte(), value[0], value[1])
                BLEprocess.REQUEST_SET_NEWMAP -> {
                    val head = byteArrayOf(0x30.toByte())
                    val num = byteArrayOf(Preferences.config.actMapValue.toByte())
                    // The packet is header, current map index from Preferences, the map bytes,
                    // then the header again. A 13-byte map gives 2 + 13 + 1 = 16 bytes.
                    bytes = ByteBuffer.allocate(2 + value.size + 1).put(head).put(num).put(value).put(head).array()
                }
                BLEprocess.REQUEST_SET_CRUISE_START -> bytes = byteArrayOf(0xb1.toByte(), 0xb1.toByte())
                BLEprocess.REQUEST_SET_CRUISE_INC -> bytes = byteArrayOf(0xb2.toByte(), 0xb2.toByte(), 0x01)
                BLEprocess.REQUEST_SET_CRUISE_DEC -> bytes = byteArrayOf(0xb3.toByte(), 0xb3.toByte(), 0x01)
                BLEprocess.REQUEST_SET_CRUISE_RESTART -> bytes = byteArrayOf(0xb4.toByte(), 0xb4.toByte())
                BLEprocess.REQUEST_SET_CRUISE_STOP -> bytes = byteArrayOf(0xb5.toByte(), 0xb5.toByte())
                // The two inputs are each offset by 20 and joined as hundreds plus units, then cut
                // to one byte. For example, 21 and 25 give 1*100 + 5 = 105, and 22 and 30 give
                // 210, which is stored as the low 8 bits (signed -46).
                BLEprocess.REQUEST_SET_CRUISESPEED -> bytes = byteArrayOf(0xb6.toByte(), 0xb6.toByte(), ((value[0]-20)*100 + (value[1]-20)).toByte(), 0xb6.toByte())
                BLEprocess.REQUEST_SET_CRUISE_SETTINGS -> bytes = byteArrayOf(0xb0.toByte(), 0xb0.toByte(), value[0], value[1], value[2])
                BLEprocess.REQUEST_SET_SPDLIMIT_START -> bytes = byteArrayOf(0xc1.toByte(), 0xc1.toByte())
                BLEprocess.REQUEST_SET_SPDLIMIT_INC -> bytes = byteArrayOf(0xc2.toByte(), 0xc2.toByte(), 0x01)
                BLEprocess.REQUEST_SET_SPDLIMIT_DEC -> bytes = byteArrayOf(0xc3.toByte(), 0xc3.toByte(), 0x01)
                BLEprocess.REQUEST_SET_SPDLIMIT_STOP -> bytes = byteArrayOf(0xc5.toByte(), 0xc5.toByte())
                BLEprocess.REQUEST_SET_SPDLIMITSPEED -> bytes = byteArrayOf(0xc6.toByte(), 0xc6.toByte(), ((value[0]-20)*100 + (value[1]-20)).toByte(), 0xc6.toByte())
                // The payload is wrapped with two 0x10 header bytes and one 0x10 trailer, so the
                // length is value.size + 3.
                50 -> bytes = ByteBuffer.allocate(value.size + 3).put(byteArrayOf(0x10.toByte(), 0x10.toByte())).put(value).put(0x10.toByte()).array()
                BLEprocess.REQUEST_SET_KICKDOWN -> bytes = byteArrayOf(0x70.toByte(), 0x70.toByte(), value[0], value[1])
                BLEprocess.REQUEST_SET_FACTORY -> bytes = byteArrayOf(0xf1.toByte(), 0xf1.toByte())
                BLEprocess.REQUEST_SET_SERIALNUMBER -> {
                    val head = byteArrayOf(0xf0.toByte())
                    // The serial bytes are framed by 0xf0 on both sides, giving value.size + 2
                    // bytes.
                    bytes = ByteBuffer.allocate(1 + value.size + 1).put(head).put(value).put(head).array()
                }
                // These two types return without queuing anything.
                BLEprocess.REQUEST_SECONDARYPARAMS, BLEprocess.REQUEST_REALTIMEPARAMS -> return
                BLEprocess.REQUEST_SET_TCPLUS -> bytes = byteArrayOf(0x51.toByte(), 0x51.toByte())
                BLEprocess.REQUEST_SET_COMM_INFO -> {
                    Log.i(TAG, "bytes: " + value[0] + " " + value[1])
                    bytes = byteArrayOf(0xf9.toByte(), 0xf9.toByte(), value[0], value[1])
                }
                // The caller's bytes are sent as they are, with no header added.
                BLEprocess.REQUEST_CAN_SENDMSG -> bytes = value
                BLEprocess.REQUEST_INITIALINFO -> bytes = byteArrayOf(0x01, 0x01, 0x01)
                else -> bytes = byteArrayOf(0)
            }
            // Every branch that does not return ends here, including unknown types, which send a
            // single 0 byte.
            writeCharacteristic(TRFcharacteristic, bytes)
        }

        /**
         * myObject holds a characteristic or a descriptor, depending on type. bytes is used only
         * for characteristic writes.
         */
        class BLEQueueObject(var type: Int, var myObject: Any?, var bytes: ByteArray)

        //Filas BLE=====
        var bleQueueARM: LinkedList<BLEQueueObject> = LinkedList()

        const val QUEUE_TYPE_WRITECHARACTERISTIC = 1
        const val QUEUE_TYPE_WRITEDESCRIPTOR = 3
        const val QUEUE_TYPE_READCHARACTERISTIC = 2
        const val QUEUE_TYPE_READDESCRIPTOR = 4
    }

    init {
        Log.i(TAG, "created BleARMprocess by $context")
    }

    fun charToAnswer(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The opcode is read unsigned so that values such as 0xb1 compare as 177 and not as a
        // negative byte.
        when (bytes[0].toUByte().toInt()) {
            0x10 -> {
                if (bytes.size < 4) return
                // Byte 3 equal to 1 means success. Byte 2 picks the label shown, and codes outside
                // 1..7 leave the label empty.
                if (bytes[3].toUByte().toInt() == 1) {
                    var funName = ""
                    when (bytes[2].toUByte().toInt()) {
                        1 -> funName = ""
                        2 -> funName = "PRO"
                        3 -> funName = ""
                        4 -> funName = "PRO"
                        5 -> funName = ""
                        6 -> funName = ""
                        7 -> funName = "TC+"
                    }
                    // The packet may arrive off the main thread, and a Toast needs a Looper
                    // thread, so the Toast is posted to the main executor.
                    ContextCompat.getMainExecutor(context).execute {
                        Toast.makeText(context, "Função $funName habilitada com sucesso",Toast.LENGTH_LONG).show()
                    }
                }
                else {
                    ContextCompat.getMainExecutor(context).execute {
                        Toast.makeText(context, "Erro ao habilitar",Toast.LENGTH_LONG).show()
                    }
                }
            }
            0xb1 -> {
                if (bytes.size >= 3 && bytes[2] == 0x01.toByte()) {
                    // Vibrates for 50 ms at amplitude 100 (range 1..255), only when byte 2 is 1.
                    FragmentsScreen.vibrate.vibrate(VibrationEffect.createOneShot(50,100))
                }
            }
            else -> {}
        }
    }
    fun charToMap(bytes: ByteArray) {
        if (bytes.size < 14) return
        // The map index is the signed first byte and must be a valid index into map_colors.
        // Otherwise the whole packet is ignored and nothing changes.
        if (bytes[0].toInt() !in MainBluetoothActivity.map_colors.indices) return
        Preferences.config.actMapValue = bytes[0].toInt()
        Preferences.config.mapColor = MainBluetoothActivity.map_colors[Preferences.config.actMapValue]
        // Bytes 1..13 fill actMapArray[0..12], which is why at least 14 bytes are required.
        for (i in 0..12) {
            Preferences.config.actMapArray[i] = bytes[i + 1].toInt()
        }
        val bc = Intent("service.to.fragment.transfer")
        bc.putExtra("newMap", true)
        context.sendBroadcast(bc)
    }

    fun charToInfo(bytes: ByteArray) {
        if (bytes.size < 15) return
        // Bytes 0..7 are read as a big-endian signed long and stored as decimal text. Byte 8 is
        // skipped.
        Preferences.userInfo.serialNumber = ByteBuffer.wrap(bytes.copyOfRange(0, 8)).long.toString()
        // The password is the last five characters of the decimal serial. A serial of 123456789
        // gives "56789".
        Preferences.userInfo.correctPassword = Preferences.userInfo.serialNumber.takeLast(5)
        // wrap with an offset sets the position to 9, so the int comes from bytes 9..12,
        // big-endian.
        val firmware = ByteBuffer.wrap(bytes, 9, 4).int
        Preferences.userInfo.firmwareVersion =
            (firmware / 1000000).toString() + "." + (firmware / 1000 % 1000).toString() + "." + (firmware % 1000).toString()
        Preferences.userInfo.firmwareVersionInt = firmware
        // Board letters start at 1 = 'A', so byte 14 = 2 gives "B".
        Preferences.userInfo.boardVersion = ('A' + bytes[14].toInt() - 1).toString()
        Log.i(TAG, "SN: "+Preferences.userInfo.serialNumber+" Senha: "+Preferences.userInfo.correctPassword+" FW: "+Preferences.userInfo.firmwareVersion+" PCB: "+Preferences.userInfo.boardVersion)
        // Runs only after all the info fields above are written. The canStartApp broadcast follows
        // it.
        OTA.checkForUpdate()
        val bc = Intent("to.main.transfer")
        bc.putExtra("canStartApp", true)
        context.sendBroadcast(bc)
    }

    private fun unzipConfigDevice(bytes: ByteArray) {
        if (bytes.size < 20) return
        // Byte 0 is the config type. Bytes 7..11 and 16 are not read here.
        Preferences.config.protectedMode = bytes[1] != 0.toByte()
        Preferences.config.kickdownDelete = bytes[2] != 0.toByte()
        Preferences.config.kickdownPercent = bytes[3].toInt()
        Preferences.config.cambioAutomatico = bytes[4] != 0.toByte()
        Preferences.config.torqueLimitEnable = bytes[5] != 0.toByte()
        Preferences.config.torqueLimit = bytes[6].toInt()
        Preferences.config.brakeMode = bytes[12].toInt()
        Preferences.config.disableButton = bytes[13].toInt()
        // A big-endian unsigned 16-bit value: 0x01, 0x2C gives 300.
        Preferences.config.protectKey = bytes[14].toUByte().toInt() * 256 + bytes[15].toUByte().toInt()
        // Byte 17 is a bit field: bit 0 tcplus, bit 1 secondparameters, bit 2 mapedit.
        LicensesManager.hwLicenses.tcplus = (bytes[17].toInt() and 0b00000001) == 0b00000001
        LicensesManager.hwLicenses.secondparameters = (bytes[17].toInt() and 0b00000010) == 0b00000010
        LicensesManager.hwLicenses.mapedit = (bytes[17].toInt() and 0b00000100) == 0b00000100
        Preferences.config.calibStatus = bytes[18].toInt()
        Preferences.config.commISO = bytes[19].toInt()
        // These three licences are set true on every device-config packet, whatever the bytes
        // hold.
        LicensesManager.hwLicenses.antitheft = true
        LicensesManager.hwLicenses.cruise = true
        LicensesManager.hwLicenses.kickdown = true
        // charToConfig also sends newConfig after this, so a device-config packet produces two
        // broadcasts.
        val bc = Intent("service.to.fragment.transfer")
        bc.putExtra("newConfig", true)
        context.sendBroadcast(bc)
    }

    private fun unzipConfigCruise(bytes: ByteArray) {
        if (bytes.size < 7) return
        Preferences.config.accelCruise = bytes[1].toInt()
        Preferences.config.biasPos = bytes[2].toInt()
        // Speeds are read unsigned, giving 0..255.
        MainBluetoothActivity.Pilot.cruiseTargetSpeed = bytes[3].toUByte().toInt()
        MainBluetoothActivity.Pilot.limitTargetSpeed = bytes[4].toUByte().toInt()
        MainBluetoothActivity.Pilot.cruiseEnabled = bytes[5] != 0.toByte()
        MainBluetoothActivity.Pilot.limitEnabled = bytes[6] != 0.toByte()
    }

    private fun unzipConfigLed(bytes: ByteArray) {
        if (bytes.size < 6) return
        Preferences.config.ledBright = bytes[1].toInt()
        // Bytes 2..4 form a big-endian 24-bit value: 0xFF, 0x80, 0x00 gives 16711680 + 32768 =
        // 16744448.
        Preferences.config.ledColor = (bytes[2].toUByte().toInt() * 65536 + bytes[3].toUByte().toInt() * 256 + bytes[4].toUByte().toInt())
        Preferences.config.ledMode = bytes[5].toInt()
    }
    fun charToConfig(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        when (bytes[0].toUByte().toInt()) {
            1 -> unzipConfigDevice(bytes)
            2 -> unzipConfigCruise(bytes)
            3 -> unzipConfigLed(bytes)
            else -> {}
        }

        // This broadcast is sent even for unknown types and for packets a decoder rejected as too
        // short.
        val bc = Intent("service.to.fragment.transfer")
        bc.putExtra("newConfig", true)
        context.sendBroadcast(bc)
    }

    fun unzipRealtime01(bytes: ByteArray) {
        // Layout by index: RPM 1-2, speed 3, unused 4-5, TPS 6, unused 7, temp 8, intake air 9,
        // brake 10, short term 11, long term 12, MAF 13-14, lambda 15, lambda target 16, intake
        // pressure 17. Index 17 is the last one read, hence the 18-byte minimum.
        if (bytes.size < 18) return
        var offset = 1
        // Two-byte fields are big-endian signed shorts read at offset. Single bytes are signed,
        // except speed, which is read unsigned.
        VehicleParams.setValueFiltered(VehicleParams.PID_RPM, ByteBuffer.wrap(bytes, offset, 2).short.toDouble(), 0.0, 10000.0, 0.8)
        offset += 2
        VehicleParams.setValueFiltered(VehicleParams.PID_SPEED, bytes[offset].toUByte().toDouble(), 0.0, 200.0, 0.8)
        offset += 1
        offset += 2 //bytes 4 e 5 não usados
        VehicleParams.setValueFiltered(VehicleParams.PID_TPS, bytes[offset].toDouble(), 0.0, 100.0, 0.8)
        offset += 1
        offset += 1 //byte 7 não usado
        VehicleParams.setValueFiltered(VehicleParams.PID_TEMP, bytes[offset].toDouble(), -40.0, 180.0, 0.8)
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_INTAKE_AIR, bytes[offset].toDouble(), -40.0, 180.0, 0.8)
        offset += 1
        // Brake is the only field stored through setValue, with no range or factor arguments.
        VehicleParams.setValue(VehicleParams.PID_BRAKE, bytes[offset].toDouble())
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_SHORT_TERM, bytes[offset].toDouble(), 70.0, 130.0, 0.8)
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_LONG_TERM, bytes[offset].toDouble(), 70.0, 130.0, 0.8)
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_MAF, ByteBuffer.wrap(bytes, offset, 2).short.toDouble(), 0.0, 200.0, 0.8)
        offset += 2
        // The raw byte is divided by 100, so 98 is stored as 0.98.
        VehicleParams.setValueFiltered(VehicleParams.PID_LAMBDA, bytes[offset].toDouble()/100, 0.0, 200.0, 0.8)
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_LAMBDA_TGT, bytes[offset].toDouble(), 0.0, 200.0, 0.8)
        offset += 1
        VehicleParams.setValueFiltered(VehicleParams.PID_INTAKE_PRES, bytes[offset].toDouble(), 0.0, 200.0, 0.8)
    }

    fun charToRealtime(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // Only type 0x01 is decoded, and every other realtime type is ignored.
        when (bytes[0]) {
            0x01.toByte() -> unzipRealtime01(bytes)
            else -> {}
        }
    }
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic?) {
        bleQueueARM.add(BLEQueueObject(QUEUE_TYPE_READCHARACTERISTIC,characteristic, ByteArray(0)))
        handleBluetoothQueue()
    }

    /**
     * Uses descriptors[0], which throws if the characteristic has no descriptors.
     */
    fun readDescriptor(characteristic: BluetoothGattCharacteristic) {
        //Usa o primeiro descriptor da caracteristica
        val descriptor = characteristic.descriptors[0]
        bleQueueARM.add(BLEQueueObject(QUEUE_TYPE_READDESCRIPTOR, descriptor, byteArrayOf()))
        handleBluetoothQueue()
    }

    fun writeDescriptor(characteristic: BluetoothGattCharacteristic, byte: ByteArray) {
        //Usa o primeiro descriptor da caracteristica
        val descriptor = characteristic.descriptors[0]
        // Unlike characteristic writes, the value is stored on the descriptor when the entry is
        // queued, and handleBluetoothQueue sends whatever the descriptor holds at dispatch. A
        // second queued write to the same descriptor therefore replaces the value of the first
        // one.
        descriptor.value = byte
        bleQueueARM.add(BLEQueueObject(QUEUE_TYPE_WRITEDESCRIPTOR, descriptor, byteArrayOf()))
        handleBluetoothQueue()
    }

}

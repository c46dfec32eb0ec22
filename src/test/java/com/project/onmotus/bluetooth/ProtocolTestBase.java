/*
 * Gives each protocol test a fresh application context, a new VehicleParams and a shadow GATT
 * whose write callback records every written characteristic value into written. sent calls
 * MyBLE.requestBLE and returns what that one call wrote, so tests can compare exact bytes.
 * broadcasts counts the sent Intents that carry a given boolean extra set to true.
 */
package com.project.onmotus.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.project.onmotus.throttleup.AppTestBase;
import com.project.onmotus.throttleup.VehicleParams;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Decoders are fed as the board's notifications are; requests are read back from the GATT. */
public abstract class ProtocolTestBase extends AppTestBase {

    protected Context context;
    /**
     * The list is static and shared by every test, so setUpProtocol clears it before each one.
     */
    protected static final List<byte[]> written = new ArrayList<>();

    @Before
    public void setUpProtocol() {
        context = RuntimeEnvironment.getApplication();
        written.clear();
        new VehicleParams();
        MyBLE.mBluetoothGatt = ShadowBluetoothGatt.newInstance(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        shadowOf(MyBLE.mBluetoothGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Robolectric's shadow GATT calls this on each write, so written gains one entry
                // per characteristic write.
                written.add(c.getValue());
            }
        });
    }

    /**
     * Returns a writable characteristic inside its own service, both with random UUIDs, for the
     * test to hand to the decoder under test.
     */
    protected static BluetoothGattCharacteristic writable() {
        BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(c);
        return c;
    }

    /** What one request wrote, or null when it wrote nothing. */
    protected static byte[] sent(int type, byte[] data) {
        int before = written.size();
        MyBLE.requestBLE(type, data);
        // The size comparison tells "nothing written" apart from "written". When one request
        // writes more than once, only the last value is returned.
        return written.size() == before ? null : written.get(written.size() - 1);
    }

    int broadcasts(String extra) {
        int n = 0;
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // This counts every broadcast sent during the test, so a count that stays at 1 after a
        // second frame shows the second frame did not broadcast.
        for (Intent i : sent) if (i.getBooleanExtra(extra, false)) n++;
        return n;
    }
}

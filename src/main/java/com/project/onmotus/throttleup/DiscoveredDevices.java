/*
 * Lists every BLE device the batch scan reports, one row per address, and returns the tapped one
 * to the caller as the activity result. onCreate wires the list and starts the scan. The scan
 * callback appends to devNames, devAddresses and the adapter in step. onDestroy stops the scan
 * with the same callback object. The three lists must stay index-aligned, because the tapped row's
 * position is used to read both the name and the address lists.
 */
package com.project.onmotus.throttleup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Lista os dispositivos BLE encontrados no scan. O toque em um deles devolve "btDevName" e
 * "btDevAddress" para MainBluetoothActivity.onActivityResult; voltar não devolve nenhum.
 */
public class DiscoveredDevices extends AppCompatActivity {

    /**
     * Index i here, in devAddresses and in the adapter rows all describe the same device. A device
     * with no name is stored as an empty string, so the indices never drift apart.
     */
    List<String> devNames = new ArrayList<>();
    List<String> devAddresses = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovered_devices);

        ListView list = findViewById(R.id.discoveredDevices_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The position comes from the adapter. It is valid in devNames and devAddresses only
        // because the callback appends to all three in the same order and never removes anything.
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("btDevName", devNames.get(position));
            result.putExtra("btDevAddress", devAddresses.get(position));
            setResult(RESULT_OK, result);
            finish();
        });

        // Mesmo scan do MyBLE: resultados em lote a cada segundo
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(1000)
                .build();
        // A null filter list reports every device in range. The callback must be the same instance
        // later passed to stopScan, which is why it is kept in a field.
        BluetoothLeScannerCompat.getScanner().startScan(null, settings, mScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping with the identical callback object ends the batch reports, so nothing touches
        // the adapter after the activity is gone.
        BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            for (ScanResult r : results) {
                // Devices are identified by address, not by name, since several devices may share
                // a name or have none.
                String address = r.getDevice().getAddress();
                // cada dispositivo aparece uma vez só
                if (devAddresses.contains(address)) continue;
                String name = r.getDevice().getName() != null ? r.getDevice().getName() : "";
                devNames.add(name);
                devAddresses.add(address);
                adapter.add(name + "\n" + address);
            }
        }
    };
}

package app.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import java.util.List;

/**
 * Scan callback that filters and reports nearby matching BLE devices.
 */
public final class BleScanCallback extends ScanCallback {

    public final BleManager manager;

    public BleScanCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null || result.getDevice() == null) return;

        // Use scan record device name first, fall back to device name only if no scan record name
        String deviceName = null;
        var record = result.getScanRecord();
        if (record != null) {
            try {
                // The advertised name wins. A null here falls through to the cached device name.
                deviceName = record.getDeviceName();
            } catch (Exception ignored) {}
        }
        if (deviceName == null) {
            try {
                // The cached name needs connect permission on Android 12+. Without it, a device is
                // kept only if its scan record carries a name.
                if (manager.hasConnectPermission()) {
                    deviceName = result.getDevice().getName();
                }
            } catch (SecurityException e) {}
        }

        // Filter: only show devices with the expected name prefix
        if (deviceName == null || !deviceName.startsWith("Prazi")) return;

        String deviceAddress = result.getDevice().getAddress();

        Intent intent = new Intent("com.talterel.ppa.action.UPDATE_DEVICE_LIST");
        intent.putExtra("name", deviceName);
        intent.putExtra("address", deviceAddress);
        broadcast.BroadcastHub.getInstance(manager.context).sendBroadcast(intent);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (var result : results) {
            // Batched results take the single-result path. onScanResult does not read
            // callbackType.
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Every failure clears the flag, so stopScan() will not try to stop a scan that never
        // started.
        manager.scanning = false;
    }
}

/*
 * Performs one action per run, chosen by mode: modes 0 to 4 write a fixed AT command string as
 * bytes through the BleManager, and any other mode starts a Bluetooth LE scan. The scan path works
 * directly on BleManager's public state. It reads scanning, context and adapter, and writes
 * scanner and scanning, so scan results go to the manager's scanCallback. A scan starts only when
 * none is flagged as running, Bluetooth is on, scan permission is held and system location is on.
 */
package app.callbacks;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import app.ble.BleManager;

/**
 * Sends a PIO command through {@link BleManager} (modes 0 to 4) or starts a BLE scan (any other mode).
 */
public final class BleScanRunnable implements Runnable {

    public final int mode;
    public final BleManager bleHelper;

    /**
     * Creates a BleScanRunnable.
     */
    public BleScanRunnable(BleManager bleHelper, int mode) {
        this.mode = mode;
        this.bleHelper = bleHelper;
    }

    /**
     * Runs the Runnable.
     */
    @Override
    public final void run() {
        // Modes 0 and 2 send the same string, as do modes 1 and 4; each command case returns right
        // after the write.
        switch (mode) {
            case 0:
                bleHelper.sendData("AT+PIO21\r\n".getBytes());

                return;
            case 1:
                bleHelper.sendData("AT+PIO31\r\n".getBytes());

                return;
            case 2:
                bleHelper.sendData("AT+PIO21\r\n".getBytes());

                return;
            case 3:
                bleHelper.sendData("AT+PIO20\r\n".getBytes());

                return;
            case 4:
                bleHelper.sendData("AT+PIO31\r\n".getBytes());

                return;
            default:
                // Each failed check below simply ends the run, leaving scanning false and no
                // scanner requested.
                if (!bleHelper.scanning) {
                    if (!bleHelper.isBluetoothEnabled() || !bleHelper.hasScanPermission()) {
                        return;
                    }
                    Context context = bleHelper.context;
                    LocationManager locationManager =
                            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // A missing LocationManager counts as location off, so no scan starts.
                    boolean locationEnabled = locationManager != null;
                    if (locationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            locationEnabled = locationManager.isLocationEnabled();
                        } else {
                            // Starting from LOCATION_MODE_OFF means a setting that cannot be read,
                            // whose exception is swallowed, also counts as off.
                            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
                            try {
                                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                                    Settings.Secure.LOCATION_MODE);
                            } catch (Settings.SettingNotFoundException e) {
                            }
                            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                        }
                        if (locationEnabled) {
                            bleHelper.scanner = bleHelper.adapter.getBluetoothLeScanner();
                            if (bleHelper.scanner != null) {
                                try {
                                    // scanning is raised before startScan and lowered again if the
                                    // call throws SecurityException; the null filter list passes
                                    // every result to scanCallback.
                                    bleHelper.scanning = true;
                                    ScanSettings settings = new ScanSettings.Builder()
                                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                            .build();
                                    bleHelper.scanner.startScan(null, settings, bleHelper.scanCallback);
                                } catch (SecurityException e) {
                                    bleHelper.scanning = false;
                                }
                            }
                        }
                    }
                }
        }
    }
}

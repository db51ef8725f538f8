/*
 * Owns the app's single BLE link: it keeps scan state for BleScanCallback, connects with
 * BleGattCallback as the GATT callback, and pushes bytes to one characteristic of a fixed service.
 * Writes go one at a time. A request leaves writeQueue only while writeBusy is false, and
 * writeBusy stays set until the callback's onCharacteristicWrite clears it and calls
 * processWriteQueue again; disconnect empties the queue and resets the flag. It also formats
 * locations as NMEA GGA and RMC sentences with XOR checksums, using UTC formatters and one reused
 * StringBuilder, and registers a receiver for location broadcasts when it is constructed.
 */
package app.ble;

import compat.PermissionHelper;

import compat.IntentExtras;

import app.callbacks.ActivityReceiver;
import app.callbacks.DispatchRunnable;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager for BLE scanning, connection, and data transmission.
 * <p>
 * Builds NMEA sentences and writes data to the connected BLE device
 * via GATT characteristic writes.
 */
public final class BleManager {

    public final Context context;
    public final BluetoothAdapter adapter;

    /**
     * The service that holds the written characteristic; CHAR_UUID names the characteristic that
     * sendData targets.
     */
    private static final String SERVICE_UUID =
            "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHAR_UUID =
            "0000fff3-0000-1000-8000-00805f9b34fb";

    public BluetoothLeScanner scanner;
    public volatile String deviceName;
    public volatile String deviceAddress;
    public boolean scanning = false;
    public BluetoothGatt gatt;
    public final LinkedBlockingQueue<WriteRequest> writeQueue = new LinkedBlockingQueue<>();
    /**
     * Enforces one GATT write in flight. It is true from submission until onCharacteristicWrite,
     * and is false again if submission fails, if the service or characteristic is missing, or if
     * the link is torn down.
     */
    public final AtomicBoolean writeBusy = new AtomicBoolean(false);
    public volatile int mtu = 23; // default MTU, updated on onMtuChanged callback

    // --- Singleton ---
    public static BleManager instance;

    public final SimpleDateFormat timeFormat;
    public final SimpleDateFormat dateFormat;
    public final StringBuilder sentenceBuilder = new StringBuilder(256);
    public final HandlerThread writeThread;
    public final Handler writeHandler;
    public volatile Location lastLocation = null;

    // Pre-allocated location at zero coordinates
    public final Location zeroLocation;

    public volatile boolean active = true;

    public final ActivityReceiver locationReceiver = new ActivityReceiver(3, this);

    public final BleGattCallback gattCallback = new BleGattCallback(this);
    public final BleScanCallback scanCallback = new BleScanCallback(this);

    public synchronized static BleManager getInstance() {
        return instance;
    }

    // --- Constructor ---
    public BleManager(Context context) {
        // Keeps the application context, so this long-lived object does not hold on to whichever
        // component created it.
        this.context = context.getApplicationContext();
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // adapter is null when no BluetoothManager is available; isBluetoothEnabled checks for
        // that before connect uses the adapter.
        this.adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        // Initialize time formatters
        this.timeFormat = new SimpleDateFormat("HHmmss.00", java.util.Locale.US);
        this.dateFormat = new SimpleDateFormat("ddMMyy", java.util.Locale.US);

        // NMEA times and dates are UTC, so both formatters ignore the device time zone. The
        // literal .00 in the time pattern turns 13:05:09 into 130509.00.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Initialize write thread for async BLE writes
        writeThread = new HandlerThread("BleWriteThread");
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started. Posted DispatchRunnables then run on this one background thread in posting
        // order.
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        // Pre-allocate a location at latitude, longitude and altitude zero
        zeroLocation = new Location("default");
        zeroLocation.setLatitude(0.0);
        zeroLocation.setLongitude(0.0);
        zeroLocation.setAltitude(0.0);

        // From construction onward, location broadcasts reach locationReceiver.
        broadcast.BroadcastHub.getInstance(this.context)
                .registerReceiver(locationReceiver,
                        new IntentFilter("com.talterel.ppa.action.LOCATION_BROADCAST"));
    }


    // --- Connection management ---

    /**
     * Connect to a BLE device by its MAC address.
     */
    @android.annotation.SuppressLint("MissingPermission")
    public void connect(String address) {
        // Returns silently when Bluetooth is off or connect permission is missing, so callers get
        // no error.
        if (!isBluetoothEnabled() || !hasConnectPermission()) return;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // autoConnect is false, so this is a direct connection attempt. gatt is set now and
            // set again in onConnectionStateChange once connected. Exceptions, such as an invalid
            // address string, are swallowed and leave gatt unchanged.
            gatt = device.connectGatt(context, false, gattCallback);
        } catch (Exception ignored) {}
    }

    /**
     * Disconnect from the currently connected BLE device and clear write queue.
     */
    @android.annotation.SuppressLint("MissingPermission")
    public void disconnect() {
        // Does nothing when no handle is held, so a repeat call sends no second stop broadcast.
        if (gatt != null) {
            try {
                if (hasConnectPermission()) {
                    gatt.disconnect();
                    gatt.close();
                }
            } catch (SecurityException ignored) {
            } finally {
                // Runs even without permission or after a SecurityException, so whenever a handle
                // was held, the queue, the busy flag and the handle are reset and listeners are
                // told the link stopped.
                writeQueue.clear();
                writeBusy.set(false);
                gatt = null;
                broadcast.BroadcastHub.getInstance(context).sendBroadcast(new Intent("com.talterel.ppa.action.STOP_CONNECT"));
            }
        }
    }

    // --- NMEA sentence builders ---

    /**
     * XOR checksum of an NMEA sentence body, as two hex digits.
     */
    public static String checksum(String sentence) {
        int result = 0;
        // XOR of every character. For example, the body AB gives 0x41 ^ 0x42 = 0x03, returned as
        // 03. Callers pass the text between $ and *.
        for (char c : sentence.toCharArray()) result ^= c;
        return String.format(Locale.US, "%02X", result);
    }

    public static String formatCoordinate(double value, boolean isLongitude) {
        double absValue = Math.abs(value);
        // Converts decimal degrees to NMEA ddmm.mmmm. For example, 12.5 gives 12 degrees and 30.0
        // minutes, so 1230.0. The sign is dropped and carried by the direction character instead.
        double degrees = (int) absValue;
        double minutes = (absValue - degrees) * 60.0;
        double result = degrees * 100.0 + minutes;
        // Zero-padded widths give latitude two degree digits and longitude three, so 1230.0
        // becomes 1230.0000 or 01230.0000.
        String format = isLongitude ? "%010.4f" : "%09.4f";
        return String.format(Locale.US, format, result);
    }

    /**
     * Builds a $GNGGA NMEA sentence for the given location.
     */
    public String buildGgaSentence(String utcTime, Location location, char latDir, char lonDir) {
        int satellites = 8;
        BaseBundle extras = location.getExtras();
        if (extras != null) {
            // The satellite count comes from the satellites extra when present, defaulting to 8,
            // and is printed as two digits, so 5 becomes 05.
            satellites = extras.getInt("satellites", 8);
        }
        StringBuilder sb = sentenceBuilder;
        // Each call clears and refills the shared sentenceBuilder. The returned String is a
        // separate copy, so the next build does not change it.
        sb.setLength(0);
        sb.append("$GNGGA,");
        sb.append(utcTime).append(',');
        sb.append(formatCoordinate(location.getLatitude(), false));
        sb.append(',').append(latDir).append(',');
        sb.append(formatCoordinate(location.getLongitude(), true));
        sb.append(',').append(lonDir).append(',');
        sb.append("1,"); // fix type
        sb.append(String.format(Locale.US, "%02d", satellites));
        sb.append(",0.9,");                          // HDOP
        sb.append(String.format(Locale.US, "%.1f", location.getAltitude()));
        sb.append(",M,0.0,M,,");                    // altitude unit, geoid separation, DGPS fields
        // The checksum covers everything after the leading $ and before the *, so it is computed
        // before the * is appended.
        String sentence = sb.substring(1);
        String cs = checksum(sentence);
        sb.append('*').append(cs);
        return sb.toString();
    }

    /**
     * Builds a $GNRMC NMEA sentence for the given location.
     */
    public String buildRmcSentence(String utcTime, double lat, char latDir, double lon, char lonDir, String utcDate) {
        StringBuilder sb = sentenceBuilder;
        sb.setLength(0);
        sb.append("$GNRMC,");
        // Status A marks the fix as valid; speed and track are fixed at zero.
        sb.append(utcTime).append(",A,");            // valid status
        sb.append(formatCoordinate(lat, false));
        sb.append(',').append(latDir).append(',');
        sb.append(formatCoordinate(lon, true));
        sb.append(',').append(lonDir).append(',');
        sb.append("0.0,0.0,"); // speed, track
        sb.append(utcDate);
        // Empty magnetic variation and direction fields, then mode A.
        sb.append(",,,A");
        String sentence = sb.substring(1);
        String cs = checksum(sentence);
        sb.append('*').append(cs);
        return sb.toString();
    }

    // --- Write operations ---

    /**
     * Writes raw bytes to the default BLE characteristic, queued asynchronously.
     * Skipped if GATT is null or payload is empty.
     */
    @android.annotation.SuppressLint("MissingPermission")
    public void sendData(byte[] data) {
        // Drops the data when no handle is held or the payload is empty. Otherwise it hands the
        // bytes and the target characteristic UUID to a DispatchRunnable on the write thread, so
        // the caller never blocks on the GATT write.
        if (gatt == null || data == null || data.length == 0) return;
        writeHandler.post(new DispatchRunnable(this, data, CHAR_UUID, 3));
    }

    // --- Helpers ---

    public boolean hasConnectPermission() {
        // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || PermissionHelper.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasScanPermission() {
        // Fine location is required on every version; Android 12 and later also need
        // BLUETOOTH_SCAN.
        boolean location = PermissionHelper.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scan = PermissionHelper.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
            return scan && location;
        }
        return location;
    }

    @android.annotation.SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @android.annotation.SuppressLint("MissingPermission")
    public void stopScan() {
        // Only acts while a scan is marked as running.
        if (scanning && scanner != null) {
            try {
                if (hasScanPermission()) {
                    scanner.stopScan(scanCallback);
                }
            } catch (SecurityException ignored) {
            } finally {
                // scanning is cleared even if the stop call is skipped for missing permission or
                // throws.
                scanning = false;
            }
        }
    }

    /**
     * Process the next item in the write queue.
     * Only one write at a time — BLE GATT requires this.
     */
    @android.annotation.SuppressLint("MissingPermission")
    public void processWriteQueue() {
        // Returns at once while a write is in flight; onCharacteristicWrite calls back here when
        // that write finishes.
        if (writeBusy.get() || writeQueue.isEmpty()) return;
        // The request is removed here. If the handle, permission, service or characteristic is
        // missing, or submission fails, that request is dropped rather than retried.
        WriteRequest request = writeQueue.poll();
        if (request == null || gatt == null || !hasConnectPermission()) return;
        BluetoothGattService service = gatt.getService(UUID.fromString(BleManager.SERVICE_UUID));
        if (service == null) {
            writeBusy.set(false);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(request.characteristicUuid()));
        if (characteristic == null) {
            writeBusy.set(false);
            return;
        }

        // Set before submitting, so a completion callback that arrives immediately finds the flag
        // set and clears it.
        writeBusy.set(true);
        boolean submitted = false;
        try {
            // Android 13 and later use the write call that takes the bytes directly and returns a
            // status code. Older versions store the value on the characteristic and use a write
            // without response.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                submitted = IntentExtras.writeCharacteristic(gatt, characteristic, request.data())
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic.setValue(request.data());
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                submitted = gatt.writeCharacteristic(characteristic);
            }
        } catch (SecurityException ignored) {
        }
        // A refused submission produces no write callback, so the flag must be cleared here or the
        // queue would stay blocked.
        if (!submitted) {
            writeBusy.set(false);
        }
    }
}

/*
 * Routes broadcasts to one of several screens or components, chosen by kind at construction, with
 * target cast to the type that kind expects. Kind 0 keeps MainActivity's device list, connection
 * status, beep, tracking flag and GPS label in step with BLE and location broadcasts. Kind 1
 * updates MapActivity's coordinate, altitude and stats views, recenters the map, draws live
 * points, and reloads the active track through GpxLoadTask on the activity's executor. Kind 2
 * queues a TrackManagerTask on TrackManagerActivity's executor, and kind 3 stores the newest
 * location in BleManager. A target of the wrong type fails with ClassCastException only when a
 * broadcast arrives.
 */
package app.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.service.GpsService;

import compat.IntentExtras;
import tasks.IndexedRunnable;
import devices.DeviceEntry;
import tracking.TrackingState;
import app.ble.BleManager;

import java.util.Locale;

public final class ActivityReceiver extends BroadcastReceiver {
    /**
     * Both fields are fixed at construction, so a single receiver instance always serves one kind
     * and one target.
     */
    public final int kind;
    public final Object target;

    public ActivityReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                MainActivity main = (MainActivity) this.target;
                // Broadcasts can still arrive while the activity is being torn down, so they are
                // dropped before any view is touched.
                if (main.isFinishing() || main.isDestroyed()) return;
                String action = intent.getAction();
                if ("com.talterel.ppa.action.UPDATE_DEVICE_LIST".equals(action)) {
                    String address = intent.getStringExtra("address");
                    String name = intent.getStringExtra("name");
                    // A result missing either extra is ignored entirely, including the reconnect
                    // check below.
                    if (address != null && name != null) {
                        boolean exists = false;
                        // This is a linear, case-sensitive check on the address, so a device
                        // reported twice gets only one row. The reconnect check below compares
                        // case-insensitively instead.
                        for (DeviceEntry device : main.scannedDevices) {
                            if (device.address.equals(address)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            // The list stays hidden until the first new device arrives.
                            if (main.deviceList.getVisibility() != View.VISIBLE) {
                                main.deviceList.setVisibility(View.VISIBLE);
                            }
                            DeviceEntry newDevice = new DeviceEntry();
                            newDevice.name = name;
                            newDevice.address = address;
                            main.scannedDevices.add(newDevice);
                            // The adapter is not told about list changes by itself, so it must be
                            // notified after adding to scannedDevices.
                            main.deviceAdapter.notifyDataSetChanged();
                        }
                        // This runs on every scan result for the remembered address, even one
                        // already listed. deviceConnected stops repeated connect calls once
                        // connected. A null lastDeviceAddress never matches.
                        if (address.equalsIgnoreCase(main.lastDeviceAddress) && !main.deviceConnected) {
                            main.updateStatusText(1);
                            BleManager.getInstance().connect(address);
                        }
                    }
                } else if ("com.talterel.ppa.action.CONNECTED_ONE_DEVICE".equals(action)) {
                    // The flag is set first so that later scan results for the same address fail
                    // the !deviceConnected check and do not call connect again.
                    main.deviceConnected = true;
                    BleManager.getInstance().stopScan();
                    main.updateStatusText(2);
                    main.deviceNameText.setText(main.lastDeviceAddress);
                    // The GPS sending service starts only if the GPS switch is already on at the
                    // moment of connection.
                    if (main.gpsSwitch.isChecked()) {
                        Intent gpsIntent = new Intent(main, GpsService.class);
                        gpsIntent.setAction("ACTION_START_GPS_SENDING");
                        main.startService(gpsIntent);
                    }
                } else if ("com.talterel.ppa.action.STOP_CONNECT".equals(action)) {
                    main.deviceConnected = false;
                    main.updateStatusText(0);
                    // With no remembered address (null or empty) this shows no_device; otherwise
                    // it shows device_disconnected.
                    main.deviceNameText.setText((main.lastDeviceAddress == null || main.lastDeviceAddress.isEmpty()) ? main.getString(R.string.no_device) : main.getString(R.string.device_disconnected));
                    // The follow-up runs 2000 ms later on the main looper rather than inline, with
                    // this receiver passed in.
                    new Handler(Looper.getMainLooper()).postDelayed(new IndexedRunnable(7, this), 2000L);
                } else if ("com.talterel.ppa.action.RECEIVE_MESSAGE_FROM_DEVICE".equals(action)) {
                    String message = intent.getStringExtra("message");
                    // Three conditions must all hold: the exact message "61", sound enabled, and a
                    // loaded sound (id not 0). The play arguments give full left and right volume,
                    // priority 0, no loop and normal rate.
                    if ("61".equals(message) && MainActivity.soundEnabled && MainActivity.beepSoundId != 0) {
                        MainActivity.soundPool.play(MainActivity.beepSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                } else if ("com.talterel.ppa.action.TRACKING_STATE_UPDATE".equals(action)) {
                    // From Android 13 the typed helper in IntentExtras is used; older versions use
                    // the untyped getter with a cast.
                    TrackingState state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getTrackingState(intent) : (TrackingState) intent.getSerializableExtra("extra_tracking_state");
                    if (state != null) {
                        // Any state other than IDLE, including PAUSED, counts as active. A missing
                        // state leaves the flag unchanged.
                        main.trackingActive = state != TrackingState.IDLE;
                    }
                } else if ("com.talterel.ppa.action.LOCATION_BROADCAST".equals(action)) {
                    Location location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getLocation(intent) : (Location) intent.getParcelableExtra("extra_location");
                    if (location != null) {
                        String provider = location.getProvider();
                        // The label turns green for GPS fixes and amber for network fixes. Other
                        // providers keep the current color, but their coordinates are still
                        // stored.
                        if (LocationManager.GPS_PROVIDER.equals(provider)) {
                            main.gpsSwitch.setTextColor(main.colorGreen);
                        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                            main.gpsSwitch.setTextColor(main.colorAmber);
                        }
                        main.latitude = location.getLatitude();
                        main.longitude = location.getLongitude();
                    }
                }
                return;
            case 1: {
                MapActivity map = (MapActivity) this.target;
                // A switch on a null String throws NullPointerException, so a null action returns
                // first.
                if (intent.getAction() == null) return;
                String mapAction = intent.getAction();
                switch (mapAction) {
                    case "com.talterel.ppa.action.LOCATION_BROADCAST": {
                        Location location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getLocation(intent) : (Location) intent.getParcelableExtra("extra_location");
                        if (location != null) {
                            // Location accuracy is in metres. Under 20 counts as good, and this
                            // single flag decides the altitude text, recentering and whether a
                            // live track point is drawn.
                            boolean goodAccuracy = location.getAccuracy() < 20.0f;
                            String latitudeText = formatCoordinate(location.getLatitude(), "N", "S");
                            map.latitudeView.setText(latitudeText);
                            String longitudeText = formatCoordinate(location.getLongitude(), "E", "W");
                            map.longitudeView.setText(longitudeText);
                            if (goodAccuracy) {
                                boolean imperial = map.preferences.prefs.getBoolean("use_imperial_units", false);
                                double altitude = location.getAltitude();
                                String unit = imperial ? "ft" : "m";
                                // Locale.US keeps a dot as the decimal separator. For example, 100
                                // m shows as "100.0m", or as "328.1ft" in imperial mode.
                                String formatted = String.format(Locale.US, "%.1f%s", imperial ? altitude * 3.28084 : altitude, unit);
                                map.altitudeView.setText(formatted);
                            } else {
                                map.altitudeView.setText("--");
                            }
                            // The latest fix is stored even when inaccurate, so that turning on
                            // auto-recenter in MapClickListener has a position to use.
                            map.lastLocation = location;
                            long currentTime = System.currentTimeMillis();
                            // Recentering happens at most every 5 s and only for accurate fixes.
                            // lastRecenterTime advances only when a recenter happens.
                            if (map.autoRecenter && goodAccuracy && currentTime - map.lastRecenterTime > 5000L) {
                                map.recenterMap(location);
                                map.lastRecenterTime = currentTime;
                            }
                            // Only accurate fixes taken while RECORDING reach the map; fixes taken
                            // while PAUSED or IDLE are shown in the text views but not drawn.
                            if (goodAccuracy && map.state == TrackingState.RECORDING) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                // the map expects shifted coordinates inside China
                                if (MapActivity.isInChina(latitude, longitude)) {
                                    // The conversion takes longitude first and returns longitude
                                    // at index 0 and latitude at index 1.
                                    double[] converted = MapActivity.wgs84ToGcj02(longitude, latitude);
                                    longitude = converted[0];
                                    latitude = converted[1];
                                }
                                // Locale.US stops a comma decimal from splitting the JavaScript
                                // arguments. %f gives six decimals with latitude first, for
                                // example addRealTimePoint(31.230000, 121.470000).
                                String javascript = String.format(Locale.US, "javascript:addRealTimePoint(%f, %f)", latitude, longitude);
                                map.mapView.evaluateJavascript(javascript, null);
                            }
                        }
                        break;
                    }
                    case "com.talterel.ppa.action.TRACKING_STATE_UPDATE": {
                        TrackingState state = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getTrackingState(intent) : (TrackingState) intent.getSerializableExtra("extra_tracking_state");
                        if (state != null) {
                            map.applyState(state);
                            // The track file is reloaded only for RECORDING or PAUSED with a
                            // non-empty path. Parsing runs on the executor (GpxLoadTask kind 0),
                            // which keeps file reading off the main thread.
                            if (state == TrackingState.RECORDING || state == TrackingState.PAUSED) {
                                String trackPath = intent.getStringExtra("extra_tracking_uri");
                                if (trackPath != null && !trackPath.isEmpty()) {
                                    GpxLoadTask task = new GpxLoadTask(map, trackPath, 0);
                                    map.executor.execute(task);
                                }
                            }
                        }
                        break;
                    }
                    case "com.talterel.ppa.action.STATS_UPDATE": {
                        // Missing extras count as 0.
                        float distance = intent.getFloatExtra("distance", 0.0f);
                        float avgSpeed = intent.getFloatExtra("avgSpeed", 0.0f);
                        map.updateStats(distance, avgSpeed);
                        break;
                    }
                }
                return;
            }
            case 2:
                if ("com.talterel.ppa.action.TRACKING_STATE_UPDATE".equals(intent.getAction())) {
                    TrackManagerActivity tracks = (TrackManagerActivity) this.target;
                    // Every tracking state change, whatever the state, queues one task on the
                    // activity's executor.
                    TrackManagerTask task = new TrackManagerTask(tracks, 5);
                    tracks.executor.execute(task);
                }
                return;
            case 3:
                BleManager ble = (BleManager) this.target;
                if ("com.talterel.ppa.action.LOCATION_BROADCAST".equals(intent.getAction())) {
                    Location location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? IntentExtras.getLocation(intent) : (Location) intent.getParcelableExtra("extra_location");
                    if (location != null) {
                        // Only non-null fixes from location broadcasts replace the stored one;
                        // other actions are ignored.
                        ble.lastLocation = location;
                    }
                }
                return;
            default:
                ((androidx.fragment.app.f) this.target).h();
                return;
        }
    }

    // absolute value with six decimals followed by the hemisphere letter
    private static String formatCoordinate(double value, String positive, String negative) {
        // Zero counts as positive. For example, -33.8688 with "N"/"S" gives "33.868800S", and 0.0
        // gives "0.000000N".
        String direction = value >= 0.0 ? positive : negative;
        return String.format(Locale.US, "%.6f%s", Math.abs(value), direction);
    }
}

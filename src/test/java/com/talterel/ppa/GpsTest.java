/*
 * Robolectric tests of the GPS switch and GpsService. They cover the permission prompt and
 * foreground start, the self-stop without permission, the switch colours by fix, the switch lock
 * while recording, and the NMEA stream sent to a connected device once a second until GPS is
 * switched off. deliver collects the service intents the app starts from the shadow application,
 * records each action in actions and hands them to one ServiceController. locate feeds a fix
 * through the shadow LocationManager and drains the service's location thread. The default time
 * zone is moved off UTC, so sentence times prove the UTC conversion.
 */
package com.talterel.ppa;

import static com.talterel.ppa.TestSupport.app;
import static com.talterel.ppa.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.service.GpsService;

import app.ble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final List<String> written = Collections.synchronizedList(new ArrayList<>());
    private final List<String> actions = new ArrayList<>();
    private ServiceController<GpsService> gps;
    private MainActivity main;
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // A zone away from UTC makes a local-time sentence differ from the expected UTC one.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Dropping the singleton gives each test a fresh BleManager.
        BleManager.instance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The remembered address is the device that the last test later connects to.
        TestSupport.prefs().edit().putString("last_device_address", ADDRESS).apply();
        main = TestSupport.startMain().get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        if (gps != null) gps.destroy();
        // The write thread is stopped so it does not outlive the test; this assumes a BleManager
        // was created.
        BleManager.instance.writeThread.quitSafely();
    }

    /** Hands the GpsService intents the app started to one service, as the system would. */
    static ServiceController<GpsService> deliver(ServiceController<GpsService> gps, List<String> actions) {
        Intent intent;
        // Other services the app started are skipped without being run.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (!GpsService.class.getName().equals(intent.getComponent().getClassName())) continue;
            actions.add(intent.getAction());
            // The first intent creates the service; later ones reuse it, as the system delivers
            // each command to the running instance.
            gps = gps == null ? Robolectric.buildService(GpsService.class, intent).create() : gps.withIntent(intent);
            // The growing list size serves as the start id.
            gps.startCommand(0, actions.size());
        }
        idle();
        return gps;
    }

    private GpsService deliver() {
        return (gps = deliver(gps, actions)).get();
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Sends touch events instead of calling performClick, so the switch's touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void locate(GpsService service, String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Altitude 100 shows up as the 100.0,M field of the GGA sentence checked below.
        location.setAltitude(100);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(service.locationManager).simulateLocation(location);
        // Listeners run on the service's location thread, so its looper is drained before the main
        // one.
        shadowOf(service.locationThread.getLooper()).idle();
        idle();
    }

    @Test
    public void switchAsksForPermissionThenStartsGpsInForeground() {
        shadowOf(app()).denyPermissions(FINE, COARSE);
        tap(main.gpsSwitch);
        assertTrue(TestSupport.texts(TestSupport.dialog().getWindow().getDecorView())
                .contains(main.getString(R.string.gps_permission_title)));
        TestSupport.tapDialog(android.R.id.button1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(129, request.requestCode);
        shadowOf(app()).grantPermissions(FINE, COARSE);
        // The same code 129 is passed back to simulate the user granting both permissions.
        main.onRequestPermissionsResult(129, request.requestedPermissions, new int[]{0, 0});
        GpsService service = deliver();
        assertTrue(main.gpsSwitch.isChecked());
        assertEquals(List.of("ACTION_START_GPS"), actions);
        assertEquals(main.getString(R.string.mod_gps_text_active), shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence("android.text").toString());
        LocationManager lm = service.locationManager;
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void withoutPermissionTheServiceStopsItself() {
        shadowOf(app()).denyPermissions(FINE, COARSE);
        gps = Robolectric.buildService(GpsService.class, new Intent("ACTION_START_GPS")).create().startCommand(0, 1);
        GpsService service = gps.get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.gpsActive);
        assertTrue(shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void providerColoursSwitchAndSwitchStaysOnWhileRecording() {
        tap(main.gpsSwitch);
        GpsService service = deliver();
        locate(service, "gps", 48.1, 11.5, 5);
        // A GPS fix with accuracy 5 turns the switch text green; a network fix with accuracy 40
        // turns it amber.
        assertEquals(main.colorGreen, main.gpsSwitch.getCurrentTextColor());
        locate(service, "network", 48.1, 11.5, 40);
        assertEquals(main.colorAmber, main.gpsSwitch.getCurrentTextColor());

        Robolectric.setupContentProvider(hoststub.MediaStoreProvider.class, "media");
        // Tracking is started directly on the service with start id 9, after a stub MediaStore
        // provider is registered.
        service.onStartCommand(new Intent("ACTION_START_TRACKING"), 0, 9);
        idle();
        tap(main.gpsSwitch);
        assertTrue(main.gpsSwitch.isChecked());
        // While recording, turning the switch off is refused: it stays checked, a toast explains
        // why, and no stop intent is sent.
        assertEquals(main.getString(R.string.tracking_stop_before_change), TestSupport.toast());
        deliver();
        assertFalse(actions.contains("ACTION_STOP_GPS"));
    }

    @Test
    public void connectedDeviceGetsGgaAndRmcEverySecondUntilSendingStops() {
        // A GATT service 0000fff0 with a write-without-response characteristic 0000fff3;
        // overriding setValue records each value.
        BluetoothGattService ble = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
        ble.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(new String(value));
                return super.setValue(value);
            }
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The service appears on the device only when a GATT connection is made to it.
        shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(g -> shadowOf(g).addDiscoverableService(ble));
        tap(main.gpsSwitch);
        GpsService service = deliver();
        locate(service, "gps", -33.5, -70.25, 5);
        TestSupport.advance(1000);
        // The connection completes one second after the fix and makes the app start GPS sending.
        shadowOf(BleManager.instance.gatt).notifyConnection(ADDRESS);
        idle();
        deliver();
        assertTrue(actions.contains("ACTION_START_GPS_SENDING"));

        Looper sender = service.senderThread.getLooper();
        Looper writer = BleManager.instance.writeThread.getLooper();
        SimpleDateFormat utc = new SimpleDateFormat("HHmmss.00", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time is taken before draining, so a send that crosses a second boundary still
        // matches one of the two values.
        String before = utc.format(System.currentTimeMillis());
        shadowOf(sender).idle();
        shadowOf(writer).idle();
        assertEquals(2, written.size());
        // "$GNGGA," is 7 characters, so 7 to 16 is the 9-character HHmmss.00 field.
        String time = written.get(0).substring(7, 16);
        assertTrue(time.equals(before) || time.equals(utc.format(System.currentTimeMillis())));
        // -33.5 is 33 degrees 30.0000 minutes south and -70.25 is 070 degrees 15.0000 minutes
        // west, in NMEA ddmm.mmmm and dddmm.mmmm form.
        assertSentence("$GNGGA," + time + ",3330.0000,S,07015.0000,W,1,08,0.9,100.0,M,0.0,M,,", written.get(0));
        assertTrue(written.get(1).startsWith("$GNRMC," + time + ",A,3330.0000,S,07015.0000,W,0.0,0.0,"));
        // The last five characters of a line are *XX and CR LF, so stripping them leaves the body
        // to checksum.
        assertSentence(written.get(1).substring(0, written.get(1).length() - 5), written.get(1));

        // One more second gives exactly one more pair.
        shadowOf(sender).idleFor(Duration.ofSeconds(1));
        shadowOf(writer).idle();
        assertEquals(4, written.size());
        assertTrue(written.get(2).startsWith("$GNGGA,"));

        tap(main.gpsSwitch);
        deliver();
        // With the switch off, three more seconds send nothing and gpsSender is cleared.
        shadowOf(sender).idleFor(Duration.ofSeconds(3));
        shadowOf(writer).idle();
        assertEquals(4, written.size());
        assertNull(service.gpsSender);
    }

    private static void assertSentence(String body, String line) {
        int sum = 0;
        // XOR of every character after the $; for example, body "$AB" gives 0x41 ^ 0x42 = 0x03 and
        // the line "$AB*03" with CR LF.
        for (char c : body.substring(1).toCharArray()) sum ^= c;
        assertEquals(body + String.format("*%02X\r\n", sum), line);
    }
}

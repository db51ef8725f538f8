/*
 * Runs MapActivity against a real GpsService created by Robolectric and checks the JavaScript it
 * sends to the map page and the figures shown under the map. Robolectric does not run Intents, so
 * after each tap that should reach the service, deliver() hands the started Intents to the shared
 * controller and keeps the service current. Location points are injected with GpsTest.locate after
 * advancing the clock, and settle() waits for the map's executor and then the main looper.
 * lastEvaluatedJavascript always holds only the newest script, so each assertion checks the most
 * recent map call.
 */
package com.talterel.ppa;

import static com.talterel.ppa.GpsTest.locate;
import static com.talterel.ppa.GpsTest.tap;
import static com.talterel.ppa.TestSupport.advance;
import static com.talterel.ppa.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;

import app.ble.BleManager;
import app.callbacks.MapDragBridge;
import tracking.TrackingState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.callbacks", "com.talterel.ppa.service"})
public class MapTest {
    // Collects actions that GpsTest.deliver records while passing started Intents to the service.
    private final List<String> actions = new ArrayList<>();
    private ServiceController<GpsService> gps;
    private GpsService service;
    private MainActivity main;
    private MapActivity map;
    private ShadowWebView web;

    @Before
    public void setUp() {
        // BleManager is a static singleton; clearing it gives each test a new manager and a new
        // write thread.
        BleManager.instance = null;
        Robolectric.setupContentProvider(hoststub.MediaStoreProvider.class, "media");
        main = TestSupport.startMain().get();
        tap(main.findViewById(R.id.btnMap));
        // With GPS off, the map button must not start MapActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(main.gpsSwitch);
        service = deliver();
    }

    @After
    public void tearDown() {
        gps.destroy();
        // Quits the BleManager write thread so it does not keep running after the test.
        BleManager.instance.writeThread.quitSafely();
    }

    private GpsService deliver() {
        // Stores the controller that GpsTest.deliver returns, so later calls and tearDown reuse
        // the same service.
        return (gps = GpsTest.deliver(gps, actions)).get();
    }

    private void openMap() throws Exception {
        advance(5000); // the instrumented wall clock starts near 0, the map's first recenter needs > 5 s
        tap(main.findViewById(R.id.btnMap));
        Intent intent = shadowOf(main).getNextStartedActivity();
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        web = shadowOf(map.mapView);
        deliver();
        // The page load is simulated by calling onPageFinished with the URL that was loaded; this
        // triggers the map's first drawing work.
        web.getWebViewClient().onPageFinished(map.mapView, web.getLastLoadedUrl());
        settle();
    }

    private void settle() throws Exception {
        map.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle();
    }

    private String js() {
        return web.getLastEvaluatedJavascript();
    }

    private void fix(double lat, double lon) {
        advance(2000);
        // Every point comes 2 s after the previous one, with accuracy 5 from the gps provider.
        locate(service, "gps", lat, lon, 5);
    }

    // Despite their names, these views show latitude, longitude and altitude, as the assertions
    // below show.
    private String text(int id) {
        return ((android.widget.TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsPositionAndDrivesRecording() throws Exception {
        openMap();
        assertEquals("file:///android_asset/map.html", web.getLastLoadedUrl());
        assertEquals("javascript:clearAllTracks()", js());
        fix(52.5, 13.4);
        assertEquals("52.500000N", text(R.id.text_view_time_map));
        assertEquals("13.400000E", text(R.id.text_view_avg_speed_map));
        // The altitude from the injected location is shown in metres with one decimal place.
        assertEquals("100.0m", text(R.id.text_view_heading_map));
        assertEquals("javascript:recenterMap(52.500000, 13.400000)", js());

        tap(map.startButton);
        assertEquals(View.GONE, map.startButton.getVisibility());
        deliver();
        assertEquals(TrackingState.RECORDING, service.trackingState);
        for (int i = 1; i <= 5; i++) {
            // Five points 0.001° of latitude apart, about 111 m each. Only the four steps after
            // start count: 4 × 111 m ≈ 445 m, shown as 0.45 km. 160.2 km/h equals 445 m over the
            // 10 s that the five 2-second advances add after start.
            fix(52.5 + i * 0.001, 13.4);
        }
        assertEquals("javascript:addRealTimePoint(52.505000, 13.400000)", js());
        assertEquals("Distance: 0.45 km", text(R.id.text_view_distance_map));
        assertEquals("Speed: 160.2 km/h", text(R.id.text_view_speed_map));

        tap(map.pauseButton);
        deliver();
        settle();
        assertEquals(TrackingState.PAUSED, service.trackingState);
        assertEquals(TrackingState.PAUSED, map.state);
        // When paused, the whole recorded track is redrawn, starting with the first point after
        // start.
        assertTrue(js(), js().startsWith("javascript:drawRealTimeTrack([[52.501,13.4],"));
        tap(map.pauseButton);
        deliver();
        assertEquals(TrackingState.RECORDING, service.trackingState);

        tap(map.stopButton);
        deliver();
        assertEquals(TrackingState.IDLE, service.trackingState);
        assertEquals(map.getString(R.string.msg_track_saved), TestSupport.toast());
        assertEquals(View.VISIBLE, map.startButton.getVisibility());
        assertEquals(View.GONE, map.stopButton.getVisibility());
        // After stopping, the altitude field shows "--".
        assertEquals("--", text(R.id.text_view_heading_map));
    }

    @Test
    public void recenterThrottledAndStoppedByDragImperialAltitudeAndDiscard() throws Exception {
        TestSupport.prefs().edit().putBoolean("use_imperial_units", true).apply();
        openMap();
        fix(40.0, -3.7);
        // Imperial units show 100 m as 328.1 ft.
        assertEquals("328.1ft", text(R.id.text_view_heading_map));
        assertEquals("javascript:recenterMap(40.000000, -3.700000)", js());
        // Points 2 s and 4 s after a recenter do not move the map; the gps point at 6 s does.
        fix(40.1, -3.7);
        advance(2000);
        // A network point with accuracy 20 updates the latitude text but clears the altitude and
        // does not recenter.
        locate(service, "network", 40.15, -3.7, 20);
        assertEquals("--", text(R.id.text_view_heading_map));
        assertEquals("40.150000N", text(R.id.text_view_time_map));
        assertEquals("javascript:recenterMap(40.000000, -3.700000)", js());
        fix(40.2, -3.7);
        assertEquals("javascript:recenterMap(40.200000, -3.700000)", js());

        ((MapDragBridge) web.getJavascriptInterface("AndroidBridge")).onMapDragged();
        idle();
        assertFalse(map.autoRecenter);
        advance(4000);
        fix(40.3, -3.7);
        assertEquals("javascript:recenterMap(40.200000, -3.700000)", js());
        tap(map.locateButton);
        assertTrue(map.autoRecenter);
        assertEquals("javascript:recenterMap(40.300000, -3.700000)", js());

        tap(map.startButton);
        deliver();
        fix(40.4, -3.7);
        tap(map.discardButton);
        deliver();
        assertEquals(TrackingState.IDLE, service.trackingState);
        assertEquals(View.VISIBLE, map.startButton.getVisibility());
        // Discarding leaves no saved track.
        assertTrue(new ConfigManager(map).loadTracks().isEmpty());
    }

    @Test
    public void pageLoadDrawsTracksShownOnMapInTheirColour() throws Exception {
        // Commands go straight to onStartCommand, recording three points; the middle one has
        // accuracy 50.
        service.onStartCommand(new Intent("ACTION_START_TRACKING"), 0, 10);
        fix(10.0, 20.0);
        advance(2000);
        locate(service, "gps", 10.5, 20.5, 50);
        fix(10.25, 20.25);
        service.onStartCommand(new Intent("ACTION_STOP_TRACKING"), 0, 11);
        ConfigManager config = new ConfigManager(main);
        List<Track> tracks = config.loadTracks();
        tracks.get(0).setShownOnMap(true);
        tracks.get(0).setColorIndex(2);
        // The second track has a different URI and is left with its default flags; only the track
        // marked shown on map is drawn.
        Track hidden = new Track(tracks.get(0).getFileUriString() + "?", "hidden.gpx");
        tracks.add(hidden);
        config.saveTracks(tracks);
        openMap();
        // Only the two accurate points appear; the accuracy-50 point is missing. Colour index 2
        // gives the colour string in the JSON.
        assertEquals("javascript:drawSingleTrack('{\"color\":\"#EA4335\",\"points\":[[10.0,20.0],[10.25,20.25]]}')", js());
    }
}

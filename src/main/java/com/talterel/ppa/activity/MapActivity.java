/*
 * Shows a map page in a WebView and mirrors a tracking session run by GpsService. Button taps go
 * to MapClickListener, with one index per button. Location, stats and state broadcasts arrive
 * through an ActivityReceiver that is registered only between onResume and onPause. applyState
 * switches which control buttons are visible, and updateStats formats distance and speed in the
 * unit system chosen in preferences. recenterMap calls the page's recenterMap function, first
 * shifting points inside the isInChina box with wgs84ToGcj02.
 */
package com.talterel.ppa.activity;

import app.callbacks.ActivityReceiver;
import app.callbacks.MapClickListener;
import app.callbacks.MapDragBridge;
import app.callbacks.MapPageClient;

import tracking.TrackingState;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import broadcast.BroadcastHub;

import com.talterel.ppa.R;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapActivity extends AppCompatActivity {

    public WebView mapView;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public ActivityReceiver trackingReceiver;
    public TextView distanceView, speedView, latitudeView, longitudeView, altitudeView;
    public TrackingState state = TrackingState.IDLE;
    public ConfigManager preferences;
    public ImageButton startButton, pauseButton, stopButton, discardButton, locateButton;
    public boolean autoRecenter = true;
    public Location lastLocation;
    public long lastRecenterTime = 0;

    /**
     * Tests a plain bounding box with inclusive bounds: latitude 18.1 to 53.6 and longitude 73.5
     * to 135.1. Example: (39.9, 116.4) gives true and (51.5, -0.1) gives false. The 0.0, 0.0
     * default used when no extras are passed also gives false.
     */
    public static boolean isInChina(double lat, double lng) {
        return lat >= 18.1 && lat <= 53.6 && lng >= 73.5 && lng <= 135.1;
    }

    /**
     * Takes longitude first and returns a two-element array in the same order, {lng, lat}. Points
     * outside the isInChina box come back unchanged in a new array. Inside it, each raw shift is
     * divided by an expression in a, ee and the latitude. For longitude that expression carries
     * cos(lat), so the same raw shift gives a larger change in degrees at higher latitudes.
     */
    public static double[] wgs84ToGcj02(double lng, double lat) {
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        if (!isInChina(lat, lng)) return new double[]{lng, lat};

        // Offsets are measured from (lat 35, lng 105). Both shifts are computed before scaling.
        double dlat = lat - 35.0;
        double dlng = lng - 105.0;

        double latShift = -100.0 + 2.0 * dlng + 3.0 * dlat + 0.2 * dlat * dlat + 0.1 * dlng * dlat + 0.2 * Math.sqrt(Math.abs(dlng)) + (20.0 * Math.sin(6.0 * dlng * Math.PI) + 20.0 * Math.sin(2.0 * dlng * Math.PI)) * 2.0 / 3.0 + (20.0 * Math.sin(dlat * Math.PI) + 40.0 * Math.sin(dlat / 3.0 * Math.PI)) * 2.0 / 3.0 + (160.0 * Math.sin(dlat / 12.0 * Math.PI) + 320 * Math.sin(dlat * Math.PI / 30.0)) * 2.0 / 3.0;
        double lngShift = 300.0 + dlng + 2.0 * dlat + 0.1 * dlng * dlng + 0.1 * dlng * dlat + 0.1 * Math.sqrt(Math.abs(dlng)) + (20.0 * Math.sin(6.0 * dlng * Math.PI) + 20.0 * Math.sin(2.0 * dlng * Math.PI)) * 2.0 / 3.0 + (20.0 * Math.sin(dlng * Math.PI) + 40.0 * Math.sin(dlng / 3.0 * Math.PI)) * 2.0 / 3.0 + (150.0 * Math.sin(dlng / 12.0 * Math.PI) + 300.0 * Math.sin(dlng / 30.0 * Math.PI)) * 2.0 / 3.0;

        double radlat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radlat);
        magic = 1 - ee * magic * magic;
        double sqrtmagic = Math.sqrt(magic);

        latShift = (latShift * 180.0) / ((a * (1 - ee)) / (magic * sqrtmagic) * Math.PI);
        lngShift = (lngShift * 180.0) / (a / sqrtmagic * Math.cos(radlat) * Math.PI);

        return new double[]{lng + lngShift, lat + latShift};
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Must exist before any stats arrive, since updateStats reads preferences.prefs directly.
        preferences = new ConfigManager(this);

        mapView = findViewById(R.id.map_view);

        View settingsButton = findViewById(R.id.btn_map_settings);
        // MapClickListener gets one index per control: 0 for settings, then 1 to 5 for start,
        // pause, stop, discard and locate. What each index does is decided inside the listener.
        settingsButton.setOnClickListener(new MapClickListener(this, 0));

        distanceView = findViewById(R.id.text_view_distance_map);
        speedView = findViewById(R.id.text_view_speed_map);
        latitudeView = findViewById(R.id.text_view_time_map);
        longitudeView = findViewById(R.id.text_view_avg_speed_map);
        altitudeView = findViewById(R.id.text_view_heading_map);

        startButton = findViewById(R.id.button_start_map);
        pauseButton = findViewById(R.id.button_pause_map);
        stopButton = findViewById(R.id.button_stop_map);
        discardButton = findViewById(R.id.button_lock_map);
        locateButton = findViewById(R.id.button_locate_map);

        startButton.setOnClickListener(new MapClickListener(this, 1));
        pauseButton.setOnClickListener(new MapClickListener(this, 2));
        stopButton.setOnClickListener(new MapClickListener(this, 3));
        discardButton.setOnClickListener(new MapClickListener(this, 4));
        locateButton.setOnClickListener(new MapClickListener(this, 5));


        // Created here but registered only in onResume, so no broadcast is handled before the
        // first resume or while paused.
        trackingReceiver = new ActivityReceiver(1, this);

        WebSettings webSettings = mapView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // The bridge is added before loadUrl so the page it loads can reach it as AndroidBridge,
        // because a WebView exposes a new JavaScript interface only from the next page load.
        mapView.addJavascriptInterface(new MapDragBridge(this), "AndroidBridge");
        Intent intent = getIntent();
        double lat = intent.getDoubleExtra("latitude", 0.0);
        double lng = intent.getDoubleExtra("longitude", 0.0);
        // The tile choice is fixed from the launch extras. With no extras both values are 0.0 and
        // the result is false.
        boolean useChinaTile = isInChina(lat, lng);

        mapView.setWebViewClient(new MapPageClient(this, lat, lng, useChinaTile));

        mapView.loadUrl("file:///android_asset/map.html");

        // Must run after the buttons are found, since applyState touches them. Only the start
        // button shows at first.
        applyState(TrackingState.IDLE);
        }

        @Override
        public final void onPause() {
            super.onPause();
            BroadcastHub.getInstance(this).unregisterReceiver(trackingReceiver);
        }

    @Override
    public final void onResume() {
            super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talterel.ppa.action.LOCATION_BROADCAST");
        filter.addAction("com.talterel.ppa.action.STATS_UPDATE");
        filter.addAction("com.talterel.ppa.action.TRACKING_STATE_UPDATE");

        // The receiver is registered before the status request below is sent, so any broadcast
        // sent in reply can be received.
        BroadcastHub.getInstance(this).registerReceiver(trackingReceiver, filter);

        Intent intent = new Intent(this, GpsService.class);
        intent.setAction("com.talterel.ppa.action.REQUEST_STATUS_UPDATE");
        startService(intent);

        // Reloads map.html on every resume, including the first one, which follows onCreate's
        // loadUrl.
        if (mapView != null) {
            mapView.reload();
        }
    }

    /**
     * Does nothing for a null location or a missing WebView. The converted array is read as {lng,
     * lat}, matching wgs84ToGcj02's order.
     */
    public final void recenterMap(Location location) {
            if (location == null || mapView == null) return;

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            if (isInChina(lat, lng)) {
                double[] converted = wgs84ToGcj02(lng, lat);
                lng = converted[0];
                lat = converted[1];
            }

        // Locale.US keeps the decimal point a dot; a comma-decimal locale would split each number
        // into two JavaScript arguments. %f prints six decimals, so latitude 51.5 and longitude
        // -0.1 become javascript:recenterMap(51.500000, -0.100000).
        String js = String.format(Locale.US, "javascript:recenterMap(%f, %f)", lat, lng);
            mapView.evaluateJavascript(js, null);
        }

    public final void sendGpsServiceAction(String action) {
        Intent intent = new Intent(this, GpsService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Stores the state, then sets button visibility. A state not matched by a case only updates
     * the field. The pause button shows the pause icon while recording and the play icon while
     * paused. The locate button is not changed here.
     */
    public final void applyState(TrackingState newState) {
        state = newState;

        switch (state) {
            case IDLE:
                startButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                discardButton.setVisibility(View.GONE);
                break;
            case RECORDING:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_pause);
                break;
            case PAUSED:
                startButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.ic_play);
                break;
        }
    }

    /**
     * Distance is shown with two decimals in km (×0.001) or miles (×0.000621371). Speed is shown
     * with one decimal in km/h (×3.6) or mph (×2.23694). use_imperial_units picks the system and
     * counts as false when unset. Example: 1500 m and 10 m/s give 1.50 km and 36.0 km/h, or 0.93
     * mi and 22.4 mph.
     */
    public final void updateStats(float distanceMeters, float speedMps) {

        boolean useImperial = preferences.prefs.getBoolean("use_imperial_units", false);

        float displayDistance;
        String distanceUnit;

        if (useImperial) {
            displayDistance = distanceMeters * 0.000621371f;
            distanceUnit = " mi";
        } else {
            displayDistance = distanceMeters * 0.001f;
            distanceUnit = " km";
        }

        // Both labels format with Locale.US, so the decimal separator stays a dot whatever the
        // device locale.
        String distanceString = getString(R.string.distance_format_map) + " " + String.format(Locale.US,"%.2f", displayDistance) + distanceUnit;
        distanceView.setText(distanceString);

        float displaySpeed;
        String speedUnit;
        if (useImperial) {
            displaySpeed = speedMps * 2.23694f;
            speedUnit = " mph";
        } else {
            displaySpeed = speedMps * 3.6f;
            speedUnit = " km/h";
        }
        String speedString = getString(R.string.speed_format_map) + " " + String.format(Locale.US,"%.1f", displaySpeed) + speedUnit;
        speedView.setText(speedString);
    }


}

package com.talterel.ppa;

import static com.talterel.ppa.TestSupport.advance;
import static com.talterel.ppa.TestSupport.app;
import static com.talterel.ppa.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;
import com.talterel.ppa.utils.GPXParser;
import com.talterel.ppa.utils.GpxPoint;

import status.TrackStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ServiceController<GpsService> gps;
    private GpsService service;
    private int startId;

    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A non-UTC default zone makes sure the file name and parsed times do not depend on the
        // machine's zone; the original is restored in tearDown.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
        Robolectric.setupContentProvider(hoststub.MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        gps = Robolectric.buildService(GpsService.class).create();
        service = gps.get();
        send("ACTION_START_GPS");
        send("ACTION_START_TRACKING");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        gps.destroy();
    }

    private void send(String action) {
        // Each command gets a new start id, incremented before use, as a running service would.
        gps.withIntent(new Intent(action)).startCommand(0, ++startId);
        idle();
    }

    private void point(double lat, float accuracy) {
        advance(2000);
        // Longitude is always 7.0, so only latitude and accuracy vary between points.
        GpsTest.locate(service, "gps", lat, 7.0, accuracy);
    }

    private String notice() {
        // Reads the body text of notification 2, which the service updates as recording changes
        // state.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2)
                .extras.getCharSequence("android.text").toString();
    }

    /**
     * Returns the first stored track, or null once discarding has removed it.
     */
    private Track track() {
        List<Track> tracks = new ConfigManager(app()).loadTracks();
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private List<GpxPoint> points(Uri uri) throws Exception {
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return GPXParser.parse(in).points;
        }
    }

    @Test
    public void recordingWritesGpxAndStopSavesItCompletedUnderItsFinalName() throws Exception {
        Uri uri = Uri.parse(track().getFileUriString());
        String finalName = track().getFileName();
        assertTrue(finalName, finalName.matches("\\d{14}\\.gpx"));
        assertEquals(TrackStatus.RECORDING, track().getStatus());
        assertEquals(app().getString(R.string.mod_gps_text_recording), notice());
        point(46.0, 5);
        // Accuracy 35 is still written, but marked with fix 0 and its accuracy value.
        point(46.1, 35);
        send("com.talterel.ppa.action.PAUSE_TRACKING");
        assertEquals(app().getString(R.string.mod_gps_text_paused), notice());
        // A point during a pause is not written, so the file holds 46.0, 46.1 and 46.3: three
        // points.
        point(46.2, 5);
        send("com.talterel.ppa.action.RESUME_TRACKING");
        assertEquals(app().getString(R.string.mod_gps_text_recording), notice());
        point(46.3, 5);
        send("ACTION_STOP_TRACKING");
        assertEquals(app().getString(R.string.mod_gps_text_active), notice());

        assertEquals(TrackStatus.COMPLETED, track().getStatus());
        assertEquals(finalName, track().getFileName());
        // After stopping, the MediaStore entry carries the final name and is no longer pending.
        try (Cursor c = app().getContentResolver().query(uri, new String[]{"_display_name", "is_pending"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(finalName, c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        String gpx = read(uri);
        assertTrue(gpx.startsWith("<?xml") && gpx.contains("<trkseg>") && gpx.endsWith("</trkseg>\n\t</trk>\n</gpx>\n"));
        assertTrue(gpx.contains("<accuracy>35.0</accuracy>"));
        List<GpxPoint> points = points(uri);
        assertEquals(3, points.size());
        assertEquals(46.1, points.get(1).lat, 0);
        assertEquals(0, points.get(1).fix);
        assertEquals(46.3, points.get(2).lat, 0);
        assertEquals(1, points.get(2).fix);
        assertEquals(100.0, points.get(2).ele, 0);
        // The last point's time lies within 5 s of the simulated clock.
        assertEquals(System.currentTimeMillis(), points.get(2).time.getTime(), 5000);
        // Stopping clears the stored URI of the recording in progress.
        assertNull(new ConfigManager(app()).prefs.getString("current_tracking_uri", null));
    }

    @Test
    public void gpsTurnedOffWhileRecordingEndsTheServiceWithTheRecording() {
        send("ACTION_STOP_GPS");
        // Turning GPS off during a recording keeps the service alive; only stopping the recording
        // then ends the foreground state and the service.
        assertFalse(shadowOf(service).isStoppedBySelf());
        send("ACTION_STOP_TRACKING");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyRemovesTheLocationListener() {
        gps.destroy();
        assertTrue(shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void discardDeletesFileAndMetadata() throws Exception {
        Uri uri = Uri.parse(track().getFileUriString());
        point(46.0, 5);
        send("com.talterel.ppa.action.DISCARD_TRACKING");
        assertNull(track());
        try (Cursor c = app().getContentResolver().query(uri, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
        assertEquals(app().getString(R.string.mod_gps_text_active), notice());
    }

    @Test
    public void trackManagerClosesAndListsAnInterruptedRecording() throws Exception {
        // Five points are written and the recording is left open, as if the process had died.
        for (int i = 0; i < 5; i++) point(46 + i * 0.01, 5);
        Uri uri = Uri.parse(track().getFileUriString());
        TrackManagerActivity manager = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        // Awaiting two empty tasks in turn lets work queued on the manager's executor during
        // opening finish; idle then delivers its results to the list.
        manager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        manager.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        idle();
        // Opening the manager finishes the open track: it becomes COMPLETED, keeps all 5 points
        // and ends with the closing tag.
        assertEquals(TrackStatus.COMPLETED, track().getStatus());
        assertEquals(5, points(uri).size());
        assertTrue(read(uri).endsWith("</gpx>\n"));
        assertTrue(TestSupport.texts(manager.trackList).contains(track().getFileName()));
    }

    @Test
    public void onlyFixesUnder20mCountTowardDistance() {
        point(46.0, 5);
        // Accuracy 20 is excluded and 19.9 is included. Distance is counted only from 46.0 to
        // 46.01: 0.01° × about 111.2 km ≈ 1112 m, with a tolerance of 2 m.
        point(47.0, 20);
        point(46.01, 19.9f);
        assertEquals(1112, service.distance, 2);
    }

    @Test
    public void parserReadsZonesFractionsFixAndCutFiles() throws Exception {
        // The third trkpt is cut off inside ele, so the parser returns only the two complete
        // points.
        String gpx = "<gpx><trk><trkseg><trkpt lat=\"1.5\" lon=\"2\"><time>2024-05-01T10:00:00.5+02:00</time></trkpt>"
                + "<trkpt lat=\"3\" lon=\"4\"><ele>7</ele><extensions><fix>none</fix></extensions></trkpt>"
                + "<trkpt lat=\"5\" lon=\"6\"><ele>";
        List<GpxPoint> points = GPXParser.parse(new java.io.ByteArrayInputStream(gpx.getBytes())).points;
        assertEquals(2, points.size());
        assertEquals(1, points.get(0).fix);
        // The +02:00 offset and the .5 fraction are both kept, giving 08:00:00.500 UTC.
        assertEquals(java.time.Instant.parse("2024-05-01T08:00:00.500Z").toEpochMilli(), points.get(0).time.getTime());
        // A point with no fix element reads as 1, and "none" reads as 0.
        assertEquals(0, points.get(1).fix);
        assertEquals(7.0, points.get(1).ele, 0);
        // Input that is not XML must fail with IOException rather than return an empty list.
        assertThrows(java.io.IOException.class,
                () -> GPXParser.parse(new java.io.ByteArrayInputStream("PK\3\4 not xml".getBytes())));
    }
}

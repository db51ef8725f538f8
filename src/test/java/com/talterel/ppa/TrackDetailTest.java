/*
 * Checks TrackDetailActivity on a GPX track stored as a MediaStore file. It covers the statistics
 * in both unit systems, alias and colour edits carried into the track list, sharing, deletion, and
 * a file that does not parse. Each test saves one completed track into the settings and starts the
 * activity on its path. Because the activity reads in the background, each step is followed by
 * settle, which waits on the activity's executor and then runs the main looper.
 */
package com.talterel.ppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;

import hoststub.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import status.TrackStatus;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {
    /**
     * Four points lie a minute apart along one meridian. The third carries fix 0 and is the one
     * point separating the 4 points from the 3 valid ones. The climb from 100 to 150 and the drop
     * to 120 give the asserted ascent of 50 m and descent of 30 m.
     */
    private static final String GPX = "<gpx><trk><trkseg>"
            + pt("45.0", 100, "00", "") + pt("45.009", 150, "01", "") + pt("45.0095", 140, "02", "<fix>0</fix>")
            + pt("45.018", 120, "03", "") + "</trkseg></trk></gpx>";

    private ContentResolver cr;
    private Uri uri;
    private ActivityController<TrackDetailActivity> controller;
    private TrackDetailActivity activity;

    /**
     * Builds one trkpt at longitude 7.0 with the given latitude, elevation, minute of the same
     * hour and any extra child elements.
     */
    private static String pt(String lat, int ele, String minute, String extra) {
        return "<trkpt lat=\"" + lat + "\" lon=\"7.0\"><ele>" + ele + "</ele><time>2024-05-01T12:" + minute
                + ":00Z</time>" + extra + "</trkpt>";
    }

    @Before
    public void setUp() throws Exception {
        // MediaStoreProvider serves the media authority, so inserts and reads through the resolver
        // work in the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        cr = TestSupport.app().getContentResolver();
        uri = gpx("run.gpx", GPX);
    }

    private Uri gpx(String name, String text) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        // The row is placed in the app's track folder by its relative path, and the content URI
        // returned is what the tests use as the track's path.
        values.put("relative_path", "Documents/PraziSnap/Tracks");
        Uri created = cr.insert(MediaStore.Files.getContentUri("external"), values);
        try (OutputStream out = cr.openOutputStream(created)) {
            out.write(text.getBytes());
        }
        return created;
    }

    private void open(Uri track) throws Exception {
        // The saved entry uses the URI string as its path and is marked completed. The intent
        // extra carries the same string, which is how the activity is pointed at the entry.
        Track t = new Track(track.toString(), "run.gpx");
        t.setStatus(TrackStatus.COMPLETED);
        new ConfigManager(TestSupport.app()).saveTracks(List.of(t));
        controller = Robolectric.buildActivity(TrackDetailActivity.class, new Intent()
                .putExtra(TrackDetailActivity.EXTRA_TRACK_FILE_PATH, track.toString())).setup();
        activity = controller.get();
        settle(activity.executor);
    }

    /**
     * Three rounds are used because loading crosses threads more than once: executor work posts to
     * the main thread, which may queue more executor work. Each round waits for a no-op submitted
     * behind the executor's queue and then runs the main looper.
     */
    private static void settle(ExecutorService executor) throws Exception {
        for (int i = 0; i < 3; i++) {
            executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            TestSupport.idle();
        }
    }

    private String stats() {
        return activity.statsText.getText().toString();
    }

    /**
     * The share button must start a chooser wrapping an ACTION_SEND, and the stream that send
     * carries is returned.
     */
    private Uri shared() {
        activity.findViewById(R.id.detail_share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void showsStatisticsInMetricOrImperialBySwitch() throws Exception {
        open(uri);
        String metric = stats();
        // Worked from GPX: latitude 45.0 to 45.018 at one longitude is about 2 km over 3 minutes,
        // so 40 km/h on average. The first minute covers 0.009°, about 1 km, which gives the
        // maximum of 60 km/h.
        assertTrue(metric, metric.startsWith("Points: 4\nValid points: 3\nStart: 2024-05-01 "));
        assertTrue(metric, metric.contains("\nEnd: 2024-05-01 "));
        assertTrue(metric, metric.endsWith("\nDuration: 00:03:00\nDistance: 2.00 km\nAverage speed: 40.0 km/h\n"
                + "Maximum speed: 60.0 km/h\nElevation: 100 – 150 m\nAscent: 50 m\nDescent: 30 m"));
        // Imperial units convert the same numbers: 2 km is 1.24 mi, 40 km/h is 24.9 mph, and 100
        // and 150 m are 328 and 492 ft. Pausing must store the switch as use_imperial_units.
        activity.unitsSwitch.performClick();
        assertTrue(stats(), stats().endsWith("\nDistance: 1.24 mi\nAverage speed: 24.9 mph\n"
                + "Maximum speed: 37.3 mph\nElevation: 328 – 492 ft\nAscent: 164 ft\nDescent: 98 ft"));
        controller.pause();
        assertTrue(TestSupport.prefs().getBoolean("use_imperial_units", false));
    }

    @Test
    public void aliasAndColourAreKeptAndShownInList() throws Exception {
        open(uri);
        // The alias is typed with spaces around it and stored trimmed. Colour selection 3 is
        // stored as index 3, and the list draws that title in #FBBC05.
        activity.aliasInput.setText("  Hill run ");
        activity.aliasInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.colorSpinner.setSelection(3);
        TestSupport.idle();
        // Saving is checked only after the full teardown and after the executor has drained, so
        // the check holds whichever of these steps does the save.
        controller.pause().stop().destroy();
        settle(activity.executor);
        Track stored = new ConfigManager(activity).loadTracks().get(0);
        assertEquals("Hill run", stored.getAlias());
        assertEquals(3, stored.getColorIndex());
        TrackManagerActivity manager = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        settle(manager.executor);
        // The list's first child holds the rows, and the first row is the only saved track.
        ViewGroup row = (ViewGroup) ((ViewGroup) manager.trackList.getChildAt(0)).getChildAt(0);
        TextView title = row.findViewById(R.id.text_track_title);
        assertEquals("Hill run", title.getText().toString());
        assertEquals(Color.parseColor("#FBBC05"), title.getCurrentTextColor());
    }

    @Test
    public void shareSendsTrackUriAndFileUriThroughProvider() throws Exception {
        open(uri);
        // A content URI is shared unchanged. The plain file below is instead shared as a content
        // URI of the app's own provider under tracks/, followed by the file name.
        assertEquals(uri, shared());
        // The file is written straight to external storage, so open receives a file URI rather
        // than a MediaStore one.
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents/PraziSnap/Tracks");
        dir.mkdirs();
        File file = new File(dir, "walk.gpx");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(GPX.getBytes());
        }
        open(Uri.fromFile(file));
        assertTrue(stats().startsWith("Points: 4"));
        assertEquals(Uri.parse("content://com.talterel.ppa.provider/tracks/walk.gpx"), shared());
    }

    @Test
    public void deleteAsksThenRemovesTrackAndFileAndCloses() throws Exception {
        open(uri);
        activity.findViewById(R.id.detail_delete_button).performClick();
        // Confirming with the positive button finishes the activity and empties the saved list. It
        // also removes the MediaStore row, so a query on its URI finds nothing.
        TestSupport.tapDialog(android.R.id.button1);
        settle(activity.executor);
        assertTrue(activity.isFinishing());
        assertTrue(new ConfigManager(activity).loadTracks().isEmpty());
        try (Cursor gone = cr.query(uri, null, null, null, null)) {
            assertEquals(0, gone.getCount());
        }
    }

    @Test
    public void unreadableGpxShowsToast() throws Exception {
        // A file that does not parse leaves the statistics empty and the screen open, and the
        // failure is reported only by a toast.
        open(gpx("bad.gpx", "not a gpx file"));
        assertEquals("Error parsing GPX file.", TestSupport.toast());
        assertEquals("", stats());
        assertFalse(activity.isFinishing());
    }
}

/*
 * Checks TrackManagerActivity's list of saved tracks. It covers which tracks appear and how,
 * selection with its delete, show and hide buttons, the per-row map icon, import through the
 * document picker, and opening a row's detail. setUp saves three tracks before the activity
 * starts: two completed ones with MediaStore files, and one left with its default status. settle
 * drains the executor and main looper after every step that works in the background. stored()
 * reads the settings back, so the tests check what was saved and not only what is drawn.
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
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.callbacks.TrackManagerTask;

import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;

import hoststub.MediaStoreProvider;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import status.TrackStatus;

@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {
    private ContentResolver cr;
    private Uri a;
    private Uri b;
    private TrackManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        // MediaStoreProvider serves the media authority, so the files below can be created, read
        // and deleted.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        cr = TestSupport.app().getContentResolver();
        a = gpx("a.gpx");
        b = gpx("b.gpx");
        Track first = track(a, "a.gpx");
        first.setAlias("Morning");
        first.setColorIndex(2);
        // This track keeps its default status and points at a row that was never created. The two
        // rows asserted below show that it is left out of the list, and it survives the deletes of
        // the others.
        Track recording = new Track("content://media/external/file/99", "rec.gpx");
        // The saved order is a, b, recording, and both the rows and stored() keep that order.
        new ConfigManager(TestSupport.app()).saveTracks(List.of(first, track(b, "b.gpx"), recording));
        activity = Robolectric.buildActivity(TrackManagerActivity.class).setup().get();
        settle();
    }

    private Uri gpx(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("relative_path", "Documents/PraziSnap/Tracks");
        Uri uri = cr.insert(MediaStore.Files.getContentUri("external"), values);
        try (OutputStream out = cr.openOutputStream(uri)) {
            // Every file holds the same GPX track with no points.
            out.write("<gpx><trk><trkseg></trkseg></trk></gpx>".getBytes());
        }
        return uri;
    }

    private static Track track(Uri uri, String name) {
        Track track = new Track(uri.toString(), name);
        track.setStatus(TrackStatus.COMPLETED);
        return track;
    }

    private void settle() throws Exception {
        // Each of the four rounds waits for a no-op queued behind the executor's work and then
        // runs the main looper, covering work that passes between the two threads several times.
        for (int i = 0; i < 4; i++) {
            activity.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            TestSupport.idle();
        }
    }

    private ViewGroup row(int i) {
        // Rows are the children of the list's first child, in list order.
        return (ViewGroup) ((ViewGroup) activity.trackList.getChildAt(0)).getChildAt(i);
    }

    private CheckBox box(int i) {
        return row(i).findViewById(R.id.checkbox_track_select);
    }

    private int icon(int i) {
        ImageButton button = row(i).findViewById(R.id.btn_track_visibility);
        // The resource id the icon's drawable was created from tells a shown track from a hidden
        // one.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private List<String> stored() {
        List<String> out = new ArrayList<>();
        for (Track t : new ConfigManager(activity).loadTracks()) {
            // A track shown on the map appears as "a.gpx+", and a hidden one as "b.gpx".
            out.add(t.getFileName() + (t.isShownOnMap() ? "+" : ""));
        }
        return out;
    }

    private void pick(Uri uri) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Picking starts from the toolbar's browse action, which must open an ACTION_OPEN_DOCUMENT
        // request. The result then hands back the given URI as if the user had chosen it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_browse_tracks, 0));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    @Test
    public void listsCompletedTracksWithAliasColourAndMapIcon() {
        // There are two rows for three saved tracks, because the recording is left out. The first
        // row shows its alias in colour index 2's #EA4335, with the file name as subtitle. The
        // second row has no alias, so its empty title adds the leading newline before b.gpx.
        assertEquals(2, ((ViewGroup) activity.trackList.getChildAt(0)).getChildCount());
        TextView title = row(0).findViewById(R.id.text_track_title);
        assertEquals("Morning", title.getText().toString());
        assertEquals(Color.parseColor("#EA4335"), title.getCurrentTextColor());
        assertEquals("a.gpx\n", TestSupport.texts(row(0).findViewById(R.id.text_track_subtitle)));
        assertEquals("\nb.gpx\n", TestSupport.texts(row(1)));
        assertEquals(R.drawable.ic_map_hidden, icon(1));
        // The three action buttons depend on a selection: checking one box enables all three, and
        // unchecking it disables them again.
        assertFalse(activity.deleteButton.isEnabled());
        box(1).performClick();
        assertTrue(activity.deleteButton.isEnabled() && activity.showOnMapButton.isEnabled()
                && activity.hideFromMapButton.isEnabled());
        box(1).performClick();
        assertFalse(activity.hideFromMapButton.isEnabled());
    }

    @Test
    public void deleteAsksThenRemovesSelectedTracksAndFiles() throws Exception {
        box(0).performClick();
        activity.deleteButton.performClick();
        // The confirmation names how many tracks are selected. After the positive button only a is
        // gone from the settings, the list and MediaStore, and the selection is cleared with
        // delete disabled again.
        assertTrue(TestSupport.texts(TestSupport.dialog().getWindow().getDecorView()).contains("Delete 1 selected"));
        TestSupport.tapDialog(android.R.id.button1);
        settle();
        assertEquals("1 track(s) deleted", TestSupport.toast());
        assertEquals(List.of("b.gpx", "rec.gpx"), stored());
        try (Cursor gone = cr.query(a, null, null, null, null)) {
            assertEquals(0, gone.getCount());
        }
        assertEquals(1, ((ViewGroup) activity.trackList.getChildAt(0)).getChildCount());
        assertFalse(box(0).isChecked());
        assertFalse(activity.deleteButton.isEnabled());
    }

    @Test
    public void showAndHideSetShownOnMapForSelection() throws Exception {
        box(0).performClick();
        box(1).performClick();
        // Show marks both selected tracks, then clears the selection and disables the buttons.
        // Hiding with only b selected leaves a shown.
        activity.showOnMapButton.performClick();
        settle();
        assertEquals(List.of("a.gpx+", "b.gpx+"), stored().subList(0, 2));
        assertEquals(R.drawable.ic_map_shown, icon(1));
        assertFalse(box(0).isChecked() || activity.showOnMapButton.isEnabled());
        box(1).performClick();
        activity.hideFromMapButton.performClick();
        settle();
        assertEquals(List.of("a.gpx+", "b.gpx"), stored().subList(0, 2));
        assertEquals(R.drawable.ic_map_hidden, icon(1));
    }

    @Test
    public void mapIconTogglesItsTrackAfterTheListIsReloaded() throws Exception {
        // TrackManagerTask with 4 runs on the activity's executor before the icon tap, so the tap
        // acts on rows built after that task. Both b's icon and its saved flag must change.
        activity.executor.execute(new TrackManagerTask(activity, 4));
        settle();
        row(1).findViewById(R.id.btn_track_visibility).performClick();
        settle();
        assertEquals(R.drawable.ic_map_shown, icon(1));
        assertEquals("b.gpx+", stored().get(1));
    }

    @Test
    public void importAddsPickedGpxAndRefusesDuplicatesAndOtherFiles() throws Exception {
        Uri c = gpx("c.gpx");
        // A new GPX file is imported with a toast and adds a row. Picking it again is refused, as
        // is a .txt file, so only one track is added to the three already saved.
        pick(c);
        assertEquals("Imported c.gpx", TestSupport.toast());
        assertEquals(3, ((ViewGroup) activity.trackList.getChildAt(0)).getChildCount());
        assertTrue(TestSupport.texts(activity.trackList).contains("c.gpx"));
        pick(c);
        assertEquals("This track has already been imported", TestSupport.toast());
        pick(gpx("notes.txt"));
        assertEquals("Only GPX files can be imported", TestSupport.toast());
        assertEquals(4, stored().size());
    }

    @Test
    public void tapOnRowOpensDetail() {
        // Tapping the first row starts TrackDetailActivity with that track's URI string as the
        // path extra.
        row(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.toString(), intent.getStringExtra(TrackDetailActivity.EXTRA_TRACK_FILE_PATH));
    }
}

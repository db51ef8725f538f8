/*
 * Bundles four unrelated UI jobs behind one Runnable: run switches on kind and casts target to the
 * type that kind expects. A mismatched target fails with ClassCastException, and an unknown kind
 * does nothing. Kind 8 reads the tracks from the map's preferences and parses each GPX file
 * through the content resolver. It converts the points with GpxLoadTask.mapCoordinates and posts
 * one GpxLoadTask of kind 1 per track to the UI thread, so tracks are drawn one at a time while
 * the reading stays off that thread.
 */
package tasks;

import android.graphics.Color;
import android.net.Uri;

import app.callbacks.ActivityReceiver;
import app.callbacks.ActivityRunnable;
import app.callbacks.GpxLoadTask;
import app.callbacks.MapDragBridge;

import com.google.gson.Gson;
import com.talterel.ppa.R;
import com.talterel.ppa.activity.Help;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.GPXParser;
import com.talterel.ppa.utils.GpxPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A Runnable chosen by kind, with a target of the type the kind needs: 6 Help, 7 the main screen's
 * ActivityReceiver, 8 MapActivity, 9 MapDragBridge.
 */
public final class IndexedRunnable implements Runnable {
    /** Track colours by colour index; index 0 also serves any index out of range. */
    public static final int[] TRACK_COLORS = {Color.BLACK, Color.parseColor("#4285F4"),
            Color.parseColor("#EA4335"), Color.parseColor("#FBBC05"), Color.parseColor("#34A853"),
            Color.parseColor("#FF6D00"), Color.parseColor("#8E24AA"), Color.parseColor("#0097A7")};

    /**
     * Selects the branch in run; only 6 to 9 do anything.
     */
    public final int kind;
    public final Object target;

    public IndexedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 6: {
                // Help: the HTML sections, with their inline images, once the layout exists.
                Help help = (Help) target;
                help.setHtmlTextById(R.id.text_help_program, R.string.help_program_html);
                help.setHtmlTextById(R.id.text_help_device, R.string.help_device_html);
                help.setHtmlTextById(R.id.text_help_gps, R.string.help_gps_html);
                break;
            }
            case 7: {
                // Two seconds after a drop: reconnect to the remembered device, if any.
                MainActivity main = (MainActivity) ((ActivityReceiver) target).target;
                new ActivityRunnable(main, 10).run();
                break;
            }
            case 8:
                drawTracksShownOnMap((MapActivity) target);
                break;
            case 9: {
                // The user moved the map: stop following the position and show it on the button.
                MapActivity map = ((MapDragBridge) target).activity;
                map.autoRecenter = false;
                // Clearing the colour filter returns the locate button to its plain look.
                map.locateButton.clearColorFilter();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on the map's executor. Each track marked shown on map is read and posted to the UI
     * thread as drawSingleTrack's JSON: {"color":"#RRGGBB","points":[[lat,lon],...]}. Points
     * without a fix are dropped and the rest converted inside China, as GpxLoadTask does.
     * A track that cannot be read or has no usable point is skipped.
     */
    private static void drawTracksShownOnMap(MapActivity map) {
        List<Track> tracks = map.preferences.loadTracks();
        Gson gson = new Gson();
        for (Track track : tracks) {
            // Tracks hidden from the map or without a file are skipped before any I/O.
            if (!track.isShownOnMap() || track.getFileUriString() == null) {
                continue;
            }
            ArrayList<GpxPoint> points;
            // try-with-resources closes the stream even when parsing throws; any exception skips
            // only this track.
            try (InputStream in = map.getContentResolver().openInputStream(Uri.parse(track.getFileUriString()))) {
                points = GPXParser.parse(in).points;
            } catch (Exception e) {
                continue;
            }
            if (points.isEmpty()) {
                continue;
            }
            List<List<Double>> coordinates = GpxLoadTask.mapCoordinates(points);
            if (coordinates.isEmpty()) {
                continue;
            }
            int index = track.getColorIndex();
            // Example: index 3 picks #FBBC05; index -1 or 8 falls back to black.
            int color = TRACK_COLORS[index >= 0 && index < TRACK_COLORS.length ? index : 0];
            // LinkedHashMap keeps color before points in the JSON.
            Map<String, Object> json = new LinkedHashMap<>();
            // Masking drops the alpha byte: parseColor("#4285F4") is 0xFF4285F4, masked to
            // 0x4285F4 and written as "#4285F4"; black becomes "#000000".
            json.put("color", String.format(Locale.US, "#%06X", color & 0xFFFFFF));
            json.put("points", coordinates);
            map.runOnUiThread(new GpxLoadTask(map, gson.toJson(json), 1));
        }
    }
}

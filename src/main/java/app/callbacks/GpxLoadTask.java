/*
 * Loads or draws GPS tracks for MapActivity. Kind 0 runs on a background executor: it opens the
 * URI through the ContentResolver, parses the GPX, keeps the points with fix 1, serializes them
 * with Gson, and hands both the JSON and the list to DispatchRunnable kind 1 on the UI thread.
 */
package app.callbacks;

import android.net.Uri;

import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.utils.GPXParser;
import com.talterel.ppa.utils.GpxPoint;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kind 0 parses the GPX file at the URI and posts its coordinates to the UI thread. Any other kind
 * draws a stored track, given as drawSingleTrack's JSON, through mapView and must run on the UI
 * thread.
 */
public final class GpxLoadTask implements Runnable {
    public final MapActivity mapActivity;
    public final String uriOrJson;
    public final int kind;

    public GpxLoadTask(MapActivity mapActivity, String uriOrJson, int kind) {
        this.kind = kind;
        this.mapActivity = mapActivity;
        this.uriOrJson = uriOrJson;
    }

    @Override
    public final void run() {
        String uriOrJson = this.uriOrJson;
        MapActivity activity = this.mapActivity;
        switch (this.kind) {
            case 0:
                // The stream is closed automatically. Any failure, such as a bad URI or a
                // malformed file, is swallowed and nothing is drawn.
                try (InputStream is = activity.getContentResolver().openInputStream(Uri.parse(uriOrJson))) {
                    ArrayList<GpxPoint> points = GPXParser.parse(is).points;
                    // This guard is required because mapCoordinates reads points.get(0).
                    if (!points.isEmpty()) {
                        ArrayList<List<Double>> coordinates = mapCoordinates(points);
                        // If no point has fix 1, the list is empty and nothing is posted.
                        if (!coordinates.isEmpty()) {
                            String js = new Gson().toJson(coordinates);
                            activity.runOnUiThread(new DispatchRunnable(activity, js, coordinates, 1));
                        }
                    }
                } catch (Exception e) {
                }
                return;
            default:
                if (activity.mapView != null) {
                    // Backslashes must be doubled before quotes are escaped; in the other order
                    // the backslash added for a quote would be doubled too. For example, it's
                    // becomes it\'s.
                    String escaped = uriOrJson.replace("\\", "\\\\").replace("'", "\\'");
                    activity.mapView.evaluateJavascript("javascript:drawSingleTrack('" + escaped + "')", null);
                }
                return;
        }
    }

    /**
     * The [lat, lon] of each point with fix 1, converted when the track lies in China.
     */
    public static ArrayList<List<Double>> mapCoordinates(ArrayList<GpxPoint> points) {
        ArrayList<List<Double>> coordinates = new ArrayList<>();
        // The first point alone decides the conversion for the whole track, so the caller must
        // pass a non-empty list.
        boolean inChina = MapActivity.isInChina(points.get(0).lat, points.get(0).lon);
        for (GpxPoint p : points) {
            if (p.fix == 1) {
                if (inChina) {
                    double[] converted = MapActivity.wgs84ToGcj02(p.lon, p.lat);
                    // The converted pair is [lon, lat], so it is swapped into [lat, lon].
                    coordinates.add(Arrays.asList(converted[1], converted[0]));
                } else {
                    coordinates.add(Arrays.asList(p.lat, p.lon));
                }
            }
        }
        return coordinates;
    }
}

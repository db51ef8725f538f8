/*
 * Once the map page finishes loading, this client initialises the map with the stored coordinates
 * and tile flag. It then clears any drawn tracks and queues IndexedRunnable 8 for the activity on
 * its executor.
 */
package app.callbacks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talterel.ppa.activity.MapActivity;

import java.util.Locale;

import tasks.IndexedRunnable;

public final class MapPageClient extends WebViewClient {
    public final MapActivity activity;
    public final boolean useChinaTile;
    public final double latitude;
    public final double longitude;

    public MapPageClient(MapActivity activity, double latitude, double longitude, boolean useChinaTile) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.useChinaTile = useChinaTile;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        activity.getClass();
        // Locale.US keeps a decimal point whatever the device locale is; with %f, latitude 31.5,
        // longitude 121.25 and false become initMap(31.500000, 121.250000, false).
        activity.mapView.evaluateJavascript(String.format(Locale.US, "javascript:initMap(%f, %f, %b)", this.latitude, this.longitude, this.useChinaTile), null);
        if (activity.mapView != null) {
            activity.mapView.evaluateJavascript("javascript:clearAllTracks()", null);
        }
        // Queued only after both scripts have been issued to the page.
        activity.executor.execute(new IndexedRunnable(8, activity));
    }
}

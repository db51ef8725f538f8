/*
 * Receives drag notifications from the map page's JavaScript and, only while the activity's
 * autoRecenter flag is set, posts IndexedRunnable 9 to the UI thread, because bridge methods are
 * called off the UI thread.
 */
package app.callbacks;

import android.webkit.JavascriptInterface;

import com.talterel.ppa.activity.MapActivity;

import tasks.IndexedRunnable;

public final class MapDragBridge {
    public final MapActivity activity;

    public MapDragBridge(MapActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onMapDragged() {
        if (activity.autoRecenter) {
            activity.runOnUiThread(new IndexedRunnable(9, this));
        }
    }
}

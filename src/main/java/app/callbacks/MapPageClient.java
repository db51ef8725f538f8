package app.callbacks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talterel.ppa.activity.MapActivity;

import java.util.Locale;

import tasks.IndexedRunnable;

/**
 * Map setup runs once the page has finished loading, so the page's initMap and clearAllTracks
 * functions already exist when they are called.
 */
public final class MapPageClient extends WebViewClient {
    public final MapActivity activity;
    public final boolean animate;
    public final double latitude;
    public final double longitude;

    public MapPageClient(MapActivity activity, double latitude, double longitude, boolean animate) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.animate = animate;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        MapActivity mainActivity = this.activity;
        // Locale.US keeps the decimal point a period, so %f gives 52.500000 and not 52,500000,
        // which JavaScript would read as two arguments.
        Locale locale = Locale.US;
        Double valueOf = Double.valueOf(this.latitude);
        Double valueOf2 = Double.valueOf(this.longitude);
        Boolean valueOf3 = Boolean.valueOf(this.animate);
        Object[] objArr = {valueOf, valueOf2, valueOf3};
        mainActivity.getClass();
        mainActivity.mapView.evaluateJavascript(String.format(locale, "javascript:initMap(%f, %f, %b)", objArr), null);
        if (mainActivity.mapView != null) {
            mainActivity.mapView.evaluateJavascript("javascript:clearAllTracks()", null);
        }
        mainActivity.executor.execute(new IndexedRunnable(8, mainActivity));
    }
}

/*
 * Web client for the privacy page that shows the activity's progress bar when a page starts
 * loading and removes it once the page has finished.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talterel.ppa.activity.PrivacyActivity;

public final class PrivacyPageClient extends WebViewClient {
	public final PrivacyActivity activity;

	public PrivacyPageClient(PrivacyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// GONE rather than INVISIBLE also frees the space the bar took in the layout.
		activity.progressBar.setVisibility(View.GONE);
	}
}

/*
 * Checks the Help and Privacy screens that MainActivity opens. Each test clicks a control on a
 * started main screen, checks the activity Intent it starts, and builds that activity from the
 * same Intent so it sees the real extras. Help is checked for its version line, its HTML text with
 * inline icons, and its settings shortcut. Privacy is checked for the policy page it loads, which
 * depends on the default locale, and for its progress bar. Both screens must close from the
 * toolbar's button.
 */
package com.talterel.ppa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talterel.ppa.activity.Help;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.PrivacyActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpPrivacyTest {
    /**
     * Captured when the test object is built, before any test runs, so tearDown can restore the
     * default locale that the privacy test changes.
     */
    private final Locale locale = Locale.getDefault();
    private MainActivity main;

    @Before
    public void setUp() {
        // TestSupport.startMain returns a controller; get() keeps the live MainActivity for open
        // to click on.
        main = TestSupport.startMain().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Clicks viewId on main and asserts that the next started activity is exactly type. It then
     * builds type from that Intent through the full setup lifecycle and idles the looper so posted
     * UI work has run. Calling it twice consumes one started Intent each time.
     */
    private <T extends Activity> T open(int viewId, Class<T> type) {
        main.findViewById(viewId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured Intent, not a fresh one, passes on whatever extras main
        // attached.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Clicks every ImageButton that is a direct child of the toolbar and then requires the
     * activity to be finishing.
     */
    private static void tapUp(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsVersionHtmlWithImagesAndOpensSettings() throws Exception {
        Help help = open(R.id.btnHeaderHelp, Help.class);
        String version = help.getPackageManager().getPackageInfo(help.getPackageName(), 0).versionName;
        // The expected label is the literal prefix followed by the installed package's
        // versionName, so it tracks the build's version.
        assertEquals("GeoTrail v" + version, ((TextView) help.findViewById(R.id.text_version)).getText().toString());

        TextView program = help.findViewById(R.id.text_help_program);
        Spanned html = (Spanned) program.getText();
        assertTrue(html.toString().startsWith("Programs"));
        ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
        assertTrue(images.length > 0);
        assertEquals("ic_play", images[0].getSource());
        // The first inline icon's drawable height must equal the TextView's line height, which
        // means the images are scaled to the surrounding text.
        assertEquals(program.getLineHeight(), images[0].getDrawable().getBounds().height());

        help.findViewById(R.id.btn_go_to_settings).performClick();
        Intent settings = shadowOf(help).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings Intent targets this app's own details page through a package: URI built
        // from getPackageName().
        assertEquals("package:" + help.getPackageName(), settings.getDataString());
        tapUp(help);
    }

    @Test
    public void privacyLinkLoadsPolicyWithProgress() {
        PrivacyActivity privacy = open(R.id.tv_privacy, PrivacyActivity.class);
        WebView web = privacy.findViewById(R.id.webview_policy);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/policy.html"));
        // Opened from the main screen, the layout with the startup buttons is hidden.
        assertEquals(View.GONE, privacy.findViewById(R.id.layout_startup_buttons).getVisibility());

        View progress = privacy.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Calling the WebViewClient callbacks by hand stands in for page loading, which the shadow
        // WebView never does itself.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
        tapUp(privacy);

        // The default locale is changed before the second open, so the new activity reads it at
        // creation and picks the Chinese policy file.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        PrivacyActivity zh = open(R.id.tv_privacy, PrivacyActivity.class);
        assertTrue(shadowOf((WebView) zh.findViewById(R.id.webview_policy)).getLastLoadedUrl().endsWith("/policy_cn.html"));
    }
}

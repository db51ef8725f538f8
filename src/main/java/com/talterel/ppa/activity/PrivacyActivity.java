/*
 * Shows a web page in a WebView in one of two modes, picked by the extra_mode extra. In
 * mode_manual the caller supplies the URL and toolbar title, the agree and decline buttons are
 * hidden, and Up returns to MainActivity. Otherwise the built-in policy page is shown by device
 * language. The agree and decline buttons stay visible only when is_first_run is true, which also
 * hides the Up arrow.
 */
package com.talterel.ppa.activity;

import app.callbacks.BackCallbackHolder;
import app.callbacks.PrivacyPageClient;

import app.callbacks.ActionClickListener;

import tracks.TrackClickHandler;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.talterel.ppa.R;
import com.talterel.ppa.utils.ConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class PrivacyActivity extends AppCompatActivity {

    public WebView webView;
    public ProgressBar progressBar;
    public boolean isFirstRun = false;
    public boolean manualMode = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With this activity as lifecycle owner, the callback is active only while the activity is
        // started and is removed when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackCallbackHolder(this, 1));

        setContentView(R.layout.activity_privacy);

        ConfigManager config = new ConfigManager(this);

        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        webView = findViewById(R.id.webview_policy);
        progressBar = findViewById(R.id.progressBar);
        LinearLayout startupButtonLayout = findViewById(R.id.layout_startup_buttons);
        Button btnAgree = findViewById(R.id.btn_agree);
        Button btnDecline = findViewById(R.id.btn_decline);

        String mode = intent.getStringExtra("extra_mode");

        // Any other value, including a missing extra, takes the policy branch below.
        if ("mode_manual".equals(mode)) {
            manualMode = true;
            String url = intent.getStringExtra("extra_url");
            String title = intent.getStringExtra("extra_title");

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            startupButtonLayout.setVisibility(View.GONE);
            webView.loadUrl(url);

        } else {
            isFirstRun = intent.getBooleanExtra("is_first_run", false);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_activity_privacy_policy);

                if (!isFirstRun) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }

            if (!isFirstRun) {
                startupButtonLayout.setVisibility(View.GONE);
            }

            // Only the language code is checked, so every zh locale gets the first page whatever
            // its region or script. All other locales get the second page.
            if ("zh".equals(Locale.getDefault().getLanguage())) {
                webView.loadUrl("https://company.example/app/policy_cn.html");
            } else {
                webView.loadUrl("https://company.example/app/policy.html");
            }

        }

        // Listeners are set in both modes, though in manual mode and on later runs the button row
        // is already hidden.
        btnAgree.setOnClickListener(new TrackClickHandler(this, 2, config));
        btnDecline.setOnClickListener(new ActionClickListener(4, this));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrivacyPageClient(this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the
            // activities above it instead of stacking a new copy. This screen is then finished as
            // well.
            if (manualMode) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroy() {

        // The WebView is detached from its parent so it is out of the view hierarchy when
        // destroyed. The field is then nulled so the destroyed view is not reused.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);

            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

}

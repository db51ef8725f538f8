/*
 * Sets up the help screen: a toolbar whose up arrow closes the screen, a version line read from
 * the package manager, and a settings button handled by ActionClickListener. After onCreate
 * returns, a posted IndexedRunnable runs on the UI thread. setHtmlTextById fills any TextView with
 * HTML from a string resource and loads inline images through HelpImageGetter.
 */
package com.talterel.ppa.activity;

import androidx.core.text.HtmlCompat;

import app.callbacks.HelpImageGetter;

import app.callbacks.ActionClickListener;

import tasks.IndexedRunnable;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.talterel.ppa.R;

import androidx.appcompat.app.AppCompatActivity;

public class Help extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }

        // If the package cannot be found, the error is only printed, so the version TextView keeps
        // whatever text the layout gives it.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView versionText = findViewById(R.id.text_version);
            if (versionText != null) {
                versionText.setText("GeoTrail v" + version);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button btnGoToSettings = findViewById(R.id.btn_go_to_settings);
        btnGoToSettings.setOnClickListener(new ActionClickListener(3, this));

        final View rootView = findViewById(android.R.id.content);
        // post puts the runnable on the UI thread's message queue, so it runs after onCreate has
        // finished rather than inside it.
        rootView.post(new IndexedRunnable(6, this));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns without error when the id matches no view in this layout. From API 24 on, the
     * HtmlCompat call is used; older releases take the three-argument Html.fromHtml. Both get the
     * same image getter and no tag handler.
     */
    public final void setHtmlTextById(int textViewId, int htmlStringResId) {
        TextView textView = findViewById(textViewId);
        if (textView == null) return;

        String html = getString(htmlStringResId);

        HelpImageGetter imageGetter = new HelpImageGetter(this, textView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null));
        } else {
            textView.setText(Html.fromHtml(html, imageGetter, null));
        }
    }


}

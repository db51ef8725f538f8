/*
 * Lists saved tracks in a RecyclerView, lets the user act on a selection through three buttons,
 * and imports a file chosen in the system document picker. The selection lives in
 * TrackListAdapter, and updateButtons reflects it. Work on resume and pause runs as
 * TrackManagerTask objects on a single-thread executor, index 4 on resume and 0 on pause. An
 * ActivityReceiver listens for tracking-state broadcasts between onResume and onPause, and a
 * picked document goes to ImportResultCallback.
 */
package com.talterel.ppa.activity;

import app.callbacks.ActivityReceiver;
import app.callbacks.TrackManagerClickListener;
import app.callbacks.TrackManagerTask;

import handlers.ImportResultCallback;

import tracks.TrackListAdapter;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talterel.ppa.R;
import com.talterel.ppa.service.GpsService;
import com.talterel.ppa.utils.ConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackManagerActivity extends AppCompatActivity {

    public TrackListAdapter trackAdapter;
    public RecyclerView trackList;
    public TextView emptyText;
    public View emptyContainer;

    /**
     * Final, so the list handed to the adapter below stays the same object for the activity's
     * life.
     */
    public final ArrayList tracks = new ArrayList<>();

    /**
     * One worker thread runs tasks one at a time in submission order, so the task queued in
     * onPause finishes before one queued by a later onResume starts.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ImageButton deleteButton, showOnMapButton, hideFromMapButton;
    public ActivityResultLauncher importLauncher;
    public ConfigManager preferences;

    public ActivityReceiver trackReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_manager);

        preferences = new ConfigManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_track_manager);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                // SRC_ATOP keeps the icon's shape but paints it black. The tinted drawable then
                // becomes the up indicator.
                upArrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }

        trackList = findViewById(R.id.recycler_view_tracks);

        emptyText = findViewById(R.id.text_view_empty);
        emptyContainer = findViewById(R.id.layout_empty_manager);

        deleteButton = findViewById(R.id.button_import);
        showOnMapButton = findViewById(R.id.button_export);
        hideFromMapButton = findViewById(R.id.button_delete);

        trackList.setLayoutManager(new LinearLayoutManager(LinearLayout.VERTICAL));

        trackAdapter = new TrackListAdapter(this, tracks);
        trackList.setAdapter(trackAdapter);
        // With change animations off, an item updated in place is redrawn directly instead of
        // cross-fading between old and new views.
        if (trackList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) trackList.getItemAnimator()).mSupportsChangeAnimations = false;
        }

        // Needs trackAdapter, so it must follow the adapter's creation. With nothing selected yet,
        // all three buttons start disabled.
        updateButtons();

        deleteButton.setOnClickListener(new TrackManagerClickListener(this, 0));
        showOnMapButton.setOnClickListener(new TrackManagerClickListener(this, 1));
        hideFromMapButton.setOnClickListener(new TrackManagerClickListener(this, 2));

        trackReceiver = new ActivityReceiver(2, this);

        // Registers the handler for the document picked from the file manager
        ActivityResultContract contract = new ActivityResultContract(2);
        ImportResultCallback callback = new ImportResultCallback(this);
        // The counter gives each registration a key unique within the registry. Registering in
        // onCreate matters because a launcher tied to a lifecycle owner must be registered before
        // the activity is started.
        String key = "activity_rq#" + mNextLocalRequestCode.getAndIncrement();
        importLauncher = mActivityResultRegistry.register(key, this, contract, callback);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_track, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_browse_tracks) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // EXTRA_INITIAL_URI exists only from API 26, so older releases open the picker at its
            // default location. The starting folder is set only when the Tracks folder already
            // exists under public Documents, through a primary: document id in the external
            // storage provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File prazisnapDir = new File(publicDir, "PraziSnap/Tracks");

                if (prazisnapDir.exists()) {
                    String externalStorageAuthority = "com.android.externalstorage.documents";
                    Uri initialPath = DocumentsContract.buildDocumentUri(
                            externalStorageAuthority,
                            "primary:" + Environment.DIRECTORY_DOCUMENTS + "/PraziSnap/Tracks"
                    );
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialPath);
                }
            }

            // launch throws when no app can handle the open-document intent, and the user then
            // sees a toast instead of a crash.
            try {
                importLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.no_file_manager_app_found), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Unregistering first means no broadcast is handled once the activity leaves the
        // foreground.
        broadcast.BroadcastHub.getInstance(this).unregisterReceiver(trackReceiver);

        if (preferences != null) {
            executor.execute(new TrackManagerTask(this, 0));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter uiFilter = new IntentFilter("com.talterel.ppa.action.TRACKING_STATE_UPDATE");
        broadcast.BroadcastHub.getInstance(this).registerReceiver(trackReceiver, uiFilter);

        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.setAction("com.talterel.ppa.action.REQUEST_STATUS_UPDATE");
        startService(serviceIntent);

        // Queued after the receiver is registered and the status request is sent. It runs on the
        // executor thread, not the UI thread.
        executor.execute(new TrackManagerTask(this, 4));
    }

    /**
     * One or more selected tracks enable all three buttons at full opacity. An empty selection
     * disables them and dims them to 0.4.
     */
    public final void updateButtons() {
        final boolean enabled = !trackAdapter.getSelectedTracks().isEmpty();
        deleteButton.setEnabled(enabled);
        showOnMapButton.setEnabled(enabled);
        hideFromMapButton.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.4f;
        deleteButton.setAlpha(alpha);
        showOnMapButton.setAlpha(alpha);
        hideFromMapButton.setAlpha(alpha);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

/*
 * Shows one stored track. onCreate finds it, by the URI string in the intent, in the list from
 * ConfigManager. It wires the alias field, colour spinner, units switch and share and delete
 * buttons to listener objects that call back into this activity, and queues the stats parse on a
 * single worker thread. When trackStats arrives, showStats formats it, and refreshDisplay repeats
 * that after a units change. onPause writes the edits back on the same worker, so they queue
 * behind the parse and any delete.
 */
package com.talterel.ppa.activity;

import app.callbacks.AliasEditorListener;
import app.callbacks.ColorSwatchAdapter;
import app.callbacks.SpinnerSelectionListener;
import app.callbacks.ToggleCheckListener;
import app.callbacks.TrackActionClickListener;
import app.callbacks.TrackDetailTask;
import app.callbacks.TrackStats;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.talterel.ppa.R;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detail screen of one recorded track: its statistics in metric or imperial units, an alias, a
 * map colour, and share / delete actions. Started with the track's URI in "EXTRA_TRACK_FILE_PATH".
 */
public class TrackDetailActivity extends AppCompatActivity {

    public static final String EXTRA_TRACK_FILE_PATH = "EXTRA_TRACK_FILE_PATH";
    /** Shared with the map screen, which shows its distance and speed in the same units. */
    public static final String PREF_IMPERIAL = "use_imperial_units";

    /**
     * Stays null when no stored track has the intent's URI; onCreate then finishes and onPause
     * returns early.
     */
    public Track track;
    public List<Track> tracks = new ArrayList<>();
    public ConfigManager preferences;

    /** One worker: stats parsing, the delete task and the save on pause run in that order. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Set by TrackDetailTask(1) on the worker; read on the UI thread after it posts mode 2. */
    public volatile TrackStats trackStats;
    public EditText aliasInput;
    public Spinner colorSpinner;
    public Switch unitsSwitch;
    public TextView statsText;

    /** True when imperial units (mi, mph, ft) are shown. */
    public boolean useImperialUnits;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);

        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.detail_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        preferences = new ConfigManager(this);
        // The stored list is read on the UI thread, before any view is set up.
        tracks = preferences.loadTracks();
        String uriString = getIntent().getStringExtra(EXTRA_TRACK_FILE_PATH);
        for (Track t : tracks) {
            // Matched by exact URI string; a missing extra matches nothing and leads to the
            // not-found path.
            if (uriString != null && uriString.equals(t.getFileUriString())) {
                track = t;
                break;
            }
        }
        if (track == null) {
            Toast.makeText(this, R.string.detail_track_not_found, Toast.LENGTH_SHORT).show();
            finish();
            // Returning here leaves every view field null and queues no task, which the null
            // checks in onPause and showStats allow for.
            return;
        }

        TextView nameText = findViewById(R.id.detail_file_name);
        nameText.setText(track.getFileName());

        aliasInput = findViewById(R.id.detail_alias_input);
        // A null alias shows as an empty field.
        aliasInput.setText(track.getAlias() != null ? track.getAlias() : "");
        aliasInput.setOnEditorActionListener(new AliasEditorListener(this));

        // The adapter colours each row by position, so the position is the track's colour index.
        List<String> colorNames = Arrays.asList(getResources().getStringArray(R.array.detail_color_names));
        colorSpinner = findViewById(R.id.detail_color_spinner);
        colorSpinner.setAdapter(new ColorSwatchAdapter(this, colorNames));
        int colorIndex = track.getColorIndex();
        // An index outside the colour list leaves the spinner on its default first entry.
        if (colorIndex >= 0 && colorIndex < colorNames.size()) {
            colorSpinner.setSelection(colorIndex);
        }
        colorSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(0, this));

        // A missing preference means metric.
        useImperialUnits = preferences.prefs.getBoolean(PREF_IMPERIAL, false);
        unitsSwitch = findViewById(R.id.detail_units_switch);
        unitsSwitch.setChecked(useImperialUnits);
        unitsSwitch.setOnCheckedChangeListener(new ToggleCheckListener(this, 1));

        // Stays empty until the worker has parsed the GPX; a parse failure only shows a toast.
        statsText = findViewById(R.id.detail_stats_text);

        Button shareButton = findViewById(R.id.detail_share_button);
        shareButton.setOnClickListener(new TrackActionClickListener(this, 1));
        Button deleteButton = findViewById(R.id.detail_delete_button);
        deleteButton.setOnClickListener(new TrackActionClickListener(this, 0));

        // Queued first, so the parse runs before any delete or pause save submitted later.
        executor.execute(new TrackDetailTask(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow just closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the units option, and the alias and colour into the stored track list. The list is
     * read again on the worker so tracks changed elsewhere meanwhile are kept; a track deleted
     * here is no longer in it and stays deleted.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // Nothing to save when onCreate ended early.
        if (preferences == null || track == null) {
            return;
        }
        // apply writes the units option without blocking the pause.
        preferences.prefs.edit().putBoolean(PREF_IMPERIAL, useImperialUnits).apply();
        if (aliasInput != null) {
            // Trimmed before saving, so an alias of only spaces is stored as an empty string.
            track.setAlias(aliasInput.getText().toString().trim());
        }
        // The worker gets a fixed reference; the colour index is taken as the track holds it at
        // that point.
        final Track edited = track;
        executor.execute(() -> {
            List<Track> stored = preferences.loadTracks();
            // The edited track is looked up by equals; -1 means it is gone, for example after the
            // delete task ran, and nothing is written.
            int index = stored.indexOf(edited);
            if (index >= 0) {
                // Only alias and colour are copied onto the stored entry, so other fields changed
                // elsewhere since the load survive the save.
                Track old = stored.get(index);
                old.setAlias(edited.getAlias());
                old.setColorIndex(edited.getColorIndex());
                preferences.saveTracks(stored);
            }
            tracks = stored;
        });
    }

    /** Redraws what depends on the units option. */
    public final void refreshDisplay() {
        // Before the worker posts its stats there is nothing to redraw, so a units toggle then
        // only changes the flag.
        if (trackStats != null) {
            showStats();
        }
    }

    /** Shows trackStats in metric or imperial units, as useImperialUnits says. */
    public final void showStats() {
        // The volatile field is read once, so one redraw uses one consistent TrackStats.
        TrackStats s = trackStats;
        if (s == null || statsText == null) {
            return;
        }
        boolean imperial = useImperialUnits;
        // Miles per kilometre: 12.5 km shows as 7.77 mi, and the same factor turns km/h into mph.
        double distance = imperial ? s.distanceKm * 0.621371 : s.distanceKm;
        String distanceUnit = imperial ? " mi" : " km";
        double avgSpeed = imperial ? s.averageSpeedKmh * 0.621371 : s.averageSpeedKmh;
        double maxSpeed = imperial ? s.maxSpeedKmh * 0.621371 : s.maxSpeedKmh;
        String speedUnit = imperial ? " mph" : " km/h";
        // Feet per metre, used for the elevation range, ascent and descent: 250 m shows as 820 ft.
        double elevationFactor = imperial ? 3.28084 : 1.0;
        String elevationUnit = imperial ? " ft" : " m";

        // Fewer than two valid points leave the elevation extremes unset.
        String elevationRange;
        if (s.validPointCount < 2L) {
            elevationRange = getString(R.string.detail_not_available);
        } else {
            // Locale.US keeps a dot as the decimal mark whatever the device language; elevations
            // of 120.4 and 356.7 m give "120 – 357 m".
            elevationRange = String.format(Locale.US, "%.0f – %.0f", s.minElevation * elevationFactor,
                    s.maxElevation * elevationFactor) + elevationUnit;
        }

        // Each line fills a string resource with an already formatted value, the distance to two
        // decimals, speeds to one and heights to none, joined by newlines in a fixed order.
        String text = getString(R.string.detail_stat_points, String.valueOf(s.pointCount)) + "\n"
                + getString(R.string.detail_stat_valid_points, String.valueOf(s.validPointCount)) + "\n"
                + getString(R.string.detail_stat_start, s.startTimeText) + "\n"
                + getString(R.string.detail_stat_end, s.endTimeText) + "\n"
                + getString(R.string.detail_stat_duration, s.durationText) + "\n"
                + getString(R.string.detail_stat_distance,
                        String.format(Locale.US, "%.2f", distance) + distanceUnit) + "\n"
                + getString(R.string.detail_stat_avg_speed,
                        String.format(Locale.US, "%.1f", avgSpeed) + speedUnit) + "\n"
                + getString(R.string.detail_stat_max_speed,
                        String.format(Locale.US, "%.1f", maxSpeed) + speedUnit) + "\n"
                + getString(R.string.detail_stat_elevation, elevationRange) + "\n"
                + getString(R.string.detail_stat_ascent,
                        String.format(Locale.US, "%.0f", s.totalAscent * elevationFactor) + elevationUnit) + "\n"
                + getString(R.string.detail_stat_descent,
                        String.format(Locale.US, "%.0f", s.totalDescent * elevationFactor) + elevationUnit);
        // Must run on the UI thread, since it sets a view.
        statsText.setText(text);
    }
}

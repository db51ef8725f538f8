package app.tasks;

import app.callbacks.TrackManagerTask;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;

import status.TrackStatus;
import compat.PermissionHelper;
import dialogs.PopupDialog;
import app.support.SafeRunner;
import app.support.StartupTask;
import app.threading.AsyncHandlers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Runs one of several actions, chosen by kind, against target with payload as its argument. Any
 * kind other than 0–5 takes the default branch. Target and payload must have the types that branch
 * casts them to.
 */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActivityRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object captured = this.payload;
        Object outer = this.target;
        switch (kind) {
            case 0:
                ((AppearanceConstants) outer).onTypefaceReady((Typeface) captured);
                return;
            case 1: {
                MainActivity activity = (MainActivity) outer;
                // Nothing happens unless the dialog is still showing when this runs.
                if (((PopupDialog) captured).isShowing()) {
                    activity.inputField.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(activity.inputField, 1);
                    }
                }
                return;
            }
            case 2:
                final MainActivity mainActivity = (MainActivity) outer;
                ArrayList allUnfulfilledPermissions = (ArrayList) captured;
                final String[] emptyArray = new String[0];
                // toArray with an empty array returns a new String[] sized to the list. 127 is the
                // request code carried back with the permission result.
                PermissionHelper.requestPermissions(mainActivity, (String[]) allUnfulfilledPermissions.toArray(emptyArray), 127);
                return;
            case 3:
                final TrackManagerActivity activity2 = (TrackManagerActivity) outer;
                String message = activity2.getString(R.string.msg_track_imported, new Object[] { ((Track) captured).getFileName() });
                Toast.makeText((Context)activity2, (CharSequence) message, 0).show();
                // After the toast, TrackManagerTask kind 5 is handed to the activity's executor
                // rather than run on this thread.
                activity2.executor.execute(new TrackManagerTask(activity2, 5));
                return;
            case 4: {
                // Imports the track behind the URI unless a track with the same URI is already stored
                TrackManagerActivity activity = (TrackManagerActivity) outer;
                Uri uri = (Uri) captured;
                String name = null;
                // Only content URIs are queried for a display name. Any exception from the query
                // is swallowed, and the path fallback below is used instead.
                if ("content".equals(uri.getScheme())) {
                    try {
                        String displayName = null;
                        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex("_display_name");
                                if (columnIndex != -1) {
                                    displayName = cursor.getString(columnIndex);
                                }
                            }
                        }
                        name = displayName;
                    } catch (Exception ignored) {
                    }
                }
                // Falls back to the last path segment, e.g. "/docs/run.gpx" gives "run.gpx". With
                // no path, a timestamped ".gpx" name is generated, which always passes the
                // extension check.
                if (name == null) {
                    name = uri.getPath();
                    if (name != null) {
                        int lastSlash = name.lastIndexOf('/');
                        if (lastSlash != -1) {
                            name = name.substring(lastSlash + 1);
                        }
                    }
                }
                String importedName = name == null ? "imported_track_" + System.currentTimeMillis() + ".gpx" : name;
                Track track = new Track();
                track.setFileUriString(uri.toString());
                track.setFileName(importedName);
                track.setStatus(TrackStatus.COMPLETED);
                track.setAlias("");
                track.setColorIndex(0);
                track.setShownOnMap(false);
                String fileName = track.getFileName();
                // The extension check ignores case, so "RUN.GPX" is accepted. Any other name leads
                // to TrackManagerTask kind 1, and nothing is stored.
                if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".gpx")) {
                    try {
                        // Flag 1 requests persistent read access. A SecurityException is ignored
                        // and the import goes ahead without it.
                        activity.getContentResolver().takePersistableUriPermission(uri, 1);
                    } catch (SecurityException ignored) {
                    }
                    List tracks = activity.preferences.loadTracks();
                    Iterator iterator = tracks.iterator();
                    // Duplicates are matched on the full URI string, not the file name. A match
                    // posts TrackManagerTask kind 2 and leaves the store unchanged.
                    while (iterator.hasNext()) {
                        Track existing = (Track) iterator.next();
                        if (uri.toString().equals(existing.getFileUriString())) {
                            activity.runOnUiThread(new TrackManagerTask(activity, 2));
                            return;
                        }
                    }
                    tracks.add(track);
                    activity.preferences.saveTracks(tracks);
                    // A newly saved track is reported through kind 3 on the UI thread.
                    activity.runOnUiThread(new ActivityRunnable(activity, 3, track));
                    return;
                }
                activity.runOnUiThread(new TrackManagerTask(activity, 1));
                return;
            }
            case 5: {
                Runnable task = (Runnable) captured;
                SafeRunner runner = (SafeRunner) outer;
                try {
                    task.run();
                } finally {
                    // runNext is in finally, so the queue still advances when the task throws. The
                    // exception still propagates to the caller.
                    runner.runNext();
                }
                return;
            }
            default:
                Handler handler = ((Build.VERSION.SDK_INT >= 28) ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper()));
                // nextInt(1000) yields 0–999, so the startup task runs 5000–5999 ms from now.
                final int millis = new Random().nextInt(Math.max(1000, 1));
                final int delay = millis + 5000;
                final Context context = (Context)captured;
                handler.postDelayed(new StartupTask(context, 1), (long)delay);
        }
    }
}

/*
 * Runs one of several small UI and track-import jobs, chosen by an integer kind fixed at
 * construction, so one Runnable type can be handed to handlers, executors or runOnUiThread. The
 * target is the object acted on and the payload is the job's input. Each kind casts both to the
 * types it expects, so a wrong pair fails with ClassCastException only when run. Kind 4 imports a
 * track and passes its outcome on to kind 3 or to TrackManagerTask. Every kind other than 0 to 5
 * falls to the default branch, which schedules a delayed startup task.
 */
package app.tasks;

import app.callbacks.TrackManagerTask;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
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

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Arguments come in the order target, kind, payload, unlike IndexRunnable, which takes index,
     * kind, target.
     */
    public ActivityRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((AppearanceConstants) target).onTypefaceReady((Typeface) payload);
                return;
            case 1: {
                MainActivity activity = (MainActivity) target;
                // The keyboard is requested only while the dialog is still showing; if the dialog
                // was dismissed before this ran, nothing happens.
                if (((PopupDialog) payload).isShowing()) {
                    activity.inputField.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(activity.inputField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return;
            }
            case 2:
                final MainActivity mainActivity = (MainActivity) target;
                ArrayList allUnfulfilledPermissions = (ArrayList) payload;
                // The list is copied into a String array, and 127 is the request code that
                // identifies this request when the results come back.
                PermissionHelper.requestPermissions(mainActivity, (String[]) allUnfulfilledPermissions.toArray(new String[0]), 127);
                return;
            case 3:
                final TrackManagerActivity managerActivity = (TrackManagerActivity) target;
                String message = managerActivity.getString(R.string.msg_track_imported, ((Track) payload).getFileName());
                Toast.makeText(managerActivity, message, Toast.LENGTH_SHORT).show();
                // After the toast, TrackManagerTask kind 5 is queued on the activity's executor
                // rather than run inline.
                managerActivity.executor.execute(new TrackManagerTask(managerActivity, 5));
                return;
            case 4: {
                // Imports the track behind the URI unless a track with the same URI is already stored
                TrackManagerActivity activity = (TrackManagerActivity) target;
                Uri uri = (Uri) payload;
                String name = null;
                // Only content URIs are queried for a display name; any exception from the query
                // leaves name null, so the path fallback below is used.
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    try {
                        String displayName = null;
                        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (columnIndex != -1) {
                                    displayName = cursor.getString(columnIndex);
                                }
                            }
                        }
                        name = displayName;
                    } catch (Exception ignored) {
                    }
                }
                // This falls back to the last path segment: a path of /docs/run.gpx gives run.gpx,
                // and a path with no slash is used whole.
                if (name == null) {
                    name = uri.getPath();
                    if (name != null) {
                        int lastSlash = name.lastIndexOf('/');
                        if (lastSlash != -1) {
                            name = name.substring(lastSlash + 1);
                        }
                    }
                }
                // The timestamped fallback ends in .gpx, so a nameless URI always passes the
                // extension check below.
                String importedName = name == null ? "imported_track_" + System.currentTimeMillis() + ".gpx" : name;
                Track track = new Track();
                track.setFileUriString(uri.toString());
                track.setFileName(importedName);
                track.setStatus(TrackStatus.COMPLETED);
                track.setAlias("");
                track.setColorIndex(0);
                track.setShownOnMap(false);
                String fileName = track.getFileName();
                // The test ignores case, so RUN.GPX passes; any other name skips the import and
                // posts TrackManagerTask kind 1 instead.
                if (!TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".gpx")) {
                    try {
                        // Persistent read access is requested. A SecurityException is ignored
                        // and the import goes ahead without it.
                        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (SecurityException ignored) {
                    }
                    List tracks = activity.preferences.loadTracks();
                    Iterator iterator = tracks.iterator();
                    while (iterator.hasNext()) {
                        Track existing = (Track) iterator.next();
                        // Duplicates are matched on the full URI string, not the file name, so the
                        // same file reached through two different URIs is stored twice.
                        if (uri.toString().equals(existing.getFileUriString())) {
                            activity.runOnUiThread(new TrackManagerTask(activity, 2));
                            return;
                        }
                    }
                    // The whole list is saved before the kind 3 confirmation is posted.
                    tracks.add(track);
                    activity.preferences.saveTracks(tracks);
                    activity.runOnUiThread(new ActivityRunnable(activity, 3, track));
                    return;
                }
                activity.runOnUiThread(new TrackManagerTask(activity, 1));
                return;
            }
            case 5: {
                Runnable task = (Runnable) payload;
                SafeRunner runner = (SafeRunner) target;
                // runNext sits in finally so the runner moves on even when the task throws; the
                // exception still propagates.
                try {
                    task.run();
                } finally {
                    runner.runNext();
                }
                return;
            }
            default:
                // From API 28 the main-looper handler comes from AsyncHandlers.create; older
                // releases build a plain Handler.
                Handler handler = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? AsyncHandlers.create(Looper.getMainLooper()) : new Handler(Looper.getMainLooper()));
                // nextInt(1000) yields 0 to 999, so the StartupTask runs 5000 to 5999 ms later; a
                // draw of 312, for example, gives 5312 ms.
                final int millis = new Random().nextInt(1000);
                final int delay = millis + 5000;
                final Context context = (Context)payload;
                handler.postDelayed(new StartupTask(context, 1), delay);
        }
    }
}

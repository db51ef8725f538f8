/*
 * Connects an activity-result launcher to TrackManagerActivity. onActivityResult passes on the raw
 * result, and a non-null result is cast to Uri and queued on the activity's executor as an
 * ActivityRunnable of kind 4.
 */
package handlers;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.tasks.ActivityRunnable;

import com.talterel.ppa.activity.TrackManagerActivity;

/**
 * Receives the document picked for import; the import itself runs on the activity's executor.
 */
public final class ImportResultCallback implements ActivityResultCallback<Object> {
    public final TrackManagerActivity activity;

    public ImportResultCallback(TrackManagerActivity activity) {
        this.activity = activity;
    }

    /**
     * The picked Uri, or null when nothing was picked.
     */
    public void onDocumentPicked(Object result) {
        // A picker closed without a choice gives null, and nothing is queued.
        if (result == null) {
            return;
        }
        activity.executor.execute(new ActivityRunnable(activity, 4, (Uri) result));
    }

    @Override
    public void onActivityResult(Object result) {
        onDocumentPicked(result);
    }
}

/*
 * One click listener class serves three actions, chosen by the action code, and the owner and
 * payload are cast to different types for each. Code 0 opens a track's detail screen and code 1
 * toggles whether a track is shown on the map. Any other code closes the privacy screen.
 */
package tracks;

import app.callbacks.TrackManagerTask;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talterel.ppa.activity.PrivacyActivity;
import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;

public final class TrackClickHandler implements View.OnClickListener {
    /**
     * Codes 0 and 1 expect a TrackListAdapter owner and a Track payload; other codes expect a
     * PrivacyActivity and a ConfigManager, and a mismatch throws ClassCastException on click.
     */
    public final int action;
    public final Object owner;
    public final Object payload;

    public TrackClickHandler(Object owner, int action, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.owner;
                Track track = (Track) this.payload;
                TrackManagerActivity activity = trackListAdapter.activity;
                if (activity != null) {
                    Intent intent = new Intent(activity, TrackDetailActivity.class);
                    // The track is handed to the detail screen as its file URI string, not as an
                    // object.
                    intent.putExtra(TrackDetailActivity.EXTRA_TRACK_FILE_PATH, track.getFileUriString());
                    activity.startActivity(intent);
                }
                break;
            }
            case 1: {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.owner;
                Track track = (Track) this.payload;
                TrackManagerActivity activity = trackListAdapter.activity;
                if (activity != null) {
                    track.setShownOnMap(!track.isShownOnMap());
                    // The visibility flag is flipped on the Track itself before TrackManagerTask
                    // with code 3 is queued on the activity's executor.
                    activity.executor.execute(new TrackManagerTask(activity, 3));
                    int index = activity.tracks.indexOf(track);
                    // The row is located through the activity's own track list; when the track is
                    // not there (-1), no row is redrawn.
                    if (index != -1) {
                        activity.trackAdapter.observable.notifyItemRangeChanged(index, 1, null);
                    }
                }
                break;
            }
            // Every code other than 0 and 1 lands here.
            default:
                PrivacyActivity privacyActivity = (PrivacyActivity) this.owner;
                // Acceptance is stored and RESULT_OK is set only on the first run; the screen
                // finishes in every case.
                if (privacyActivity.isFirstRun) {
                    ((ConfigManager) this.payload).prefs.edit().putBoolean("privacy_policy_accepted", true).apply();
                    privacyActivity.setResult(Activity.RESULT_OK);
                }
                privacyActivity.finish();
                break;
        }
    }
}

package tracks;

import app.callbacks.TrackManagerTask;

import android.content.Intent;
import android.view.View;

import com.talterel.ppa.activity.PrivacyActivity;
import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;

// implements View.OnClickListener
public final class TrackClickHandler implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object payload;

    /**
     * action picks the branch. 0 opens track details, and 1 toggles map visibility. Any other
     * value treats owner as PrivacyActivity and payload as ConfigManager.
     */
    public TrackClickHandler(Object owner, int action, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // View.OnClickListener
    public final void onClick(View view) {
        PrivacyActivity privacyActivity;
        switch (action) {
            case 0:
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.owner;
                Track track = (Track) this.payload;
                TrackManagerActivity mainActivity = trackListAdapter.activity;
                if (mainActivity != null) {
                    Intent intent = new Intent(mainActivity, TrackDetailActivity.class);
                    // The detail screen receives the track's file URI string, not the Track
                    // object.
                    intent.putExtra("EXTRA_TRACK_FILE_PATH", track.getFileUriString());
                    mainActivity.startActivity(intent);
                    break;
                }
                break;
            case 1:
                TrackListAdapter trackListAdapter2 = (TrackListAdapter) this.owner;
                Track track2 = (Track) this.payload;
                TrackManagerActivity mainActivity2 = trackListAdapter2.activity;
                // Both track branches do nothing when the adapter holds no activity.
                if (mainActivity2 != null) {
                    // The flag flips in memory first. Then the executor task is queued, and only
                    // the row for this track is redrawn.
                    track2.setShownOnMap(!track2.isShownOnMap());
                    mainActivity2.executor.execute(new TrackManagerTask(mainActivity2, 3));
                    int indexOf = mainActivity2.tracks.indexOf(track2);
                    // -1 means the track is no longer in the list, so no row is refreshed.
                    if (indexOf != -1) {
                        mainActivity2.trackAdapter.observable.notifyItemRangeChanged(indexOf, 1, null);
                        break;
                    }
                }
                break;
            default:
                Object obj = this.owner;
                Object obj2 = this.payload;
                privacyActivity = (PrivacyActivity) obj;
                // Acceptance is stored and the result is set to RESULT_OK only on first run.
                // Otherwise the screen just closes.
                if (privacyActivity.isFirstRun) {
                    ((ConfigManager) obj2).prefs.edit().putBoolean("privacy_policy_accepted", true).apply();
                    privacyActivity.setResult(-1);
                }
                privacyActivity.finish();
                break;
        }
    }
}

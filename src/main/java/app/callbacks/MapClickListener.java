/*
 * Handles MapActivity's track controls and its locate toggle, with kind choosing the button. Each
 * tracking button sends an action to the GPS service and then calls applyState at once, so the
 * screen changes before any TRACKING_STATE_UPDATE broadcast comes back. Stop and discard also
 * reset the stats and coordinate views; of the two, only stop shows the saved toast. The last kind
 * toggles auto-recenter, which ActivityReceiver reads when new fixes arrive.
 */
package app.callbacks;

import android.view.View;
import android.widget.Toast;

import com.talterel.ppa.R;
import com.talterel.ppa.activity.MapActivity;

import tracking.TrackingState;

public final class MapClickListener implements View.OnClickListener {
    public final MapActivity mapActivity;
    public final int kind;

    public MapClickListener(MapActivity activity, int kind) {
        this.kind = kind;
        this.mapActivity = activity;
    }

    @Override
    public final void onClick(View v) {
        MapActivity activity = this.mapActivity;
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            case 1:
                activity.sendGpsServiceAction("ACTION_START_TRACKING");
                activity.applyState(TrackingState.RECORDING);
                return;
            case 2:
                // Pause and resume share one button that acts on the current state; in IDLE the
                // click does nothing.
                TrackingState state = activity.state;
                if (state == TrackingState.RECORDING) {
                    activity.sendGpsServiceAction("com.talterel.ppa.action.PAUSE_TRACKING");
                    activity.applyState(TrackingState.PAUSED);
                    return;
                } else if (state == TrackingState.PAUSED) {
                    activity.sendGpsServiceAction("com.talterel.ppa.action.RESUME_TRACKING");
                    activity.applyState(TrackingState.RECORDING);
                    return;
                } else {
                    return;
                }
            case 3:
                activity.sendGpsServiceAction("ACTION_STOP_TRACKING");
                activity.applyState(TrackingState.IDLE);
                Toast.makeText(activity, R.string.msg_track_saved, Toast.LENGTH_SHORT).show();
                activity.updateStats(0.0f, 0.0f);
                activity.latitudeView.setText("");
                activity.longitudeView.setText("");
                // The "--" placeholder matches what ActivityReceiver shows for an inaccurate fix.
                activity.altitudeView.setText("--");
                return;
            case 4:
                activity.sendGpsServiceAction("com.talterel.ppa.action.DISCARD_TRACKING");
                activity.applyState(TrackingState.IDLE);
                activity.updateStats(0.0f, 0.0f);
                activity.latitudeView.setText("");
                activity.longitudeView.setText("");
                activity.altitudeView.setText("--");
                return;
            default:
                // Turning auto-recenter on recenters immediately on the last fix, if there is one,
                // without waiting for the 5 s throttle in ActivityReceiver; lastRecenterTime is
                // not updated here.
                activity.autoRecenter = !activity.autoRecenter;
                if (activity.autoRecenter) {
                    activity.locateButton.setColorFilter(activity.getResources().getColor(R.color.accent));
                } else {
                    activity.locateButton.clearColorFilter();
                }
                if (activity.autoRecenter && activity.lastLocation != null) {
                    activity.recenterMap(activity.lastLocation);
                    return;
                }
                return;
        }
    }
}

/*
 * Reacts to check changes for one of three targets chosen by mode, casting target to the matching
 * type, so mode and target must agree or the cast fails. Mode 0 drives GPS from a MainActivity
 * switch. Turning it on asks for location permission, or saves gps_enabled and starts GpsService;
 * turning it off saves false and stops the service unless tracking is active. Mode 1 sets the unit
 * choice of a TrackDetailActivity and redraws it, and other modes forward to a Chip's internal
 * listener.
 */
package app.callbacks;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.TrackDetailActivity;
import com.talterel.ppa.service.GpsService;

/**
 * Handles check changes of the GPS switch (mode 0), the track detail toggle (mode 1) or a chip.
 */
public final class ToggleCheckListener
implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final KeyEvent.Callback target;

    /**
     * Creates a ToggleCheckListener.
     */
    public ToggleCheckListener(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) target;
                // Only changes made while the button is pressed are handled; a change set from
                // code without a press is ignored.
                if (button.isPressed()) {
                    if (isChecked) {
                        // Without the permission the switch stays checked and nothing is saved;
                        // the dialog gets ActivityRunnable 0 and 1 as its two actions.
                        if (compat.PermissionHelper.checkPermission(activity, 
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // Permission not granted - show explanation
                            activity.showConfirmDialog(
                                activity.getString(R.string.gps_permission_title),
                                activity.getString(R.string.gps_permission_detail),
                                new ActivityRunnable(activity, 0),
                                new ActivityRunnable(activity, 1));
                        } else {
                            // Permission granted, start service
                            activity.settings.prefs.edit().putBoolean("gps_enabled", true).apply();
                            Intent startIntent = new Intent(activity, GpsService.class);
                            // Every intent here targets GpsService and carries its request only in
                            // the action string.
                            startIntent.setAction("ACTION_START_GPS");
                            // From API 26 the start goes through ContextCompat.startForegroundService; below that, startService
                            // is called directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                ContextCompat.startForegroundService(activity, startIntent);
                            } else {
                                activity.startService(startIntent);
                            }
                            // The sending action is started only when a device is connected;
                            // otherwise only the GPS start intent goes out.
                            if (activity.deviceConnected) {
                                Intent sendIntent =
                                        new Intent(activity, GpsService.class);
                                sendIntent.setAction("ACTION_START_GPS_SENDING");
                                activity.startService(sendIntent);
                            }
                        }
                    } else {
                        // While tracking is active, turning off is refused: a toast appears and
                        // the switch is checked again.
                        if (activity.trackingActive) {
                            Toast.makeText(activity,
                                    R.string.tracking_stop_before_change, Toast.LENGTH_SHORT).show();
                            button.setChecked(true);
                        } else {
                            // Turning off saves false and sends the stop action. It then resets
                            // the switch text color for the current theme and sends the
                            // stop-sending action whether or not a device is connected.
                            activity.settings.prefs.edit().putBoolean("gps_enabled", false).apply();
                            Intent stopIntent = new Intent(activity, GpsService.class);
                            stopIntent.setAction("ACTION_STOP_GPS");
                            activity.startService(stopIntent);
                            activity.gpsSwitch.setTextColor(activity.nightMode
                                    ? activity.colorLabelOnDark
                                    : activity.colorLabelOnLight);
                            Intent idleIntent =
                                    new Intent(activity, GpsService.class);
                            idleIntent.setAction("ACTION_STOP_GPS_SENDING");
                            activity.startService(idleIntent);
                        }
                    }
                }
                return;
            case 1:
                TrackDetailActivity detailActivity = (TrackDetailActivity) target;
                // The flag is stored before refreshDisplay so the redraw uses the new unit choice.
                detailActivity.useImperialUnits = isChecked;
                detailActivity.refreshDisplay();
                return;
            default:
                // Other modes pass the event on to the listener held in onCheckedChangeListenerInternal, but only when one is
                // set.
                CompoundButton.OnCheckedChangeListener chipListener = ((Chip) target).onCheckedChangeListenerInternal;
                if (chipListener != null) {
                    chipListener.onCheckedChanged(button, isChecked);
                }
        }
    }
}

package app.callbacks;

import android.Manifest;
import android.widget.Toast;

import app.ble.BleManager;
import com.talterel.ppa.R;
import com.talterel.ppa.activity.MainActivity;
import compat.PermissionHelper;

/**
 * An implementation of the {@link Runnable} interface for the {@link MainActivity}.
 *
 * <p>This class performs small UI tasks such as:
 * <ul>
 *     <li>Requesting location permissions</li>
 *     <li>Resetting or updating UI components (e.g., switch, buttons)</li>
 *     <li>Showing toasts, reconnecting BLE, or closing the app</li>
 * </ul>
 *
 * <p>Using the {@code kind} property, different branches can be selected without using subclasses.
 */
public final class ActivityRunnable implements Runnable {

    public final int kind;  // Distinction between the different usage cases
    public final MainActivity activity;

    /**
     * Constructor for the ActivityRunnable.
     * <p>
     * Depending on the {@code kind}, a different behavior is executed in {@link #run()}.
     *
     * @param activity as per MainActivity
     * @param kind     The operating mode, which determines the execution behavior
     */
    public ActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }


    /**
     * kind is fixed at construction; each run() performs one action on activity. Values outside 0
     * to 10 fall to default.
     */
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Case 0: Request location permissions
                // 129 is the request code sent with this request; the result handler must test for
                // the same value. The user may grant only approximate location, so coarse can be
                // granted while fine is denied.
                PermissionHelper.requestPermissions(activity, new String[]{
                        // Access to the precise location
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        // Access to the approximate location
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 129);
                break;
            }
            case 1: {
                // Case 1: Switch off the GPS switch and clear the pending map flag
                activity.gpsSwitch.setChecked(false);
                activity.openMapPending = false;
                break;
            }
            case 2: {
                // Case 2: Reset the play and preview buttons to their default state
                activity.btnPlay.setImageResource(R.drawable.ic_play);
                activity.btnShoot.setBackgroundResource(R.drawable.btn_preview_selector);
                break;
            }
            case 3: {
                // Case 3: Switch the play and preview buttons to their active state
                activity.btnPlay.setImageResource(R.drawable.ic_play_active);
                activity.btnShoot.setBackgroundResource(R.drawable.btn_preview_selector_active);
                break;
            }
            case 4: {
                // Case 4: Close all tasks and remove the app from the recent apps list
                activity.finishAndRemoveTask();
                break;
            }
            case 5: {
                // Case 5: Spacing not above the exposure
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_Permission_Denied), Toast.LENGTH_SHORT).show();
                break;
            }
            case 6: {
                // Case 6: Exposure not below the spacing
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_Permission_Denied), Toast.LENGTH_SHORT).show();
                break;
            }
            // currentProgramIndex is read when run() executes, not when the runnable was created.
            case 7: {
                // Case 7: Reload the current program
                activity.loadProgram(MainActivity.currentProgramIndex);
                break;
            }
            case 8: {
                // Case 8: The entered value is no number
                Toast.makeText(activity.appContext, activity.getString(R.string.toast_service_running), Toast.LENGTH_SHORT).show();
                break;
            }
            // Uses LENGTH_LONG, unlike the other toasts here.
            case 9: {
                // Case 9: Display the Sending Preview Aborted Toast
                Toast.makeText(activity.appContext, activity.getString(R.string.msg_sending_or_preview_aborted), Toast.LENGTH_LONG).show();
                break;
            }
            case 10: {
                // Case 10: Connect to the last used device
                // Only if an address is known and no send is pending
                if ((activity.lastDeviceAddress != null)
                        && (!activity.lastDeviceAddress.isEmpty())
                        && (!activity.deviceConnected)) {
                    // null is tested before isEmpty so a missing address never throws; status 1 is
                    // the value DeviceClickListener also sets before connecting.
                    activity.updateStatusText(1);
                    BleManager.getInstance().connect(activity.lastDeviceAddress);
                }
                break;
            }
            // Every kind not listed above, including negative values, only clears spinnersReady.
            default: {
                // Case default: Mark the spinners as not ready
                activity.spinnersReady = false;
            }
        }
    }
}

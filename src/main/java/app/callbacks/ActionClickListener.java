package app.callbacks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.talterel.ppa.activity.TrackDetailActivity;

/**
 * A dialog button and view click listener.
 *
 * <p>Depending on the {@code kind}, a dialog button click either runs a {@link Runnable} or
 * restarts the track detail task, and a view click opens the app's settings page or declines the
 * policy.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener, View.OnClickListener {

    public final int kind;  // Distinction between the different usage cases
    public final Object target;

    /**
     * target depends on kind: a Runnable for 0, a Runnable or null for 1, a TrackDetailActivity
     * for any other value. As a view listener the target is an Activity: kind 3 opens its system
     * settings page, kind 4 declines the policy.
     */
    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // A null target throws NullPointerException here; use kind 1 when there may be no
            // action.
            case 0: {
                // Case 0: Run the provided Runnable
                ((Runnable) target).run();
                break;
            }
            case 1: {
                // Case 1: Run the provided Runnable if there is one
                Runnable action = (Runnable) target;
                if (action != null) action.run();
                break;
            }
            default: {
                // Case default: Start the track detail task again
                TrackDetailActivity activity = (TrackDetailActivity) target;
                // The task runs on the activity's executor, not in the click callback.
                TrackDetailTask task = new TrackDetailTask(activity, 4);
                activity.executor.execute(task);

            }
        }
    }

    @Override
    public void onClick(View view) {
        Activity activity = (Activity) target;
        if (kind == 3) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } else if (kind == 4) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}

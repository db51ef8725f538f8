/*
 * Static wrappers over the platform's permission calls on Context and Activity.
 */
package compat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Runtime permission checks and requests.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * PackageManager.PERMISSION_GRANTED (0) when this app holds the permission, otherwise
     * PERMISSION_DENIED (-1).
     */
    public static int checkPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so the answer concerns the app itself and
        // not a process calling into it.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Asks the user for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

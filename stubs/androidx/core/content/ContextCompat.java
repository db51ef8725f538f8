// Stand-in for ContextCompat: the colour lookup and the foreground service start.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat {
    /** The colour resource in the context's theme. */
    public static int getColor(Context context, int id) {
        // Context.getColor is called at every API level here; ContextCompat uses
        // Resources.getColor below 23.
        return context.getColor(id);
    }

    /** Starts the service as a foreground service from API 26, as a plain service before. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}

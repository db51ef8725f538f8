// Stand-in for the activity result registry: launchers by request code, each result parsed by the
// launcher's contract and handed to its callback.
package androidx.activity.result;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.HashMap;

public final class ActivityResultRegistry {
    private final ComponentActivity activity;
    private final HashMap<Integer, ActivityResultLauncher> launchers = new HashMap<>();

    public ActivityResultRegistry(ComponentActivity activity) {
        this.activity = activity;
    }

    /**
     * Registers a launcher under key. Its request code comes from the activity's counter, above
     * the small codes the activities use themselves.
     */
    public final ActivityResultLauncher register(String key, ComponentActivity owner,
            ActivityResultContract contract, ActivityResultCallback callback) {
        // A repeated key gets a new request code here, unlike AndroidX, which reuses the code
        // bound to that key.
        int requestCode = 0x10000 + activity.mNextLocalRequestCode.getAndIncrement();
        ActivityResultLauncher launcher = new ActivityResultLauncher(owner, key, requestCode, contract, callback);
        launchers.put(requestCode, launcher);
        return launcher;
    }

    /** Returns true when the request code belongs to a registered launcher. */
    public final boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        ActivityResultLauncher launcher = launchers.get(requestCode);
        if (launcher == null) return false;
        // The callback runs at once, unlike AndroidX, which holds the result until the owner is
        // started.
        launcher.callback.onActivityResult(launcher.contract.parseResult(resultCode, data));
        return true;
    }

    /** Hands an already parsed result to the launcher with that request code, if any. */
    public final void dispatchResult(int requestCode, Object result) {
        ActivityResultLauncher launcher = launchers.get(requestCode);
        if (launcher != null) {
            launcher.callback.onActivityResult(result);
        }
    }
}

// Stand-in for the activity result launcher: launch(input) starts the contract's intent for a
// result, and the registry hands the parsed result to the registered callback.
package androidx.activity.result;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;

public final class ActivityResultLauncher {
    public final ComponentActivity owner;
    public final String key;
    public final int requestCode;
    public final ActivityResultContract contract;
    public final ActivityResultCallback callback;

    public ActivityResultLauncher(ComponentActivity owner, String key, int requestCode,
            ActivityResultContract contract, ActivityResultCallback callback) {
        this.owner = owner;
        this.key = key;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    /** Launches the contract's intent for input. Throws when no activity handles it. */
    public final void launch(Object input) {
        // This skips the synchronous-result check that AndroidX makes before starting the
        // activity.
        owner.startActivityForResult(contract.createIntent(owner, input), requestCode);
    }
}

// Stand-in for ComponentActivity: the back dispatcher and the activity result registry, over
// the framework's onBackPressed and startActivityForResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultRegistry;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The registry is a public field here; in AndroidX it is private and reached through
 * getActivityResultRegistry.
 */
public class ComponentActivity extends Activity {

    /** Counter for result registration keys and request codes. */
    public final AtomicInteger mNextLocalRequestCode = new AtomicInteger();

    /** Result registry: launchers registered here get their results in onActivityResult. */
    public final ActivityResultRegistry mActivityResultRegistry = new ActivityResultRegistry(this);

    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher();

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    /** An enabled callback consumes the back press; without one the activity handles it. */
    @Override
    public void onBackPressed() {
        if (!onBackPressedDispatcher.dispatch()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mActivityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

// Stand-in for an activity result contract. Kind 2, the one the app registers: the given Intent
// is launched as is, and the result is the returned data's Uri, null unless RESULT_OK.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the abstract AndroidX class, kind changes nothing: every instance acts the same.
 */
public final class ActivityResultContract {
    public final int kind;

    public ActivityResultContract(int kind) {
        this.kind = kind;
    }

    public final Intent createIntent(Context context, Object input) {
        return (Intent) input;
    }

    public final Object parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        return data.getData();
    }
}

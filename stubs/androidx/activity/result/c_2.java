// Stand-in for the activity result launcher: t0(input) starts the contract's intent for a result,
// and the parsed result goes to the registered callback.
package androidx.activity.result;

import android.content.Intent;

import androidx.fragment.app.y_2;

import e.h_2;

public final class c_2 {
    public final h_2 owner;
    public final String key;
    public final int requestCode;
    public final y_2 contract;
    public final ActivityResultCallback callback;

    public c_2(h_2 owner, String key, int requestCode, y_2 contract, ActivityResultCallback callback) {
        this.owner = owner;
        this.key = key;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    /** Launches the contract's intent for input. Throws when no activity handles it. */
    public final void t0(Object input) {
        owner.startActivityForResult(contract.createIntent(owner, input), requestCode);
    }

    /** Hands the result, parsed by the contract, to the callback. */
    public final void deliver(int resultCode, Intent data) {
        callback.onActivityResult(contract.parseResult(resultCode, data));
    }
}

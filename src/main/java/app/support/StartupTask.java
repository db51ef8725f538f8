/*
 * Keeps a context and a kind for work posted after launch; run returns at once whatever the kind,
 * so posting it has no effect.
 */
package app.support;

import android.content.Context;

/**
 * Deferred start-up work, posted a few seconds after launch. Kind 1 is the compiled-profile
 * install; no profile ships with this app, so there is nothing to write.
 */
public final class StartupTask implements Runnable {
    public final Context context;
    public final int kind;

    public StartupTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}

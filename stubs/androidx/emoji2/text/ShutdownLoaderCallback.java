// Stand-in for the loader callback that passes the outcome on to the listener and then shuts
// the loading executor down.
package androidx.emoji2.text;

import emoji.EmojiLoaderCallback;

import java.util.concurrent.ThreadPoolExecutor;

public class ShutdownLoaderCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public final EmojiLoaderCallback listener;
    public final ThreadPoolExecutor executor;

    public ShutdownLoaderCallback(EmojiLoaderCallback listener, ThreadPoolExecutor executor) {
        this.listener = listener;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo metadata) {
        try {
            listener.onLoaded(metadata);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable throwable) {
        try {
            listener.onFailed(throwable);
        } finally {
            executor.shutdown();
        }
    }
}

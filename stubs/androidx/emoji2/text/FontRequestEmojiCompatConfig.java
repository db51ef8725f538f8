// Stand-in for the font request emoji config. Its loader asks for a downloadable emoji font;
// none exists here, so every load ends in onFailed.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.Executor;

public class FontRequestEmojiCompatConfig {
    public final EmojiCompat.MetadataRepoLoader mMetadataLoader;

    public FontRequestEmojiCompatConfig(Context context) {
        mMetadataLoader = new FontRequestMetadataLoader(context);
    }

    public static final class FontRequestMetadataLoader implements EmojiCompat.MetadataRepoLoader {
        public final Object mLock = new Object();
        public Executor mExecutor;
        public final Context mContext;

        public FontRequestMetadataLoader(Context context) {
            mContext = context;
        }

        /** Runs on mExecutor when set, else on the caller's thread. */
        @Override
        public void load(EmojiCompat.MetadataRepoLoaderCallback callback) {
            Executor executor;
            synchronized (mLock) {
                executor = mExecutor;
            }
            Runnable fail = () -> callback.onFailed(
                    new IllegalStateException("No downloadable emoji font provider"));
            if (executor != null) {
                executor.execute(fail);
            } else {
                // With no executor, failure arrives on the calling thread here; the emoji2 loader
                // makes a background executor for it.
                fail.run();
            }
        }
    }
}

// Stand-in for EmojiCompat. No downloadable emoji font exists here, so nothing ever loads and
// the instance sInstance stays null.
package androidx.emoji2.text;

public class EmojiCompat {
    public static final int LOAD_STATE_SUCCEEDED = 1;

    /** The loaded instance, or null. */
    public static volatile EmojiCompat sInstance;

    /** The loaded metadata. */
    public MetadataRepo mMetadataRepo;
    /** Load state: LOAD_STATE_SUCCEEDED when loaded. */
    public int mLoadState;

    public static EmojiCompat get() {
        EmojiCompat instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized");
        }
        return instance;
    }

    public int getLoadState() {
        return mLoadState;
    }

    public interface MetadataRepoLoader {
        void load(MetadataRepoLoaderCallback callback);
    }

    /** Receives the loaded metadata or the failure. */
    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded(MetadataRepo metadataRepo);

        public abstract void onFailed(Throwable throwable);
    }
}

// Stand-in for EmojiCompat. No downloadable emoji font exists here, so nothing ever loads and
// the instance j stays null.
package androidx.emoji2.text;

public class j_2 {
    /** The loaded instance, or null. */
    public static volatile j_2 j;

    /** The loaded metadata. */
    public f e;
    /** Load state: 1 when loaded. */
    public int loadState;

    public static j_2 a() {
        j_2 instance = j;
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized");
        }
        return instance;
    }

    public int b() {
        return loadState;
    }
}

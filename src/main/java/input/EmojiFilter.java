/*
 * An InputFilter that never changes input: returning null from filter tells the framework to
 * accept the source as typed.
 */
package input;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

/**
 * Input filter that would turn typed emoji into emoji spans once the emoji font is loaded. No
 * emoji font loads here, so input is kept as typed.
 */
public final class EmojiFilter implements InputFilter {
    public final TextView textView;

    public EmojiFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return null;
    }
}

/*
 * Decorator that forwards both TransformationMethod calls to the wrapped method when there is one.
 */
package input;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Wraps a TransformationMethod of an emoji-enabled TextView; the wrapped method (may be null) does
 * the transformation.
 */
public final class EmojiTransformation implements TransformationMethod {
    public final TransformationMethod wrapped;

    public EmojiTransformation(TransformationMethod wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Without a wrapped method, the source text is shown as it is.
        return wrapped != null ? wrapped.getTransformation(source, view) : source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        // Same null check as getTransformation, so without a wrapped method a focus change has no
        // effect.
        if (wrapped != null) {
            wrapped.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }
}

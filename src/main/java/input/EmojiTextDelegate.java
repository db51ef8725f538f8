/*
 * Gates an EmojiTextHelper behind an EmojiCompat instance. The instance is checked again on each
 * call, so the same delegate starts transforming and filtering on the first call made after
 * EmojiCompat is set up.
 */
package input;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import base.TextHelperBase;

public final class EmojiTextDelegate extends TextHelperBase {
    /**
     * Forwards to EmojiTextHelper only while EmojiCompat.sInstance is set. Otherwise inputs are returned
     * unchanged.
     */
    public final EmojiTextHelper delegate;

    public EmojiTextDelegate(TextView textView) {
        this.delegate = new EmojiTextHelper(textView);
    }

    @Override
    public final boolean isEnabled() {
        // Reads the helper's flag directly, so it also reports values that were recorded while
        // EmojiCompat was absent.
        return this.delegate.enabled;
    }

    @Override
    public final void refreshTransformation(boolean force) {
        // Without an instance, the current transformation stays as it is even when force is true.
        if (EmojiCompat.sInstance == null) {
            return;
        }
        this.delegate.refreshTransformation(force);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Without EmojiCompat.sInstance the flag is still recorded, so isEnabled reflects it, but the
        // transformation and filters are left alone.
        if (EmojiCompat.sInstance == null) {
            this.delegate.enabled = enabled;
        } else {
            this.delegate.setEnabled(enabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (EmojiCompat.sInstance == null) {
            return transformationMethod;
        }
        return this.delegate.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (EmojiCompat.sInstance == null) {
            // The caller's own array is handed back, so the view's filter list is unchanged.
            return filters;
        }
        return this.delegate.getFilters(filters);
    }
}

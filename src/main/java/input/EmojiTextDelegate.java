package input;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import base.TextHelperBase;

// extends TextHelperBase
public final class EmojiTextDelegate extends TextHelperBase {
    /**
     * Forwards to EmojiTextHelper only while EmojiCompat.sInstance is set. Otherwise inputs are returned
     * unchanged.
     */
    public final EmojiTextHelper delegate;

    public EmojiTextDelegate(TextView textView) {
        this.delegate = new EmojiTextHelper(textView);
    }

    @Override // TextHelperBase
    public final boolean isEnabled() {
        return this.delegate.enabled;
    }

    @Override // TextHelperBase
    public final void refreshTransformation(boolean z) {
        if (!(EmojiCompat.sInstance != null)) {
            return;
        }
        this.delegate.refreshTransformation(z);
    }

    @Override // TextHelperBase
    public final void setEnabled(boolean z) {
        // Without EmojiCompat.sInstance the flag is still recorded, so isEnabled reflects it, but the
        // transformation and filters are left alone.
        if (!(EmojiCompat.sInstance != null)) {
            this.delegate.enabled = z;
        } else {
            this.delegate.setEnabled(z);
        }
    }

    @Override // TextHelperBase
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (!(EmojiCompat.sInstance != null)) {
            return transformationMethod;
        }
        return this.delegate.wrapTransformationMethod(transformationMethod);
    }

    @Override // TextHelperBase
    public final InputFilter[] getFilters(InputFilter[] inputFilterArr) {
        if (!(EmojiCompat.sInstance != null)) {
            return inputFilterArr;
        }
        return this.delegate.getFilters(inputFilterArr);
    }
}

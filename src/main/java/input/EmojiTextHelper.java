package input;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import base.TextHelperBase;

// extends TextHelperBase
public final class EmojiTextHelper extends TextHelperBase {
    /**
     * The same EmojiFilter instance is appended and then found by identity, so it is never added
     * twice.
     */
    public final EmojiFilter transformer;
    public final TextView textView;
    public boolean enabled;

    public EmojiTextHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.transformer = new EmojiFilter(textView);
    }

    @Override // TextHelperBase
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override // TextHelperBase
    public final void refreshTransformation(boolean z) {
        // Rewraps only when asked. false leaves the current method untouched.
        if (z) {
            TextView textView = this.textView;
            textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        }
    }

    @Override // TextHelperBase
    public final void setEnabled(boolean z) {
        this.enabled = z;
        TextView textView = this.textView;
        textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        textView.setFilters(getFilters(textView.getFilters()));
    }

    @Override // TextHelperBase
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (this.enabled) {
            // Wraps at most once and never wraps a PasswordTransformationMethod, so masked text is
            // left to the password method.
            return (((transformationMethod instanceof EmojiTransformation) ^ true) && (!(transformationMethod instanceof PasswordTransformationMethod))) ? new EmojiTransformation(transformationMethod) : transformationMethod;
        } else if (transformationMethod instanceof EmojiTransformation) {
            return ((EmojiTransformation) transformationMethod).wrapped;
        } else {
            return transformationMethod;
        }
    }

    @Override // TextHelperBase
    public final InputFilter[] getFilters(InputFilter[] inputFilterArr) {
        if (!this.enabled) {
            // When disabled, every EmojiFilter is removed, not just this instance. For example,
            // [A, E, B] becomes [A, B]. If none is found, the same array is returned.
            SparseArray sparseArray = new SparseArray(1);
            int i = 0;
            for (int i2 = 0; i2 < inputFilterArr.length; i2++) {
                InputFilter inputFilter = inputFilterArr[i2];
                if (inputFilter instanceof EmojiFilter) {
                    sparseArray.put(i2, inputFilter);
                }
            }
            if (sparseArray.size() == 0) {
                return inputFilterArr;
            }
            int length = inputFilterArr.length;
            InputFilter[] inputFilterArr2 = new InputFilter[(inputFilterArr.length - sparseArray.size())];
            for (int i3 = 0; i3 < length; i3++) {
                if (sparseArray.indexOfKey(i3) < 0) {
                    inputFilterArr2[i] = inputFilterArr[i3];
                    i++;
                }
            }
            return inputFilterArr2;
        }
        int length2 = inputFilterArr.length;
        for (int i4 = 0; i4 < length2; i4++) {
            // When enabled, the check is by identity, so a different EmojiFilter instance in the
            // array still gets this one appended.
            if (inputFilterArr[i4] == this.transformer) {
                return inputFilterArr;
            }
        }
        InputFilter[] inputFilterArr3 = new InputFilter[(inputFilterArr.length + 1)];
        System.arraycopy(inputFilterArr, 0, inputFilterArr3, 0, length2);
        inputFilterArr3[length2] = this.transformer;
        return inputFilterArr3;
    }
}

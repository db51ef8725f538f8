/*
 * Keeps a TextView's transformation method and filter list in step with an enabled flag. When
 * enabled, the transformation is wrapped in EmojiTransformation and this helper's EmojiFilter is
 * appended. When disabled, the wrapper is peeled off and every EmojiFilter is removed. setEnabled
 * applies both changes, while refreshTransformation reapplies only the transformation.
 */
package input;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import base.TextHelperBase;

public final class EmojiTextHelper extends TextHelperBase {
    /**
     * One filter instance per helper; getFilters looks for it by identity, so repeated calls
     * append it at most once.
     */
    public final EmojiFilter filter;
    public final TextView textView;
    public boolean enabled;

    public EmojiTextHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.filter = new EmojiFilter(textView);
    }

    @Override
    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final void refreshTransformation(boolean force) {
        // Without force nothing happens, even if the view's transformation has been replaced since
        // the last call.
        if (force) {
            textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        textView.setTransformationMethod(wrapTransformationMethod(textView.getTransformationMethod()));
        textView.setFilters(getFilters(textView.getFilters()));
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if (this.enabled) {
            // Password transformations are never wrapped, and an existing EmojiTransformation is
            // returned as is, so repeated calls do not nest wrappers. A null method matches
            // neither test and is wrapped too.
            return (!(transformationMethod instanceof EmojiTransformation) && !(transformationMethod instanceof PasswordTransformationMethod)) ? new EmojiTransformation(transformationMethod) : transformationMethod;
        } else if (transformationMethod instanceof EmojiTransformation) {
            // Disabling removes one level, restoring the method the wrapper was built around.
            return ((EmojiTransformation) transformationMethod).wrapped;
        } else {
            return transformationMethod;
        }
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (!this.enabled) {
            // Maps the index of each EmojiFilter in the input to that filter; any EmojiFilter is
            // removed, not only this helper's own.
            SparseArray emojiFilters = new SparseArray(1);
            int kept = 0;
            for (int i = 0; i < filters.length; i++) {
                InputFilter inputFilter = filters[i];
                if (inputFilter instanceof EmojiFilter) {
                    emojiFilters.put(i, inputFilter);
                }
            }
            if (emojiFilters.size() == 0) {
                // The original array comes back when there is nothing to remove.
                return filters;
            }
            int length = filters.length;
            // Example: [A, E, B] with E an EmojiFilter gives emojiFilters {1: E} and a result [A,
            // B] of length 3 - 1.
            InputFilter[] remaining = new InputFilter[(filters.length - emojiFilters.size())];
            for (int i = 0; i < length; i++) {
                if (emojiFilters.indexOfKey(i) < 0) {
                    remaining[kept] = filters[i];
                    kept++;
                }
            }
            return remaining;
        }
        int length = filters.length;
        for (int i = 0; i < length; i++) {
            // Identity check: an EmojiFilter belonging to another helper does not count, so this
            // one is still appended.
            if (filters[i] == this.filter) {
                return filters;
            }
        }
        // A new array one slot longer with this helper's filter last, so [A, B] becomes [A, B,
        // filter].
        InputFilter[] appended = new InputFilter[(filters.length + 1)];
        System.arraycopy(filters, 0, appended, 0, length);
        appended[length] = this.filter;
        return appended;
    }
}

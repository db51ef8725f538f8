/*
 * Gives do-nothing defaults for the emoji hooks of a text view: every method hands back its input
 * or reports disabled, so the view keeps its own filters and transformation.
 */
package base;

import android.text.InputFilter;
import android.text.method.TransformationMethod;

/**
 * Emoji support for a TextView. This base leaves the view as it is; subclasses add the emoji
 * filter and transformation.
 */
public class TextHelperBase {
    public boolean isEnabled() {
        // Always false here, whatever setEnabled was given.
        return false;
    }

    public void refreshTransformation(boolean force) {
    }

    public void setEnabled(boolean enabled) {
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod method) {
        return method;
    }

    public InputFilter[] getFilters(InputFilter[] filters) {
        return filters;
    }
}

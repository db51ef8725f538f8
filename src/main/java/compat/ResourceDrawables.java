/*
 * Single static wrapper over Context.getDrawable, which resolves theme attributes in the drawable
 * through the context's theme.
 */
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables from the app's resources with the context's theme.
 */
public final class ResourceDrawables {

    private ResourceDrawables() {
    }

    /** The drawable with this resource id; throws Resources.NotFoundException when none. */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}

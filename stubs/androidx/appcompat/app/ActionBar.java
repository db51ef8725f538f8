// Stand-in for the support action bar: the framework action bar under the support names.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;

/**
 * Unlike appcompat's abstract ActionBar, this final stub forwards every call to a framework action
 * bar.
 */
public final class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public final void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public final void show() {
        bar.show();
    }

    public final void setHomeAsUpIndicator(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public final void setTitle(int titleRes) {
        bar.setTitle(titleRes);
    }

    public final void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}

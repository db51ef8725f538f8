// Stand-in for the side sheet behaviour: viewRef refers to the sheet view,
// startSettling(view, state, isReleasingView)
// settles it to a state (5 hidden, any other shown).
package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

public class SideSheetBehavior {
    public WeakReference<View> viewRef = new WeakReference<>(null);
    public int state;

    public void startSettling(View sheet, int state, boolean isReleasingView) {
        // The state is applied at once, where SideSheetBehavior animates the settle.
        this.state = state;
        sheet.setVisibility(state == 5 ? View.GONE : View.VISIBLE);
    }
}

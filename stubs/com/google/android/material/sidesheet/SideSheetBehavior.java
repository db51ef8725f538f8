// Stand-in for the side sheet behaviour: p refers to the sheet view, u(view, state, animate)
// settles it to a state (5 hidden, any other shown).
package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

public class SideSheetBehavior {
    public WeakReference<View> p = new WeakReference<>(null);
    public int state;

    public void u(View sheet, int state, boolean animate) {
        this.state = state;
        sheet.setVisibility(state == 5 ? View.GONE : View.VISIBLE);
    }
}

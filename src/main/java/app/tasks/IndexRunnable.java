/*
 * Applies an int index to a target according to kind: it reports a typeface failure, settles a
 * side sheet to that state, or, for any other kind, selects that spinner entry and then loads that
 * program.
 */
package app.tasks;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.talterel.ppa.activity.MainActivity;

public final class IndexRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;

    /**
     * Arguments come in the order index, kind, target, unlike ActivityRunnable.
     */
    public IndexRunnable(final int index, final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((AppearanceConstants)this.target).onTypefaceFailed(this.index);
                return;
            case 1:
                final SideSheetBehavior sideSheetBehavior = (SideSheetBehavior)this.target;
                final View view = sideSheetBehavior.viewRef.get();
                // viewRef may no longer hold the view, and in that case nothing is settled.
                if (view != null) {
                    sideSheetBehavior.startSettling(view, this.index, false);
                    return;
                }
                break;
            default:
                final MainActivity mainActivity = (MainActivity)this.target;
                mainActivity.labelSpinner.setSelection(this.index);
                // The selection is applied before loadProgram runs, so the handler sees the
                // new index.
                mainActivity.loadProgram(this.index);
        }
    }
}

// Stand-in for the appcompat Toolbar: the framework Toolbar, plus the presenter of the menu item
// expanded in it (mExpandedMenuPresenter, null while none is).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import toolbar.ExpandedItemPresenter;

public class Toolbar extends android.widget.Toolbar {
    public ExpandedItemPresenter mExpandedMenuPresenter;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

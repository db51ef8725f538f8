// Stand-in for a popup's drop-down list: a ListView that can hide its selection highlight.
package l;

import android.content.Context;
import android.widget.ListView;

public class z0_2 extends ListView {
    public boolean listSelectionHidden;

    public z0_2(Context context) {
        super(context);
    }

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
        invalidate();
    }
}

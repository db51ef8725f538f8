// Stand-in for the search view: onItemSelected(position) puts the suggestion at that position into the query.
package androidx.appcompat.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.CursorAdapter;

public class SearchView extends android.widget.SearchView {

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onItemSelected(int position) {
        CursorAdapter adapter = getSuggestionsAdapter();
        if (adapter == null) return;
        Cursor cursor = adapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            setQuery(adapter.convertToString(cursor), false);
        }
    }
}

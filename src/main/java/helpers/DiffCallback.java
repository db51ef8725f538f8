/*
 * Holder of two values that are used in two ways, chosen by kind. The list size and compare
 * methods cast first and second to List, so they throw ClassCastException for any kind that holds
 * other values. The static handleDeleteKey uses no instance and edits the text in place.
 */
package helpers;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;

import java.util.List;
import java.util.Objects;

/**
 * Holds two values whose meaning depends on kind: 6 compares an old (first) and a new (second)
 * track list for the diff, 13 pairs a recording's temporary URI (first) with its final name
 * (second).
 */
public final class DiffCallback {
    public final Object first;
    public final int kind;
    public final Object second;

    public DiffCallback(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    public int getOldListSize() {
        return ((List<?>) first).size();
    }

    public int getNewListSize() {
        return ((List<?>) second).size();
    }

    /**
     * Same track when the URIs match (Track.equals).
     */
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Objects.equals also handles a null entry on either side.
        return Objects.equals(((List<?>) first).get(oldPosition), ((List<?>) second).get(newPosition));
    }

    /**
     * Same contents only for the same Track object: a reloaded track is rebound even when it reads
     * the same, so that the row's click listeners hold the Track now in the list.
     */
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return ((List<?>) first).get(oldPosition) == ((List<?>) second).get(newPosition);
    }

    /**
     * Deletes a whole replacement span (an emoji drawn as one glyph) next to the cursor on delete
     * or forward delete. Returns false, leaving the key to the normal listener, when a modifier is
     * held, text is selected or no such span touches the cursor.
     */
    public static boolean handleDeleteKey(Editable content, KeyEvent event, boolean forwardDelete) {
        if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            return false;
        }
        int start = Selection.getSelectionStart(content);
        int end = Selection.getSelectionEnd(content);
        // Only a collapsed cursor is handled, and -1 means the text has no selection at all.
        if (start == -1 || end == -1 || start != end) {
            return false;
        }
        // Querying the empty range at the cursor also returns spans that start or end there, which
        // is how a span just before or after the cursor is found.
        ReplacementSpan[] spans = content.getSpans(start, end, ReplacementSpan.class);
        for (ReplacementSpan span : spans) {
            int spanStart = content.getSpanStart(span);
            int spanEnd = content.getSpanEnd(span);
            // Take a span over 4..6 with the cursor at 6. Backspace matches spanEnd == start and
            // removes chars 4 to 6, while forward delete there does not match. With the cursor at
            // 5, inside the span, either key removes it.
            if ((forwardDelete && spanStart == start) || (!forwardDelete && spanEnd == start)
                    || (start > spanStart && start < spanEnd)) {
                content.delete(spanStart, spanEnd);
                return true;
            }
        }
        return false;
    }
}

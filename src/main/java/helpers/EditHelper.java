/*
 * Records a kind only. The delete work is done by the static handleDeleteSurroundingText. It works
 * out the range an input method's delete would cover, widens it to take in every replacement span
 * it touches, and then deletes that range itself inside a batch edit.
 */
package helpers;

import android.text.Editable;
import android.text.Selection;
import android.text.style.ReplacementSpan;
import android.view.inputmethod.InputConnection;

/**
 * Delete handling for editors that show emoji as replacement spans: 20 serves an input
 * connection, 21 a key listener.
 */
public final class EditHelper {
    public final int kind;

    public EditHelper(int kind) {
        this.kind = kind;
    }

    /**
     * Widens a delete around the cursor to whole replacement spans so no half glyph is left. The
     * lengths count chars, or code points when inCodePoints. Returns false, leaving the delete to
     * the connection, when text is selected, a length is negative or no span is touched.
     */
    public static boolean handleDeleteSurroundingText(InputConnection connection, Editable editable,
                                                      int beforeLength, int afterLength, boolean inCodePoints) {
        if (connection == null || editable == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        int start;
        int end;
        if (inCodePoints) {
            start = selectionStart;
            // Steps back one code point at a time, so a surrogate pair counts as one. The loop
            // stops at the start of the text even when beforeLength is larger.
            for (int i = 0; i < beforeLength && start > 0; i++) {
                start -= Character.charCount(Character.codePointBefore(editable, start));
            }
            end = selectionEnd;
            for (int i = 0; i < afterLength && end < editable.length(); i++) {
                end += Character.charCount(Character.codePointAt(editable, end));
            }
        } else {
            // In char mode the range is only clamped to the bounds of the text.
            start = Math.max(selectionStart - beforeLength, 0);
            end = Math.min(selectionEnd + afterLength, editable.length());
        }
        ReplacementSpan[] spans = editable.getSpans(start, end, ReplacementSpan.class);
        if (spans.length == 0) {
            return false;
        }
        for (ReplacementSpan span : spans) {
            // With the cursor at 5, beforeLength 1 and afterLength 0, the range is 4..5. A span
            // over 3..6 widens it to 3..6, so the whole glyph is deleted, including the char after
            // the cursor.
            start = Math.min(editable.getSpanStart(span), start);
            end = Math.max(editable.getSpanEnd(span), end);
        }
        // The batch edit means the input method sees one change and not each step. Returning true
        // means the caller should not pass the delete on.
        connection.beginBatchEdit();
        editable.delete(Math.max(start, 0), Math.min(end, editable.length()));
        connection.endBatchEdit();
        return true;
    }
}

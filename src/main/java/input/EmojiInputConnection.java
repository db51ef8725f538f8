/*
 * Wraps an editor's InputConnection so that the input method is told the loaded emoji metadata
 * version. Deletions of surrounding text are first offered to EditHelper, and they reach the
 * wrapped connection only when the helper returns false. The metadata extras are written once, at
 * construction, and are not refreshed if EmojiCompat finishes loading later.
 */
package input;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.EmojiCompat;

import data.BufferTable;
import data.MetadataList;
import helpers.EditHelper;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText mEditText;
    public final EditHelper mHelper;

    /**
     * Wraps the editor's connection. Only when EmojiCompat.sInstance is set and has loaded (LOAD_STATE_SUCCEEDED) does it publish
     * the metadata version and the replace-all flag in outAttrs.extras.
     */
    public EmojiInputConnection(EditText editText, InputConnection ic,
                         EditorInfo outAttrs) {
        // Passing false makes the wrapper immutable, so setTarget cannot swap the wrapped
        // connection later.
        super(ic, false);
        mEditText = editText;
        mHelper = new EditHelper(20);
        if (EmojiCompat.sInstance != null) {
            final EmojiCompat compat = EmojiCompat.get();
            if (compat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
                if (outAttrs != null) {
                    // Creates the bundle when the caller left it null, so the two keys below have
                    // somewhere to go.
                    if (outAttrs.extras == null) {
                        outAttrs.extras = new Bundle();
                    }
                    Bundle extras = outAttrs.extras;
                    MetadataRepo metadataRepo = compat.mMetadataRepo;
                    metadataRepo.getClass();
                    // metadata version is read from the table's field at vtable offset 4, 0 when absent
                    BufferTable table = (MetadataList) metadataRepo.mMetadataList.table;
                    int offset = table.fieldOffset(4);
                    extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion",
                            offset != 0 ? table.buffer.getInt(offset + table.position) : 0);
                    metadataRepo.mTypeface.getClass();
                    // Replace-all is reported as false regardless of the metadata repo's contents.
                    extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
                }
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // When the helper returns true, the wrapped connection is not called; otherwise the same
        // lengths are passed on unchanged.
        return EditHelper.handleDeleteSurroundingText(this, mEditText.getEditableText(),
                beforeLength, afterLength, false) ||
                super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Same fallback order as deleteSurroundingText, except that true is passed to the helper
        // where that method passes false.
        return EditHelper.handleDeleteSurroundingText(this, mEditText.getEditableText(), beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}

package input;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.EmojiCompat;

import java.nio.ByteBuffer;

import data.BufferTable;
import helpers.EditHelper;
import ui.ViewBase;

// extends InputConnectionWrapper
public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText mEditText;
    public final EditHelper mHelper;

    /**
     * Wraps the editor's connection. Only when EmojiCompat.sInstance is set and compat.getLoadState() is 1 does it publish
     * the metadata version and the replace-all flag in outAttrs.extras.
     */
    public EmojiInputConnection(EditText editText, InputConnection ic,
                         EditorInfo outAttrs) {
        super(ic, false);
        final EditHelper helper = new EditHelper(
                20);
        mEditText = editText;
        mHelper = helper;
        if (EmojiCompat.sInstance != null) {
            final EmojiCompat compat = EmojiCompat.get();
            if (compat.getLoadState() == 1) {
                if (outAttrs != null) {
                    // extras can be null on a fresh EditorInfo, so a Bundle is created before
                    // anything is written.
                    if (outAttrs.extras == null) {
                        outAttrs.extras = new Bundle();
                    }
                    Bundle extras = outAttrs.extras;
                    MetadataRepo metadataRepo = compat.mMetadataRepo;
                    metadataRepo.getClass();
                    // metadata version is read from the table's field at vtable offset 4, 0 when absent
                    BufferTable table = (ViewBase) metadataRepo.mMetadataList.table;
                    int offset = table.fieldOffset(4);
                    extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion",
                            offset != 0 ? ((ByteBuffer) table.buffer).getInt(offset + table.position) : 0);
                    Bundle extras2 = outAttrs.extras;
                    metadataRepo.mTypeface.getClass();
                    // replaceAll is always written as false here.
                    extras2.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
                }
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // The helper gets the first chance at the delete. The wrapped connection runs only when
        // the helper returns false.
        return EditHelper.handleDeleteSurroundingText(this, mEditText.getEditableText(),
                beforeLength, afterLength, false) ||
                super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Same order as above, but lengths count code points, so a surrogate pair counts as 1
        // instead of 2.
        return EditHelper.handleDeleteSurroundingText(this, mEditText.getEditableText(), beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}

// Stand-in for the emoji metadata repository: mTypeface the typeface, mMetadataList.table the
// metadata table.
package androidx.emoji2.text;

public class MetadataRepo {
    public Object mTypeface;
    public MetadataList mMetadataList;

    public static final class MetadataList {
        public Object table;
    }
}

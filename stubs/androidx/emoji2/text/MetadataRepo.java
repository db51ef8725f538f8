// Stand-in for the emoji metadata repository: mTypeface the typeface, mMetadataList.table the
// metadata table.
package androidx.emoji2.text;

public class MetadataRepo {
    public Object mTypeface;
    public MetadataTableRef mMetadataList;

    public static final class MetadataTableRef {
        public Object table;
    }
}

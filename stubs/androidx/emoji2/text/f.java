// Stand-in for the emoji metadata repository: a the typeface, c.a the metadata table.
package androidx.emoji2.text;

public class f {
    public Object a;
    public Table c;

    public static final class Table {
        public Object a;
    }
}

/*
 * Mutable fields with no logic; SnakeComparator sorts these, and DiffResult reads startX, startY
 * and size.
 */
package recycler;

/**
 * A run of matching items in the diff: size items starting at startX in the old list and startY in
 * the new one. removal and reverse tell which edit step led to it and from which search side.
 */
public final class DiffSnake {
    public int startX;
    public int startY;
    public int size;
    public boolean removal;
    public boolean reverse;
}

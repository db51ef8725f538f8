/*
 * Four public bounds with no checks of their own; an empty side has start equal to end.
 */
package recycler;

/**
 * A part of the diff still to be searched: old items [oldStart, oldEnd) against new items
 * [newStart, newEnd).
 */
public final class DiffRange {
    public int oldStart;
    public int oldEnd;
    public int newStart;
    public int newEnd;
}

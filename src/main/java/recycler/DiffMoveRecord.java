/*
 * Bookkeeping for a postponed move; DiffResult.findPostponedUpdate removes the matching record and
 * shifts currentPos of the records after it.
 */
package recycler;

/**
 * A move whose other end has not been dispatched yet: the item's position in its own list, its
 * current position in the list being updated, and whether it was found as a removal.
 */
public final class DiffMoveRecord {
    public final int posInOwnerList;
    /**
     * Not final, because findPostponedUpdate adjusts it.
     */
    public int currentPos;
    public final boolean removal;

    public DiffMoveRecord(int posInOwnerList, int currentPos, boolean removal) {
        this.posInOwnerList = posInOwnerList;
        this.currentPos = currentPos;
        this.removal = removal;
    }
}

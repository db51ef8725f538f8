/*
 * Turns the sorted snakes of a finished diff into a status for every item of both lists. The
 * constructor clears the two status arrays and makes sure a (0, 0) snake leads. findMatchingItems
 * then walks the snakes backwards: it flags snake items as changed or unchanged and calls
 * findMatchingItem for each still unmarked item between snakes, pairing removals with insertions
 * as moves. A status packs the partner position above FLAG_OFFSET bits; partner 3 with
 * FLAG_CHANGED gives (3 << 5) | 2 = 98. findPostponedUpdate is a static helper over a list of
 * DiffMoveRecord.
 */
package recycler;

import helpers.DiffCallback;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The outcome of a diff between two lists. The constructor marks every item of both lists: the
 * low five bits hold a flag and the rest (status >> 5) the item's position in the other list.
 * Flags: 1 unchanged, 2 changed in place, 4 moved and changed, 8 moved unchanged, 16 the partner of
 * a move that is dispatched from the other side; 0 a plain removal or insertion.
 */
public final class DiffResult {
    public static final int FLAG_NOT_CHANGED = 1;
    public static final int FLAG_CHANGED = 2;
    public static final int FLAG_MOVED_CHANGED = 4;
    public static final int FLAG_MOVED_NOT_CHANGED = 8;
    public static final int FLAG_IGNORE = 16;
    public static final int FLAG_OFFSET = 5;

    public final ArrayList<DiffSnake> snakes;
    public final int[] oldItemStatuses;
    public final int[] newItemStatuses;
    public final DiffCallback callback;
    public final int oldListSize;
    public final int newListSize;
    public final boolean detectMoves;

    /**
     * snakes must be sorted by position. A zero-size snake at (0, 0) is put in front when missing,
     * so the items before the first real snake are dispatched too. The two arrays are the search
     * arrays of the diff, reused here; they are at least as long as either list.
     */
    public DiffResult(DiffCallback callback, ArrayList<DiffSnake> snakes, int[] oldItemStatuses, int[] newItemStatuses) {
        this.snakes = snakes;
        this.oldItemStatuses = oldItemStatuses;
        this.newItemStatuses = newItemStatuses;
        // The arrays still hold search data, and zero must mean unmatched before findMatchingItems
        // tests for it.
        Arrays.fill(oldItemStatuses, 0);
        Arrays.fill(newItemStatuses, 0);
        this.callback = callback;
        this.oldListSize = callback.getOldListSize();
        this.newListSize = callback.getNewListSize();
        this.detectMoves = true;
        // An empty snake list also gets the zero-size snake, so both whole lists are then walked
        // as one gap.
        DiffSnake first = snakes.isEmpty() ? null : snakes.get(0);
        if (first == null || first.startX != 0 || first.startY != 0) {
            // This inserts into the caller's list, which this object keeps as snakes.
            snakes.add(0, new DiffSnake());
        }
        findMatchingItems();
    }

    /**
     * Walks the snakes from the end: items between snakes are searched for a partner in the part
     * of the other list not yet walked, and items on a snake are compared for changed contents.
     */
    private void findMatchingItems() {
        int posOld = oldListSize;
        int posNew = newListSize;
        for (int i = snakes.size() - 1; i >= 0; i--) {
            DiffSnake snake = snakes.get(i);
            int endX = snake.startX + snake.size;
            int endY = snake.startY + snake.size;
            if (detectMoves) {
                // Gap items are checked against 0 because an earlier findMatchingItem call may
                // already have marked them as a move partner.
                for (; posOld > endX; posOld--) {
                    // A removed item: look for it among the insertions before this point.
                    if (oldItemStatuses[posOld - 1] == 0) {
                        findMatchingItem(posOld, posNew, i, false);
                    }
                }
                for (; posNew > endY; posNew--) {
                    // An inserted item: look for it among the removals before this point.
                    if (newItemStatuses[posNew - 1] == 0) {
                        findMatchingItem(posOld, posNew, i, true);
                    }
                }
            }
            // Example: a snake at (2, 4) of size 2 pairs old 2 with new 4, and old 3 with new 5.
            for (int j = 0; j < snake.size; j++) {
                int oldPos = snake.startX + j;
                int newPos = snake.startY + j;
                int flag = callback.areContentsTheSame(oldPos, newPos) ? FLAG_NOT_CHANGED : FLAG_CHANGED;
                oldItemStatuses[oldPos] = (newPos << FLAG_OFFSET) | flag;
                newItemStatuses[newPos] = (oldPos << FLAG_OFFSET) | flag;
            }
            // The gaps before the next, earlier snake end where this snake starts.
            posOld = snake.startX;
            posNew = snake.startY;
        }
    }

    /**
     * Looks for the partner of old item x - 1 (or new item y - 1 when removal) among the gaps of
     * the snakes from snakeIndex down to the first. The item found earlier in the walk carries the
     * move flag, its partner FLAG_IGNORE.
     */
    private boolean findMatchingItem(int x, int y, int snakeIndex, boolean removal) {
        int myItemPos;
        int curX;
        int curY;
        // With removal set, the item is new item y - 1 and old items below x are searched;
        // otherwise it is old item x - 1 and new items below y are searched.
        if (removal) {
            myItemPos = y - 1;
            curX = x;
            curY = y - 1;
        } else {
            myItemPos = x - 1;
            curX = x - 1;
            curY = y;
        }
        // Each pass searches one gap, from the current point down to the end of snake i, then
        // jumps to that snake's start, so items on snakes are never tried.
        for (int i = snakeIndex; i >= 0; i--) {
            DiffSnake snake = snakes.get(i);
            int endX = snake.startX + snake.size;
            int endY = snake.startY + snake.size;
            if (removal) {
                for (int pos = curX - 1; pos >= endX; pos--) {
                    if (callback.areItemsTheSame(pos, myItemPos)) {
                        int flag = callback.areContentsTheSame(pos, myItemPos) ? FLAG_MOVED_NOT_CHANGED : FLAG_MOVED_CHANGED;
                        // The item being placed gets FLAG_IGNORE, and the partner found at a lower
                        // position gets the move flag with its changed state.
                        newItemStatuses[myItemPos] = (pos << FLAG_OFFSET) | FLAG_IGNORE;
                        oldItemStatuses[pos] = (myItemPos << FLAG_OFFSET) | flag;
                        return true;
                    }
                }
            } else {
                for (int pos = curY - 1; pos >= endY; pos--) {
                    if (callback.areItemsTheSame(myItemPos, pos)) {
                        int flag = callback.areContentsTheSame(myItemPos, pos) ? FLAG_MOVED_NOT_CHANGED : FLAG_MOVED_CHANGED;
                        oldItemStatuses[myItemPos] = (pos << FLAG_OFFSET) | FLAG_IGNORE;
                        newItemStatuses[pos] = (myItemPos << FLAG_OFFSET) | flag;
                        return true;
                    }
                }
            }
            curX = snake.startX;
            curY = snake.startY;
        }
        // A false result leaves the item's status at 0, a plain insertion or removal.
        return false;
    }

    /**
     * Takes the postponed move of the item at pos in its own list out of updates; the records after
     * it shift by one, since the move they waited behind is now done.
     */
    public static DiffMoveRecord findPostponedUpdate(ArrayList<DiffMoveRecord> updates, int pos, boolean removal) {
        // Searches from the end and takes the first record matching both pos and removal, or
        // returns null. Example: records (4, current 7) and (9, current 8), removal true, pos 4:
        // the first is removed and the second's currentPos becomes 9.
        for (int i = updates.size() - 1; i >= 0; i--) {
            DiffMoveRecord update = updates.get(i);
            if (update.posInOwnerList == pos && update.removal == removal) {
                updates.remove(i);
                for (int j = i; j < updates.size(); j++) {
                    updates.get(j).currentPos += removal ? 1 : -1;
                }
                return update;
            }
        }
        return null;
    }
}

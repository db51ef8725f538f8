/*
 * Sits between a stream of list updates and a SharedCallback, holding at most one pending insert,
 * remove or change range in lastEventType, lastEventPosition and lastEventCount. Each onInserted,
 * onRemoved or onChanged call either widens that pending range when it touches it, or flushes it
 * through dispatchLastEvent and starts a new one. onMoved always flushes and forwards at once. The
 * final pending range reaches the wrapped callback only when dispatchLastEvent is called.
 */
package recycler;

import helpers.SharedCallback;

/**
 * Merges consecutive list updates of one type that touch each other into one range event before
 * passing them on; dispatchLastEvent must be called after the last update.
 */
public final class BatchingUpdateCallback {
    /**
     * TYPE_NONE means nothing is pending; lastEventPosition and lastEventCount are then stale and
     * ignored.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_ADD = 1;
    private static final int TYPE_REMOVE = 2;
    private static final int TYPE_CHANGE = 3;

    public final SharedCallback wrapped;
    public int lastEventType = TYPE_NONE;
    public int lastEventPosition = -1;
    public int lastEventCount = -1;

    public BatchingUpdateCallback(SharedCallback wrapped) {
        this.wrapped = wrapped;
    }

    public void dispatchLastEvent() {
        switch (lastEventType) {
            case TYPE_ADD:
                wrapped.onInserted(lastEventPosition, lastEventCount);
                break;
            case TYPE_REMOVE:
                wrapped.onRemoved(lastEventPosition, lastEventCount);
                break;
            case TYPE_CHANGE:
                // onChanged here takes no payload, so the range is always forwarded with null.
                wrapped.onChanged(lastEventPosition, lastEventCount, null);
                break;
            default:
                break;
        }
        // Resetting the type makes a second call a no-op, so flushing before every new event never
        // repeats one.
        lastEventType = TYPE_NONE;
    }

    public void onInserted(int position, int count) {
        // An insertion inside or right after the pending one extends it: 3 items at 5, then 1 at 6.
        if (lastEventType == TYPE_ADD && position >= lastEventPosition
                && position <= lastEventPosition + lastEventCount) {
            lastEventCount += count;
            lastEventPosition = Math.min(position, lastEventPosition);
            return;
        }
        dispatchLastEvent();
        lastEventPosition = position;
        lastEventCount = count;
        lastEventType = TYPE_ADD;
    }

    public void onRemoved(int position, int count) {
        // Removals dispatched from the end meet the pending one at its start.
        if (lastEventType == TYPE_REMOVE && lastEventPosition >= position
                && lastEventPosition <= position + count) {
            // Example: 2 removed at 10 are pending, then 3 are removed at 7; 10 lies in [7, 10],
            // so the pending range becomes 5 items at 7.
            lastEventCount += count;
            lastEventPosition = position;
            return;
        }
        dispatchLastEvent();
        lastEventPosition = position;
        lastEventCount = count;
        lastEventType = TYPE_REMOVE;
    }

    public void onMoved(int fromPosition, int toPosition) {
        // Moves are never merged.
        dispatchLastEvent();
        wrapped.onMoved(fromPosition, toPosition);
    }

    public void onChanged(int position, int count) {
        // Overlapping or adjacent changes merge into the range covering both.
        if (lastEventType == TYPE_CHANGE && !(position > lastEventPosition + lastEventCount
                || position + count < lastEventPosition)) {
            // The old end is taken before lastEventPosition moves. Example: change 3 at 4 is
            // pending (end 7), then change 4 at 6 arrives (end 10); position becomes 4 and count
            // max(7, 10) - 4 = 6.
            int previousEnd = lastEventPosition + lastEventCount;
            lastEventPosition = Math.min(position, lastEventPosition);
            lastEventCount = Math.max(previousEnd, position + count) - lastEventPosition;
            return;
        }
        dispatchLastEvent();
        lastEventPosition = position;
        lastEventCount = count;
        lastEventType = TYPE_CHANGE;
    }
}

/*
 * Runs one of five small jobs chosen by kind, and casts self, first and second to whatever that
 * job expects, so a caller has to pass matching types or run() throws a ClassCastException. Kind 0
 * gives a still-open dialog's input back its focus and keyboard. Kind 1 hands a JSON string to a
 * map web page. Kind 2 diffs the old and new track lists, swaps in the new list and sends the
 * changes to the track adapter. Kind 3 cuts a BLE write into MTU-sized pieces and queues them. Any
 * other kind loads emoji font metadata on a given executor.
 */
package app.callbacks;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.ShutdownLoaderCallback;
import app.ble.BleManager;
import app.ble.WriteRequest;
import com.talterel.ppa.activity.MainActivity;
import com.talterel.ppa.activity.MapActivity;
import com.talterel.ppa.activity.TrackManagerActivity;
import dialogs.PopupDialog;
import emoji.EmojiLoaderCallback;
import helpers.DiffCallback;
import helpers.SharedCallback;
import recycler.BatchingUpdateCallback;
import recycler.DiffMoveRecord;
import recycler.DiffRange;
import recycler.DiffResult;
import recycler.DiffSnake;
import recycler.SnakeComparator;
import tracks.TrackListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A {@link Runnable} whose behaviour is selected by {@code kind}; the three objects
 * are interpreted differently for each kind.
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;  // Distinction between the different usage cases
    /**
     * Object each branch acts on: MainActivity for kind 0, MapActivity for 1, TrackManagerActivity
     * for 2, BleManager for 3, and a SharedCallback whose target is a Context for any other kind.
     */
    public final Object self;
    /**
     * Per kind: PopupDialog, JSON string, old track list, byte payload, EmojiLoaderCallback.
     */
    public final Object first;
    /**
     * Per kind: EditText, ArrayList of points, new track list, task id String, ThreadPoolExecutor.
     */
    public final Object second;

    /**
     * Constructor for the DispatchRunnable.
     * <p>
     * Depending on the {@code kind}, a different behavior is executed in {@link #run()}.
     *
     * @param self   The instance of the calling object
     * @param first  The first parameter required by this Runnable
     * @param second The second parameter required by this Runnable
     * @param kind   The operating mode, which determines the execution behavior
     */
    public DispatchRunnable(Object self, Object first, Object second, int kind) {
        // Nothing is checked here; wrong argument types only show up when run() casts them.
        this.kind = kind;
        this.self = self;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) self;
                PopupDialog dialog = (PopupDialog) first;
                // If the dialog was dismissed before this ran, the input is neither focused nor
                // given the keyboard.
                if (dialog.isShowing()) {
                    // Give the EditText the focus again
                    EditText input = (EditText) second;
                    input.requestFocus();

                    // Show the keyboard again
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard without marking it as an explicit user
                    // request.
                    if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
                break;
            }
            case 1: {
                MapActivity activity = (MapActivity) self;
                String json = (String) first;
                // The JSON text goes in unchanged as the call's argument, so it must be a valid
                // script expression; "[[1,2]]" gives "javascript:drawRealTimeTrack([[1,2]])".
                String jsCode = "javascript:drawRealTimeTrack(" + json + ")";
                ArrayList<?> points = (ArrayList<?>) second;
                points.size();
                // With a null callback, whatever the script returns is discarded.
                activity.mapView.evaluateJavascript(jsCode, null);
                break;
            }
            case 2: {
                TrackManagerActivity activity = (TrackManagerActivity) self;
                ArrayList oldList = (ArrayList) first;
                ArrayList newList = (ArrayList) second;
                // Wraps both lists; areItemsTheSame below always asks it with absolute positions
                // into them.
                DiffCallback callback = new DiffCallback(oldList, 6, newList);

                // Myers diff between the old and the new track list
                int oldSize = oldList.size();
                int newSize = newList.size();
                ArrayList<DiffSnake> diagonals = new ArrayList<>();
                ArrayList<DiffRange> stack = new ArrayList<>();
                DiffRange initial = new DiffRange();
                initial.oldStart = 0;
                initial.oldEnd = oldSize;
                initial.newStart = 0;
                initial.newEnd = newSize;
                stack.add(initial);
                // Arrays are indexed by max + k so diagonal k (x - y = k) may go negative; with
                // old 3 and new 1, max = 2 + 4 = 6, the arrays hold 12 ints and diagonal -1 sits
                // at index 5.
                int max = Math.abs(oldSize - newSize) + (oldSize + newSize);
                int arraySize = max * 2;
                int[] forward = new int[arraySize];
                int[] backward = new int[arraySize];
                // Spent DiffRange objects are kept here and handed out again for new left parts.
                ArrayList<DiffRange> rangePool = new ArrayList<>();
                while (!stack.isEmpty()) {
                    DiffRange range = stack.remove(stack.size() - 1);
                    int oldStart = range.oldStart;
                    int oldEnd = range.oldEnd;
                    int newStart = range.newStart;
                    int newEnd = range.newEnd;
                    int oldLength = oldEnd - oldStart;
                    int newLength = newEnd - newStart;
                    DiffSnake snake;
                    // A break out of this block leaves with a snake found; falling out of it means
                    // one side is empty, and snake is null.
                    search: {
                        // With an empty side there is nothing to match; the range goes to the pool
                        // and its items show up later as the gap between diagonals.
                        if (oldLength >= 1 && newLength >= 1) {
                            int delta = oldLength - newLength;
                            // Ceiling of half the total length: 3 and 2 give (3 + 2 + 1) / 2 = 3
                            // edit rounds at most.
                            int dLimit = (oldLength + newLength + 1) / 2;
                            int fillStart = max - dLimit - 1;
                            int fillEnd = max + dLimit + 1;
                            // Only the window this range can reach is reset; forward starts at x =
                            // 0, backward at x = oldLength, with backward diagonals shifted by
                            // delta.
                            Arrays.fill(forward, fillStart, fillEnd, 0);
                            Arrays.fill(backward, fillStart + delta, fillEnd + delta, oldLength);
                            // With odd delta the two searches can only first meet during a forward
                            // step, with even delta during a backward step, so each pass checks
                            // for overlap only in its own case.
                            boolean checkInForward = delta % 2 != 0;
                            for (int d = 0; d <= dLimit; d++) {
                                int negD = -d;
                                // Forward pass
                                for (int k = negD; k <= d; k += 2) {
                                    int x;
                                    boolean removal;
                                    // At k = -d only diagonal k + 1 exists, at k = d only k - 1;
                                    // between them the one reaching further wins, and a tie picks
                                    // k - 1.
                                    if (k != negD) {
                                        if (k != d) {
                                            int index = max + k;
                                            if (forward[index - 1] < forward[index + 1]) {
                                                // Coming from k + 1 keeps x and adds one to y, an
                                                // insertion step.
                                                x = forward[max + k + 1];
                                                removal = false;
                                            } else {
                                                // Coming from k - 1 adds one to x, a removal step.
                                                x = forward[max + k - 1] + 1;
                                                removal = true;
                                            }
                                        } else {
                                            x = forward[max + k - 1] + 1;
                                            removal = true;
                                        }
                                    } else {
                                        x = forward[max + k + 1];
                                        removal = false;
                                    }
                                    // Every point on diagonal k has y = x - k.
                                    int y = x - k;
                                    // Follows the snake: moves diagonally while the old and new
                                    // items match.
                                    for (; x < oldLength && y < newLength && callback.areItemsTheSame(oldStart + x, newStart + y); x++, y++) {}
                                    int index = max + k;
                                    forward[index] = x;
                                    // Only diagonals the backward search reached in round d - 1
                                    // lie between delta - d + 1 and delta + d - 1; once forward x
                                    // reaches backward x there, the paths meet and the snake runs
                                    // from backX to x.
                                    if (checkInForward && k >= delta - d + 1 && k <= delta + d - 1) {
                                        int backX = backward[index];
                                        if (x >= backX) {
                                            snake = new DiffSnake();
                                            snake.startX = backX;
                                            snake.startY = backX - k;
                                            snake.size = x - backX;
                                            snake.removal = removal;
                                            snake.reverse = false;
                                            break search;
                                        }
                                    }
                                }
                                // Backward pass
                                for (int k = negD; k <= d; k += 2) {
                                    // Shifting by delta lets backward diagonal backK share the
                                    // forward coordinate system.
                                    int backK = k + delta;
                                    int x;
                                    boolean removal;
                                    // The backward pass mirrors the forward one, taking the
                                    // smaller x of the two neighbouring diagonals; the edge
                                    // diagonals again have just one neighbour.
                                    if (backK != d + delta) {
                                        if (backK != negD + delta) {
                                            int index = max + backK;
                                            if (backward[index - 1] < backward[index + 1]) {
                                                x = backward[max + backK - 1];
                                                removal = false;
                                            } else {
                                                x = backward[max + backK + 1] - 1;
                                                removal = true;
                                            }
                                        } else {
                                            x = backward[max + backK + 1] - 1;
                                            removal = true;
                                        }
                                    } else {
                                        x = backward[max + backK - 1];
                                        removal = false;
                                    }
                                    int y = x - backK;
                                    // Walks back along the snake while the items just before x and
                                    // y match.
                                    for (; x > 0 && y > 0 && callback.areItemsTheSame(oldStart + x - 1, newStart + y - 1); x--, y--) {}
                                    int index = max + backK;
                                    backward[index] = x;
                                    // Checks overlap against the forward values of this same
                                    // round, over -d to d.
                                    if (!checkInForward && backK >= negD && backK <= d) {
                                        int forwardX = forward[index];
                                        if (forwardX >= x) {
                                            snake = new DiffSnake();
                                            snake.startX = x;
                                            snake.startY = x - backK;
                                            snake.size = forwardX - x;
                                            snake.removal = removal;
                                            snake.reverse = true;
                                            break search;
                                        }
                                    }
                                }
                            }
                            // After dLimit rounds the paths must have met; getting here means
                            // areItemsTheSame gave inconsistent answers.
                            throw new IllegalStateException("DiffUtil hit an unexpected case while trying to calculate the optimal path. Please make sure your data is not changing during the diff calculation.");
                        }
                        snake = null;
                    }
                    if (snake != null) {
                        // Empty snakes still split the range but are not kept as diagonals for
                        // dispatch.
                        if (snake.size > 0) {
                            diagonals.add(snake);
                        }
                        // Snake coordinates were relative to the range; from here they are
                        // absolute list positions.
                        snake.startX += range.oldStart;
                        snake.startY += range.newStart;
                        DiffRange left;
                        if (rangePool.isEmpty()) {
                            left = new DiffRange();
                        } else {
                            left = rangePool.remove(rangePool.size() - 1);
                        }
                        // The left part runs from the range start to the snake; for a forward
                        // snake the single step into it is left out on its own axis.
                        left.oldStart = range.oldStart;
                        left.newStart = range.newStart;
                        if (snake.reverse) {
                            left.oldEnd = snake.startX;
                            left.newEnd = snake.startY;
                        } else if (snake.removal) {
                            // Example: forward removal snake at (2,1) of size 2 in range old 0..4,
                            // new 0..3 gives a left part of old 0..1, new 0..1.
                            left.oldEnd = snake.startX - 1;
                            left.newEnd = snake.startY;
                        } else {
                            left.oldEnd = snake.startX;
                            left.newEnd = snake.startY - 1;
                        }
                        stack.add(left);
                        // Reuse the current range for the part after the snake
                        if (snake.reverse) {
                            if (snake.removal) {
                                int startX = snake.startX;
                                int size = snake.size;
                                range.oldStart = startX + size + 1;
                                range.newStart = snake.startY + size;
                            } else {
                                int startX = snake.startX;
                                int size = snake.size;
                                range.oldStart = startX + size;
                                range.newStart = snake.startY + size + 1;
                            }
                        } else {
                            int startX = snake.startX;
                            int size = snake.size;
                            range.oldStart = startX + size;
                            range.newStart = snake.startY + size;
                        }
                        // Pushed after the left part, so it is popped first; the order does not
                        // matter because the diagonals are sorted afterwards.
                        stack.add(range);
                    } else {
                        rangePool.add(range);
                    }
                }
                // The dispatch loop below walks this sorted list from its last entry back to its
                // first.
                Collections.sort(diagonals, SnakeComparator.INSTANCE);
                // Supplies the list sizes, per-item status arrays and the detectMoves setting that
                // the dispatch loop reads.
                DiffResult result = new DiffResult(callback, diagonals, forward, backward);

                // Update list in memory
                ArrayList tracks = activity.tracks;
                // The backing list already holds the new contents before the adapter hears of the
                // changes.
                tracks.clear();
                tracks.addAll(newList);

                // Dispatch the changes to the adapter in batches
                TrackListAdapter adapter = activity.trackAdapter;
                // The 21 is passed through unchanged; the batcher wraps this adapter callback.
                SharedCallback adapterCallback = new SharedCallback(21, adapter);
                BatchingUpdateCallback batching = new BatchingUpdateCallback(adapterCallback);
                ArrayList<DiffMoveRecord> postponedUpdates = new ArrayList<>();
                // Works from the end of both lists back toward the start, so each event's
                // positions are not shifted by events sent before it.
                int diagonalIndex = diagonals.size() - 1;
                int posX = result.oldListSize;
                int posY = result.newListSize;
                for (; diagonalIndex >= 0; diagonalIndex--) {
                    DiffSnake diagonal = diagonals.get(diagonalIndex);
                    int size = diagonal.size;
                    int endX = diagonal.startX + size;
                    int endY = diagonal.startY + size;
                    int[] oldStatuses = result.oldItemStatuses;
                    boolean detectMoves = result.detectMoves;
                    // Removals
                    if (endX < posX) {
                        int count = posX - endX;
                        if (!detectMoves) {
                            batching.onRemoved(endX, count);
                        } else {
                            count--;
                            for (; count >= 0; count--) {
                                int pos = endX + count;
                                int status = oldStatuses[pos];
                                // The low five bits hold the item's flag; shifting by FLAG_OFFSET
                                // gives the position its move pairs with.
                                int flag = status & 0x1f;
                                if (flag != 0) {
                                    if (flag != DiffResult.FLAG_MOVED_CHANGED && flag != DiffResult.FLAG_MOVED_NOT_CHANGED) {
                                        if (flag != DiffResult.FLAG_IGNORE) {
                                            throw new IllegalStateException("unknown flag for pos " + pos + " "
                                                    + Long.toBinaryString(flag));
                                        }
                                        // A moved item whose partner is not yet handled is stored
                                        // to be matched later.
                                        postponedUpdates.add(new DiffMoveRecord(pos, pos, true));
                                    } else {
                                        // Its partner was stored already: the move goes to that
                                        // record's position minus one, and a changed item is also
                                        // reported there.
                                        DiffMoveRecord update = DiffResult.findPostponedUpdate(postponedUpdates, status >> DiffResult.FLAG_OFFSET, false);
                                        batching.onMoved(pos, update.currentPos - 1);
                                        if (flag == DiffResult.FLAG_MOVED_CHANGED) {
                                            int changedPos = update.currentPos - 1;
                                            batching.onChanged(changedPos, 1);
                                        }
                                    }
                                } else {
                                    batching.onRemoved(pos, 1);
                                    // Every stored record shifts down by one after a single
                                    // removal.
                                    for (DiffMoveRecord update : postponedUpdates) {
                                        update.currentPos--;
                                    }
                                }
                            }
                        }
                    }
                    // Insertions
                    if (endY < posY) {
                        int count = posY - endY;
                        if (!detectMoves) {
                            batching.onInserted(endX, count);
                        } else {
                            for (int offset = count - 1; offset >= 0; offset--) {
                                int pos = endY + offset;
                                int status = result.newItemStatuses[pos];
                                int flag = status & 0x1f;
                                if (flag != 0) {
                                    if (flag != DiffResult.FLAG_MOVED_CHANGED && flag != DiffResult.FLAG_MOVED_NOT_CHANGED) {
                                        if (flag != DiffResult.FLAG_IGNORE) {
                                            throw new IllegalStateException("unknown flag for pos " + pos + " "
                                                    + Long.toBinaryString(flag));
                                        }
                                        // The record holds endX as the current position, where a
                                        // later matching removal will find it.
                                        postponedUpdates.add(new DiffMoveRecord(pos, endX, false));
                                    } else {
                                        // Moves the item from its stored position to endX.
                                        batching.onMoved(DiffResult.findPostponedUpdate(postponedUpdates, status >> DiffResult.FLAG_OFFSET, true).currentPos, endX);
                                        if (flag == DiffResult.FLAG_MOVED_CHANGED) {
                                            batching.onChanged(endX, 1);
                                        }
                                    }
                                } else {
                                    batching.onInserted(endX, 1);
                                    // Every stored record shifts up by one after a single
                                    // insertion.
                                    for (DiffMoveRecord update : postponedUpdates) {
                                        update.currentPos++;
                                    }
                                }
                            }
                        }
                    }
                    // Changes inside the diagonal
                    for (int offset = size - 1; offset >= 0; offset--) {
                        int pos = diagonal.startX + offset;
                        if ((oldStatuses[pos] & 0x1f) == DiffResult.FLAG_CHANGED) {
                            batching.onChanged(pos, 1);
                        }
                    }
                    // The next gap ends where this diagonal begins.
                    posX = diagonal.startX;
                    posY = diagonal.startY;
                }
                // Sends whatever event the batcher still holds.
                batching.dispatchLastEvent();

                // Refresh UI
                if (tracks.isEmpty()) {
                    activity.emptyText.setVisibility(View.VISIBLE);
                    activity.trackList.setVisibility(View.GONE);
                    activity.emptyContainer.setVisibility(View.GONE);
                } else {
                    activity.emptyText.setVisibility(View.GONE);
                    activity.trackList.setVisibility(View.VISIBLE);
                    activity.emptyContainer.setVisibility(View.VISIBLE);
                }
                activity.updateButtons();
                break;
            }
            case 3: {
                BleManager mgr = (BleManager) self;
                byte[] value = (byte[]) first;
                String taskId = (String) second;

                // Calculate the usable MTU with check
                int mtu = mgr.mtu;
                // Example: mtu 23 gives 20 usable bytes, mtu 185 gives 182.
                int usableMtu = mtu - 3;        // subtract 3 header bytes
                // An mtu of 3 or less would give no room, so 20 bytes are used.
                if (usableMtu <= 0) usableMtu = 20;  // fallback

                // A payload that fits goes out as one request.
                if (value.length <= usableMtu) {
                    mgr.writeQueue.offer(new WriteRequest(value, taskId));
                } else {
                    // Example: 50 bytes with 20 usable make chunks 0..20, 20..40 and 40..50,
                    // queued in order under the same task id.
                    for (int offset = 0; offset < value.length; offset += usableMtu) {
                        byte[] chunk = Arrays.copyOfRange(value, offset,
                                Math.min(value.length, offset + usableMtu));

                        mgr.writeQueue.offer(new WriteRequest(chunk, taskId));
                    }
                }
                // Started only once every chunk of this payload is queued.
                mgr.processWriteQueue();
                break;
            }
            default: {
                // Loads the emoji font metadata using the provided executor
                SharedCallback loader = (SharedCallback) self;
                EmojiLoaderCallback listener = (EmojiLoaderCallback) first;
                ThreadPoolExecutor exec = (ThreadPoolExecutor) second;
                try {
                    FontRequestEmojiCompatConfig config = EmojiLoaderCallback.createDefaultConfig((Context) loader.target);
                    // A null config is thrown and so reaches the catch below, like any other
                    // failure.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontRequestEmojiCompatConfig.FontRequestMetadataLoader metadataLoader =
                            (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) config.mMetadataLoader;

                    // The given executor is set while holding the loader's own mLock.
                    synchronized (metadataLoader.mLock) {
                        metadataLoader.mExecutor = exec;
                    }

                    config.mMetadataLoader.load(new ShutdownLoaderCallback(listener, exec));
                } catch (Throwable t) {
                    listener.onFailed(t);
                    exec.shutdown();
                }
                break;
            }
        }
    }
}

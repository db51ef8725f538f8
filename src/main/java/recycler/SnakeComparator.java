/*
 * Stateless, so the shared INSTANCE serves every sort.
 */
package recycler;

import java.util.Comparator;

/**
 * Orders snakes by their start in the old list, then in the new list.
 */
public final class SnakeComparator implements Comparator<DiffSnake> {
    public static final SnakeComparator INSTANCE = new SnakeComparator();

    @Override
    public int compare(DiffSnake a, DiffSnake b) {
        // Example: (2, 5) against (2, 3) gives byX 0, then 5 - 3 = 2, so the second one sorts
        // first.
        int byX = a.startX - b.startX;
        return byX == 0 ? a.startY - b.startY : byX;
    }
}

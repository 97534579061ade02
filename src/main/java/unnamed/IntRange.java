/*
 * The ints from first to last (inclusive) by a positive step; EMPTY is the empty range.
 */
package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable<Integer> {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    private final int first;
    private final int last;
    private final int step;

    public IntRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = first;

            public boolean hasNext() {
                return next <= last;
            }

            public Integer next() {
                int value = next;
                next += step;
                return value;
            }
        };
    }
}

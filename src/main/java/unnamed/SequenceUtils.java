/*
 * Sequence helpers: a generated sequence (seed, next(seed), ... until null) and its first item.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceUtils {

    public static Sequence generateSequence(Object seed, ValueFunction next) {
        return () -> new Iterator() {
            private Object item = seed;
            private boolean fresh = true;

            public boolean hasNext() {
                if (!fresh) {
                    item = item == null ? null : next.invoke(item);
                    fresh = true;
                }
                return item != null;
            }

            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                fresh = false;
                return item;
            }
        };
    }

    /** The first item, or null when there is none. */
    public static Object firstOrNull(Sequence sequence) {
        Iterator it = sequence.iterator();
        return it.hasNext() ? it.next() : null;
    }
}

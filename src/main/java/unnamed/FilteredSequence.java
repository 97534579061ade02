/*
 * The items of a sequence for which the predicate returns Boolean.TRUE, filtered lazily.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Filtering happens only while the returned iterator is advanced, never when the sequence is
 * built, so an endless source works as long as items keep passing.
 */
public final class FilteredSequence implements Sequence {
    private final Sequence sequence;
    private final ValueFunction predicate;

    public FilteredSequence(Sequence sequence, ValueFunction predicate) {
        this.sequence = sequence;
        this.predicate = predicate;
    }

    /**
     * Each call starts a fresh pass over the source, so the predicate runs again for every item on
     * every iteration.
     */
    public Iterator iterator() {
        Iterator it = sequence.iterator();
        return new Iterator() {
            private Object item;
            private boolean ready;

            public boolean hasNext() {
                // ready stays true until next consumes the held item, so repeated hasNext calls
                // neither skip nor retest items. Example: with source 1, 2, 3 and an odd test,
                // hasNext tests 1 and holds it; next returns 1; the following hasNext rejects 2
                // and holds 3.
                while (!ready && it.hasNext()) {
                    item = it.next();
                    // Only a result equal to Boolean.TRUE keeps the item; false, null or a
                    // non-Boolean drops it.
                    ready = Boolean.TRUE.equals(predicate.invoke(item));
                }
                return ready;
            }

            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                ready = false;
                return item;
            }
        };
    }
}

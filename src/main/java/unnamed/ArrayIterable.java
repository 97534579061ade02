/*
 * A read-only list view of an array (isVarargs: the array came from a varargs call).
 */
package unnamed;

import java.util.AbstractList;

public final class ArrayIterable extends AbstractList {
    private final Object[] array;

    public ArrayIterable(Object[] array, boolean isVarargs) {
        this.array = array;
    }

    public Object get(int index) {
        return array[index];
    }

    public int size() {
        return array.length;
    }
}

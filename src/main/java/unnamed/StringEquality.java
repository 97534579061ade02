/*
 * Null-safe equality, and the error of a property read before it was set.
 */
package unnamed;

public final class StringEquality {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("property " + name + " has not been initialized");
    }
}

/*
 * The initial capacity of a hash set or map that holds a given number of items without rehashing.
 */
package unnamed;

public final class CapacityUtils {

    public static int hashSetCapacity(int expectedSize) {
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < 1 << 30) return (int) (expectedSize / 0.75F + 1.0F);
        return Integer.MAX_VALUE;
    }
}

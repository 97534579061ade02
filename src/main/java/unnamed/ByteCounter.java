/*
 * A mutable int cell (the number of bytes read) shared with a lambda.
 */
package unnamed;

public final class ByteCounter {
    public int value;
}

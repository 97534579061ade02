/*
 * A mutable String cell that a lambda can fill in for its caller.
 */
package unnamed;

public final class MutableString {
    public String value;
}

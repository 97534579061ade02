/*
 * An action or initialiser that returns a value (Unit.a for plain actions).
 */
package unnamed;

public interface ThrowingRunnable {
    Object a();
}

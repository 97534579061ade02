/*
 * An action or initialiser that returns a value (Unit.INSTANCE for plain actions).
 */
package unnamed;

public interface ThrowingRunnable {
    Object invoke();
}

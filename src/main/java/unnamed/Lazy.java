/*
 * A lazily computed value (see SynchronizedLazy).
 */
package unnamed;

public interface Lazy {
    Object getValue();
}

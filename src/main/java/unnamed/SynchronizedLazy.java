/*
 * A value computed by its initialiser on the first getValue() call, then kept.
 */
package unnamed;

public final class SynchronizedLazy implements Lazy {
    private ThrowingRunnable init;
    private Object value;

    public SynchronizedLazy(ThrowingRunnable init) {
        this.init = init;
    }

    public synchronized Object getValue() {
        if (init != null) {
            value = init.invoke();
            init = null;
        }
        return value;
    }
}

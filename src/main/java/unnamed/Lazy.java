/*
 * A value computed by its initialiser on the first a() call, then kept.
 */
package unnamed;

public final class Lazy implements Lazy2 {
    private ThrowingRunnable init;
    private Object value;

    public Lazy(ThrowingRunnable init) {
        this.init = init;
    }

    public synchronized Object a() {
        if (init != null) {
            value = init.a();
            init = null;
        }
        return value;
    }
}

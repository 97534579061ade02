/*
 * A one-argument function: callbacks, predicates and element transforms.
 */
package unnamed;

public interface ValueFunction {
    Object invoke(Object o);
}

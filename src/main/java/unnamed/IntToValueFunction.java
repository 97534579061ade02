/*
 * A one-argument function: callbacks, predicates and element transforms.
 */
package unnamed;

public interface IntToValueFunction {
    Object invoke(Object o);
}

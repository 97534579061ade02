/*
 * The type of a lazily computed value (see Lazy).
 */
package unnamed;

public interface Lazy2 {
}

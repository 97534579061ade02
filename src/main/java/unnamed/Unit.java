/*
 * The single "no value" object that the app's actions return.
 */
package unnamed;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }
}

/*
 * The base of the system bar controllers: how hidden bars come back, and hiding them.
 */
package unnamed;

public abstract class BarsController {
    public abstract void setSwipeBehavior();

    public abstract void hideSystemBars();
}

/*
 * The system bar controller for API 26 to 29: the flag-based way of WindowBarsController.
 */
package unnamed;

import android.view.Window;

public final class WindowBarsController26 extends WindowBarsController {
    public WindowBarsController26(Window window, DecorViewHolder holder, byte flag) {
        super(window, holder, flag);
    }
}

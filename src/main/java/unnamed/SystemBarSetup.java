/*
 * Styles the system bars edge to edge before the activity's content is set; one subclass per SDK
 * level, each adding what its level offers to the one below.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public abstract class SystemBarSetup {
    public abstract void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View decorView,
            boolean statusBarDark, boolean navigationBarDark);

    public abstract void adjustWindow(Window window);
}

/*
 * The bar setup for API 26 and 27: the base setup plus dark bar icons in light mode.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Runs the base setup, then sets the light-bar flags on the decor view according to the two dark
 * flags.
 */
public class SystemBarSetup26 extends SystemBarSetupBase {
    @Override
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View decorView,
            boolean statusBarDark, boolean navigationBarDark) {
        super.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
        // Both light flags are cleared first, so a bar that turns dark drops its dark icons. For
        // example, statusBarDark true and navigationBarDark false leaves only the light navigation
        // flag set.
        int flags = decorView.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (!statusBarDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (!navigationBarDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}

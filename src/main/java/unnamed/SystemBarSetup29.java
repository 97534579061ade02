/*
 * The bar setup for API 29: the API 28 setup, with no contrast the system would enforce behind
 * the bars.
 */
package unnamed;

import android.view.View;
import android.view.Window;

public class SystemBarSetup29 extends SystemBarSetup28 {
    @Override
    public void setUp(BarStyle statusBarStyle, BarStyle navigationBarStyle, Window window, View decorView,
            boolean statusBarDark, boolean navigationBarDark) {
        super.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarDark, navigationBarDark);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}

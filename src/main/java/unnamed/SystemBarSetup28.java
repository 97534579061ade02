/*
 * The bar setup for API 28: the API 26 setup, with the content drawn into the short-edge display
 * cutouts.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public class SystemBarSetup28 extends SystemBarSetup26 {
    @Override
    public void adjustWindow(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
    }
}

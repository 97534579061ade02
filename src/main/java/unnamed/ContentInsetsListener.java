/*
 * Keeps MainActivity's content full screen: the content view takes no padding for the system
 * bars, and the insets pass on unchanged.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class ContentInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(0, 0, 0, 0);
        return insets;
    }
}

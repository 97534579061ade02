/*
 * Hides the system bars so that a swipe shows them for a moment. Flag 1 uses the window's insets
 * controller (API 30 and up); flag 0 sets the immersive-sticky system UI flags on the decor view.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class WindowBarsController extends BarsController {
    public final Window window;
    public final DecorViewHolder holder;
    public final byte flag;

    public WindowBarsController(Window window, DecorViewHolder holder, byte flag) {
        this.window = window;
        this.holder = holder;
        this.flag = flag;
    }

    @Override
    public final void setSwipeBehavior() {
        if (flag == 1) {
            window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            return;
        }
        View decorView = holder.decorView;
        decorView.setSystemUiVisibility((decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_IMMERSIVE)
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public final void hideSystemBars() {
        if (flag == 1) {
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
            return;
        }
        View decorView = holder.decorView;
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}

/*
 * MainActivity's splash tasks. Id 0 shows the splash, a plain dark FrameLayout over the content,
 * notes when it appeared and starts polling the page; id 1 polls the page again (waitForReady).
 */
package unnamed;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sellatro.dexoraplayer.MainActivity;
import com.sellatro.dexoraplayer.RustWebView;

public final class ActivityViewTask implements Runnable {
    private final MainActivity activity;
    private final RustWebView webView;
    private final byte id;

    public ActivityViewTask(MainActivity activity, RustWebView webView, byte id) {
        this.activity = activity;
        this.webView = webView;
        this.id = id;
    }

    @Override
    public final void run() {
        if (id == 0) {
            FrameLayout splash = new FrameLayout(activity);
            splash.setBackgroundColor(Color.BLACK);
            activity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            activity.splashView = splash;
            activity.startTimeMillis = System.currentTimeMillis();
        }
        activity.waitForReady(webView);
    }
}

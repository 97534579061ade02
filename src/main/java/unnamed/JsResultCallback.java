/*
 * Receives the JSON-encoded result of a script MainActivity evaluates. With (action, activity): a
 * Back key the page answers 'exit' sends the task to the background. With (activity, webView): '1'
 * dismisses the splash, anything else polls waitForReady again 250 ms later.
 */
package unnamed;

import android.webkit.ValueCallback;

import com.sellatro.dexoraplayer.MainActivity;
import com.sellatro.dexoraplayer.RustWebView;

public final class JsResultCallback implements ValueCallback<String> {
    private final String action;
    private final MainActivity activity;
    private final RustWebView webView;

    public JsResultCallback(String action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
        this.webView = null;
    }

    public JsResultCallback(MainActivity activity, RustWebView webView) {
        this.action = null;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (webView == null) {
            if ("Back".equals(action) && "\"exit\"".equals(value)) {
                activity.moveTaskToBack(true);
            }
            return;
        }
        if ("\"1\"".equals(value)) {
            activity.dismissSplash();
        } else {
            webView.postDelayed(new ActivityViewTask(activity, webView, (byte) 1), 250L);
        }
    }
}

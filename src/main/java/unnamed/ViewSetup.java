/*
 * Turns off the default focus highlight (API 26 and up) of the web view and of its parent.
 */
package unnamed;

import android.view.View;

public final class ViewSetup {
    public static void configureWebView(View webView) {
        webView.setDefaultFocusHighlightEnabled(false);
    }

    public static void configureParent(View parent) {
        parent.setDefaultFocusHighlightEnabled(false);
    }
}

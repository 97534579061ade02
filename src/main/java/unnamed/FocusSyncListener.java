/*
 * Keeps the focus in MainActivity's web view: when the focus leaves for nothing or for a view
 * outside the web view, the web view takes it back.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.sellatro.dexoraplayer.MainActivity;
import com.sellatro.dexoraplayer.RustWebView;

public final class FocusSyncListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private final RustWebView webView;

    public FocusSyncListener(MainActivity activity, RustWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus == webView) {
            return;
        }
        if (newFocus != null) {
            for (ViewParent p = newFocus.getParent(); p != null; p = p.getParent()) {
                if (p == webView) {
                    return;
                }
            }
        }
        webView.requestFocus();
    }
}

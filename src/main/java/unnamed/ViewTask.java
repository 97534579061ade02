/*
 * Gives the web view focus again (id 0, the only task), so that it receives the key events.
 */
package unnamed;

import android.view.View;

public final class ViewTask implements Runnable {
    private final View webView;

    public ViewTask(View webView, byte id) {
        this.webView = webView;
    }

    @Override
    public final void run() {
        webView.requestFocus();
    }
}

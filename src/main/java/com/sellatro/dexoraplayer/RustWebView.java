/*
 * The app's web view: a WebView with an id string that names it to the native core (Ipc tags
 * every message with it, and the core finds the web view's plugin manager by it).
 */
package com.sellatro.dexoraplayer;

import android.content.Context;
import android.webkit.WebView;

public class RustWebView extends WebView {
    private static int count;
    private final String idString = "webview-" + ++count;

    public RustWebView(Context context) {
        super(context);
    }

    public final String getIdString() {
        return idString;
    }
}

/*
 * The app's web view client: a WebViewClient that carries the id string of its web view.
 */
package com.sellatro.dexoraplayer;

import android.webkit.WebViewClient;

public class RustWebViewClient extends WebViewClient {
    public String webViewId;
}

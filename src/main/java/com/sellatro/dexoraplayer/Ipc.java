/*
 * Gives page JavaScript a callable entry point that relays each message to Rust, tagged with the
 * web view's id string and the client's webViewId.
 */
package com.sellatro.dexoraplayer;

import android.webkit.JavascriptInterface;

/**
 * Forwards messages posted from the web view to the native Rust code.
 */
public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient client;

  public Ipc(RustWebView webView, RustWebViewClient client) {
    this.webView = webView;
    this.client = client;
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    // Null messages never reach Rust.
    if (message != null) {
      // If an IPC message is posted from the web, send it to native Rust code.
      Rust.ipc(webView.getIdString(), client.webViewId, message);
    }
  }
}

/*
 * The page's side of the web view under Robolectric, for the example and the tests: records every
 * script the app evaluates and answers its callback a little later on the main looper, as a page
 * would. The splash poll gets '0' until `ready`, a key gets `keyAnswer` (JSON-encoded).
 */
package com.sellatro.dexoraplayer;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    public static volatile boolean ready;
    public static volatile String keyAnswer = "true";

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        String answer = script.contains("__dexoraReady") ? (ready ? "\"1\"" : "\"0\"")
            : script.contains("__dexoraKey") ? keyAnswer : null;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        scripts.clear();
        ready = false;
        keyAnswer = "true";
    }
}

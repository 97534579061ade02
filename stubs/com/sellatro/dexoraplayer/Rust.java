/*
 * Stand-in for the app's native Rust core (not the real core): takes each message the page posts
 * through Ipc, {"cmd":"plugin:<plugin>|<command>","callback":N,"error":M,"payload":{...}}, runs the
 * command through the plugin manager registered for that web view, and answers in the page:
 * window['_N'](json) on resolve, window['_M'](json) on reject, window['_H'](json) for each event
 * handler H. A message it cannot parse is ignored.
 */
package com.sellatro.dexoraplayer;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Rust {
    /** Filled by TauriActivity: web view id string -> its plugin manager. */
    public static final Map<String, PluginManager> MANAGERS = new ConcurrentHashMap<>();

    public static void ipc(String webViewId, String clientId, String message) {
        PluginManager manager = MANAGERS.get(webViewId);
        JSONObject json;
        String cmd;
        try {
            json = new JSONObject(message);
            cmd = json.getString("cmd");
        } catch (JSONException e) {
            return;
        }
        int bar = cmd.indexOf('|');
        if (manager == null || !cmd.startsWith("plugin:") || bar < 0) {
            return;
        }
        JSONObject payload = json.optJSONObject("payload");
        Invoke invoke = new Invoke(manager.webView, json.optLong("callback"), json.optLong("error"),
                payload != null ? payload : new JSONObject());
        manager.runCommand(cmd.substring("plugin:".length(), bar), cmd.substring(bar + 1), invoke);
    }

    /** Calls the page's function window['_id'] with the JSON text, on the main thread. */
    public static void answer(WebView webView, long id, String json) {
        String script = "window['_" + id + "'](" + json + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
        }
    }
}

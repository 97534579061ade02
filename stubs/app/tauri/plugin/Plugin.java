/*
 * Stand-in for Tauri's Plugin (not the real Tauri library): the base of a native plug-in. It keeps
 * the event listeners the page registers (its built-in registerListener command) and sends each
 * triggered event to them; results of started activities come back through the PluginManager.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.tauri.annotation.Command;

import com.sellatro.dexoraplayer.Rust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.PluginLifecycle;

public class Plugin {
    /** Both set by PluginManager.load before it calls load(WebView). */
    PluginManager manager;
    WebView webView;
    private final Map<String, List<Long>> listeners = new HashMap<>();

    /** The activity is the manager's, which starts activities for results. */
    public Plugin(Activity activity) {}

    public void load(WebView webView) {}

    public void trigger(String event, JSObject data) {
        synchronized (listeners) {
            for (long handler : listeners.getOrDefault(event, List.of())) {
                Rust.answer(webView, handler, String.valueOf(data));
            }
        }
    }

    public boolean hasListener(String event) {
        synchronized (listeners) {
            return listeners.containsKey(event);
        }
    }

    /** Payload {"event": name, "handler": id of the page's function}. */
    @Command
    public void registerListener(Invoke invoke) {
        synchronized (listeners) {
            listeners.computeIfAbsent(invoke.args.optString("event"), k -> new ArrayList<>())
                    .add(invoke.args.optLong("handler"));
        }
        invoke.resolve();
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        manager.startActivityForResult(this, invoke, intent, callbackName);
    }

    public void onResume(PluginLifecycle owner) {}

    public void onStop(PluginLifecycle owner) {}

    public void onDestroy(PluginLifecycle owner) {}
}

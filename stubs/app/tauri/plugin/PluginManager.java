/*
 * Stand-in for Tauri's plugin manager (not the real Tauri library): holds the activity's plug-ins
 * by name, runs their @Command methods for the page, passes on the activity's lifecycle, and
 * routes activity results to the @ActivityCallback method a plug-in named.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import unnamed.PluginLifecycle;

public class PluginManager {
    private final Activity activity;
    public final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = 1;

    private record Pending(Plugin plugin, Invoke invoke, String callbackName) {}

    public PluginManager(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void load(String name, Plugin plugin) {
        plugin.manager = this;
        plugin.webView = webView;
        plugins.put(name, plugin);
        plugin.load(webView);
    }

    /** Runs the plug-in's public @Command method of that name that takes one Invoke. */
    public void runCommand(String pluginName, String command, Invoke invoke) {
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        if (plugin != null) {
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(command) && m.isAnnotationPresent(Command.class)
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Invoke.class) method = m;
            }
        }
        if (method == null) {
            invoke.reject("command " + command + " not found");
            return;
        }
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            reject(invoke, e.getCause());
        } catch (IllegalAccessException e) {
            reject(invoke, e);
        }
    }

    private static void reject(Invoke invoke, Throwable e) {
        String message = e.getMessage();
        invoke.reject(message != null ? message : e.toString());
    }

    synchronized void startActivityForResult(Plugin plugin, Invoke invoke, Intent intent, String callbackName) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Pending(plugin, invoke, callbackName));
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending p;
        synchronized (this) {
            p = pending.remove(requestCode);
        }
        if (p == null) return;
        try {
            Method m = p.plugin.getClass().getDeclaredMethod(p.callbackName, Invoke.class, ActivityResult.class);
            m.setAccessible(true);
            m.invoke(p.plugin, p.invoke, new ActivityResult(resultCode, data));
        } catch (InvocationTargetException e) {
            reject(p.invoke, e.getCause());
        } catch (ReflectiveOperationException e) {
            reject(p.invoke, e);
        }
    }

    public void onResume(PluginLifecycle owner) {
        plugins.values().forEach(p -> p.onResume(owner));
    }

    public void onStop(PluginLifecycle owner) {
        plugins.values().forEach(p -> p.onStop(owner));
    }

    public void onDestroy(PluginLifecycle owner) {
        plugins.values().forEach(p -> p.onDestroy(owner));
    }
}

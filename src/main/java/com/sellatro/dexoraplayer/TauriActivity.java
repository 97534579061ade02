/*
 * Base activity of the app: creates the web view with its client and "ipc" bridge, shows it as the
 * content, lets the subclass set it up in onWebViewCreate, then loads the player plug-in into a
 * plugin manager and passes on the activity's lifecycle and results to it.
 */
package com.sellatro.dexoraplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.tauri.plugin.PluginManager;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

import unnamed.PluginLifecycle;

public abstract class TauriActivity extends Activity implements PluginLifecycle {
    private PluginManager pluginManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebViewClient client = new RustWebViewClient();
        RustWebView webView = new RustWebView(this);
        client.webViewId = webView.getIdString();
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        onWebViewCreate(webView);
        pluginManager = new PluginManager(this, webView);
        Rust.MANAGERS.put(webView.getIdString(), pluginManager);
        pluginManager.load("player", new PlayerPlugin(this));
    }

    public void onWebViewCreate(RustWebView webView) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        pluginManager.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        pluginManager.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pluginManager.onDestroy(this);
        Rust.MANAGERS.values().remove(pluginManager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        pluginManager.onActivityResult(requestCode, resultCode, data);
    }
}

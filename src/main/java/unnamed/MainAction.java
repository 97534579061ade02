/*
 * A player plug-in task for the main thread, chosen by id: 22 runs a command's action and answers
 * it, 23 answers getState, 24 attaches the video surface, 21 starts the package installer.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class MainAction implements Runnable {
    private final Object a;
    private final Object b;
    private final byte id;

    public MainAction(Object a, Object b, byte id) {
        this.a = a;
        this.b = b;
        this.id = id;
    }

    public void run() {
        switch (id) {
            case 22 -> PlayerPlugin.runOnMain((ThrowingRunnable) a, (Invoke) b);
            case 23 -> PlayerPlugin.runGetState((Invoke) a, (PlayerPlugin) b);
            case 24 -> PlayerPlugin.attachSurface((WebView) a, (PlayerPlugin) b);
            default -> PlayerPlugin.startInstaller((Activity) a, (Intent) b);
        }
    }
}

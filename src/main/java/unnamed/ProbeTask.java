/*
 * The container probe's tasks, chosen by constructor: the probe itself (worker thread), its result
 * on the main thread, and opening the stream in an external player.
 */
package unnamed;

import android.net.Uri;

import app.tauri.plugin.Invoke;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

import java.util.List;
import java.util.Map;

/**
 * Fields a to e hold the chosen constructor's arguments in their order, and kind tells run how to
 * cast them back. Each public constructor therefore fixes one kind and one set of field types.
 */
public final class ProbeTask implements Runnable {
    private final int kind;
    private final Object a;
    private final Object b;
    private final Object c;
    private final Object d;
    private final Object e;

    /**
     * Kind 0 keeps url, userAgent, headers, diag and plugin in that order, the order runProbe
     * takes them.
     */
    public ProbeTask(String url, String userAgent, Map headers, String diag, PlayerPlugin plugin) {
        this(0, url, userAgent, headers, diag, plugin);
    }

    /**
     * Kind 1 stores the two MutableString cells themselves, so values filled in before run
     * executes reach finishProbe.
     */
    public ProbeTask(PlayerPlugin plugin, MutableString mime, String url, String diag, MutableString error) {
        this(1, plugin, mime, url, diag, error);
    }

    /**
     * Kind 2 stores the package list first, then plugin, invoke, uri and the external-player
     * arguments.
     */
    public ProbeTask(List packages, PlayerPlugin plugin, Invoke invoke, Uri uri, PlayerPlugin.ExternalArgs args) {
        this(2, packages, plugin, invoke, uri, args);
    }

    /**
     * Private, so kind can only be 0, 1 or 2 with the field types its public constructor set.
     */
    private ProbeTask(int kind, Object a, Object b, Object c, Object d, Object e) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public void run() {
        switch (kind) {
            case 0 -> PlayerPlugin.runProbe((String) a, (String) b, (Map) c, (String) d, (PlayerPlugin) e);
            case 1 -> PlayerPlugin.finishProbe((PlayerPlugin) a, (MutableString) b, (String) c, (String) d,
                (MutableString) e);
            // Kind 2, or any other kind, opens the stream externally.
            default -> PlayerPlugin.runOpenExternal((List) a, (PlayerPlugin) b, (Invoke) c, (Uri) d,
                (PlayerPlugin.ExternalArgs) e);
        }
    }
}

/*
 * Hands a store event (a JSObject) to the page: 0 as a "gplay" event, 1 as a "store" event.
 */
package unnamed;

import app.tauri.plugin.JSObject;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class BillingCallback implements ValueFunction {
    private final PlayerPlugin plugin;
    private final byte id;

    public BillingCallback(PlayerPlugin plugin, byte id) {
        this.plugin = plugin;
        this.id = id;
    }

    public Object invoke(Object o) {
        return id == 0 ? PlayerPlugin.emitGplayEvent(plugin, (JSObject) o) : PlayerPlugin.emitStoreEvent(plugin, (JSObject) o);
    }
}

/*
 * A purchase of a SKU in the Appstore (id 0) or Play (id 1) store.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class SkuAction implements ThrowingRunnable {
    private final PlayerPlugin plugin;
    private final String sku;
    private final byte id;

    public SkuAction(PlayerPlugin plugin, String sku, byte id) {
        this.plugin = plugin;
        this.sku = sku;
        this.id = id;
    }

    public Object invoke() {
        return id == 0 ? PlayerPlugin.runStorePurchase(plugin, sku) : PlayerPlugin.runGplayPurchase(plugin, sku);
    }
}

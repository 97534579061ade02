/*
 * A product query of the Play (id 0) or Appstore (id 1) store.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class ProductsAction implements ThrowingRunnable {
    private final PlayerPlugin plugin;
    private final PlayerPlugin.StoreProductsArgs args;
    private final byte id;

    /**
     * The same StoreProductsArgs serves both stores; only id picks the query.
     */
    public ProductsAction(PlayerPlugin plugin, PlayerPlugin.StoreProductsArgs args, byte id) {
        this.plugin = plugin;
        this.args = args;
        this.id = id;
    }

    public Object invoke() {
        // Id 0 queries Play, while any other id, not only 1, queries the Appstore. The call's
        // result is returned as is.
        return id == 0 ? PlayerPlugin.runGplayProducts(plugin, args) : PlayerPlugin.runStoreProducts(plugin, args);
    }
}

/*
 * The fulfilment of a receipt in the Appstore (id 0) or Play (id 1) store.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class ReceiptAction implements ThrowingRunnable {
    private final PlayerPlugin plugin;
    private final String receiptId;
    private final PlayerPlugin.StoreFulfillArgs args;
    private final byte id;

    /**
     * receiptId and args travel together to whichever store id picks.
     */
    public ReceiptAction(PlayerPlugin plugin, String receiptId, PlayerPlugin.StoreFulfillArgs args, byte id) {
        this.plugin = plugin;
        this.receiptId = receiptId;
        this.args = args;
        this.id = id;
    }

    /**
     * Id 0 fulfils in the Appstore and any other id in Play. This is the reverse of
     * ProductsAction, where 0 means Play, so the same store has different ids in the two classes.
     */
    public Object invoke() {
        return id == 0 ? PlayerPlugin.runStoreFulfill(plugin, receiptId, args)
            : PlayerPlugin.runGplayFulfill(plugin, receiptId, args);
    }
}

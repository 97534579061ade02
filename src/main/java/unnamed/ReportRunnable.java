/*
 * Builds and sends a store report (kind, status, SKU) on a worker thread.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.StoreIap;

public final class ReportRunnable implements Runnable {
    private final String kind;
    private final String status;
    private final StoreIap store;
    private final String sku;

    public ReportRunnable(String kind, String status, StoreIap store, String sku, byte id) {
        this.kind = kind;
        this.status = status;
        this.store = store;
        this.sku = sku;
    }

    public void run() {
        StoreIap.runReport(kind, status, store, sku);
    }
}

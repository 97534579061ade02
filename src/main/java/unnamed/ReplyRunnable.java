/*
 * A store event task: 1 emits a report, 2 emits a purchase answer; the (obj, store) constructor
 * attaches the log to a failed purchase first.
 */
package unnamed;

import app.tauri.plugin.JSObject;

import com.sellatro.dexoraplayer.player.StoreIap;

public final class ReplyRunnable implements Runnable {
    private final StoreIap store;
    private final JSObject obj;
    private final byte id;

    public ReplyRunnable(StoreIap store, JSObject obj, byte id) {
        this.store = store;
        this.obj = obj;
        this.id = id;
    }

    public ReplyRunnable(JSObject obj, StoreIap store) {
        this(store, obj, (byte) 0);
    }

    public void run() {
        switch (id) {
            case 1 -> StoreIap.runReportEmit(obj, store);
            case 2 -> StoreIap.runPurchaseEmit(obj, store);
            default -> StoreIap.runPurchaseLog(obj, store);
        }
    }
}

/*
 * A delayed or background task chosen by id: 6 downloads and installs an update, 8 is the store
 * purchase's timeout check.
 */
package unnamed;

import android.app.Activity;

import com.sellatro.dexoraplayer.player.InstallUpdateArgs;
import com.sellatro.dexoraplayer.player.PlayerPlugin;
import com.sellatro.dexoraplayer.player.StoreIap;

public final class UpdateDownloadTask implements Runnable {
    private final Object a;
    private final Object b;
    private final Object c;
    private final byte id;

    public UpdateDownloadTask(Object a, Object b, Object c, byte id) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.id = id;
    }

    public void run() {
        if (id == 6) {
            PlayerPlugin.runInstallUpdate((Activity) a, (InstallUpdateArgs) b, (PlayerPlugin) c);
        } else {
            StoreIap.runPurchaseTimeout((StoreIap) a, (String) b, (String) c);
        }
    }
}

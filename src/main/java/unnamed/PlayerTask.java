/*
 * The player plug-in's lifecycle work on the main thread: 0 on stop, 1 on resume.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class PlayerTask implements Runnable {
    private final PlayerPlugin plugin;
    private final byte id;

    public PlayerTask(PlayerPlugin plugin, byte id) {
        this.plugin = plugin;
        this.id = id;
    }

    public void run() {
        if (id == 0) {
            PlayerPlugin.runOnStop(plugin);
        } else {
            PlayerPlugin.runOnResume(plugin);
        }
    }
}

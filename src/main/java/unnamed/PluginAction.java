/*
 * A player plug-in action without arguments, chosen by id; ids 4 and 5 are the store initialisers.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

/**
 * One class stands for ten zero-argument actions on one plugin, so each can be handed to code that
 * takes a ThrowingRunnable, such as the id-22 MainAction.
 */
public final class PluginAction implements ThrowingRunnable {
    private final PlayerPlugin plugin;
    private final byte id;

    public PluginAction(PlayerPlugin plugin, byte id) {
        this.plugin = plugin;
        this.id = id;
    }

    public Object invoke() {
        // Ids 0 to 8 pick their method; any other id, 9 included, runs runPlay. The chosen
        // method's result is returned unchanged.
        return switch (id) {
            case 0 -> PlayerPlugin.runStop(plugin);
            case 1 -> PlayerPlugin.runPause(plugin);
            case 2 -> PlayerPlugin.runStoreRestore(plugin);
            case 3 -> PlayerPlugin.runGplayInit(plugin);
            // Ids 4 and 5 build store objects rather than answer a command.
            case 4 -> PlayerPlugin.createStoreIap(plugin);
            case 5 -> PlayerPlugin.createPlayBilling(plugin);
            case 6 -> PlayerPlugin.runStoreInit(plugin);
            case 7 -> PlayerPlugin.runGplayRestore(plugin);
            case 8 -> PlayerPlugin.runTogglePause(plugin);
            default -> PlayerPlugin.runPlay(plugin);
        };
    }
}

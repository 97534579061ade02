/*
 * A player plug-in action on a command's arguments, chosen by id (the volume one by its constructor).
 */
package unnamed;

import com.sellatro.dexoraplayer.player.BoundsArgs;
import com.sellatro.dexoraplayer.player.LoadArgs;
import com.sellatro.dexoraplayer.player.MuteArgs;
import com.sellatro.dexoraplayer.player.PlayerPlugin;
import com.sellatro.dexoraplayer.player.ResizeArgs;
import com.sellatro.dexoraplayer.player.SeekArgs;
import com.sellatro.dexoraplayer.player.SpeedArgs;
import com.sellatro.dexoraplayer.player.TrackArgs;
import com.sellatro.dexoraplayer.player.VolumeArgs;

/**
 * The runtime type of args must match the id, because invoke casts it. A mismatch throws
 * ClassCastException when the action runs, not when it is built.
 */
public final class PluginActionArgs implements ThrowingRunnable {
    private final PlayerPlugin plugin;
    private final Object args;
    private final byte id;

    public PluginActionArgs(PlayerPlugin plugin, Object args, byte id) {
        this.plugin = plugin;
        this.args = args;
        this.id = id;
    }

    /**
     * Builds the id-0 volume action, taking the arguments first as runSetVolume does.
     */
    public PluginActionArgs(VolumeArgs args, PlayerPlugin plugin) {
        this(plugin, args, (byte) 0);
    }

    public Object invoke() {
        // Ids 0 to 6 map to volume, speed, resize, track, bounds, mute and seek; any other id runs
        // runLoad. Example: new PluginActionArgs(plugin, speedArgs, (byte) 1) calls runSetSpeed
        // with a SpeedArgs whose speed is 1.0 when the caller omitted it.
        return switch (id) {
            // Only this case passes args before plugin.
            case 0 -> PlayerPlugin.runSetVolume((VolumeArgs) args, plugin);
            case 1 -> PlayerPlugin.runSetSpeed(plugin, (SpeedArgs) args);
            case 2 -> PlayerPlugin.runSetResizeMode(plugin, (ResizeArgs) args);
            case 3 -> PlayerPlugin.runSelectTrack(plugin, (TrackArgs) args);
            case 4 -> PlayerPlugin.runSetBounds(plugin, (BoundsArgs) args);
            case 5 -> PlayerPlugin.runSetMute(plugin, (MuteArgs) args);
            case 6 -> PlayerPlugin.runSeek(plugin, (SeekArgs) args);
            default -> PlayerPlugin.runLoad(plugin, (LoadArgs) args);
        };
    }
}

/*
 * Error-chain steps: 0, 1 and 2 give a Throwable's cause (for describe, the decoder retry and the
 * log), 3 labels a stack frame.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class CauseFilter implements ValueFunction {
    private final byte id;

    public CauseFilter(byte id) {
        this.id = id;
    }

    public Object invoke(Object o) {
        return switch (id) {
            case 0 -> PlayerPlugin.describedCause((Throwable) o);
            case 1 -> PlayerPlugin.decoderFailureCause((Throwable) o);
            case 2 -> PlayerPlugin.loggedCause((Throwable) o);
            default -> PlayerPlugin.frameLabel((StackTraceElement) o);
        };
    }
}

/*
 * The probe's byte at an index as two hex digits.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class ByteLambda implements ValueFunction {
    private final ByteSource byteAt;

    public ByteLambda(ByteSource byteAt, byte id) {
        this.byteAt = byteAt;
    }

    public Object invoke(Object index) {
        return PlayerPlugin.formatProbeByte(byteAt, (Integer) index);
    }
}

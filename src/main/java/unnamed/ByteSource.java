/*
 * The probe's byte at an index (0-255), or -1 past the bytes read.
 */
package unnamed;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

public final class ByteSource implements ValueFunction {
    private final ByteCounter count;
    private final byte[] head;

    public ByteSource(ByteCounter count, byte[] head, byte id) {
        this.count = count;
        this.head = head;
    }

    public Object invoke(Object index) {
        return PlayerPlugin.probeByteAt(count, head, (Integer) index);
    }
}

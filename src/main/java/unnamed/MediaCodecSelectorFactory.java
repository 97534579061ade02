/*
 * The player's codec selector: the plug-in's list of decoders, without those that failed.
 */
package unnamed;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sellatro.dexoraplayer.player.PlayerPlugin;

import java.util.List;

public final class MediaCodecSelectorFactory implements MediaCodecSelector {
    private final PlayerPlugin plugin;

    /**
     * Only the plugin is kept; every query is answered from it.
     */
    public MediaCodecSelectorFactory(PlayerPlugin plugin, byte id) {
        this.plugin = plugin;
    }

    /**
     * Media3 asks this once per MIME type when it chooses a decoder. The three flags reach
     * PlayerPlugin.decodersFor unchanged, and its list and order are returned as they are. A
     * DecoderQueryException from it propagates to the caller.
     */
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        return PlayerPlugin.decodersFor(plugin, mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }
}

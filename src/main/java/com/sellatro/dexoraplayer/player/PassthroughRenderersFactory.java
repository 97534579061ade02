/*
 * The player's renderers when audio passthrough is asked: its audio sink takes the given forced
 * capabilities (compressed AC3/E-AC3/DTS/TrueHD... sent as is to the receiver) instead of those
 * that the device reports.
 */
package com.sellatro.dexoraplayer.player;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

public final class PassthroughRenderersFactory extends DefaultRenderersFactory {
    private final AudioCapabilities capabilities;

    public PassthroughRenderersFactory(Context context, AudioCapabilities capabilities) {
        super(context);
        this.capabilities = capabilities;
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioOutputPlaybackParameters) {
        return new DefaultAudioSink.Builder(context)
            .setAudioCapabilities(capabilities)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioOutputPlaybackParameters(enableAudioOutputPlaybackParameters)
            .build();
    }
}

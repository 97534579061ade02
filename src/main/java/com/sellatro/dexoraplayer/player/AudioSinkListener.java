/*
 * The player's analytics listener: fills the plug-in's diagnostics (decoders, dropped frames, audio
 * underruns, load errors, bandwidth, audio output, video format, first frame) and logs them, each
 * repeated kind at most once every 5 s with the count since its last line.
 */
package com.sellatro.dexoraplayer.player;

import android.os.SystemClock;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

/**
 * Feeds media3 analytics callbacks into the player plug-in's diagnostic fields and writes log
 * lines through the plug-in. Decoder, video format, audio output and bandwidth callbacks overwrite
 * the current values. The video format is logged only when its label changes, and the first frame
 * only while firstFrameLogged is unset. Dropped frames, audio underruns and load errors each keep,
 * in the plug-in, a running total, a count since the last line and the time of that line. A burst
 * of any of these three kinds therefore yields at most one line per 5 s.
 */
public final class AudioSinkListener implements AnalyticsListener {
    /**
     * Minimum gap in elapsedRealtime milliseconds between two warning lines of the same kind; each
     * kind has its own timer.
     */
    private static final long LOG_INTERVAL_MS = 5000L;

    /**
     * Every counter, timestamp and label this listener reads or writes lives on this object, so
     * the plug-in sees the figures without polling.
     */
    private final PlayerPlugin plugin;

    public AudioSinkListener(PlayerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        plugin.videoDecoder = decoderName;
        plugin.log("info", "video decoder " + decoderName + " (" + initializationDurationMs + " ms)");
    }

    @Override
    public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        plugin.audioDecoder = decoderName;
        plugin.log("info", "audio decoder " + decoderName + " (" + initializationDurationMs + " ms)");
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
        // The frame rate is dropped when it is not positive, and the bitrate when it is not
        // positive; a bitrate of 8000000 shows as "8.0 Mbit/s" if decimal rounds to one place. The
        // codecs string is used when present, otherwise the sample MIME type.
        String label = format.width + "x" + format.height
            + (format.frameRate > 0 ? " " + plugin.decimal(format.frameRate, 3) + " fps" : "")
            + " " + (format.codecs != null ? format.codecs : format.sampleMimeType)
            + (format.bitrate > 0 ? " " + plugin.decimal(format.bitrate / 1e6, 1) + " Mbit/s" : "");
        // A format change that yields the same label, such as a decoder reuse, logs nothing.
        if (label.equals(plugin.lastVideoFormat)) return;
        plugin.lastVideoFormat = label;
        plugin.log("info", "video " + label);
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        if (plugin.firstFrameLogged) return;
        plugin.firstFrameLogged = true;
        // The delay is measured from the plug-in's loadStartedAt.
        plugin.log("info", "first frame after " + (SystemClock.elapsedRealtime() - plugin.loadStartedAt) + " ms");
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        plugin.droppedFrames += droppedFrames;
        plugin.droppedSinceLog += droppedFrames;
        long now = SystemClock.elapsedRealtime();
        // Counts are kept even when no line is written. With the last line at 10000 ms, 3 drops at
        // 12000 only add up, and 2 more at 16000 log "5 dropped frames" because 6000 ≥ 5000.
        if (now - plugin.lastDropLog < LOG_INTERVAL_MS) return;
        plugin.log("warn", plugin.droppedSinceLog + " dropped frames (" + plugin.droppedFrames + " in all), buffer "
            + plugin.decimal(plugin.bufferMs() / 1000.0, 1) + " s");
        // The window restarts only when a line is actually written.
        plugin.droppedSinceLog = 0;
        plugin.lastDropLog = now;
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        plugin.audioUnderruns++;
        plugin.underrunsSinceLog++;
        long now = SystemClock.elapsedRealtime();
        if (now - plugin.lastUnderrunLog < LOG_INTERVAL_MS) return;
        plugin.log("warn", plugin.underrunsSinceLog + " audio underrun(s) (" + plugin.audioUnderruns
            + " in all), audio buffer " + bufferSizeMs + " ms, buffer " + plugin.decimal(plugin.bufferMs() / 1000.0, 1)
            + " s");
        plugin.underrunsSinceLog = 0;
        plugin.lastUnderrunLog = now;
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
            IOException error, boolean wasCanceled) {
        plugin.loadErrors++;
        plugin.loadErrorsSinceLog++;
        long now = SystemClock.elapsedRealtime();
        if (now - plugin.lastLoadErrorLog < LOG_INTERVAL_MS) return;
        // The message part is left out when the exception has no message.
        String message = error.getMessage();
        plugin.log("warn", plugin.loadErrorsSinceLog + " load error(s) (" + plugin.loadErrors + " in all), last: "
            + error.getClass().getSimpleName() + (message != null ? ": " + message : "") + " on "
            + loadEventInfo.uri);
        plugin.loadErrorsSinceLog = 0;
        plugin.lastLoadErrorLog = now;
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
            long bitrateEstimate) {
        plugin.bandwidthBps = bitrateEstimate;
    }

    @Override
    public void onAudioTrackInitialized(EventTime eventTime, AudioSink.AudioTrackConfig config) {
        // A non-null label means a compressed encoding that goes to the receiver as is; null falls
        // through to the PCM description built from the channel layout and the sample rate.
        String passthrough = plugin.encodingLabel(config.encoding);
        plugin.audioOutput = passthrough != null
            ? passthrough + " passthrough"
            : "PCM " + plugin.channelLabel(config.channelConfig) + " " + config.sampleRate + " Hz";
        plugin.log("info", "audio output " + plugin.audioOutput + (config.tunneling ? ", tunneling" : "")
            + (config.offload ? ", offload" : ""));
    }
}

/*
 * Plays media with Media3 ExoPlayer on a SurfaceView placed beneath a transparent WebView, and
 * also offers a device id, external players, speech input, APK updates and two purchase back ends.
 * Most commands parse their arguments on the calling thread and post the work to the main-looper
 * handler; the container probe and the update download run on their own threads and post their
 * results back. Player callbacks update shared fields that buildState turns into "state" events,
 * pushed every 500 ms and on each change. Playback errors go through decoder and transient retries
 * and a container probe before fail. Video shows only once load(WebView) inserts the container and
 * setBounds sizes it.
 */
package com.sellatro.dexoraplayer.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ValueFunction;
import unnamed.StringUtils;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.common.Player.PositionInfo;
import unnamed.MediaCodecSelectorFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.common.TrackSelectionParameters;
import unnamed.EmptyLists;
import unnamed.ViewRunnable;
import unnamed.PluginLifecycle;
import androidx.media3.common.MediaMetadata;
import unnamed.EmptyMaps;
import androidx.media3.common.VideoSize;
import unnamed.ByteLambda;
import unnamed.UpdateDownloadTask;
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import unnamed.StringFormat;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil.DecoderQueryException;
import unnamed.ArrayIterable;
import androidx.media3.common.Metadata;
import androidx.media3.extractor.DefaultExtractorsFactory;
import unnamed.PluginAction;
import androidx.activity.result.ActivityResult;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import unnamed.ProductsAction;
import unnamed.CapacityUtils;
import unnamed.CollectionUtils;
import unnamed.PlayerTask;
import androidx.media3.exoplayer.ExoPlayer;
import unnamed.ListUtils;
import unnamed.CauseFilter;
import unnamed.ByteCounter;
import unnamed.SynchronizedLazy;
import unnamed.PluginActionArgs;
import unnamed.MutableString;
import unnamed.MainAction;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import unnamed.SkuAction;
import androidx.media3.common.util.StuckPlayerException;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;
import unnamed.ByteSource;
import unnamed.FilteredSequence;
import unnamed.Sequence;
import androidx.media3.common.PlaybackParameters;
import unnamed.ProbeTask;
import androidx.media3.common.Timeline;
import unnamed.IntRange;
import androidx.media3.datasource.DefaultDataSource;
import unnamed.MathUtils;
import androidx.media3.datasource.DefaultHttpDataSource;
import unnamed.BillingCallback;
import com.google.common.collect.UnmodifiableListIterator;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.text.Cue;
import unnamed.ReceiptAction;
import com.google.common.collect.ImmutableList;
import unnamed.SequenceUtils;
import androidx.media3.common.Format;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSourceException;
import unnamed.TrackPair;
import androidx.media3.common.DeviceInfo;
import androidx.media3.exoplayer.ExoTimeoutException;
import unnamed.StringEquality;
import unnamed.Unit;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException;
import unnamed.MathUtilities;
import unnamed.Lazy;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.common.MediaItem;
import unnamed.ThrowingRunnable;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import androidx.media3.common.Player;
import androidx.media3.common.C;

/**
 * Moteur de lecture vidéo/audio (Media3/ExoPlayer) derrière une fenêtre WebView transparente, contrôlé
 * depuis le front.
 *
 * Le conteneur natif prend les mêmes coordonnées CSS en "points logiques" (dp Android = CSS px) et
 * les convertit en pixels physiques.
 */
@TauriPlugin
public final class PlayerPlugin extends Plugin {

    private final Activity activity;
    /**
     * Handler on the main looper. The player is built and driven from tasks posted here, because
     * ExoPlayer must be called on the thread whose looper it was created on, and the view changes
     * need the UI thread too.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Read through getValue() in getStore and in the gplay*OnMain methods, which cast the values
     * to StoreIap and PlayBilling.
     */
    private final Lazy storeLazy = new SynchronizedLazy(new PluginAction(this, (byte) 4));
    private final Lazy gplayLazy = new SynchronizedLazy(new PluginAction(this, (byte) 5));

    public PlayerPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    // ── État du lecteur ──
    private ExoPlayer player;
    /**
     * Source of the current session. doLoad compares it with the new URL to decide whether
     * per-source state (forced MIME, banned decoders, retry credits, diagnostics) is reset, and
     * stopOnMain sets it to null.
     */
    private String url;
    private String title;
    private boolean isLive;
    private boolean ended;
    private String lastError;
    /**
     * MIME type imposed on the next MediaItem after a container probe recognised a manifest or TS
     * stream. It is kept across reloads of the same URL and cleared when the URL changes.
     */
    private String forcedMime;
    /**
     * True while a probe thread is running, so a repeated PARSING_CONTAINER_UNSUPPORTED error goes
     * to fail instead of starting a second probe. applyProbeResult clears it.
     */
    private boolean probing;
    /**
     * Arguments of the last doLoad, replayed by applyProbeResult when the probe finds a MIME type
     * for that same URL.
     */
    private LoadArgs lastLoad;

    // ── Présentation ──
    private FrameLayout container;
    /**
     * Video surface inside the container. insertVideoContainer sets it once, and it is then handed
     * to each new player, to the detach-timeout retry and to clearSurface.
     */
    private SurfaceView surface;
    private boolean muted;
    /**
     * Volume (0..1) restored on unmute. setVolume writes here even while muted, so the new level
     * applies when sound comes back.
     */
    private float volumeBeforeMute = 1f;
    /**
     * Any value other than those listed falls into the default branch of applyLayout and behaves
     * like "fit".
     */
    private String resizeMode = "fit"; // fit | fill | zoom | 4:3 | 16:9
    /**
     * Decoded video size from onVideoSizeChanged. It is zero until the first size arrives and
     * again after a load or a stop; in that case applyLayout leaves the surface at the full bounds
     * in fit mode.
     */
    private int videoW, videoH;
    /**
     * Pixel width/height ratio. applyLayout multiplies it into the aspect, so anamorphic video is
     * shown at its display shape.
     */
    private float videoPar = 1f;
    /**
     * Size of the native container in physical pixels, set by setBounds. applyLayout does nothing
     * while either value is zero or negative.
     */
    private int boundsW, boundsH;

    // ── Options de la session courante ──
    private Map<String, String> curHeaders = EmptyMaps.INSTANCE;
    /**
     * Stored together with curHeaders on each load, so the container probe sends the same
     * User-Agent and headers the player used.
     */
    private String curUserAgent = "DexoraPlayer/Android";
    /**
     * Passthrough requested by the last load, read by ensurePlayer when it builds a player.
     */
    private boolean audioPassthrough;
    /**
     * Mode the current player was built with. doLoad releases and rebuilds the player when this
     * differs from audioPassthrough, because the renderers factory is fixed at build time.
     */
    private boolean builtPassthrough;
    /**
     * Mirrors whether text tracks are enabled. Every load turns them back on and selectTrack with
     * no id turns them off; the state reports the value as subVisible.
     */
    private boolean subsEnabled = true;
    /**
     * Set by pauseForStop only when a source was playing as the app stopped. resumeAfterStop
     * restarts playback only in that case and then clears the flag.
     */
    private boolean wasPlayingBeforeStop;

    // ── Pistes exposées au front ──
    private List<TrackPair> audioTracks = EmptyLists.INSTANCE;
    /**
     * Audio and text track lists rebuilt by onTracksChanged. A track's id in the state is its
     * 1-based position in these lists and selectTrack maps the id back, so ids hold only until the
     * next tracks change.
     */
    private List<TrackPair> textTracks = EmptyLists.INSTANCE;

    // ── Diagnostics ──
    long lastLoadErrorLog;
    /**
     * These diagnostic counters and labels are package-visible. resetDiagnostics zeroes them only
     * when a different URL is loaded, so reloads of the same URL keep accumulating them.
     */
    int underrunsSinceLog;
    long loadStartedAt;
    boolean firstFrameLogged;
    String videoDecoder;
    String audioDecoder;
    String audioOutput;
    String lastVideoFormat;
    int droppedFrames;
    int audioUnderruns;
    long lastUnderrunLog;
    int loadErrors;
    int loadErrorsSinceLog;
    long bandwidthBps;
    /** Décodeurs en échec pour cette source : exclus lors de l'ouverture suivante. */
    private final Set<String> badDecoders = new LinkedHashSet<>();
    /**
     * Retries made without a failed decoder for this source. They are capped at 3 and reset
     * together with badDecoders when the URL changes.
     */
    private int decoderRetries;
    // ── Santé de lecture ──
    private long readySince;
    /**
     * Start of the ongoing rebuffer, or zero when none is running.
     */
    private long rebufferSince;
    private int rebuffers;
    long lastDropLog;
    int droppedSinceLog;

    /** Sondage périodique (toutes les 500 ms) de l'état de lecture (position, durée, flags play/idle). */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (player != null) { emitState(); main.postDelayed(this, 500); }
        }
    };

    /**
     * Registered on each new player by ensurePlayer. Callbacks arrive on the main looper, the
     * thread the player was built on; most overrides are empty.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int s) {
            // ended is true only in STATE_ENDED, and each entry into that state sends an "end"
            // event with reason "eof".
            if (s == Player.STATE_ENDED) { ended = true; emitEnd("eof", null); } else ended = false;
            // Stall tracking runs before emitState, so the rebuffer count in the emitted state
            // already includes this transition.
            trackStalls(s);
            emitState();
        }
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            // Playback that succeeds clears any earlier error string, so the state stops reporting
            // it.
            if (isPlaying) lastError = null;
            keepScreenOn(isPlaying);
            // Stabilité = lecture soutenue 30 s → on restitue un crédit de reprise (anti-usure).
            main.removeCallbacks(earnRetriesBack);
            if (isPlaying) main.postDelayed(earnRetriesBack, 30_000L);
            emitState();
        }
        @Override public void onRenderedFirstFrame() {}
        @Override public void onVideoSizeChanged(VideoSize videoSize) {
            videoW = videoSize.width;
            videoH = videoSize.height;
            // A zero or negative pixel ratio is treated as square pixels.
            videoPar = videoSize.pixelWidthHeightRatio > 0 ? videoSize.pixelWidthHeightRatio : 1f;
            applyLayout();
            emitState();
        }
        @Override public void onTracksChanged(Tracks tracks) {
            // Every track of every group is listed under its type, whether or not it is supported;
            // other types such as video are ignored. The group order fixes the 1-based ids the
            // front end sees.
            ArrayList<TrackPair> aud = new ArrayList<>();
            ArrayList<TrackPair> txt = new ArrayList<>();
            UnmodifiableListIterator groups = tracks.getGroups().listIterator(0);
            while (groups.hasNext()) {
                Tracks.Group g = (Tracks.Group) groups.next();
                for (int i = 0; i < g.length; i++) {
                    int t = g.getType();
                    if (t == C.TRACK_TYPE_AUDIO) aud.add(new TrackPair(g, i));
                    else if (t == C.TRACK_TYPE_TEXT) txt.add(new TrackPair(g, i));
                }
            }
            audioTracks = aud;
            textTracks = txt;
            emitState();
        }
        @Override public void onCues(CueGroup cueGroup) {
            // Collects the text of the current cues and skips cues without text. An empty group
            // still yields a "cues" event with an empty text.
            List<String> parts = new ArrayList<>();
            ImmutableList it = cueGroup.cues;
            int size = it.size();
            for (int i = 0; i < size; i++) {
                CharSequence t = ((Cue) it.get(i)).text;
                String s = t != null ? t.toString() : null;
                if (s != null) parts.add(s);
            }
            String text = CollectionUtils.joinToString(parts, "\n", null, 62);
            JSObject o = new JSObject();
            o.put("text", text);
            trigger("cues", o);
        }
        @Override public void onPlayerError(PlaybackException error) {
            // The description is computed once and reused by the retries' log lines, by the probe
            // and by fail.
            String diag = describe(error);
            logCause(error);
            // Both stall timers are cleared, so the buffering after a retry's prepare() is not
            // counted as a rebuffer.
            readySince = 0;
            rebufferSince = 0;
            // The decoder ban is tried first, then the transient credit. Whichever restarts
            // playback ends handling here, and no "end" event is sent.
            if (retryWithoutFailedDecoder(error, diag) || retryTransient(error, diag)) return;
            String currentUrl = url;
            // An unsupported container starts one background probe for the current URL. While
            // probing is true, a repeat of this error goes straight to fail.
            if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED && !probing && currentUrl != null) {
                probing = true;
                probeContainer(currentUrl, diag);
            } else fail(diag);
        }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        public void onAudioAttributesChanged(AudioAttributes audioAttributes) {}
        @Override public void onVolumeChanged(float volume) {}
        @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {}
        public void onDeviceVolumeChanged(int volume, boolean muted) {}
        @Override public void onAvailableCommandsChanged(Player.Commands availableCommands) {}

        @Override public void onEvents(Player player, Player.Events events) {}
        @Override public void onIsLoadingChanged(boolean isLoading) {}
        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        @Override public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {}
        @Override public void onPlayerErrorChanged(PlaybackException error) {}
        @Override public void onSurfaceSizeChanged(int width, int height) {}
        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {}
        @Override public void onTimelineChanged(Timeline timeline, int reason) {}
        @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {}
        public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {}
        public void onSeekBackIncrementChanged(long seekBackIncrementMs) {}
        public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {}
        public void onRepeatModeChanged(int repeatMode) {}
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
        @Override public void onAudioSessionIdChanged(int audioSessionId) {}

        @Override public void onMetadata(Metadata metadata) {}

        @Deprecated
        @Override public void onCues(List cues) {}

        @Deprecated
        @Override public void onLoadingChanged(boolean isLoading) {}

        @Deprecated
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        @Deprecated
        @Override public void onPositionDiscontinuity(int reason) {}

        @Override public void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
    };

    /**
     * Analytics listener added to each new player alongside listener.
     */
    private final AudioSinkListener audioSinkListener = new AudioSinkListener(this);

    /**
     * Produit une phrase lisible décrivant l'erreur de lecture. Ordre de décision : statut HTTP
     * d'abord, puis le blocage détecté, puis les exceptions spécifiques, puis le code d'erreur
     * générique.
     */
    private String describe(PlaybackException e) {
        Throwable cause = e.getCause();
        int code = e.errorCode;

        // Takes the first element of the cause chain accepted by DescribeFilter, cast to
        // InvalidResponseCodeException. An HTTP status found there wins over every other cause.
        InvalidResponseCodeException status = (InvalidResponseCodeException) SequenceUtils.firstOrNull(
                new FilteredSequence(SequenceUtils.generateSequence(e, new CauseFilter((byte) 0)), DescribeFilter.INSTANCE));
        if (status != null) {
            int s = status.responseCode;
            // Examples: 403 gives "HTTP 403 : accès refusé …", 502 gives "HTTP 502 : serveur en
            // panne", and 418 gives just "HTTP 418".
            String suite = switch (s) {
                case 401, 403 -> " : acc\u00e8s refus\u00e9 par le serveur (identifiants, abonnement expir\u00e9 ou limite de connexions atteinte)";
                case 404 -> " : flux absent du serveur";
                case 429, 503, 509 -> " : limite de connexions atteinte ou serveur satur\u00e9";
                default -> 500 <= s && s < 600 ? " : serveur en panne" : "";
            };
            return "HTTP " + s + suite;
        }

        // StuckPlayerException, ExoTimeoutException and HttpDataSourceException are matched only
        // as the direct cause, unlike the status search above.
        if (cause instanceof StuckPlayerException stuck) {
            return switch (stuck.stuckType) {
                case StuckPlayerException.STUCK_BUFFERING_NOT_LOADING ->
                    "Le flux ne fournit plus de donn\u00e9es (piste audio ou vid\u00e9o absente) [STUCK_BUFFERING_NOT_LOADING]";
                case StuckPlayerException.STUCK_BUFFERING_NO_PROGRESS ->
                    "Le flux ne r\u00e9pond plus (chargement sans progr\u00e8s) [STUCK_BUFFERING_NO_PROGRESS]";
                case StuckPlayerException.STUCK_PLAYING_NO_PROGRESS ->
                    "La lecture s'est fig\u00e9e (d\u00e9codeur ou sortie audio bloqu\u00e9) [STUCK_PLAYING_NO_PROGRESS]";
                default -> "Lecture bloqu\u00e9e : " + stuck.getMessage();
            };
        }
        if (cause instanceof ExoTimeoutException timeout) {
            return "Affichage vid\u00e9o trop lent \u00e0 r\u00e9pondre (" + timeout.getMessage() + ")";
        }
        if (cause instanceof HttpDataSourceException httpError) {
            String m = httpError.getMessage();
            return "Connexion impossible : " + (m != null ? m : httpError.getClass().getSimpleName());
        }
        // The decoder's message is appended when present; trim removes the trailing space when it
        // is absent.
        if (code == PlaybackException.ERROR_CODE_DECODING_FAILED) {
            String c = cause != null ? cause.getMessage() : null;
            return StringUtils.trim("Le d\u00e9codeur vid\u00e9o ou audio a \u00e9chou\u00e9 sur ce flux (flux corrompu ou format non pris en charge) : "
                + (c != null ? c : "")).toString();
        }

        // Fallback: the name of the error code's constant, with its "ERROR_CODE_" prefix stripped
        // below.
        String label = switch (code) {
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED";
            case PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED";
            case PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR";
            case PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE";
            case PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT";
            case PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE";
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND";
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION";
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED";
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED";
            case PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED";
            case PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR";
            case PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR";
            case PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED";
            case PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED";
            case PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED";
            case PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            case PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            case PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            case PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            case PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED";
            case PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED";
            case PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED";
            case PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED";
            case PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            case PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST";
            case PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            default -> code >= PlaybackException.CUSTOM_ERROR_CODE_BASE ? "custom error code" : "invalid error code";
        };
        // The cause's message is preferred over the PlaybackException's own message.
        String raison = cause != null && cause.getMessage() != null ? cause.getMessage() : e.getMessage();
        // Example: ERROR_CODE_TIMEOUT with cause message "x" gives "TIMEOUT: x", and with no
        // message at all trim leaves "TIMEOUT:". 11 is the length of "ERROR_CODE_"; labels without
        // that prefix, such as "custom error code", are kept whole.
        return StringUtils.trim(label.substring(label.startsWith("ERROR_CODE_") ? 11 : 0) + ": "
            + (raison != null ? raison : "")).toString();
    }

    /**
     * Step function returning the direct cause, null at the end of the chain. It is reached
     * through the public describedCause forwarder, like logCauseOf and decoderCauseOf below.
     */
    private static final Throwable describeCauseOf(Throwable error) {
        return error.getCause();
    }

    /** Journalise la cause racine (pile bornée) pour le panneau de diagnostic, redactée. */
    private void logCause(PlaybackException e) {
        // Takes the last element of the sequence built from e as the root cause. An empty sequence
        // throws NoSuchElementException.
        Sequence chain = SequenceUtils.generateSequence(e, new CauseFilter((byte) 2));
        Iterator it = chain.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException("Sequence is empty.");
        }
        Object last = it.next();
        while (it.hasNext()) {
            last = it.next();
        }
        Throwable cause = (Throwable) last;
        // Only runtime failures are logged with stack frames. Stuck and timeout causes are skipped
        // because describe already names them and retryTransient handles them.
        if (cause instanceof RuntimeException
            && !(cause instanceof StuckPlayerException) && !(cause instanceof ExoTimeoutException)) {
            StackTraceElement[] stack = ((RuntimeException) cause).getStackTrace();
            // Six premières frames au plus.
            List frames;
            // Keeps at most six frames. Example: a 40-frame trace yields its first six, and traces
            // of 0 or 1 frames give an empty or a single-element list.
            if (6 < stack.length) {
                ArrayList firstFrames = new ArrayList<>(6);
                int count = 0;
                for (StackTraceElement element : stack) {
                    firstFrames.add(element);
                    if (++count == 6) break;
                }
                frames = firstFrames;
            } else if (stack.length == 0) {
                frames = EmptyLists.INSTANCE;
            } else if (stack.length == 1) {
                frames = MathUtilities.listOf(stack[0]);
            } else {
                frames = new ArrayList<>(new ArrayIterable(stack, false));
            }
            // Frames are joined from the throwing frame outward with " < ", and the line is logged
            // at "warn" with the exception's simple class name and message.
            String trace = CollectionUtils.joinToString(frames, " < ", new CauseFilter((byte) 3), 30);
            String msg = cause.getMessage();
            log("warn", cause.getClass().getSimpleName() + ": " + (msg != null ? msg : "") + " @ " + trace);
        }
    }

    private static final Throwable logCauseOf(Throwable error) {
        return error.getCause();
    }

    private static final CharSequence stackFrameLabel(StackTraceElement element) {
        String className = element.getClassName();
        String shortName = StringUtils.substringAfterLast(className, '.', className);
        return shortName + '.' + element.getMethodName() + ':' + element.getLineNumber();
    }

    /**
     * Bannit le décodeur échoué de cette source et relance la lecture, exclu en cours.
     * Ne s'applique qu'aux échecs d'init/décodage (codec indisponible).
     * Retourne true si la lecture a été relancée.
     */
    private boolean retryWithoutFailedDecoder(PlaybackException e, String diag) {
        int code = e.errorCode;
        // Only decoder initialisation and decoding failures qualify; any other error goes on to
        // the transient check.
        if (code != PlaybackException.ERROR_CODE_DECODING_FAILED && code != PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            return false;
        }
        // The first MediaCodecDecoderException or DecoderInitializationException in the chain that
        // carries codec info names the decoder. Without a name there is nothing to exclude, so no
        // retry happens.
        String name = null;
        Iterator it = SequenceUtils.generateSequence(e, new CauseFilter((byte) 1)).iterator();
        while (it.hasNext()) {
            Throwable c = (Throwable) it.next();
            if (c instanceof MediaCodecDecoderException) name = ((MediaCodecDecoderException) c).codecInfo != null ? ((MediaCodecDecoderException) c).codecInfo.name : null;
            else if (c instanceof DecoderInitializationException) name = ((DecoderInitializationException) c).codecInfo != null ? ((DecoderInitializationException) c).codecInfo.name : null;
            if (name != null) break;
        }
        if (name == null) return false;
        ExoPlayer player = this.player;
        // Refused when there is no player, after three retries on this source, or when the decoder
        // is already banned (add returns false), so the same failure cannot loop.
        if (player == null || decoderRetries >= 3 || !badDecoders.add(name)) return false;
        decoderRetries++;
        log("info", diag + ": nouvel essai sans " + name);
        // prepare() reopens the same source. When decoders are listed, usableDecoders leaves out
        // every name in badDecoders.
        player.prepare();
        player.setPlayWhenReady(true);
        return true;
    }

    private static final Throwable decoderCauseOf(Throwable error) {
        return error.getCause();
    }

    /**
     * Crédit de reprises transitoires : 2 tentatives au plus, restituées par earnRetriesBack
     * après 30 s de lecture continue.
     */
    private int transientRetries;

    /** Un accroc transitoire est retombé : la lecture a tenu assez longtemps pour restituer le crédit. */
    private final Runnable earnRetriesBack = () -> resetRetries();

    /**
     * Relance la lecture à la position courante pour un échec transitoire (blocage, délai
     * d'affichage dépassé, ...), au plus deux fois. Vrai si relancée.
     */
    private boolean retryTransient(PlaybackException e, String diag) {
        ExoPlayer player = this.player;
        if (player == null) return false;
        Throwable cause = e.getCause();
        // A failure counts as transient when its direct cause is a stuck player, a surface-detach
        // timeout or an audio sink write failure.
        boolean transient_ = cause instanceof StuckPlayerException
            || (cause instanceof ExoTimeoutException) && ((ExoTimeoutException) cause).timeoutOperation == ExoTimeoutException.TIMEOUT_OPERATION_DETACH_SURFACE
            || cause instanceof AudioSink.WriteException;
        if (!transient_) return false;
        // Example: two stalls in quick succession use both retries, and a third one fails unless
        // earnRetriesBack ran in between after 30 s of continuous playing.
        if (transientRetries >= 2) return false;
        transientRetries++;
        log("info", diag + ": nouvel essai (" + transientRetries + "/2)");
        // Surface invalide → on rebranche la surface.
        if (cause instanceof ExoTimeoutException && surface != null) {
            player.setVideoSurfaceView(surface);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        return true;
    }

    /**
     * Called by earnRetriesBack and by the public runEarnRetriesBack forwarder.
     */
    private void resetRetries() { transientRetries = 0; }

    private void fail(String message) {
        // The message passes through UrlRedactor.redactUrls before it is stored, logged at "error"
        // and sent in an "end" event with reason "error". The state keeps showing it until
        // playback starts again or a load clears it.
        message = UrlRedactor.redactUrls(message);
        lastError = message;
        log("error", message);
        emitEnd("error", message);
        emitState();
    }

    /**
     * Set while playing and cleared when playing stops or on stop. Without a window nothing
     * changes.
     */
    private void keepScreenOn(boolean on) {
        Window w = activity.getWindow();
        if (w == null) return;
        if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Masque la surface puis la réaffiche au tour suivant, ce qui fait recréer sa Surface. */
    private void clearSurface() {
        // Called by doLoad when a different URL replaces a non-null one, and by stop. It does
        // nothing before insertVideoContainer has created the surface.
        SurfaceView s = surface;
        if (s == null) return;
        s.setVisibility(View.INVISIBLE);
        s.post(new ViewRunnable(s, (byte) 21));
    }

    /**
     * Reached through the public showSurface forwarder.
     */
    private static final void makeSurfaceVisible(SurfaceView view) {
        view.setVisibility(View.VISIBLE);
    }

    // ── Stall + diagnostic (logs) ───────────────────────────────────────────────────────

     /** Suit readySince/rebufferSince et journalise des lignes structurées sur le panneau Log. */
    private void trackStalls(int state) {
        // Worked trace: READY at t=1000 ms sets readySince. BUFFERING at 61000 with playWhenReady
        // logs "rebuffer #1 after 60 s of playback", and READY at 63500 logs "ended after 2500
        // ms". Buffering while paused, before the first READY, or during an ongoing rebuffer is
        // not counted.
        long now = SystemClock.elapsedRealtime();
        if (state == Player.STATE_READY) {
            if (rebufferSince > 0) {
                log("info", "rebuffer #" + rebuffers + " ended after " + (now - rebufferSince) + " ms");
                rebufferSince = 0;
            }
            if (readySince == 0) { readySince = now; }
        } else if (state == Player.STATE_BUFFERING) {
            if (readySince > 0 && rebufferSince == 0
                    && player != null && player.getPlayWhenReady()) {
                rebuffers++;
                rebufferSince = now;
                // bandwidthBps is in bits per second, so 4200000 gives ", line ~4.2 Mbit/s". The
                // suffix stays empty while there is no estimate.
                String bw = bandwidthBps > 0
                    ? StringFormat.append(new StringBuilder(", line ~"), decimal(bandwidthBps / 1e6, 1), " Mbit/s") : "";
                log("warn", "rebuffer #" + rebuffers + " after " + ((now - readySince) / 1000) + " s of playback" + bw);
            }
        } else {
            // IDLE and ENDED drop an ongoing rebuffer without logging its end; readySince is kept.
            rebufferSince = 0;
        }
    }

    // ── États exportés (consommés par le front) ────────────────────────────

    private JSObject buildState() {
        // Snapshot of the player and the shared fields for the front end. Without a player it
        // still answers, reporting idle with zero position and duration and no tracks.
        ExoPlayer p = player;
        JSObject s = new JSObject();
        s.put("instance", "main");
        int ps = p != null ? p.getPlaybackState() : Player.STATE_IDLE;
        boolean playing = p != null && p.getPlayWhenReady();
        // "playing" needs both READY and playWhenReady, so buffering with play requested reports
        // neither playing nor paused. "paused" follows playWhenReady alone.
        s.put("playing", p != null && ps == Player.STATE_READY && playing);
        s.put("paused", p != null && !playing);
        s.put("idle", p == null || ps == Player.STATE_IDLE);
        s.put("buffering", ps == Player.STATE_BUFFERING);
        long posMs = p != null ? p.getCurrentPosition() : 0L;
        // Negative positions are floored at 0 and milliseconds become seconds, e.g. 90500 ms gives
        // 90.5.
        double posS = (posMs < 0 ? 0 : posMs) / 1000.0;
        long durMs = p != null ? p.getDuration() : C.TIME_UNSET;
        // Duration 0 is sent for live sources, for TIME_UNSET and for non-positive values.
        boolean durKnown = p != null && durMs != C.TIME_UNSET && durMs > 0 && !isLive;
        s.put("timePos", posS);
        s.put("duration", durKnown ? durMs / 1000.0 : 0.0);
        float volume = 1f;
        if (p != null) {
            volume = p.getVolume();
        }
        // Volume is sent on a 0..100 scale. While muted it reads 0, because setMute sets the
        // player volume to 0.
        s.put("volume", volume * 100.0F);
        s.put("muted", muted);
        float speed = 1f;
        if (p != null) {
            PlaybackParameters params = p.getPlaybackParameters();
            if (params != null) speed = params.speed;
        }
        s.put("speed", speed);
        s.put("mediaTitle", title != null ? title : JSONObject.NULL);
        s.put("videoWidth", videoW);
        s.put("videoHeight", videoH);

        Format vf = null;
        if (p != null) {
            vf = p.getVideoFormat();
        }
        Format af = null;
        if (p != null) {
            af = p.getAudioFormat();
        }
        // Uses the format's codecs string, otherwise the subtype of its sample MIME type; JSON
        // null when neither exists.
        String videoCodec = vf != null && vf.codecs != null ? vf.codecs
            : vf != null && vf.sampleMimeType != null ? StringUtils.mimeSubtype(vf.sampleMimeType) : null;
        String audioCodec = af != null && af.codecs != null ? af.codecs
            : af != null && af.sampleMimeType != null ? StringUtils.mimeSubtype(af.sampleMimeType) : null;
        s.put("videoCodec", videoCodec != null ? videoCodec : JSONObject.NULL);
        s.put("audioCodec", audioCodec != null ? audioCodec : JSONObject.NULL);
        s.put("audioOutput", audioOutput != null ? audioOutput : JSONObject.NULL);
        s.put("audioPassthrough", audioPassthrough);
        // Dolby Vision is flagged by the MIME type, or by a codecs string starting with dvhe,
        // dvh1, dvav or dav1, compared in lower case.
        boolean dolbyVision = false;
        if (vf != null) {
            dolbyVision = StringEquality.areEqual(vf.sampleMimeType, "video/dolby-vision");
            if (!dolbyVision && vf.codecs != null) {
                String c = vf.codecs.toLowerCase(Locale.ROOT);
                dolbyVision = c.startsWith("dvhe") || c.startsWith("dvh1") || c.startsWith("dvav") || c.startsWith("dav1");
            }
        }
        s.put("dolbyVision", dolbyVision);
        s.put("fps", vf != null ? Math.max(0.0, vf.frameRate) : 0.0);
        // Media3 marks an unknown bitrate with a negative value. Each side is floored at 0 before
        // adding, so one unknown side does not pull the sum down.
        s.put("bitrate", (double) Math.max(0, vf != null ? vf.bitrate : 0) + Math.max(0, af != null ? af.bitrate : 0));
        // Buffered time ahead of the play position, in seconds, sent under both cacheSecs and
        // demuxerCacheDuration.
        long bufAheadMs = p != null ? (p.getBufferedPosition() - p.getCurrentPosition()) : 0L;
        double cacheSecs = (bufAheadMs < 0 ? 0 : bufAheadMs) / 1000.0;
        s.put("cacheSecs", cacheSecs);
        s.put("demuxerCacheDuration", cacheSecs);
        // hwdecCurrent is "mediacodec" whenever a video format exists.
        s.put("hwdecCurrent", vf != null ? "mediacodec" : JSONObject.NULL);

        JSArray tracks = new JSArray();
        Integer audioId = null;
        Integer subId = null;
        // Audio and subtitle ids are counted separately from 1, in list order. aid and sid name
        // the selected entry or are null; if several are selected, the last one wins.
        int id = 0;
        for (TrackPair a : audioTracks) {
            id++;
            Tracks.Group group = (Tracks.Group) a.group;
            int i = (Integer) a.index;
            if (group.isTrackSelected(i)) audioId = id;
            tracks.put(trackObj(id, "audio", group, i));
        }
        int sid = 0;
        for (TrackPair t : textTracks) {
            sid++;
            Tracks.Group group = (Tracks.Group) t.group;
            int i = (Integer) t.index;
            if (group.isTrackSelected(i)) subId = sid;
            tracks.put(trackObj(sid, "sub", group, i));
        }
        s.put("tracks", tracks);
        s.put("aid", audioId != null ? audioId : JSONObject.NULL);
        s.put("sid", subId != null ? subId : JSONObject.NULL);
        s.put("subVisible", subsEnabled);

        s.put("eof", ended);
        s.put("error", lastError != null ? lastError : JSONObject.NULL);
        s.put("url", url != null ? url : JSONObject.NULL);
        s.put("droppedFrames", droppedFrames);
        s.put("videoDecoder", videoDecoder != null ? videoDecoder : JSONObject.NULL);
        s.put("audioDecoder", audioDecoder != null ? audioDecoder : JSONObject.NULL);
        s.put("rebuffers", rebuffers);
        s.put("audioUnderruns", audioUnderruns);
        s.put("loadErrors", loadErrors);
        s.put("bandwidth", (double) bandwidthBps);
        s.put("fullscreen", false);
        return s;
    }

    /**
     * Builds one entry per track. "default" and "forced" come from the format's selection flags,
     * and "external" is always false.
     */
    private JSObject trackObj(int id, String type, Tracks.Group group, int i) {
        Format fmt = group.getTrackFormat(i);
        int flags = fmt.selectionFlags;
        JSObject o = new JSObject();
        o.put("id", id);
        o.put("type", type);
        o.put("title", fmt.label != null ? fmt.label : JSONObject.NULL);
        o.put("lang", fmt.language != null ? fmt.language : JSONObject.NULL);
        String codec = fmt.codecs != null ? fmt.codecs : (fmt.sampleMimeType != null ? StringUtils.mimeSubtype(fmt.sampleMimeType) : null);
        o.put("codec", codec != null ? codec : JSONObject.NULL);
        o.put("default", (flags & C.SELECTION_FLAG_DEFAULT) != 0);
        o.put("forced", (flags & C.SELECTION_FLAG_FORCED) != 0);
        o.put("selected", group.isTrackSelected(i));
        o.put("external", false);
        return o;
    }

    final void emitState() {
        // The state is built only when a JS listener for "state" is registered, so ticks without
        // listeners cost nothing.
        if (hasListener("state")) trigger("state", buildState());
    }

    /**
     * "end" events are sent whether or not a listener exists; "error" is JSON null for "eof".
     */
    private void emitEnd(String reason, String error) {
        JSObject o = new JSObject();
        o.put("instance", "main");
        o.put("reason", reason);
        o.put("error", error != null ? error : JSONObject.NULL);
        trigger("end", o);
    }

    /**
     * progress runs from 0 to 1; "done" with a non-null error marks a failed update.
     */
    private void emitUpdate(double progress, boolean done, String error) {
        JSObject o = new JSObject();
        o.put("progress", progress);
        o.put("done", done);
        o.put("error", error != null ? error : JSONObject.NULL);
        trigger("update", o);
    }

    /**
     * Every log line passes through UrlRedactor.redactUrls before it is triggered.
     */
    final void log(String level, String text) {
        JSObject o = new JSObject();
        o.put("instance", "main");
        o.put("level", level);
        o.put("text", UrlRedactor.redactUrls(text));
        trigger("log", o);
    }

    // ── Mise en page de la surface ─────────────────────────────────────────

    private void applyLayout() {
        // Sizes the surface inside the container from resizeMode, the video aspect and the bounds.
        // The container keeps the full bounds, and its black background fills whatever the surface
        // leaves.
        View container = this.container;
        if (container == null) return;
        View surface = this.surface;
        if (surface == null) return;
        int w = boundsW;
        int h = boundsH;
        if (w <= 0 || h <= 0) return;
        Float aspect = null;
        // "fill" leaves aspect null, so the surface takes the whole box. "zoom", "fit" and unknown
        // modes use the video aspect.
        switch (resizeMode) {
            case "fill":
                break;
            case "16:9":
                aspect = 1.7777778F;
                break;
            case "4:3":
                aspect = 1.3333334F;
                break;
            default:
                if (videoW > 0 && videoH > 0) aspect = videoW * videoPar / videoH;
                break;
        }
        // Example with bounds 1920×1080 (box aspect 1.78) and a 1440×1080 video (aspect 1.33): fit
        // gives a centred 1440×1080 surface, while zoom gives 1920×1440, which overflows
        // vertically and is clipped by the container.
        if (aspect != null) {
            float boxAspect = (float) boundsW / boundsH;
            if (StringEquality.areEqual(resizeMode, "zoom")) {
                if (aspect > boxAspect) w = MathUtils.roundToInt(aspect * boundsH);
                else h = MathUtils.roundToInt(boundsW / aspect);
            } else if (aspect > boxAspect) {
                h = MathUtils.roundToInt(boundsW / aspect);
            } else {
                w = MathUtils.roundToInt(aspect * boundsH);
            }
        }
        // Layout params are written only when the size changes, and gravity keeps the surface
        // centred.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (params.width != w || params.height != h) {
            params.width = w;
            params.height = h;
            params.gravity = Gravity.CENTER;
            surface.setLayoutParams(params);
        }
        container.requestLayout();
    }

    /**
     * Same buffered-ahead value as buildState, in milliseconds, floored at 0, and 0 without a
     * player.
     */
    final long bufferMs() {
        ExoPlayer player = this.player;
        if (player != null) {
            long ahead = player.getBufferedPosition() - player.getCurrentPosition();
            return ahead < 0L ? 0L : ahead;
        }
        return 0L;
    }

    /**
     * Counts the set bits of a channel mask: six bits give "5.1", four give "4ch".
     */
    final String channelLabel(int mask) {
        switch (Integer.bitCount(mask)) {
            case 1: return "mono";
            case 2: return "2.0";
            case 3: return "2.1";
            case 6: return "5.1";
            case 8: return "7.1";
            default: return Integer.bitCount(mask) + "ch";
        }
    }

    /** Formate avec au plus `digits` décimales, sans zéros ni point final. */
    final String decimal(double value, int digits) {
        // Example with digits 1: 12.0 becomes "12.0", then "12.", then "12", while 4.25 becomes
        // "4.3". Locale.US keeps the decimal separator a dot.
        return StringUtils.trimEnd(StringUtils.trimEnd(String.format(Locale.US, "%." + digits + "f", value), '0'), '.');
    }

    /**
     * Names compressed audio encodings; PCM and any other encoding give null. E-AC3 JOC and AC4
     * are matched only on Android P and later.
     */
    final String encodingLabel(int encoding) {
        switch (encoding) {
            case C.ENCODING_AC3: return "AC3";
            case C.ENCODING_E_AC3: return "E-AC3";
            case C.ENCODING_DTS: return "DTS";
            case C.ENCODING_DTS_HD: return "DTS-HD";
            case C.ENCODING_DOLBY_TRUEHD: return "TrueHD";
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.P && encoding == C.ENCODING_E_AC3_JOC) return "E-AC3 JOC";
        if (sdk >= Build.VERSION_CODES.P && encoding == C.ENCODING_AC4) return "AC4";
        return null;
    }

    /**
     * Called by doLoad only when the URL changes.
     */
    private void resetDiagnostics() {
        videoDecoder = null;
        audioDecoder = null;
        droppedFrames = 0;
        droppedSinceLog = 0;
        lastDropLog = 0L;
        rebuffers = 0;
        audioUnderruns = 0;
        underrunsSinceLog = 0;
        lastUnderrunLog = 0L;
        loadErrors = 0;
        loadErrorsSinceLog = 0;
        lastLoadErrorLog = 0L;
        bandwidthBps = 0L;
        lastVideoFormat = null;
    }

    // ── Lecteur ────────────────────────────────────────────────────────────

    private ExoPlayer ensurePlayer() {
        // Builds the player lazily and otherwise returns the existing one, so the settings below
        // apply only when a new player is made.
        ExoPlayer player = this.player;
        if (player != null) return player;
        // Passthrough uses PassthroughRenderersFactory with forced capabilities; builtPassthrough
        // records which kind was built.
        DefaultRenderersFactory factory = audioPassthrough
            ? new PassthroughRenderersFactory(activity, forcedPassthroughCaps())
            : new DefaultRenderersFactory(activity);
        builtPassthrough = audioPassthrough;
        // Decoder fallback lets Media3 move to the next decoder when one fails to initialise.
        // Extension renderers are enabled, and decoder choice goes through a
        // MediaCodecSelectorFactory.
        DefaultRenderersFactory configured = factory.setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setMediaCodecSelector(new MediaCodecSelectorFactory(this, (byte) 18));
        // Buffering keeps at least 15 s and at most 40 s, needs 1.5 s before starting and 3 s
        // after a rebuffer, and targets 41943040 bytes (40 MiB).
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(15000, 40000, 1500, 3000)
            .setTargetBufferBytes(41943040).build();
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(activity, configured);
        builder.setLoadControl(loadControl);
        // Passing true lets the player handle audio focus.
        builder.setAudioAttributes(attributes, true);
        // Pauses playback when audio is about to become noisy, such as when headphones are
        // unplugged.
        builder.setHandleAudioBecomingNoisy(true);
        builder.setWakeMode(C.WAKE_MODE_NETWORK);
        // The 4000 ms detach timeout and the 45 s stuck-buffering limit produce the
        // ExoTimeoutException and StuckPlayerException that retryTransient treats as transient.
        builder.setDetachSurfaceTimeoutMs(4000);
        builder.setStuckBufferingDetectionTimeoutMs(45000);
        ExoPlayer created = builder.build();
        created.addListener(listener);
        created.addAnalyticsListener(audioSinkListener);
        // If the container already exists, the surface is attached now; otherwise
        // insertVideoContainer attaches it later.
        SurfaceView surface = this.surface;
        if (surface != null) created.setVideoSurfaceView(surface);
        this.player = created;
        // Any queued tick is removed before posting, so only one ticker loop runs per player.
        main.removeCallbacks(ticker);
        main.post(ticker);
        return created;
    }

    /** Décodeurs proposés pour un type MIME, sans ceux déjà en échec sur cette source. */
    private static final List usableDecoders(PlayerPlugin plugin, String mime, boolean secure,
            boolean tunneling) throws DecoderQueryException {
        // Filters Media3's decoder list for the MIME type, dropping names in badDecoders. An empty
        // result means no decoder remains for that type.
        Iterable infos = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling);
        ArrayList list = new ArrayList<>();
        for (Object info : infos) {
            if (!plugin.badDecoders.contains(((MediaCodecInfo) info).name)) list.add(info);
        }
        return list;
    }

    private AudioCapabilities forcedPassthroughCaps() {
        // Encodings declared supported for passthrough. Two more are added on Android P and later,
        // and the maximum channel count is 8.
        Integer[] encodings = {C.ENCODING_PCM_16BIT, C.ENCODING_AC3, C.ENCODING_E_AC3, C.ENCODING_DTS, C.ENCODING_DTS_HD,
            C.ENCODING_DOLBY_TRUEHD};
        ArrayList list = new ArrayList(new ArrayIterable(encodings, true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            list.add(C.ENCODING_E_AC3_JOC);
            list.add(C.ENCODING_AC4);
        }
        int[] values = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            values[i] = ((Number) list.get(i)).intValue();
        }
        return new AudioCapabilities(values, 8);
    }

    private void doLoad(LoadArgs args) {
        // The passthrough choice is stored before ensurePlayer runs, because ensurePlayer reads it
        // when building.
        boolean passthrough = audioPassthrough = args.getAudioPassthrough();
        ExoPlayer player = this.player;
        if (player != null && builtPassthrough != passthrough) {
            player.release();
            this.player = null;
            main.removeCallbacks(ticker);
        }
        audioOutput = null;
        ExoPlayer current = ensurePlayer();
        // Any previous item is stopped and removed before the new source replaces it.
        if (current.getMediaItemCount() > 0) {
            current.stop();
            current.clearMediaItems();
        }
        String url = this.url;
        // Per-source state is reset only for a different URL. A probe reload of the same URL
        // therefore keeps forcedMime, the decoder bans and the retry counts.
        if (!StringEquality.areEqual(url, args.getUrl())) {
            if (url != null) clearSurface();
            forcedMime = null;
            badDecoders.clear();
            decoderRetries = 0;
            transientRetries = 0;
        }
        // Must run before this.url is overwritten below; after that the comparison would always
        // match.
        if (!StringEquality.areEqual(this.url, args.getUrl())) {
            resetDiagnostics();
        }
        // These timing fields are reset on every load, same URL or not.
        readySince = 0L;
        rebufferSince = 0L;
        loadStartedAt = SystemClock.elapsedRealtime();
        firstFrameLogged = false;
        this.url = args.getUrl();
        lastLoad = args;
        title = args.getTitle();
        isLive = args.getLive();
        lastError = null;
        ended = false;
        textTracks = audioTracks = EmptyLists.INSTANCE;
        videoW = 0;
        videoH = 0;

        // Each header line is split at the colon found, and both sides are trimmed, e.g. "Origin:
        // abc" gives name "Origin" and value "abc". Lines with no colon, or with the colon at
        // index 0, are skipped.
        HashMap<String, String> headers = new HashMap<>();
        for (String line : args.getHeaders()) {
            int colon = StringUtils.indexOf(line, ':', 6);
            if (colon > 0) {
                String name = StringUtils.trim(line.substring(0, colon)).toString();
                headers.put(name, StringUtils.trim(line.substring(colon + 1)).toString());
            }
        }
        // A non-blank referer overrides any Referer header line.
        String referer = args.getReferer();
        if (referer != null && !StringUtils.isBlank(referer)) {
            headers.put("Referer", referer);
        }
        curHeaders = headers;
        // A blank or missing user agent falls back to the default string.
        String userAgent = args.getUserAgent();
        if (userAgent == null || StringUtils.isBlank(userAgent)) {
            userAgent = "DexoraPlayer/Android";
        }
        curUserAgent = userAgent;

        // Connections wait 15 s to connect and 30 s per read. Redirects between http and https are
        // followed, and POST is kept across 302 redirects.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        http.setUserAgent(curUserAgent);
        http.setAllowCrossProtocolRedirects(true);
        http.setConnectTimeoutMs(15000);
        http.setReadTimeoutMs(30000);
        http.setKeepPostFor302Redirects(true);
        if (!headers.isEmpty()) {
            http.setDefaultRequestProperties(headers);
        }
        // DefaultDataSource also reads local and content URIs and sends http(s) requests through
        // the factory above.
        DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(activity, http);
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
        extractors.setTsExtractorFlags(73);
        extractors.setTsExtractorTimestampSearchBytes(1500000);
        extractors.setConstantBitrateSeekingEnabled(true);
        DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(dataSource, extractors);
        // ConnectionLimitPolicy decides how failed loads are retried.
        sources.setLoadErrorHandlingPolicy(new ConnectionLimitPolicy());

        String loadUrl = args.getUrl();
        // A null MIME type lets Media3 infer the type from the URL. After a probe, it holds the
        // detected manifest or TS type.
        String mime = forcedMime;
        MediaSource source = sources.createMediaSource(new MediaItem.Builder().setUri(loadUrl).setMimeType(mime)
            .build());

        // Remplace la playlist par cette seule source, puis prépare la lecture.
        current.setMediaSource(source);
        current.prepare();

        Double startSecs = args.getStartSecs();
        // The start position applies only to non-live sources with a positive value, converted to
        // milliseconds.
        if (startSecs != null && startSecs > 0.0 && !args.getLive()) {
            current.seekTo(current.getCurrentMediaItemIndex(), (long) (startSecs * 1000.0));
        }
        current.setPlayWhenReady(true);
        // Subtitles are re-enabled on every load, undoing an earlier selectTrack with no id.
        subsEnabled = true;
        TrackSelectionParameters.Builder selection = current.getTrackSelectionParameters().buildUpon();
        selection.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        current.setTrackSelectionParameters(selection.build());
        applyLayout();
        // Logs e.g. "load <url> from 120 s" for a resumed VOD source or "load <url> live" for a
        // live one, with the URL passed through redactUrl.
        log("info", "load " + UrlRedactor.redactUrl(args.getUrl())
            + (args.getLive() ? " live" : "")
            + (startSecs != null && startSecs > 0.0 && !args.getLive()
                ? " from " + (long) startSecs.doubleValue() + " s" : ""));
        emitState();
    }

    // ── Sonde de conteneur ─────────────────────────────────────────────────

    private void probeContainer(String url, String diag) {
        // Captures the current headers and user agent. A later load replaces curHeaders with a new
        // map instead of changing this one.
        Map<String, String> headers = curHeaders;
        String userAgent = curUserAgent;
        new Thread(new ProbeTask(url, userAgent, headers, diag, this)).start();
    }

    /** Lit les premiers octets du flux pour reconnaître un manifeste ou un conteneur mal annoncé. */
    private static final void probeStreamHead(String url, String userAgent, Map headers, String diag,
            PlayerPlugin plugin) {
        // Runs off the main thread. mime and error are filled in and handed back to the main
        // handler in one ProbeTask; at most one of the two is set.
        MutableString error = new MutableString();
        MutableString mime = new MutableString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", userAgent);
            // Only the first 2048 bytes are requested; a server that ignores Range still has at
            // most 2048 bytes read.
            connection.setRequestProperty("Range", "bytes=0-2047");
            // Session headers are set after the User-Agent, so a User-Agent among them replaces
            // it.
            for (Object item : headers.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            int responseCode = connection.getResponseCode();
            String rawType = connection.getContentType();
            String contentType = (rawType == null ? "" : rawType).toLowerCase(Locale.ROOT);
            byte[] head = new byte[2048];
            ByteCounter count = new ByteCounter();
            // A read error stops the loop but keeps the bytes already read.
            try (InputStream input = connection.getInputStream()) {
                while (count.value < 2048) {
                    int read = input.read(head, count.value, 2048 - count.value);
                    if (read <= 0) break;
                    count.value += read;
                }
            } catch (Exception ignored) {
                // Les octets déjà lus suffisent à la sonde.
            }
            connection.disconnect();
            // Leading whitespace is skipped and the rest lowercased before the signature checks.
            String text = new String(head, 0, count.value, StandardCharsets.UTF_8);
            CharSequence trimmed = "";
            for (int i = 0; i < text.length(); i++) {
                if (!MathUtils.isWhitespace(text.charAt(i))) {
                    trimmed = text.subSequence(i, text.length());
                    break;
                }
            }
            String start = trimmed.toString().toLowerCase(Locale.ROOT);
            ByteSource byteAt = new ByteSource(count, head, (byte) 0);
            // Checks run in this order: an HLS playlist start, a DASH tag anywhere in the head, a
            // text page, then binary signatures.
            if (start.startsWith("#extm3u")) {
                mime.value = "application/x-mpegURL";
            } else if (StringUtils.contains(start, "<mpd", false)) {
                mime.value = "application/dash+xml";
            } else if (!start.startsWith("<") && !start.startsWith("{") && !contentType.startsWith("text/")
                    && !StringUtils.contains(contentType, "html", false) && !StringUtils.contains(contentType, "json", false)) {
                // Bytes read through byteAt are unsigned (0..255), and positions past the read
                // count give -1, so short reads never index outside the buffer.
                if (((Number) byteAt.invoke(0)).intValue() == 48
                        && ((Number) byteAt.invoke(1)).intValue() == 38
                        && ((Number) byteAt.invoke(2)).intValue() == 178
                        && ((Number) byteAt.invoke(3)).intValue() == 117) {
                    error.value = "Format WMV/ASF : non pris en charge sur Android";
                } else if (text.startsWith(".RMF")) {
                    error.value = "Format RealMedia (RMVB) : non pris en charge sur Android";
                } else if (count.value == 0) {
                    error.value = "Le serveur renvoie un flux vide (HTTP " + responseCode + ")";
                } else if (((Number) byteAt.invoke(0)).intValue() == 71
                        && (count.value < 189 || ((Number) byteAt.invoke(188)).intValue() == 71)) {
                    // Example: byte 0 is 71 and, when at least 189 bytes were read, byte 188 is 71
                    // too, so the stream is tagged "video/mp2t".
                    mime.value = "video/mp2t";
                } else {
                    // The error quotes up to eight leading bytes in hex; a 5-byte response shows
                    // five two-digit values.
                    int shown = Math.min(count.value, 8);
                    error.value = "Conteneur non reconnu (" + (StringUtils.isBlank(contentType) ? "type inconnu" : contentType)
                        + ", HTTP " + responseCode + ", octets "
                        + CollectionUtils.joinToString(shown <= Integer.MIN_VALUE ? IntRange.EMPTY : new IntRange(0, shown - 1, 1), " ",
                            new ByteLambda(byteAt, (byte) 2), 30)
                        + ')';
                }
            } else {
                // Content starting with "<" or "{", or typed as text, html or json, is reported as
                // a page instead of a video.
                error.value = "Le serveur renvoie une page (" + (StringUtils.isBlank(contentType) ? "texte" : contentType)
                    + ", HTTP " + responseCode
                    + ") au lieu d'une vid\u00e9o : flux hors ligne, cha\u00eene supprim\u00e9e ou limite de connexions atteinte";
            }
        } catch (Exception e) {
            // Any failure while opening or reading keeps the original diagnosis and appends the
            // exception class.
            error.value = diag + " \u00b7 sonde impossible : " + e.getClass().getSimpleName();
        }
        plugin.main.post(new ProbeTask(plugin, mime, url, diag, error));
    }

    /**
     * Example: with 100 bytes read, index 188 gives -1.
     */
    private static final int headByteAt(ByteCounter count, byte[] head, int index) {
        if (index < count.value) {
            return head[index] & 0xff;
        }
        return -1;
    }

    /**
     * Formats the byte as lowercase two-digit hex.
     */
    private static final CharSequence hexByteAt(ValueFunction byteAt, int index) {
        return String.format("%02x", byteAt.invoke(index));
    }

    private static final void applyProbeResult(PlayerPlugin plugin, MutableString mime, String url,
            String diag, MutableString error) {
        // Runs on the main thread. Trace: the first probe finds HLS, so forcedMime is set and
        // doLoad replays the same URL. If that fails the same way, the next probe finds HLS again,
        // equal to forcedMime, and the method fails with "reconnu mais illisible" instead of
        // looping.
        plugin.probing = false;
        LoadArgs lastLoad = plugin.lastLoad;
        String detected = mime.value;
        // A reload happens only when the detected type is new for this source and lastLoad still
        // points at the probed URL.
        if (detected != null && !StringEquality.areEqual(plugin.forcedMime, detected) && lastLoad != null
                && StringEquality.areEqual(lastLoad.getUrl(), url)) {
            plugin.forcedMime = mime.value;
            plugin.log("info", "container probe: manifest served without extension, reloading as " + mime.value);
            try {
                // doLoad keeps forcedMime because the URL is unchanged.
                plugin.doLoad(lastLoad);
            } catch (Exception e) {
                plugin.fail(diag + " \u00b7 " + e.getMessage());
            }
            return;
        }
        // A type was recognised but not played, so the failure message names its subtype along
        // with the original diagnosis.
        if (mime.value != null) {
            plugin.fail("Flux " + StringUtils.mimeSubtype(mime.value) + " reconnu mais illisible : paquets corrompus ou chiffr\u00e9s ("
                + diag + ")");
            return;
        }
        // Otherwise the probe's own error is used, or the original diagnosis when the probe found
        // nothing.
        String message = error.value;
        plugin.fail(message != null ? message : diag);
    }

    // ── Exécution sur le thread principal ──────────────────────────────────

    private void onMain(Invoke invoke, ThrowingRunnable action) {
        // Posts the action to the main handler, with the Invoke travelling alongside it so an
        // answer can be given after the action runs there.
        main.post(new MainAction(action, invoke, (byte) 22));
    }

    /**
     * Resolves with no data when the action returns. Any Exception rejects with its message, or
     * with toString() when the message is null, e.g. the IllegalArgumentException thrown by
     * selectTrackOnMain for an unknown id.
     */
    private static final void runAndAnswer(ThrowingRunnable action, Invoke invoke) {
        try {
            action.invoke();
            invoke.resolve();
        } catch (Exception e) {
            String message = e.getMessage();
            invoke.reject(message == null ? e.toString() : message);
        }
    }

    /**
     * The state is built on the main thread, where the player is used.
     */
    private static final void answerState(Invoke invoke, PlayerPlugin plugin) {
        invoke.resolve(plugin.buildState());
    }

    /** Insère sous la WebView (rendue transparente) un conteneur noir portant la surface vidéo. */
    private static final void insertVideoContainer(WebView view, PlayerPlugin plugin) {
        // Color 0 is fully transparent, so the native layer under the WebView shows through.
        view.setBackgroundColor(0);
        ViewParent parent = view.getParent();
        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        // Only the first call builds the container; later calls find it set and only clear the
        // background again.
        if (group != null && plugin.container == null) {
            FrameLayout layout = new FrameLayout(plugin.activity);
            layout.setBackgroundColor(Color.BLACK);
            layout.setFocusable(false);
            layout.setFocusableInTouchMode(false);
            // Starts GONE with 0×0 params. setBounds later gives it a size, a position through
            // margins, and visibility.
            layout.setVisibility(View.GONE);
            SurfaceView surfaceView = new SurfaceView(plugin.activity);
            surfaceView.setFocusable(false);
            surfaceView.setFocusableInTouchMode(false);
            layout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // Added at the WebView's own index, so it comes before it in child order and is drawn
            // underneath.
            int index = group.indexOfChild(view);
            group.addView(layout, index < 0 ? 0 : index, new FrameLayout.LayoutParams(0, 0));
            plugin.container = layout;
            plugin.surface = surfaceView;
            // A player built before the container existed gets the surface here.
            ExoPlayer player = plugin.player;
            if (player != null) {
                player.setVideoSurfaceView(surfaceView);
            }
        }
    }

    private static final Unit loadOnMain(PlayerPlugin plugin, LoadArgs args) {
        plugin.doLoad(args);
        return Unit.INSTANCE;
    }

    private static final Unit playOnMain(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        if (player == null) return Unit.INSTANCE;
        // After the end, a stop or an error, the player is ENDED or IDLE and needs prepare()
        // before playWhenReady has any effect.
        if (player.getPlaybackState() == Player.STATE_ENDED || player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.setPlayWhenReady(true);
        return Unit.INSTANCE;
    }

    private static final Unit pauseOnMain(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Flips playWhenReady; without a player nothing happens.
     */
    private static final Unit togglePauseOnMain(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        if (player == null) return Unit.INSTANCE;
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
        } else {
            player.setPlayWhenReady(true);
        }
        return Unit.INSTANCE;
    }

    /**
     * Stops and empties the player but keeps it for the next load, together with its passthrough
     * mode.
     */
    private static final Unit stopOnMain(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        // The screen flag is cleared, and the surface and container are hidden, so no frame stays
        // on screen.
        plugin.keepScreenOn(false);
        plugin.clearSurface();
        View container = plugin.container;
        if (container != null) {
            container.setVisibility(View.INVISIBLE);
        }
        // Clearing url makes the next load count as a new source, which resets per-source state
        // and diagnostics.
        plugin.url = null;
        plugin.title = null;
        plugin.videoW = 0;
        plugin.videoH = 0;
        plugin.audioOutput = null;
        plugin.textTracks = plugin.audioTracks = EmptyLists.INSTANCE;
        plugin.emitState();
        return Unit.INSTANCE;
    }

    private static final Unit seekOnMain(PlayerPlugin plugin, SeekArgs args) {
        ExoPlayer player = plugin.player;
        if (player == null) return Unit.INSTANCE;
        // Positions arrive in seconds. Example: duration 600000 ms, position 590000 and relative
        // +30 give 620000, clamped to 599500, 500 ms before the end. An unknown or zero duration
        // only floors the target at 0.
        long target;
        if (args.getRelative()) {
            target = player.getCurrentPosition() + (long) (args.getPosition() * 1000.0);
        } else {
            target = (long) (args.getPosition() * 1000.0);
        }
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET && duration > 0L) {
            long max = duration - 500L;
            if (0L > max) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                    + " is less than minimum 0.");
            }
            if (target < 0L) {
                target = 0L;
            } else if (target > max) {
                target = max;
            }
        } else if (target < 0L) {
            target = 0L;
        }
        // Clears readySince so the buffering after the seek is not counted as a rebuffer.
        plugin.readySince = 0L;
        player.seekTo(player.getCurrentMediaItemIndex(), target);
        return Unit.INSTANCE;
    }

    private static final Unit setVolumeOnMain(VolumeArgs args, PlayerPlugin plugin) {
        // Maps 0..100 to 0..1 with clamping: 150 gives 1.0 and -5 gives 0.0.
        float volume = plugin.volumeBeforeMute = (float) MathUtilities.coerceIn(args.getVolume() / 100.0, 0.0, 1.0);
        if (!plugin.muted) {
            ExoPlayer player = plugin.player;
            if (player != null) {
                player.setVolume(volume);
            }
        }
        return Unit.INSTANCE;
    }

    private static final Unit setMuteOnMain(PlayerPlugin plugin, MuteArgs args) {
        boolean wasMuted = plugin.muted;
        // The flag is stored before the player check, so the state reports it even when no player
        // exists.
        boolean mute = plugin.muted = args.getMuted();
        ExoPlayer player = plugin.player;
        if (player == null) return Unit.INSTANCE;
        if (mute) {
            // The volume is saved only on a change from unmuted to muted, so muting twice does not
            // overwrite it with 0.
            if (!wasMuted) plugin.volumeBeforeMute = player.getVolume();
            player.setVolume(0.0F);
        } else {
            player.setVolume(plugin.volumeBeforeMute);
        }
        return Unit.INSTANCE;
    }

    private static final Unit setSpeedOnMain(PlayerPlugin plugin, SpeedArgs args) {
        ExoPlayer player = plugin.player;
        if (player != null) {
            // Speed is clamped to 0.25..4.0; the other playback parameters keep their defaults.
            PlaybackParameters params = new PlaybackParameters((float) MathUtilities.coerceIn(args.getSpeed(), 0.25, 4.0));
            player.setPlaybackParameters(params);
        }
        return Unit.INSTANCE;
    }

    private static final Unit selectTrackOnMain(PlayerPlugin plugin, TrackArgs args) {
        ExoPlayer player = plugin.player;
        if (player == null) return Unit.INSTANCE;
        // Any kind other than "audio" is treated as text.
        int type = StringEquality.areEqual(args.getKind(), "audio") ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        List tracks = type == C.TRACK_TYPE_AUDIO ? plugin.audioTracks : plugin.textTracks;
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        Integer id = args.getId();
        // No id disables subtitles. For audio, nothing changes beyond re-applying the current
        // parameters.
        if (id == null) {
            if (type == C.TRACK_TYPE_TEXT) {
                plugin.subsEnabled = false;
                builder.setTrackTypeDisabled(type, true);
            }
        } else {
            // Ids are the 1-based positions reported by buildState; an unknown id throws
            // IllegalArgumentException.
            int index = id - 1;
            TrackPair pair = (TrackPair) (index >= 0 && index < tracks.size() ? tracks.get(index) : null);
            if (pair == null) {
                throw new IllegalArgumentException("piste " + id + " introuvable");
            }
            builder.setTrackTypeDisabled(type, false);
            TrackSelectionOverride override = new TrackSelectionOverride(((Tracks.Group) pair.group).getMediaTrackGroup(), ((Number) pair.index).intValue());
            // Un seul override par type de piste.
            builder.setOverrideForType(override);
            if (type == C.TRACK_TYPE_TEXT) {
                plugin.subsEnabled = true;
            }
        }
        player.setTrackSelectionParameters(builder.build());
        return Unit.INSTANCE;
    }

    /**
     * The mode is not validated; unknown modes behave like fit in applyLayout.
     */
    private static final Unit setResizeModeOnMain(PlayerPlugin plugin, ResizeArgs args) {
        plugin.resizeMode = args.getMode();
        plugin.applyLayout();
        return Unit.INSTANCE;
    }

    private static final Unit setBoundsOnMain(PlayerPlugin plugin, BoundsArgs args) {
        View container = plugin.container;
        if (container == null) return Unit.INSTANCE;
        // CSS px times scale gives physical pixels, and a scale of 0 or less counts as 1. Example:
        // x 10, y 20, w 640, h 360 at scale 2.625 give 26, 53, 1680 and 945.
        double scale = args.getScale() > 0.0 ? args.getScale() : 1.0;
        int x = MathUtils.roundToInt(args.getX() * scale);
        int y = MathUtils.roundToInt(args.getY() * scale);
        int w = MathUtils.roundToInt(args.getW() * scale);
        int h = MathUtils.roundToInt(args.getH() * scale);
        plugin.boundsW = w;
        plugin.boundsH = h;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.width = w;
        params.height = h;
        params.leftMargin = x;
        params.topMargin = y;
        container.setLayoutParams(params);
        // The container is visible only when asked and when both sizes are positive; otherwise it
        // is INVISIBLE and keeps its layout.
        container.setVisibility(args.getVisible() && w > 0 && h > 0 ? View.VISIBLE : View.INVISIBLE);
        plugin.applyLayout();
        return Unit.INSTANCE;
    }

    private static final void pauseForStop(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        if (player == null) return;
        // Remembers "playing" only when a source is loaded and play was requested.
        plugin.wasPlayingBeforeStop = player.getPlayWhenReady() && plugin.url != null;
        player.setPlayWhenReady(false);
    }

    private static final void resumeAfterStop(PlayerPlugin plugin) {
        ExoPlayer player = plugin.player;
        // After resume, a live source jumps to its default position while VOD continues where it
        // paused; readySince is cleared as for a seek.
        if (player != null && plugin.wasPlayingBeforeStop) {
            plugin.wasPlayingBeforeStop = false;
            plugin.readySince = 0L;
            if (plugin.isLive) {
                // Direct : reprise à la position par défaut.
                player.seekToDefaultPosition();
            }
            player.setPlayWhenReady(true);
        }
    }

    // ── Lecteur externe, mise à jour, reconnaissance vocale ────────────────

    private static final void openInExternalPlayer(List packages, PlayerPlugin plugin, Invoke invoke, Uri uri,
            ExternalArgs args) {
        // Packages are tried in order, and the first whose startActivity does not throw wins. The
        // answer carries opened true or false.
        boolean opened = false;
        for (Object item : packages) {
            String packageName = (String) item;
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, "video/*");
                intent.setPackage(packageName);
                String title = args.getTitle();
                if (title != null) {
                    intent.putExtra("title", title);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                plugin.activity.startActivity(intent);
                opened = true;
                break;
            } catch (Exception ignored) {
                // Application absente : on essaie la suivante.
            }
        }
        JSObject o = new JSObject();
        o.put("opened", opened);
        invoke.resolve(o);
    }

    private static final void downloadAndInstall(Activity activity, InstallUpdateArgs args, PlayerPlugin plugin) {
        try {
            // Runs on a worker thread. Every file already in the cache "updates" folder is deleted
            // before the download starts.
            File dir = new File(activity.getCacheDir(), "updates");
            dir.mkdirs();
            File[] old = dir.listFiles();
            if (old != null) {
                for (File previous : old) {
                    previous.delete();
                }
            }
            String fileName = args.getFileName();
            String name = fileName == null ? "update.apk" : fileName;
            // Characters other than letters, digits, dot, underscore, space and hyphen become "_",
            // e.g. "app(1).apk" gives "app_1_.apk". A null name becomes "update.apk".
            String safeName = Pattern.compile("[^A-Za-z0-9._ -]").matcher(name).replaceAll("_");
            File file = new File(dir, safeName);
            HttpURLConnection connection = (HttpURLConnection) new URL(args.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DexoraPlayer/Android");
            int responseCode = connection.getResponseCode();
            // Only 2xx responses continue; anything else throws and ends in a failed update event.
            if (200 > responseCode || responseCode >= 300) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // The length is -1 when the server sends none, and progress then stays at 0.5.
            long total = connection.getContentLengthLong();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long done = 0L;
                long lastEmit = 0L;
                while (true) {
                    int read = input.read(buffer);
                    if (read <= 0) break;
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    // Progress events are spaced by more than 300 ms. The first read always emits,
                    // because lastEmit starts at 0.
                    if (now - lastEmit > 300L) {
                        plugin.emitUpdate(total > 0L ? (double) done / total : 0.5, false, null);
                        lastEmit = now;
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(hexByte(b));
            }
            String actual = hex.toString();
            String sha256 = args.getSha256();
            // A supplied non-blank sha256, trimmed and lowercased, must equal the lowercase hex
            // digest of the bytes written, or the method throws before installing.
            String expected = sha256 != null ? StringUtils.trim(sha256).toString().toLowerCase(Locale.ROOT) : null;
            if (expected != null && !StringUtils.isBlank(expected) && !expected.equals(actual)) {
                throw new Exception("le fichier t\u00e9l\u00e9charg\u00e9 ne correspond pas \u00e0 la version publi\u00e9e (SHA-256)");
            }
            plugin.emitUpdate(1.0, true, null);
            // The file reaches the installer through a FileProvider URI with authority
            // "<package>.fileprovider", and the read grant flag lets the installer open it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The installer activity is started from a task posted to the main handler.
            plugin.main.post(new MainAction(activity, intent, (byte) 21));
        } catch (Exception e) {
            // Any failure is reported as done with progress 0 and the message, or the exception
            // class name when there is none.
            String message = e.getMessage();
            plugin.emitUpdate(0.0, true, message == null ? e.getClass().getSimpleName() : message);
        }
    }

    /**
     * Two lowercase hex digits per byte, e.g. -1 gives "ff".
     */
    private static final CharSequence hexByte(byte b) {
        return String.format("%02x", b);
    }

    private static final void launchInstaller(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Receives the result of recognizeSpeech. A cancelled or empty result gives text null;
     * otherwise the first match is returned.
     */
    @ActivityCallback
    private void onSpeechResult(Invoke invoke, ActivityResult result) {
        Intent data;
        List matches;
        if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
            matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
        } else {
            matches = null;
        }
        JSObject o = new JSObject();
        String text = matches != null && !matches.isEmpty() ? (String) matches.get(0) : null;
        o.put("text", text != null ? text : JSONObject.NULL);
        invoke.resolve(o);
    }

    // ── Achats ─────────────────────────────────────────────────────────────

    private StoreIap getStore() {
        // Goes through storeLazy, so the store object is created on the first call.
        return (StoreIap) storeLazy.getValue();
    }

    private static final StoreIap newStoreIap(PlayerPlugin plugin) {
        return new StoreIap(plugin.activity, new BillingCallback(plugin, (byte) 1));
    }

    /**
     * Store events go out under the name "store", and Play Billing events under "gplay".
     */
    private static final Unit triggerStoreEvent(PlayerPlugin plugin, JSObject event) {
        plugin.trigger("store", event);
        return Unit.INSTANCE;
    }

    private static final PlayBilling newPlayBilling(PlayerPlugin plugin) {
        return new PlayBilling(plugin.activity, new BillingCallback(plugin, (byte) 0));
    }

    private static final Unit triggerGplayEvent(PlayerPlugin plugin, JSObject event) {
        plugin.trigger("gplay", event);
        return Unit.INSTANCE;
    }

    private static final Unit storeInitOnMain(PlayerPlugin plugin) {
        plugin.getStore().init();
        return Unit.INSTANCE;
    }

    private static final Unit storeProductsOnMain(PlayerPlugin plugin, StoreProductsArgs args) {
        StoreIap store = plugin.getStore();
        List<String> skus = args.getSkus();
        // null skus are passed on as an empty list.
        store.products(skus == null ? EmptyLists.INSTANCE : skus);
        return Unit.INSTANCE;
    }

    private static final Unit storePurchaseOnMain(PlayerPlugin plugin, String sku) {
        plugin.getStore().purchase(sku);
        return Unit.INSTANCE;
    }

    private static final Unit storeRestoreOnMain(PlayerPlugin plugin) {
        plugin.getStore().restore();
        return Unit.INSTANCE;
    }

    private static final Unit storeFulfillOnMain(PlayerPlugin plugin, String receiptId, StoreFulfillArgs args) {
        StoreIap store = plugin.getStore();
        String result = args.getResult();
        // The fulfilment result defaults to "FULFILLED".
        store.fulfill(receiptId, result == null ? "FULFILLED" : result);
        return Unit.INSTANCE;
    }

    private static final Unit gplayInitOnMain(PlayerPlugin plugin) {
        ((PlayBilling) plugin.gplayLazy.getValue()).init();
        return Unit.INSTANCE;
    }

    private static final Unit gplayProductsOnMain(PlayerPlugin plugin, StoreProductsArgs args) {
        PlayBilling billing = (PlayBilling) plugin.gplayLazy.getValue();
        List<String> skus = args.getSkus();
        billing.products(skus == null ? EmptyLists.INSTANCE : skus);
        return Unit.INSTANCE;
    }

    private static final Unit gplayPurchaseOnMain(PlayerPlugin plugin, String sku) {
        ((PlayBilling) plugin.gplayLazy.getValue()).purchase(sku);
        return Unit.INSTANCE;
    }

    private static final Unit gplayRestoreOnMain(PlayerPlugin plugin) {
        ((PlayBilling) plugin.gplayLazy.getValue()).restore();
        return Unit.INSTANCE;
    }

    private static final Unit gplayFulfillOnMain(PlayerPlugin plugin, String receiptId, StoreFulfillArgs args) {
        PlayBilling billing = (PlayBilling) plugin.gplayLazy.getValue();
        String result = args.getResult();
        billing.fulfill(receiptId, result == null ? "FULFILLED" : result);
        return Unit.INSTANCE;
    }

    // ── Points d'entrée des tâches différées ───────────────────────────────

    public static Unit runSetSpeed(PlayerPlugin plugin, SpeedArgs args) {
        // Public static forwarders to the private members above. Each one only delegates, which
        // makes those members callable from other classes.
        return setSpeedOnMain(plugin, args);
    }

    public static CharSequence formatProbeByte(ByteSource byteAt, int index) {
        return hexByteAt(byteAt, index);
    }

    public static List decodersFor(PlayerPlugin plugin, String mime, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        return usableDecoders(plugin, mime, secure, tunneling);
    }

    public static Unit runGplayFulfill(PlayerPlugin plugin, String receiptId, StoreFulfillArgs args) {
        return gplayFulfillOnMain(plugin, receiptId, args);
    }

    public static Unit runGplayProducts(PlayerPlugin plugin, StoreProductsArgs args) {
        return gplayProductsOnMain(plugin, args);
    }

    public static Unit runSetBounds(PlayerPlugin plugin, BoundsArgs args) {
        return setBoundsOnMain(plugin, args);
    }

    public static Unit runSelectTrack(PlayerPlugin plugin, TrackArgs args) {
        return selectTrackOnMain(plugin, args);
    }

    public static void runOnMain(ThrowingRunnable action, Invoke invoke) {
        runAndAnswer(action, invoke);
    }

    public static Unit runSetResizeMode(PlayerPlugin plugin, ResizeArgs args) {
        return setResizeModeOnMain(plugin, args);
    }

    public static Unit runStorePurchase(PlayerPlugin plugin, String sku) {
        return storePurchaseOnMain(plugin, sku);
    }

    public static Unit runSeek(PlayerPlugin plugin, SeekArgs args) {
        return seekOnMain(plugin, args);
    }

    public static void runEarnRetriesBack(PlayerPlugin plugin) {
        plugin.resetRetries();
    }

    public static void runOnResume(PlayerPlugin plugin) {
        resumeAfterStop(plugin);
    }

    public static void runOnStop(PlayerPlugin plugin) {
        pauseForStop(plugin);
    }

    public static void runGetState(Invoke invoke, PlayerPlugin plugin) {
        answerState(invoke, plugin);
    }

    public static Unit runLoad(PlayerPlugin plugin, LoadArgs args) {
        return loadOnMain(plugin, args);
    }

    public static Unit runGplayRestore(PlayerPlugin plugin) {
        return gplayRestoreOnMain(plugin);
    }

    public static Unit runTogglePause(PlayerPlugin plugin) {
        return togglePauseOnMain(plugin);
    }

    public static Unit emitGplayEvent(PlayerPlugin plugin, JSObject event) {
        return triggerGplayEvent(plugin, event);
    }

    public static CharSequence frameLabel(StackTraceElement element) {
        return stackFrameLabel(element);
    }

    public static Unit runPlay(PlayerPlugin plugin) {
        return playOnMain(plugin);
    }

    public static Unit runStop(PlayerPlugin plugin) {
        return stopOnMain(plugin);
    }

    public static void finishProbe(PlayerPlugin plugin, MutableString mime, String url, String diag,
            MutableString error) {
        applyProbeResult(plugin, mime, url, diag, error);
    }

    public static int probeByteAt(ByteCounter count, byte[] head, int index) {
        return headByteAt(count, head, index);
    }

    public static void runOpenExternal(List packages, PlayerPlugin plugin, Invoke invoke, Uri uri, ExternalArgs args) {
        openInExternalPlayer(packages, plugin, invoke, uri, args);
    }

    public static Unit runStoreInit(PlayerPlugin plugin) {
        return storeInitOnMain(plugin);
    }

    public static Throwable decoderFailureCause(Throwable error) {
        return decoderCauseOf(error);
    }

    public static Unit runStoreProducts(PlayerPlugin plugin, StoreProductsArgs args) {
        return storeProductsOnMain(plugin, args);
    }

    public static Unit runStoreRestore(PlayerPlugin plugin) {
        return storeRestoreOnMain(plugin);
    }

    public static Unit emitStoreEvent(PlayerPlugin plugin, JSObject event) {
        return triggerStoreEvent(plugin, event);
    }

    public static Unit runStoreFulfill(PlayerPlugin plugin, String receiptId, StoreFulfillArgs args) {
        return storeFulfillOnMain(plugin, receiptId, args);
    }

    public static PlayBilling createPlayBilling(PlayerPlugin plugin) {
        return newPlayBilling(plugin);
    }

    public static StoreIap createStoreIap(PlayerPlugin plugin) {
        return newStoreIap(plugin);
    }

    public static void runProbe(String url, String userAgent, Map headers, String diag, PlayerPlugin plugin) {
        probeStreamHead(url, userAgent, headers, diag, plugin);
    }

    public static Unit runPause(PlayerPlugin plugin) {
        return pauseOnMain(plugin);
    }

    public static Throwable describedCause(Throwable error) {
        return describeCauseOf(error);
    }

    public static Throwable loggedCause(Throwable error) {
        return logCauseOf(error);
    }

    public static Unit runSetMute(PlayerPlugin plugin, MuteArgs args) {
        return setMuteOnMain(plugin, args);
    }

    public static void runInstallUpdate(Activity activity, InstallUpdateArgs args, PlayerPlugin plugin) {
        downloadAndInstall(activity, args, plugin);
    }

    public static Unit runSetVolume(VolumeArgs args, PlayerPlugin plugin) {
        return setVolumeOnMain(args, plugin);
    }

    public static Unit runGplayInit(PlayerPlugin plugin) {
        return gplayInitOnMain(plugin);
    }

    public static void showSurface(SurfaceView view) {
        makeSurfaceVisible(view);
    }

    public static void attachSurface(WebView view, PlayerPlugin plugin) {
        insertVideoContainer(view, plugin);
    }

    public static Unit runGplayPurchase(PlayerPlugin plugin, String sku) {
        return gplayPurchaseOnMain(plugin, sku);
    }

    public static void startInstaller(Activity activity, Intent intent) {
        launchInstaller(activity, intent);
    }

    // ── Commandes ──────────────────────────────────────────────────────────

    @Command
    public final void deviceId(Invoke invoke) {
        // Reads android_id from Settings.Secure; a failure or a null value gives "".
        String id = null;
        try {
            id = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        } catch (Exception ignored) {
            // Identifiant indisponible : chaîne vide.
        }
        JSObject o = new JSObject();
        o.put("id", id == null ? "" : id);
        invoke.resolve(o);
    }

    @Command
    public final void getState(Invoke invoke) {
        // Reading the state is posted to the main thread, where the player is used.
        main.post(new MainAction(invoke, this, (byte) 23));
    }

    @Command
    public final void gplayFulfill(Invoke invoke) {
        // A blank or missing receiptId rejects before anything is posted.
        StoreFulfillArgs args = invoke.parseArgs(StoreFulfillArgs.class);
        String receiptId = args.getReceiptId();
        if (receiptId != null && !StringUtils.isBlank(receiptId)) {
            onMain(invoke, new ReceiptAction(this, receiptId, args, (byte) 1));
            return;
        }
        invoke.reject("missing receiptId");
    }

    @Command
    public final void gplayInit(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 3));
    }

    @Command
    public final void gplayProducts(Invoke invoke) {
        StoreProductsArgs args = invoke.parseArgs(StoreProductsArgs.class);
        onMain(invoke, new ProductsAction(this, args, (byte) 0));
    }

    @Command
    public final void gplayPurchase(Invoke invoke) {
        // A blank or missing sku rejects before anything is posted.
        String sku = invoke.parseArgs(StorePurchaseArgs.class).getSku();
        if (sku != null && !StringUtils.isBlank(sku)) {
            onMain(invoke, new SkuAction(this, sku, (byte) 1));
            return;
        }
        invoke.reject("missing sku");
    }

    @Command
    public final void gplayRestore(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 7));
    }

    @Command
    public final void installUpdate(Invoke invoke) {
        // On Android O and later without the install-unknown-apps permission, this opens that
        // settings page for the app and answers needsPermission; no download starts in that case.
        InstallUpdateArgs args = invoke.parseArgs(InstallUpdateArgs.class);
        Activity activity = this.activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            JSObject o = new JSObject();
            o.put("needsPermission", true);
            invoke.resolve(o);
            return;
        }
        // Answers at once. Progress and the outcome arrive later as "update" events from the
        // download thread.
        invoke.resolve();
        new Thread(new UpdateDownloadTask(activity, args, this, (byte) 6)).start();
    }

    @Command
    public final void load(Invoke invoke) {
        // Arguments are parsed here, and doLoad runs on the main thread.
        LoadArgs args = invoke.parseArgs(LoadArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 7));
    }

    @Override
    public void onDestroy(PluginLifecycle owner) {
        // Stops the ticker and releases the player. The field is cleared, so a later ensurePlayer
        // builds a new one.
        main.removeCallbacks(ticker);
        ExoPlayer player = this.player;
        if (player != null) {
            player.release();
        }
        this.player = null;
    }

    @Override
    public void onResume(PluginLifecycle owner) {
        // Lifecycle work is posted to the main handler, like the commands.
        main.post(new PlayerTask(this, (byte) 1));
    }

    @Override
    public void onStop(PluginLifecycle owner) {
        main.post(new PlayerTask(this, (byte) 0));
    }

    @Command
    public final void openExternal(Invoke invoke) {
        // "vlc" maps to one package and "mx" to two, tried paid first; any other name gets none
        // and is refused.
        ExternalArgs args = invoke.parseArgs(ExternalArgs.class);
        String player = args.getPlayer();
        List packages;
        if (StringEquality.areEqual(player, "vlc")) {
            packages = MathUtilities.listOf("org.videolan.vlc");
        } else if (StringEquality.areEqual(player, "mx")) {
            packages = ListUtils.listOf(new String[]{"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"});
        } else {
            packages = EmptyLists.INSTANCE;
        }
        String scheme = null;
        Uri uri = null;
        try {
            uri = Uri.parse(args.getUrl());
        } catch (Exception ignored) {
            // URL illisible : refusée plus bas.
        }
        if (uri != null) {
            String rawScheme = uri.getScheme();
            if (rawScheme != null) {
                scheme = rawScheme.toLowerCase(Locale.ROOT);
            }
        }
        // Only http and https URLs with a known player are handed over. Anything else, including
        // an unparsable URL, rejects with "unsupported".
        if (!packages.isEmpty() && uri != null && (StringEquality.areEqual(scheme, "http") || StringEquality.areEqual(scheme, "https"))) {
            main.post(new ProbeTask(packages, this, invoke, uri, args));
            return;
        }
        invoke.reject("unsupported");
    }

    @Command
    public final void pause(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 1));
    }

    @Command
    public final void play(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 9));
    }

    @Command
    public final void recognizeSpeech(Invoke invoke) {
        // Defaults are language fr-FR, a French prompt and the free-form model, with up to three
        // results.
        SpeechArgs args = invoke.parseArgs(SpeechArgs.class);
        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        String language = args.getLanguage();
        intent.putExtra("android.speech.extra.LANGUAGE", language == null ? "fr-FR" : language);
        String prompt = args.getPrompt();
        intent.putExtra("android.speech.extra.PROMPT", prompt == null ? "Parlez\u2026" : prompt);
        intent.putExtra("android.speech.extra.MAX_RESULTS", 3);
        // When no activity handles the intent, the command rejects with "no_recognizer".
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            invoke.reject("no_recognizer");
            return;
        }
        // The result comes back through onSpeechResult, named here.
        startActivityForResult(invoke, intent, "onSpeechResult");
    }

    @Command
    public final void seek(Invoke invoke) {
        SeekArgs args = invoke.parseArgs(SeekArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 6));
    }

    @Command
    public final void selectTrack(Invoke invoke) {
        TrackArgs args = invoke.parseArgs(TrackArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 3));
    }

    @Command
    public final void setBounds(Invoke invoke) {
        BoundsArgs args = invoke.parseArgs(BoundsArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 4));
    }

    @Command
    public final void setMute(Invoke invoke) {
        MuteArgs args = invoke.parseArgs(MuteArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 5));
    }

    @Command
    public final void setResizeMode(Invoke invoke) {
        ResizeArgs args = invoke.parseArgs(ResizeArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 2));
    }

    @Command
    public final void setSpeed(Invoke invoke) {
        SpeedArgs args = invoke.parseArgs(SpeedArgs.class);
        onMain(invoke, new PluginActionArgs(this, args, (byte) 1));
    }

    @Command
    public final void setVolume(Invoke invoke) {
        VolumeArgs args = invoke.parseArgs(VolumeArgs.class);
        onMain(invoke, new PluginActionArgs(args, this));
    }

    @Command
    public final void stop(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 0));
    }

    @Command
    public final void storeFulfill(Invoke invoke) {
        StoreFulfillArgs args = invoke.parseArgs(StoreFulfillArgs.class);
        String receiptId = args.getReceiptId();
        if (receiptId != null && !StringUtils.isBlank(receiptId)) {
            onMain(invoke, new ReceiptAction(this, receiptId, args, (byte) 0));
            return;
        }
        invoke.reject("missing receiptId");
    }

    @Command
    public final void storeInit(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 6));
    }

    @Command
    public final void storeProducts(Invoke invoke) {
        StoreProductsArgs args = invoke.parseArgs(StoreProductsArgs.class);
        onMain(invoke, new ProductsAction(this, args, (byte) 1));
    }

    @Command
    public final void storePurchase(Invoke invoke) {
        String sku = invoke.parseArgs(StorePurchaseArgs.class).getSku();
        if (sku != null && !StringUtils.isBlank(sku)) {
            onMain(invoke, new SkuAction(this, sku, (byte) 0));
            return;
        }
        invoke.reject("missing sku");
    }

    @Command
    public final void storeRestore(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 2));
    }

    @Command
    public final void togglePause(Invoke invoke) {
        onMain(invoke, new PluginAction(this, (byte) 8));
    }

    @Override
    public void load(WebView view) {
        // The container is inserted from a task posted to the main thread, since it changes the
        // view tree.
        main.post(new MainAction(view, this, (byte) 24));
    }

    /** Politique de reprise des chargements : patiente davantage quand le serveur limite les connexions. */
    public static final class ConnectionLimitPolicy extends DefaultLoadErrorHandlingPolicy {
        /**
         * Forwards to limitedCauseOf, which returns the direct cause.
         */
        public static Throwable causeOf(Throwable error) {
            return limitedCauseOf(error);
        }

        private boolean limited(LoadErrorInfo info) {
            // True when the chain holds an InvalidResponseCodeException (the first one accepted by
            // LimitedStatusFilter) with status 503, 429 or 509.
            Sequence chain = SequenceUtils.generateSequence(info.exception, new ConnectionLimitErrorMapper());
            InvalidResponseCodeException status = (InvalidResponseCodeException) SequenceUtils.firstOrNull(
                new FilteredSequence(chain, LimitedStatusFilter.INSTANCE));
            if (status != null) {
                Integer[] codes = {503, 429, 509};
                LinkedHashSet set = new LinkedHashSet<>(CapacityUtils.hashSetCapacity(3));
                for (int i = 0; i < 3; i++) {
                    set.add(codes[i]);
                }
                if (set.contains(status.responseCode)) {
                    return true;
                }
            }
            return false;
        }

        private static final Throwable limitedCauseOf(Throwable error) {
            return error.getCause();
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            // Each loadable is retried at least 8 times before its error reaches the player.
            return 8;
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo info) {
            // Examples: HTTP 429 waits 1500 ms before every retry. READ_POSITION_OUT_OF_RANGE
            // anywhere in the chain waits 1000 ms for the first three errors and then the default
            // delay.
            if (limited(info)) {
                return 1500L;
            }
            Throwable error = info.exception;
            while (error != null) {
                if (!(error instanceof DataSourceException) || ((DataSourceException) error).reason != PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) {
                    error = error.getCause();
                    continue;
                }
                if (info.errorCount <= 3) {
                    return 1000L;
                }
                break;
            }
            // Every other error uses the delay of DefaultLoadErrorHandlingPolicy.
            return super.getRetryDelayMsFor(info);
        }

        @Override
        public void onLoadTaskConcluded(long loadTaskId) {}
    }

    @InvokeArg
    public static final class ExternalArgs {
        private String title;
        /**
         * player and url start as empty strings, while title stays null unless set.
         */
        private String player = "";
        private String url = "";

        public final String getPlayer() {
            return player;
        }

        public final String getTitle() {
            return title;
        }

        public final String getUrl() {
            return url;
        }

        public final void setPlayer(String player) {
            this.player = player;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setUrl(String url) {
            this.url = url;
        }
    }

    @InvokeArg
    public static final class SpeechArgs {
        /**
         * Both fields are optional; recognizeSpeech supplies defaults when they are null.
         */
        private String language;
        private String prompt;

        public final String getLanguage() {
            return language;
        }

        public final String getPrompt() {
            return prompt;
        }

        public final void setLanguage(String language) {
            this.language = language;
        }

        public final void setPrompt(String prompt) {
            this.prompt = prompt;
        }
    }

    @InvokeArg
    public static final class StoreFulfillArgs {
        /**
         * receiptId is required by the fulfil commands; a null result is sent as "FULFILLED".
         */
        private String receiptId;
        private String result;

        public final String getReceiptId() {
            return receiptId;
        }

        public final String getResult() {
            return result;
        }

        public final void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public final void setResult(String result) {
            this.result = result;
        }
    }

    @InvokeArg
    public static final class StoreProductsArgs {
        /**
         * A null list is passed to the store as an empty list.
         */
        private List<String> skus;

        public final List<String> getSkus() {
            return skus;
        }

        public final void setSkus(List<String> skus) {
            this.skus = skus;
        }
    }

    @InvokeArg
    public static final class StorePurchaseArgs {
        /**
         * A blank or missing sku is rejected by the purchase commands.
         */
        private String sku;

        public final String getSku() {
            return sku;
        }

        public final void setSku(String sku) {
            this.sku = sku;
        }
    }
}

/*
 * Drives the player plug-in end to end through page commands: each test loads media served by the
 * local test server and then watches the state, end, log and cues events and the getState replies.
 * Setup registers those four listeners once and serves fixed bodies by path, with /tone also
 * recording its request headers. Cases that real playback cannot produce are fed straight to the
 * plug-in's Media3 listener, audio sink listener or retry policy, which are found by reflection.
 * Helpers at the end build commands, queries, synthetic errors and a small Matroska file.
 */
package com.sellatro.dexoraplayer.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.FrameLayout;
import androidx.media3.common.*;
import androidx.media3.common.util.StuckPlayerException;
import androidx.media3.datasource.*;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;
import androidx.media3.exoplayer.*;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.*;
import androidx.media3.exoplayer.source.*;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;
import androidx.test.platform.app.InstrumentationRegistry;
import com.sellatro.dexoraplayer.*;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import org.junit.*;

/** The player's jobs through the page's commands and events, then the rules they rest on. */
public class PlayerTest extends AppTest {
    /**
     * base is the server's root URL. state, end, log and cues are the handler ids those events go
     * to.
     */
    String base;
    int state, end, log, cues;
    /**
     * Holds the headers of /tone requests. It is written from the server's thread, hence the
     * concurrent map.
     */
    final Map<String, List<String>> heard = new ConcurrentHashMap<>();

    @Before
    public void up() throws Exception {
        start();
        // ts is all zeros except 0x47 at bytes 0 and 188. bin has 0x47 and then bytes 1 to 187, so
        // a hex dump of it begins 47 01 02 ….
        byte[] w = wav(3), ts = new byte[189], bin = new byte[189];
        for (int i = 1; i < 188; i++) bin[i] = (byte) i;
        ts[0] = ts[188] = bin[0] = 0x47;
        // Each entry is a path, a content type ("x" for application/octet-stream) and an optional
        // literal body read as ISO-8859-1, so each character becomes one byte.
        String[] f = {"/a.wav audio/wav", "/m.mkv video/x-matroska", "/p text/html <html>",
            "/hls x  #EXTM3U\n#EXTINF:2,\nx.ts\n", "/wmv x 0&\u00b2u", "/rm x .RMF", "/ts2 x G", "/mpd x <MPD>", "/ts x", "/bin x"};
        Map<String, Object[]> m = new HashMap<>();
        for (String s : f) {
            String[] p = s.split(" ", 3);
            // Entries without a body get ts or bin by path, a 6 s WAV for an audio type, or
            // otherwise the mkv file.
            m.put(p[0], new Object[] {p[1].equals("x") ? "application/octet-stream" : p[1],
                p.length > 2 ? p[2].getBytes("ISO-8859-1") : p[0].equals("/ts") ? ts : p[0].equals("/bin") ? bin : p[1].startsWith("a") ? wav(6) : mkv()});
        }
        base = serve(m);
        // The more specific /tone context takes its requests away from the catch-all "/" one.
        // Queries such as ?token are not part of the path.
        server.createContext("/tone", x -> {
            heard.putAll(x.getRequestHeaders());
            x.sendResponseHeaders(200, w.length);
            x.getResponseBody().write(w);
            x.close();
        });
        state = listen("state");
        end = listen("end");
        log = listen("log");
        cues = listen("cues");
        // Gives the four listener registrations time to be handled before a test starts.
        idle(50);
    }

    @Test
    public void containerUnderTheWebView() throws Exception {
        // Before any load the container is hidden and opaque black, and the web view's background
        // is transparent (0).
        FrameLayout c = box();
        SurfaceView v = (SurfaceView) c.getChildAt(0);
        assertEquals(View.GONE, c.getVisibility());
        assertEquals(0xff000000, ((ColorDrawable) c.getBackground()).getColor());
        assertEquals(0, shadowOf(activity.webView).getBackgroundColor());
        assertTrue(shadowOf(v).getFakeSurfaceHolder().getCallbacks().isEmpty());
        load("/tone\"}");
        // The surface callback is only added by the first load.
        assertFalse(shadowOf(v).getFakeSurfaceHolder().getCallbacks().isEmpty());
        int n = ((ViewGroup) c.getParent()).getChildCount();
        // Attaching again must not insert a second container.
        PlayerPlugin.attachSurface(activity.webView, plugin());
        assertEquals(n, ((ViewGroup) c.getParent()).getChildCount());
    }

    @Test
    public void loadWithOptions() throws Exception {
        // Header lines without a name or a colon ("bad", ":x") are dropped, so only X-A reaches
        // the server.
        load("/tone?token=secret\",\"headers\":[\"X-A: 1\",\"bad\",\":x\"],\"referer\":\"http://r/\","
            + "\"userAgent\":\"UA1\",\"startSecs\":1.5}");
        // The log masks the token value as *** and gives the 1.5 s start as "1 s".
        assertTrue(saw(log, "load " + base + "/tone?token=*** from 1 s\""));
        assertTrue(saw(state, "\"timePos\":1.5,"));
        playing();
        // The JDK server capitalises only the first letter of each header name, hence User-agent
        // and X-a.
        assertEquals("[UA1] [1] [http://r/]", heard.get("User-agent") + " " + heard.get("X-a") + " " + heard.get("Referer"));
        Object p = get(plugin(), "player");
        // The second load changes both live and audioPassthrough and gets a new player. The third
        // turns live off but keeps passthrough and reuses that player, so live alone does not
        // rebuild it.
        load("/tone\",\"live\":true,\"startSecs\":2,\"audioPassthrough\":true}");
        assertTrue(saw(log, "load " + base + "/tone live\""));
        assertNotSame(p, p = get(plugin(), "player"));
        load("/a.wav\",\"audioPassthrough\":true}");
        assertSame(p, get(plugin(), "player"));
        // No log line may contain the token.
        assertFalse(saw(log, "secret"));
    }

    @Test
    public void stateEventsAndGetState() throws Exception {
        load("/tone\",\"title\":\"Tone\"}");
        playing();
        JSONObject e = new JSONObject(sent(state)), g = st();
        // Every key of the last state event also appears in getState's reply.
        for (Iterator<String> k = e.keys(); k.hasNext(); ) assertTrue(g.has(k.next()));
        assertEquals("Tone " + base + "/tone 3.0 raw", g.getString("mediaTitle") + " " + g.getString("url") + " "
            + g.getDouble("duration") + " " + g.getString("audioCodec"));
        // Without a userAgent option the default DexoraPlayer/Android is sent.
        assertEquals("[DexoraPlayer/Android]", "" + heard.get("User-agent"));
        ok("pause", "{}");
        // State events keep coming while paused: at least two in one second.
        long n = count(state, "");
        idle(1000);
        assertTrue(count(state, "") - n >= 2);
        ok("play", "{}");
        // Playing on to the end gives an end event with reason eof, and getState then reports eof.
        assertTrue(waitFor(() -> saw(end, "\"reason\":\"eof\""), 20000));
        assertTrue(st().getBoolean("eof"));
    }

    @Test
    public void playbackControls() throws Exception {
        load("/a.wav\",\"title\":\"A\"}");
        playing();
        ok("pause", "{}");
        assertTrue(paused());
        // Seeks clamp to [0, duration - 500 ms].
        String steps = "seek {'position':100} timePos 5.5;seek {'position':-100,'relative':true} timePos 0;"
            + "seek {'position':2} timePos 2;seek {'position':1.5,'relative':true} timePos 3.5;"
            + "setVolume {'volume':50} volume 50;setMute {'muted':true} volume 0;setVolume {'volume':30} volume 0;"
            + "setMute {'muted':true} volume 0;setMute {'muted':false} volume 30;setVolume {'volume':150} volume 100;"
            + "setSpeed {'speed':10} speed 4;setSpeed {'speed':0.1} speed 0.25;setSpeed {'speed':1.5} speed 1.5";
        // Each step is a command, a payload with ' for ", a state key and its expected value
        // within 0.05. On the 6 s file, seek 100 gives 5.5. Muting reports volume 0, a volume set
        // while muted only shows on unmute (30), volume stops at 100, and speed stays within 0.25
        // to 4.
        for (String s : steps.split(";")) {
            String[] w = s.split(" ");
            ok(w[0], w[1].replace('\'', '"'));
            assertEquals(s, Double.parseDouble(w[3]), st().getDouble(w[2]), 0.05);
        }
        // From paused, togglePause plays, a second toggle pauses, and play resumes.
        ok("togglePause", "{}");
        assertFalse(paused());
        ok("togglePause", "{}");
        ok("play", "{}");
        assertFalse(paused());
        // stop clears url and title, sets idle, and makes the container INVISIBLE rather than
        // GONE.
        ok("stop", "{}");
        JSONObject g = st();
        assertTrue(g.isNull("url") && g.isNull("mediaTitle") && g.getBoolean("idle"));
        assertEquals(View.INVISIBLE, box().getVisibility());
        // A seek while stopped still resolves and leaves the position at 0.
        ok("seek", "{\"position\":-5}");
        assertEquals(0, st().getDouble("timePos"), 0.01);
    }

    @Test
    public void tracksAndSelection() throws Exception {
        load("/m.mkv\"}");
        // The mkv's cue "Bonjour" arriving shows that its tracks were parsed.
        assertTrue(waitFor(() -> saw(cues, "{\"text\":\"Bonjour\"}"), 20000));
        JSONObject s = st();
        // Ids count from 1 within each kind: audio tracks 1 and 2, then subtitle track 1.
        assertTrue(s.get("tracks").toString().matches("\\[\\{\"id\":1,\"type\":\"audio\".*\\{\"id\":2,\"type\":\"audio\""
            + ".*\\{\"id\":1,\"type\":\"sub\".*"));
        // The first audio track and the first subtitle track start selected.
        assertEquals("1 1", s.get("aid") + " " + s.get("sid"));
        ok("selectTrack", "{\"kind\":\"audio\",\"id\":2}");
        // Giving no id for sub turns subtitles off, so sid is null and subVisible false.
        ok("selectTrack", "{\"kind\":\"sub\"}");
        assertTrue(waitFor(() -> saw(state, "\"aid\":2,\"sid\":null,\"subVisible\":false"), 10000));
        long k = count(state, "\"sid\":1,");
        ok("selectTrack", "{\"kind\":\"sub\",\"id\":1}");
        assertTrue(waitFor(() -> count(state, "\"sid\":1,") > k, 10000));
        // Id 3 does not exist and id 0 is below the first id. Each is rejected on the error
        // callback, r = id + 1, with the French "not found" text.
        for (int id : new int[] {3, 0}) {
            int r = send("selectTrack", "{\"kind\":\"audio\",\"id\":" + id + "}") + 1;
            waitFor(() -> sent(r) != null, 3000);
            assertEquals("\"piste " + id + " introuvable\"", sent(r));
        }
    }

    @Test
    public void layoutAndResizeArithmetic() throws Exception {
        FrameLayout c = box();
        // Bounds are multiplied by scale: 10, 20, 320, 180 at scale 2 give margins of 20 and 40
        // and a size of 640x360, and the box becomes VISIBLE (0).
        ok("setBounds", "{\"x\":10,\"y\":20,\"w\":320,\"h\":180,\"scale\":2}");
        var b = (FrameLayout.LayoutParams) c.getLayoutParams();
        assertEquals("20 40 640 360 0", b.leftMargin + " " + b.topMargin + " " + b.width + " " + b.height + " " + c.getVisibility());
        View v = c.getChildAt(0);
        // 2:1 by its pixel ratio, wider than the box; then 1:1, narrower.
        ears().onVideoSizeChanged(new VideoSize(1000, 1000, 2f));
        // In the 640x360 box, a 1000x1000 video with pixel ratio 2 is 2:1. fit gives 640x320, fill
        // stretches to the box, zoom covers it at 720x360, and 4:3 and 16:9 force those shapes,
        // giving 480x360 and 640x360. At 1:1, fit gives 360x360 and zoom 640x640.
        for (String m : "fit 640x320,fill 640x360,zoom 720x360,4:3 480x360,16:9 640x360,1:1,fit 360x360,zoom 640x640".split(",")) {
            // This entry only changes the video size for the modes after it.
            if (m.equals("1:1")) {
                ears().onVideoSizeChanged(new VideoSize(1000, 1000));
                continue;
            }
            ok("setResizeMode", "{\"mode\":\"" + m.split(" ")[0] + "\"}");
            assertEquals(m, m.split(" ")[0] + " " + v.getLayoutParams().width + "x" + v.getLayoutParams().height);
        }
        // Scale 0 does not zero the size, so 100x50 stays 100x50. visible false makes the box
        // INVISIBLE (4).
        ok("setBounds", "{\"w\":100,\"h\":50,\"scale\":0,\"visible\":false}");
        assertEquals("100x50 4", b.width + "x" + b.height + " " + c.getVisibility());
    }

    @Test
    public void errorsEndTheStream() throws Exception {
        // A path the server answers with 404: the wait lasts up to 40 s for the end event. Its
        // error is the French 404 text, also logged at error level with the token masked.
        load("/gone?token=secret\"}");
        assertTrue(waitFor(() -> sent(end) != null, 40000));
        assertEquals("HTTP 404 : flux absent du serveur", error());
        assertTrue(saw(log, "\"level\":\"error\",\"text\":\"HTTP 404 : flux absent du serveur"));
        assertTrue(saw(log, "on " + base + "/gone?token=***"));
        // getState's loadErrors exceeds the number of log lines mentioning "load error(s)", so
        // those lines do not report each failed load one by one.
        assertTrue(st().getInt("loadErrors") > count(log, "load error(s)"));
        // /p is an HTML page, so it ends as a second error that names text/html and HTTP 200.
        load("/p\"}");
        assertTrue(waitFor(() -> count(end, "error") == 2, 20000));
        assertTrue(error().startsWith("Le serveur renvoie une page (text/html, HTTP 200) au lieu d'une vid\u00e9o"));
        // /hls has no playlist extension. The plug-in logs a reload as application/x-mpegURL, so
        // the same URL is loaded twice in all.
        load("/hls\"}");
        assertTrue(waitFor(() -> saw(log, "extension, reloading as application/x-mpegURL"), 20000));
        idle(1000);
        assertEquals(2, count(log, "load " + base + "/hls\""));
        ok("stop", "{}"); // the next stream starts without the forced HLS type
        load("/a.wav\"}");
        playing();
        assertFalse(saw(log, "secret"));
    }

    @Test
    public void diagnostics() throws Exception {
        load("/a.wav\"}");
        // The audio output line for the 8 kHz mono WAV.
        assertTrue(waitFor(() -> saw(log, "audio output PCM mono 8000 Hz"), 20000));
        playing();
        assertEquals("PCM mono 8000 Hz", st().getString("audioOutput"));
        PlayerPlugin p = plugin();
        // A second listener on the same plug-in lets the test feed sink and bandwidth events
        // directly.
        AudioSinkListener a = new AudioSinkListener(p);
        // The real stream may have stalled on a slow machine: count from there, its stall ended first.
        int n = st().getInt("rebuffers");
        // 12,345,678 bit/s is logged as ~12.3 Mbit/s.
        a.onBandwidthEstimate(null, 0, 0, 12_345_678);
        // Ready, buffering, ready (3, 2, 3) makes one rebuffer, which is logged when it ends and
        // added to the plug-in's rebuffers count.
        ears().onPlaybackStateChanged(3);
        ears().onPlaybackStateChanged(2);
        ears().onPlaybackStateChanged(3);
        assertTrue(saw(log, " s of playback, line ~12.3 Mbit/s"));
        assertTrue(saw(log, "rebuffer #" + (n + 1) + " ended after"));
        assertEquals(n + 1, get(p, "rebuffers"));
        // Each pair is an encoding and a channel mask, mapped in order to out[i]. The last two
        // differ only in their mask and give 5.1 and 5ch.
        int[] cfg = {6, 0xfc, 18, 0xc, 2, 0x3f, 2, 0x7c};
        String[] out = {"E-AC3 passthrough", "E-AC3 JOC passthrough", "PCM 5.1 48000 Hz", "PCM 5ch 48000 Hz"};
        for (int i = 0; i < 4; i++) {
            a.onAudioTrackInitialized(null, new AudioSink.AudioTrackConfig(cfg[2 * i], 48000, cfg[2 * i + 1], false, false, 0));
            assertEquals(out[i], p.audioOutput);
        }
        // Underruns: all counted, logged at most once in 5 s. Paused, the real stream adds none.
        ok("pause", "{}");
        // Five seconds pass before the first and the fourth underrun (i = 0 and 3). The first logs
        // 1 with 1 in all, the next two are held back, and the fourth logs the 3 since then with 4
        // in all.
        for (int i = 0; i < 4; i++) {
            if (i % 3 == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            a.onAudioUnderrun(null, 0, 100, 0);
        }
        assertEquals(2, count(log, "underrun(s)"));
        assertTrue(saw(log, "1 audio underrun(s) (1 in all)") && saw(log, "3 audio underrun(s) (4 in all)"));
        assertEquals(4, st().getInt("audioUnderruns"));
    }

    @Test
    public void lifecycleStopResumeDestroy() throws Exception {
        var in = InstrumentationRegistry.getInstrumentation();
        load("/a.wav\",\"live\":true}");
        playing();
        idle(500);
        // Stopping the activity pauses playback. Resuming a live stream that was playing plays it
        // again from its default position.
        in.callActivityOnStop(activity);
        assertTrue(paused());
        in.callActivityOnResume(activity);
        JSONObject s = st();
        assertFalse(s.getBoolean("paused"));
        assertEquals(0, s.getDouble("timePos"), 0.001); // live: from its default position
        // A stream the user paused before the stop stays paused after resume.
        ok("pause", "{}");
        in.callActivityOnStop(activity);
        in.callActivityOnResume(activity);
        assertTrue(paused());
        ExoPlayer p = (ExoPlayer) get(plugin(), "player");
        // Destroying the activity releases the player.
        in.callActivityOnDestroy(activity);
        assertTrue(p.isReleased());
    }

    @Test
    public void probeVerdicts() throws Exception {
        // Each case is a path and the start of the expected end error. A path starting with ":"
        // goes to port 1 on the loopback address and is expected to fail with ConnectException.
        String[] cases = {"/wmv Format WMV/ASF :", "/rm Format RealMedia",
            "/gone Le serveur renvoie un flux vide (HTTP 404)", "/ts Flux mp2t reconnu mais illisible : paquets", "/ts2 Flux mp2t",
            "/bin Conteneur non reconnu (application/octet-stream, HTTP 200, octets 47 01 02 03 04 05 06 07)",
            "/mpd Flux dash+xml reconnu", "/hls Flux x-mpegURL reconnu", ":1/x d \u00b7 sonde impossible : ConnectException"};
        for (String c : cases) {
            String[] w = c.split(" ", 2);
            // runProbe is called directly with user agent UA and no headers. Its fourth argument,
            // "d", starts the verdict in the ConnectException case.
            PlayerPlugin.runProbe((w[0].startsWith(":") ? "http://127.0.0.1" : base) + w[0], "UA", Map.of(), "d", plugin());
            idle(20);
            assertTrue(c + ": " + error(), error().startsWith(w[1]));
        }
    }

    @Test
    public void describesHttpStatuses() throws Exception {
        // Codes map to French texts: 401 and 403 mean access refused, 404 a missing stream, and
        // 429, 503 and 509 a connection limit, the last two ahead of the 5xx rule. Other 5xx codes
        // mean the server is down. 600 and 418 get only "HTTP n".
        String[] cases = {"401 : acc\u00e8s refus\u00e9 par le serveur (", "403 : acc\u00e8s",
            "404 : flux absent du serveur", "429 : limite de connexions", "503 : limite",
            "509 : limite", "500 : serveur en panne", "599 : serveur en panne", "600", "418"};
        for (String c : cases) {
            // Each code is wrapped as a bad-status cause behind an IOException and fed to the
            // listener with error code 2004.
            ears().onPlayerError(new PlaybackException("x", status(Integer.parseInt(c.substring(0, 3))), 2004));
            // Entries longer than the bare code are prefixes. A bare code must match the whole
            // text.
            assertTrue(error(), c.length() > 3 ? error().startsWith("HTTP " + c) : error().equals("HTTP " + c));
        }
    }

    @Test
    public void retryLimits() throws Exception {
        load("/tone\"}");
        assertTrue(waitFor(() -> saw(end, "eof"), 20000));
        Player.Listener l = ears();
        // Decoder failures: each failing decoder once, three per source at most.
        for (String n : "c.a c.a c.b c.c c.d".split(" ")) l.onPlayerError(decoder(n));
        // Errors from c.a, c.a, c.b, c.c and c.d: c.a, c.b and c.c are each retried once. The
        // repeated c.a and the fourth decoder, c.d, end the stream, which makes two end events.
        assertEquals(3, count(log, "nouvel essai sans c."));
        assertEquals(2, count(end, "Le d\u00e9codeur vid\u00e9o ou audio a \u00e9chou\u00e9"));
        // Transient failures: two retries, the credit given back after 30 s of steady playback.
        PlaybackException stuck = new PlaybackException("s", new StuckPlayerException(1, 1), 1003);
        PlaybackException write = new PlaybackException("w", new AudioSink.WriteException(1, null, false), 5002);
        // An ExoTimeoutException of type 1 gets no retry and ends the stream at once.
        l.onPlayerError(new PlaybackException("t", new ExoTimeoutException(1), 1003));
        assertFalse(saw(log, "nouvel essai ("));
        assertTrue(error().startsWith("Affichage vid\u00e9o trop lent"));
        // Of these three transient failures, two are retried, as (1/2) and (2/2), and the write
        // failure that follows ends the stream.
        l.onPlayerError(stuck);
        l.onPlayerError(new PlaybackException("t", new ExoTimeoutException(3), 1003));
        l.onPlayerError(write);
        assertTrue(saw(log, "(1/2)") && saw(log, "(2/2)"));
        assertTrue(error().startsWith("AUDIO_TRACK_WRITE_FAILED"));
        // 29.9 s of steady playing is not enough, so the next stuck error still ends the stream.
        // Another 200 ms passes 30 s and gives the credit back, so the write failure is retried as
        // (1/2) again.
        l.onIsPlayingChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29_900));
        l.onPlayerError(stuck);
        assertTrue(error().endsWith("progr\u00e8s) [STUCK_BUFFERING_NO_PROGRESS]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        l.onPlayerError(write);
        assertEquals(2, count(log, "(1/2)"));
        // A new load gives a fresh allowance, so c.d, which had ended the stream before, is now
        // retried.
        load("/a.wav\"}");
        l.onPlayerError(decoder("c.d"));
        assertTrue(saw(log, "nouvel essai sans c.d"));
        // Loads: patient with a limited server, quick for a bad read position, else the default.
        var policy = new PlayerPlugin.ConnectionLimitPolicy();
        // errorCount is 3 + i / 2, so 3, 3, 4. A 503 on attempt 3 waits 1500 ms, error 2008 on
        // attempt 3 waits 1000 ms, and the same error on attempt 4 gets C.TIME_UNSET.
        IOException[] e = {status(503), new DataSourceException(2008), new DataSourceException(2008)};
        long[] delay = {1500, 1000, C.TIME_UNSET};
        for (int i = 0; i < 3; i++) {
            assertEquals(delay[i], policy.getRetryDelayMsFor(new LoadErrorInfo(new LoadEventInfo(0, new DataSpec(Uri.EMPTY), 0),
                new MediaLoadData(1), e[i], 3 + i / 2)));
        }
    }

    /** Sends a command; checks that it resolved. */
    void ok(String cmd, String payload) {
        // Waits up to 3 s. A rejection never fills id, so the assert fails with the command in its
        // message.
        int id = send(cmd, payload);
        waitFor(() -> sent(id) != null, 3000);
        assertEquals(cmd + payload, "null", sent(id));
    }

    /**
     * json finishes the URL and its closing quote, then adds any further fields and the closing
     * brace.
     */
    void load(String json) {
        ok("load", "{\"url\":\"" + base + json);
    }

    JSONObject st() throws Exception {
        return await(send("getState", "{}"), 3000);
    }

    long count(int id, String text) {
        String h = "window['_" + id + "'](";
        // Replies may escape / as \/, so it is unescaped before matching.
        return PageWebView.scripts.stream().filter(s -> s.startsWith(h) && s.replace("\\/", "/").contains(text)).count();
    }

    boolean saw(int id, String text) {
        return count(id, text) > 0;
    }

    void playing() {
        assertTrue(waitFor(() -> saw(state, "\"playing\":true"), 20000));
    }

    boolean paused() throws Exception {
        return st().getBoolean("paused");
    }

    String error() throws Exception {
        return new JSONObject(sent(end)).getString("error");
    }

    /**
     * An IOException whose cause is a Media3 bad-status exception carrying this code.
     */
    static IOException status(int code) {
        return new IOException(new InvalidResponseCodeException(code, null, null, Map.of(), new DataSpec(Uri.EMPTY), new byte[0]));
    }

    /**
     * A decoder failure naming the decoder, with error code 4003.
     */
    static PlaybackException decoder(String name) {
        MediaCodecInfo i = MediaCodecInfo.newInstance(name, "audio/raw", "audio/raw", null, false, true, false, false, false);
        return new PlaybackException("x", new MediaCodecDecoderException(new RuntimeException(), i), 4003);
    }

    /**
     * Reads a private field by reflection, looking only in the object's own class and not in its
     * superclasses.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    PlayerPlugin plugin() throws Exception {
        // The plug-in is found through Rust.MANAGERS by the web view's id string, then under
        // "player" in that manager's plugins map.
        return (PlayerPlugin) ((Map<?, ?>) get(Rust.MANAGERS.get(activity.webView.getIdString()), "plugins")).get("player");
    }

    /** The player's listener, for events the host cannot make. */
    Player.Listener ears() throws Exception {
        return (Player.Listener) get(plugin(), "listener");
    }

    /** The container inserted under the web view. */
    FrameLayout box() {
        ViewGroup g = (ViewGroup) activity.webView.getParent();
        // The container is the sibling just below the web view in its parent.
        return (FrameLayout) g.getChildAt(g.indexOfChild(activity.webView) - 1);
    }

    /** An EBML element (id 0: the children alone). */
    static byte[] el(int id, byte[]... kids) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        for (byte[] k : kids) b.writeBytes(k);
        int n = b.size();
        // Writes the id's bytes high byte first, skipping leading zero bytes: 0x6264 gives 62 64,
        // and id 0 writes nothing.
        for (int s = 24; s >= 0; s -= 8) if (id >>> s != 0) o.write(id >>> s);
        // The size takes 8 big-endian bytes whose first is 0x01 from bit 56. Five bytes of
        // children give 01 00 00 00 00 00 00 05.
        if (id != 0) o.writeBytes(ByteBuffer.allocate(8).putLong(n | 1L << 56).array());
        o.writeBytes(b.toByteArray());
        return o.toByteArray();
    }

    static byte[] u(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    /** A Matroska file: two 4 s PCM audio tracks and the subtitle "Bonjour" from 0 to 1.5 s. */
    static byte[] mkv() {
        // pcm is the WAV without its 44-byte header. e starts empty and gathers the three track
        // entries.
        byte[] w = wav(4), pcm = Arrays.copyOfRange(w, 44, w.length), e = el(0);
        byte[] audio = el(0xE1, el(0xB5, ByteBuffer.allocate(4).putFloat(8000).array()), el(0x9F, u(1)), el(0x6264, u(16)));
        // Tracks 1 and 2 are PCM audio with the same audio settings. Track 3 is UTF-8 text with an
        // empty settings element.
        for (int n = 1; n < 4; n++) {
            e = el(0, e, el(0xAE, el(0xD7, u(n)), el(0x83, u(n < 3 ? 2 : 0x11)),
                el(0x86, (n < 3 ? "A_PCM/INT/LIT" : "S_TEXT/UTF8").getBytes()), n < 3 ? audio : el(0)));
        }
        // All media go into one cluster: a block of the full PCM for each audio track, then a
        // block group with "Bonjour" and a duration of 1500.
        return el(0, el(0x1A45DFA3, el(0x4282, "matroska".getBytes())), el(0x18538067,
            el(0x1549A966, el(0x2AD7B1, u(1000000))), el(0x1654AE6B, e),
            el(0x1F43B675, el(0xE7, u(0)), el(0xA3, new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, pcm),
                el(0xA3, new byte[] {(byte) 0x82, 0, 0, (byte) 0x80}, pcm),
                el(0xA0, el(0xA1, new byte[] {(byte) 0x83, 0, 0, 0}, "Bonjour".getBytes()), el(0x9B, u(1500))))));
    }
}

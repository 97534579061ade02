/*
 * Shared base of the tests: starts MainActivity under Robolectric with the recording page
 * (PageWebView), posts the page's ipc messages, lets time pass, reads the replies and events the
 * app sends to the page, and serves test media from 127.0.0.1.
 */
package com.sellatro.dexoraplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public abstract class AppTest {
    private static final AtomicInteger ids = new AtomicInteger(100);
    protected MainActivity activity;
    protected HttpServer server;

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Posts a plug-in command as the page would; returns its callback id (error id is id + 1). */
    protected int send(String command, String payload) {
        int id = ids.addAndGet(2);
        ((Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc")).postMessage(
            "{\"cmd\":\"plugin:player|" + command + "\",\"callback\":" + id + ",\"error\":" + (id + 1)
                + ",\"payload\":" + payload + "}");
        return id;
    }

    /** Registers the page for an event; returns the handler id its events go to. */
    protected int listen(String event) {
        int handler = ids.addAndGet(2);
        send("registerListener", "{\"event\":\"" + event + "\",\"handler\":" + handler + "}");
        return handler;
    }

    /** Lets time pass on the main looper (and real time for the worker threads). */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static boolean waitFor(BooleanSupplier done, long ms) {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) idle(20);
        return done.getAsBoolean();
    }

    /** The last value the app sent to the page's function `_id`, or null. */
    protected static String sent(int id) {
        String head = "window['_" + id + "'](";
        String found = null;
        for (String s : PageWebView.scripts) {
            if (s.startsWith(head)) found = s.substring(head.length(), s.lastIndexOf(')'));
        }
        return found;
    }

    /** Waits for a value sent to `_id` and parses it as a JSON object. */
    protected static JSONObject await(int id, long ms) throws Exception {
        waitFor(() -> sent(id) != null, ms);
        assertNotNull("nothing sent to _" + id, sent(id));
        return new JSONObject(sent(id));
    }

    /** Serves each path's bytes from 127.0.0.1 with its content type ("404" answers 404). */
    protected String serve(Map<String, Object[]> files) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            Object[] f = files.get(x.getRequestURI().getPath());
            if (f == null) {
                x.sendResponseHeaders(404, -1);
            } else {
                x.getResponseHeaders().set("Content-Type", (String) f[0]);
                byte[] body = (byte[]) f[1];
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A mono 16-bit PCM WAV of `secs` seconds of a 440 Hz tone at 8 kHz. */
    protected static byte[] wav(double secs) {
        int n = (int) (8000 * secs);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return b.array();
    }
}

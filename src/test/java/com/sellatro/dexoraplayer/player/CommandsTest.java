/* The plug-in's other commands (openExternal, installUpdate, recognizeSpeech, deviceId). */
package com.sellatro.dexoraplayer.player;

import static android.content.Intent.ACTION_VIEW;
import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.sellatro.dexoraplayer.AppTest;
import com.sellatro.dexoraplayer.PageWebView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Each test starts the activity, posts plug-in commands and reads the replies, the update events
 * and the intents the activity started through Robolectric shadows.
 */
public class CommandsTest extends AppTest {
    /**
     * Registers a fake activity pkg/.Main with a filter for the action and the DEFAULT category.
     * When a type is given, the filter also requires the http scheme and that MIME type, which the
     * openExternal intent carries.
     */
    private void install(String pkg, String action, String type) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            f.addDataScheme("http");
            f.addDataType(type);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /**
     * Pops the next started activity, or null when none was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Rejections go to the error callback, id + 1, after 20 ms of idle time for the reply.
     */
    private static String rejected(int id) {
        idle(20);
        return sent(id + 1);
    }

    /** The last "update" event sent to handler h, once one says done. */
    private static JSONObject done(int h) throws Exception {
        // String.valueOf turns a missing reply into "null", so contains never sees null. The wait
        // lasts up to 5 s.
        assertTrue(waitFor(() -> String.valueOf(sent(h)).contains("\"done\":true"), 5000));
        return new JSONObject(sent(h));
    }

    @Test
    public void openExternalHandsHttpStreamsToTheFirstPlayerThatStarts() throws Exception {
        start();
        // With activity checks on, starting an intent that nothing resolves throws, so a player
        // that is not installed replies opened false.
        shadowOf(activity.getApplication()).checkActivities(true);
        install("com.mxtech.videoplayer.ad", ACTION_VIEW, "video/*");
        String args = "{\"url\":\"http://h/v.m3u8\",\"title\":\"T\",\"player\":";
        assertFalse(await(send("openExternal", args + "\"vlc\"}"), 500).getBoolean("opened"));
        assertTrue(await(send("openExternal", args + "\"mx\"}"), 500).getBoolean("opened"));
        Intent i = started();
        assertEquals("com.mxtech.videoplayer.ad", i.getPackage());
        assertEquals(ACTION_VIEW, i.getAction());
        assertEquals("video/*", i.getType());
        assertEquals("http://h/v.m3u8", i.getDataString());
        assertEquals("T", i.getStringExtra("title"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Once the second package is installed, it is the one started, so it is tried before the
        // first.
        install("com.mxtech.videoplayer.pro", ACTION_VIEW, "video/*");
        assertTrue(await(send("openExternal", args + "\"mx\"}"), 500).getBoolean("opened"));
        assertEquals("com.mxtech.videoplayer.pro", started().getPackage());
        // An unknown player name and a non-http URL are each rejected as "unsupported".
        assertEquals("\"unsupported\"", rejected(send("openExternal", args + "\"kodi\"}")));
        assertEquals("\"unsupported\"", rejected(send("openExternal", "{\"url\":\"ftp://h/v\",\"player\":\"mx\"}")));
    }

    @Test
    public void installUpdateDownloadsChecksAndHandsTheApkToTheInstaller() throws Exception {
        start();
        // Allowing package installs sends installUpdate down the download path rather than the
        // settings path tested below.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        File dir = new File(activity.getCacheDir(), "updates");
        File old = new File(dir, "old.apk");
        assertTrue(dir.mkdirs() && old.createNewFile());
        byte[] apk = "tiny apk".getBytes();
        // The expected hash as 64 zero-padded uppercase hex digits. It is sent with spaces around
        // it, which the download must tolerate.
        String sha = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        String base = serve(Map.of("/u.apk", new Object[] {"application/octet-stream", apk}));
        int h = listen("update");
        int id = send("installUpdate",
            "{\"url\":\"" + base + "/u.apk\",\"fileName\":\"../a b?.apk\",\"sha256\":\" " + sha + " \"}");
        idle(20);
        assertEquals("null", sent(id)); // replied at once
        // Progress comes as "update" events. The last one must say done, with a null error and
        // progress 1.0.
        JSONObject e = done(h);
        assertTrue(e.isNull("error"));
        assertEquals(1.0, e.getDouble("progress"), 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 2000);
        Intent i = started();
        assertEquals(ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("com.sellatro.dexoraplayer.fileprovider", i.getData().getAuthority());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, i.getFlags() & flags);
        // The content URI given to the installer must serve exactly the downloaded bytes.
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(i.getData()).readAllBytes());
        // The stale APK already in updates/ has been deleted.
        assertFalse(old.exists());
        assertTrue(new File(dir, ".._a b_.apk").exists());
    }

    @Test
    public void installUpdateEndsWithAnErrorOnHashMismatchOrHttpError() throws Exception {
        start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        String base = serve(Map.of("/u.apk", new Object[] {"application/octet-stream", new byte[] {1}}));
        int h = listen("update");
        // A one-byte body checked against the hash "00" fails, and the error names SHA-256.
        send("installUpdate", "{\"url\":\"" + base + "/u.apk\",\"sha256\":\"00\"}");
        assertTrue(done(h).getString("error").contains("SHA-256"));
        // Clearing the recorded scripts lets done() see only the second download's events.
        PageWebView.scripts.clear();
        send("installUpdate", "{\"url\":\"" + base + "/none.apk\"}");
        assertEquals("HTTP 404", done(h).getString("error"));
        idle(20);
        // Neither failure starts the installer.
        assertNull(started());
    }

    @Test
    public void installUpdateWithoutPermissionOpensTheSettings() throws Exception {
        start();
        int h = listen("update");
        // Without the install permission, the reply says needsPermission and the unknown-sources
        // settings page for this package opens.
        int id = send("installUpdate", "{\"url\":\"http://127.0.0.1:9/u.apk\"}");
        assertTrue(await(id, 500).getBoolean("needsPermission"));
        Intent i = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:com.sellatro.dexoraplayer", i.getDataString());
        idle(300);
        // No update event at all means the URL was never fetched.
        assertNull(sent(h)); // no download
    }

    @Test
    public void recognizeSpeechRepliesTheFirstMatchOrNullWhenCancelled() throws Exception {
        start();
        // No speech recognizer is installed yet, so the command is rejected with "no_recognizer".
        assertEquals("\"no_recognizer\"", rejected(send("recognizeSpeech", "{}")));
        install("com.example.speech", ACTION_RECOGNIZE_SPEECH, null);
        int id = send("recognizeSpeech", "{}");
        Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With an empty payload the defaults apply: French, the prompt "Parlez…", and at most 3
        // results.
        assertEquals("fr-FR", i.getStringExtra(EXTRA_LANGUAGE));
        assertEquals("Parlez\u2026", i.getStringExtra(EXTRA_PROMPT));
        assertEquals(3, i.getIntExtra(EXTRA_MAX_RESULTS, 0));
        Intent data = new Intent().putStringArrayListExtra(EXTRA_RESULTS, new ArrayList<>(List.of("oui", "non")));
        shadowOf(activity).receiveResult(i, Activity.RESULT_OK, data);
        // Only the first match, "oui", is replied.
        assertEquals("oui", await(id, 500).getString("text"));
        id = send("recognizeSpeech", "{\"language\":\"en-US\",\"prompt\":\"Say\"}");
        i = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("en-US", i.getStringExtra(EXTRA_LANGUAGE));
        assertEquals("Say", i.getStringExtra(EXTRA_PROMPT));
        // A cancelled result replies text null even though data holds matches.
        shadowOf(activity).receiveResult(i, Activity.RESULT_CANCELED, data);
        assertTrue(await(id, 500).isNull("text"));
    }

    @Test
    public void deviceIdRepliesTheAndroidIdOrEmpty() throws Exception {
        start();
        // With no ANDROID_ID set, the reply is an empty string, not null.
        assertEquals("", await(send("deviceId", "{}"), 500).getString("id"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", await(send("deviceId", "{}"), 500).getString("id"));
    }
}

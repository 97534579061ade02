/* The shell's jobs (start, splash, keys, full screen, exit, ipc, permissions). */
package com.sellatro.dexoraplayer;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts its own MainActivity through start() and checks the shell through its public
 * fields, the scripts the recording page received and Robolectric shadows.
 */
public class ShellTest extends AppTest {
    /**
     * Pairs of a key name (after KEYCODE_) and the name the page receives. ZOOM_IN and ZOOM_OUT
     * both become Zoom, so the page cannot tell them apart.
     */
    private static final String KEYS = "BACK Back MENU Menu MEDIA_RECORD Record GUIDE Guide MEDIA_AUDIO_TRACK"
        + " AudioTrack LAST_CHANNEL LastChannel MEDIA_PLAY MediaPlay MEDIA_PAUSE MediaPause BOOKMARK Favorites"
        + " CAPTIONS Captions MEDIA_PLAY_PAUSE MediaPlayPause MEDIA_STOP MediaStop MEDIA_NEXT MediaNext"
        + " MEDIA_PREVIOUS MediaPrevious MEDIA_REWIND MediaRewind MEDIA_FAST_FORWARD MediaFastForward INFO Info"
        + " CHANNEL_UP ChannelUp CHANNEL_DOWN ChannelDown ZOOM_IN Zoom ZOOM_OUT Zoom TV Tv PROG_RED Red"
        + " PROG_GREEN Green PROG_YELLOW Yellow PROG_BLUE Blue";

    /**
     * Down and event times are 0. A repeat count of 1 stands for a held key's auto-repeat.
     */
    private static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }

    /**
     * Counts every script so far that mentions __dexoraReady, which is each readiness poll. The
     * list keeps growing, so tests compare a count taken before with one taken after.
     */
    private static long polls() {
        return PageWebView.scripts.stream().filter(s -> s.contains("__dexoraReady")).count();
    }

    @Test
    public void startStylesTheBarsAndSetsUpTheWebView() {
        MainActivity a = start();
        Window w = a.getWindow();
        // The field is read by reflection. False, and cutout mode 3 (always), are what the API 30
        // bar setup applies.
        assertEquals(false, ReflectionHelpers.getField(w, "mDecorFitsSystemWindows"));
        assertEquals(3, w.getAttributes().layoutInDisplayCutoutMode); // always
        int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Masking with the three layout flags ignores other bits such as the light-bar flags, and
        // all three must be set.
        assertEquals(layout, w.getDecorView().getSystemUiVisibility() & layout);
        assertFalse(w.isStatusBarContrastEnforced() || w.isNavigationBarContrastEnforced());
        RustWebView v = a.webView;
        assertSame(a.findViewById(android.R.id.content), v.getParent());
        // -1 is MATCH_PARENT, so the web view fills the content frame.
        assertEquals(-1, v.getLayoutParams().width);
        assertEquals(-1, v.getLayoutParams().height);
        assertTrue(v.isFocusable() && v.isFocusableInTouchMode());
        assertFalse(v.getDefaultFocusHighlightEnabled());
        WebSettings s = v.getSettings();
        // Text zoom stays at 100 percent, and media may start without a user gesture.
        assertEquals(100, s.getTextZoom());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(v).getJavascriptInterface("DexoraHost") instanceof MainActivity.HostBridge);
        assertTrue(shadowOf(v).getJavascriptInterface("ipc") instanceof Ipc);
    }

    @Test
    public void splashPollsUntilThePageIsReadyThenFadesAway() {
        MainActivity a = start();
        FrameLayout splash = a.splashView;
        assertSame(a.findViewById(android.R.id.content), splash.getParent());
        // The page is not ready yet, so 600 ms must see at least three polls.
        idle(600);
        assertTrue(polls() >= 3); // '0' keeps polling
        // Once the page reports ready, within 300 ms the activity drops its splash reference and
        // starts a 350 ms fade.
        PageWebView.ready = true;
        idle(300);
        assertNull(a.splashView);
        assertEquals(350, splash.animate().getDuration());
        // After the fade the splash is detached, and polling has stopped: the count stays the same
        // over another 600 ms.
        idle(500);
        assertNull(splash.getParent());
        long n = polls();
        idle(600);
        assertEquals(n, polls());
    }

    @Test
    public void splashGoesAfterThirtySecondsButNotAtExactlyThirty() {
        MainActivity a = start();
        FrameLayout splash = a.splashView;
        long n = polls();
        long t;
        do { // retried until the clock did not tick during the call
            a.splashView = splash;
            t = System.currentTimeMillis();
            a.startTimeMillis = t - 30000;
            // With exactly 30000 ms elapsed, waitForReady must keep the splash and poll again, so
            // the limit is strictly greater than 30 s.
            a.waitForReady(a.webView);
        } while (System.currentTimeMillis() != t);
        assertSame(splash, a.splashView);
        assertTrue(polls() > n);
        // One more millisecond makes the elapsed time 30001 ms, so the next scheduled poll removes
        // the splash.
        a.startTimeMillis--;
        idle(400); // the next poll finds the limit passed
        assertNull(a.splashView);
    }

    @Test
    public void namedKeysGoToThePageOncePerPressOthersToTheBase() {
        MainActivity a = start();
        String[] k = KEYS.split(" ");
        // For each named key, the down, the repeat and the up are all consumed, yet exactly one
        // script is sent, from the first down, calling __dexoraKey with the page's name.
        for (int i = 0; i < k.length; i += 2) {
            int code = keyCodeFromString("KEYCODE_" + k[i]);
            int n = PageWebView.scripts.size();
            assertTrue(a.dispatchKeyEvent(key(ACTION_DOWN, code, 0)));
            assertTrue(a.dispatchKeyEvent(key(ACTION_DOWN, code, 1)));
            assertTrue(a.dispatchKeyEvent(key(ACTION_UP, code, 0)));
            assertEquals(k[i], n + 1, PageWebView.scripts.size());
            assertTrue(PageWebView.scripts.get(n).contains("__dexoraKey('" + k[i + 1] + "')"));
        }
        int n = PageWebView.scripts.size();
        // A key with no page name is left to the base activity, which answers false here, and
        // nothing is sent.
        assertFalse(a.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_DPAD_UP, 0)));
        assertEquals(n, PageWebView.scripts.size());
        idle(50);
        assertFalse(shadowOf(a).isTaskMovedToBack()); // Back answered true
    }

    @Test
    public void backAnsweredExitOrBeforeTheWebViewSendsTheTaskBack() {
        MainActivity a = start();
        // From here on the page answers "exit" to every key. With that answer Menu leaves the task
        // in front, and Back moves it back.
        PageWebView.keyAnswer = "\"exit\"";
        a.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_MENU, 0));
        idle(50);
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 0));
        idle(50);
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // A second activity without a web view: Back moves the task back at once, Menu is still
        // consumed, and no script is sent.
        MainActivity b = start();
        b.webView = null;
        int n = PageWebView.scripts.size();
        assertTrue(b.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_MENU, 0)));
        assertFalse(shadowOf(b).isTaskMovedToBack());
        assertTrue(b.dispatchKeyEvent(key(ACTION_DOWN, KEYCODE_BACK, 0)));
        assertTrue(shadowOf(b).isTaskMovedToBack());
        assertEquals(n, PageWebView.scripts.size());
    }

    /**
     * Hidden means no system bar type is requested visible and swipe-to-show is the behaviour.
     * Shown means every bar type is requested visible and the behaviour is the default.
     */
    private static void assertBars(WindowInsetsController c, boolean hidden) {
        int bars = WindowInsets.Type.systemBars();
        assertEquals(hidden ? 0 : bars, c.getRequestedVisibleTypes() & bars);
        assertEquals(hidden ? WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            : WindowInsetsController.BEHAVIOR_DEFAULT, c.getSystemBarsBehavior());
    }

    /**
     * Undoes the hide, so the next step can prove that the activity hid the bars again.
     */
    private static void show(WindowInsetsController c) {
        c.show(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    }

    @Test
    public void barsHideOnResumeAndRegainedFocusOnly() {
        MainActivity a = start();
        WindowInsetsController c = a.getWindow().getInsetsController();
        assertBars(c, true);
        show(c);
        // Losing focus leaves the bars shown. Regaining focus and onResume each hide them again.
        a.onWindowFocusChanged(false);
        assertBars(c, false);
        a.onWindowFocusChanged(true);
        assertBars(c, true);
        show(c);
        a.onResume();
        assertBars(c, true);
    }

    @Test
    public void exitFromThePageFinishesOnTheMainThread() throws Exception {
        MainActivity a = start();
        // exit is called off the main thread, as the page's bridge would call it. The finish waits
        // for the main looper, so isFinishing is false until the idle.
        Thread page = new Thread(
            () -> ((MainActivity.HostBridge) shadowOf(a.webView).getJavascriptInterface("DexoraHost")).exit());
        page.start();
        page.join();
        assertFalse(a.isFinishing());
        idle(20);
        assertTrue(a.isFinishing());
    }

    @Test
    public void ipcRelaysToTheCoreAndDropsNull() {
        start();
        ((Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc")).postMessage(null);
        int id = send("registerListener", "{\"event\":\"e\",\"handler\":1}");
        idle(20);
        assertEquals("null", sent(id));
    }

    @Test
    public void permissionsDeclaredAndGranted() {
        start();
        String net = "android.permission.INTERNET";
        String cam = "android.permission.CAMERA";
        // declaresPermission follows the manifest: INTERNET is declared and CAMERA is not.
        // hasAllPermissions is true for an empty array and false when any one permission is
        // missing.
        assertTrue(PermissionHelper.declaresPermission(activity, net));
        assertFalse(PermissionHelper.declaresPermission(activity, cam));
        shadowOf(activity.getApplication()).grantPermissions(net);
        assertTrue(PermissionHelper.hasAllPermissions(activity, new String[] {net}));
        assertTrue(PermissionHelper.hasAllPermissions(activity, new String[0]));
        assertFalse(PermissionHelper.hasAllPermissions(activity, new String[] {net, cam}));
    }
}

/*
 * The example: starts MainActivity under Robolectric (the Android host) and plays the page's part
 * from a text file (-Dpage=FILE), one step a line: a JSON line is posted through the `ipc`
 * interface; `key NAME [answer]` presses KEYCODE_NAME (the page answers `answer`, default: handled);
 * `ready` answers the splash poll with '1'; `exit` calls DexoraHost.exit() off the main thread;
 * `wait MS` lets MS milliseconds pass. It prints every script evaluated in the page, every
 * activity started, and whether the activity moved to the back or finished. The host has no
 * external player and no speech recogniser, may install packages, and fails to start an activity
 * that no installed app handles.
 */
package com.sellatro.dexoraplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class PageRunner {
    private int printed;
    private boolean back;
    private boolean finished;
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        pm.addActivityIfNotPresent(installer);
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataType("application/vnd.android.package-archive");
        pm.addIntentFilterForActivity(installer, apk);
        shadowOf(app).checkActivities(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object ipc = shadowOf(activity.webView).getJavascriptInterface("ipc");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] w = line.trim().split("\\s+", 3);
            if (line.isBlank() || line.startsWith("//")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (line.trim().startsWith("{")) {
                ((Ipc) ipc).postMessage(line.trim());
            } else if (w[0].equals("key")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                PageWebView.keyAnswer = w.length > 2 ? "\"" + w[2] + "\"" : "true";
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (w[0].equals("ready")) {
                PageWebView.ready = true;
            } else if (w[0].equals("exit")) {
                Thread bridge = new Thread(() -> shadowOfHost().exit());
                bridge.start();
                bridge.join();
            } else if (w[0].equals("wait")) {
                pass(Long.parseLong(w[1]));
                continue;
            } else {
                System.out.println("unknown step: " + line);
            }
            pass(50);
        }
        pass(50);
    }

    private MainActivity.HostBridge shadowOfHost() {
        return (MainActivity.HostBridge) shadowOf(activity.webView).getJavascriptInterface("DexoraHost");
    }

    /** Lets ms milliseconds pass on the main looper in small steps, printing what the app did. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
            report();
        }
    }

    private void report() {
        while (printed < PageWebView.scripts.size()) {
            System.out.println("script: " + PageWebView.scripts.get(printed++));
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity started: action=" + started.getAction() + " data=" + started.getData()
                + " type=" + started.getType() + " package=" + started.getPackage());
        }
        if (!back && shadowOf(activity).isTaskMovedToBack()) {
            back = true;
            System.out.println("moved to the back");
        }
        if (!finished && activity.isFinishing()) {
            finished = true;
            System.out.println("activity finished");
        }
    }
}

/*
 * Hosts the Tauri web view full screen and routes TV remote and media keys into the page. Before
 * the base onCreate it styles the system bars with a setup chosen by SDK level. On resume or
 * regained focus it hides the bars again with a controller chosen the same way. When the web view
 * is created, it is stored, given a DexoraHost bridge, tuned and focused, and follow-up view tasks
 * are queued. Key presses and splash readiness both evaluate small scripts whose string results go
 * to JsResultCallback.
 */
package com.sellatro.dexoraplayer;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import unnamed.ActivityViewTask;
import unnamed.BarColors;
import unnamed.BarStyle;
import unnamed.BarsController;
import unnamed.ContentInsetsListener;
import unnamed.DecorViewHolder;
import unnamed.FocusSyncListener;
import unnamed.JsResultCallback;
import unnamed.ResourcesCheck;
import unnamed.StringFormat;
import unnamed.SystemBarSetup;
import unnamed.SystemBarSetup26;
import unnamed.SystemBarSetup28;
import unnamed.SystemBarSetup29;
import unnamed.SystemBarSetup30;
import unnamed.SystemBarSetupBase;
import unnamed.ViewRunnable;
import unnamed.ViewSetup;
import unnamed.ViewTask;
import unnamed.WindowBarsController;
import unnamed.WindowBarsController26;

public final class MainActivity extends TauriActivity {
    public static final int STATE_IDLE = 0;

    /**
     * Null until onWebViewCreate sets it; dispatchKeyEvent and onResume check for null before
     * using it.
     */
    public RustWebView webView;
    /**
     * Non-null while the splash shows; dismissSplash nulls it so the fade runs once and
     * waitForReady stops polling.
     */
    public FrameLayout splashView;
    public long startTimeMillis;
    /**
     * Bound to the main looper so work posted from the JavaScript bridge thread runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                action = "Back";
                break;
            case KeyEvent.KEYCODE_MENU:
                action = "Menu";
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                action = "Record";
                break;
            case KeyEvent.KEYCODE_GUIDE:
                action = "Guide";
                break;
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                action = "AudioTrack";
                break;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                action = "LastChannel";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "MediaPlay";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "MediaPause";
                break;
            case KeyEvent.KEYCODE_BOOKMARK:
                action = "Favorites";
                break;
            case KeyEvent.KEYCODE_CAPTIONS:
                action = "Captions";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "MediaPlayPause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "MediaStop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "MediaNext";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "MediaPrevious";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = "MediaRewind";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = "MediaFastForward";
                break;
            case KeyEvent.KEYCODE_INFO:
                action = "Info";
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                action = "ChannelUp";
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                action = "ChannelDown";
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
            // Zoom in and zoom out both become "Zoom", so the page cannot tell them apart.
            case KeyEvent.KEYCODE_ZOOM_OUT:
                action = "Zoom";
                break;
            case KeyEvent.KEYCODE_TV:
                action = "Tv";
                break;
            // Coloured buttons
            case KeyEvent.KEYCODE_PROG_RED:
                action = "Red";
                break;
            case KeyEvent.KEYCODE_PROG_GREEN:
                action = "Green";
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                action = "Yellow";
                break;
            case KeyEvent.KEYCODE_PROG_BLUE:
                action = "Blue";
                break;
            default:
                action = null;
                break;
        }
        if (action == null) {
            return super.dispatchKeyEvent(event);
        }
        // Only the first down event of a press acts; repeats and the key-up are swallowed by the
        // return below, so a held key fires once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // If window.__dexoraKey is missing or throws, the script yields 'exit'; otherwise it
            // yields the page function's return value, and JsResultCallback gets it with the
            // action.
            WebView view = webView;
            // Before the web view exists only Back does anything, sending the task to the
            // background; other named keys are dropped.
            if (view == null) {
                if (action.equals("Back")) {
                    moveTaskToBack(true);
                    return true;
                }
            } else {
                // The page decides how to handle the key; the callback gets its answer
                view.evaluateJavascript(StringFormat.concat("(function(){try{return window.__dexoraKey?window.__dexoraKey('", action,
                        "'):'exit'}catch(e){return 'exit'}})()"), new JsResultCallback(action, this));
            }
        }
        // Named keys never reach the superclass dispatch, even when nothing was done for them.
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ResourcesCheck check = ResourcesCheck.INSTANCE;
        BarStyle statusBarStyle = new BarStyle(0, 0, check);
        BarStyle navigationBarStyle = new BarStyle(BarColors.light, BarColors.dark, check);
        View decorView = getWindow().getDecorView();
        Resources resources = decorView.getResources();
        // The one ResourcesCheck is applied to the decor view's resources for each bar, and each
        // Boolean goes to setUp beside its style.
        boolean statusBarFlag = (Boolean) check.invoke(resources);
        boolean navigationBarFlag = (Boolean) check.invoke(resources);
        int sdk = Build.VERSION.SDK_INT;
        SystemBarSetup setup;
        // Picks the newest level the device reaches, e.g. API 27 gets SystemBarSetup26 and
        // anything below 26 gets the base setup.
        if (sdk >= Build.VERSION_CODES.R) {
            setup = new SystemBarSetup30();
        } else if (sdk >= Build.VERSION_CODES.Q) {
            setup = new SystemBarSetup29();
        } else if (sdk >= Build.VERSION_CODES.P) {
            setup = new SystemBarSetup28();
        } else if (sdk >= Build.VERSION_CODES.O) {
            setup = new SystemBarSetup26();
        } else {
            setup = new SystemBarSetupBase();
        }
        Window window = getWindow();
        setup.setUp(statusBarStyle, navigationBarStyle, window, decorView, statusBarFlag, navigationBarFlag);
        setup.adjustWindow(window);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        View view = webView;
        if (view != null) {
            view.requestFocus();
        }
        // Re-apply fullscreen
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        DecorViewHolder holder = new DecorViewHolder(decorView);
        int sdk = Build.VERSION.SDK_INT;
        BarsController controller;
        // API 30 and up use WindowBarsController with flag 1, API 26 to 29 use
        // WindowBarsController26, and older devices use WindowBarsController with flag 0.
        if (sdk >= Build.VERSION_CODES.R) {
            controller = new WindowBarsController(window, holder, (byte) 1);
        } else if (sdk >= Build.VERSION_CODES.O) {
            controller = new WindowBarsController26(window, holder, (byte) 0);
        } else {
            controller = new WindowBarsController(window, holder, (byte) 0);
        }
        controller.setSwipeBehavior();
        controller.hideSystemBars();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus repeats the onResume hiding sequence; losing focus leaves the bars as
        // they are.
        if (hasFocus) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            DecorViewHolder holder = new DecorViewHolder(decorView);
            int sdk = Build.VERSION.SDK_INT;
            BarsController controller;
            if (sdk >= Build.VERSION_CODES.R) {
                controller = new WindowBarsController(window, holder, (byte) 1);
            } else if (sdk >= Build.VERSION_CODES.O) {
                controller = new WindowBarsController26(window, holder, (byte) 0);
            } else {
                controller = new WindowBarsController(window, holder, (byte) 0);
            }
            controller.setSwipeBehavior();
            controller.hideSystemBars();
        }
    }

    @Override
    public final void onWebViewCreate(RustWebView rustWebView) {
        // Stored first so key handling and onResume can reach the view from here on.
        webView = rustWebView;
        // Page script reaches HostBridge as DexoraHost, e.g. DexoraHost.exit().
        rustWebView.addJavascriptInterface(new HostBridge(), "DexoraHost");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ViewSetup.configureWebView(rustWebView);
            ViewParent parent = rustWebView.getParent();
            View parentView;
            if (parent instanceof View) {
                parentView = (View) parent;
            } else {
                parentView = null;
            }
            if (parentView != null) {
                ViewSetup.configureParent(parentView);
            }
        }
        // A 100 percent text zoom keeps page text at its CSS size whatever the system font scale.
        rustWebView.getSettings().setTextZoom(100);
        rustWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Focus the WebView so that it receives key events.
        rustWebView.setFocusable(true);
        rustWebView.setFocusableInTouchMode(true);
        rustWebView.requestFocus();
        rustWebView.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusSyncListener(this, rustWebView));

        // Fall back to the WebView's parent when there is no content view.
        View content = findViewById(android.R.id.content);
        if (content == null) {
            ViewParent parent = rustWebView.getParent();
            if (parent instanceof View) {
                content = (View) parent;
            }
        }
        if (content != null) {
            content.setOnApplyWindowInsetsListener(new ContentInsetsListener());
            content.requestApplyInsets();
        }

        // The same task runs synchronously now, again when the view's queue reaches it, and a
        // third time 1500 ms later.
        ViewTask task = new ViewTask(rustWebView, (byte) 0);
        task.run();
        rustWebView.post(task);
        rustWebView.postDelayed(task, 1500L);
        rustWebView.post(new ActivityViewTask(this, rustWebView, (byte) 0));
    }

    /**
     * Fades the splash out over 350 ms; clearing the field before animating makes later calls
     * return at once.
     */
    public final void dismissSplash() {
        View view = splashView;
        if (view == null) {
            return;
        }
        splashView = null;
        view.animate().alpha(0.0F).setDuration(350L).withEndAction(new ViewRunnable(view, (byte) 16)).start();
    }

    public final void waitForReady(RustWebView rustWebView) {
        if (splashView == null) {
            return;
        }
        // Example: started at 1,000 and now 31,001 gives 30,001, over the limit, so the splash
        // goes; exactly 30,000 keeps polling.
        if (System.currentTimeMillis() - startTimeMillis > 30000L) {
            dismissSplash();
            return;
        }
        // The script yields '1' when the flag is truthy and '0' otherwise or on error;
        // evaluateJavascript passes it JSON-encoded, in double quotes.
        rustWebView.evaluateJavascript("(function(){try{return window.__dexoraReady?'1':'0'}catch(e){return '0'}})()",
                new JsResultCallback(this, rustWebView));
    }

    public final class HostBridge {
        @JavascriptInterface
        public final void exit() {
            MainActivity activity = MainActivity.this;
            activity.handler.post(new ViewRunnable(activity, (byte) 17));
        }
    }
}

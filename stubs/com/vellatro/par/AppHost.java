/*
 * Stand-in for the app's host, Android, and for what is not here (the web page, the camera's
 * scanner, the headset jack and the permission dialog). Under Robolectric it starts the app's
 * activities as Android would, runs the main thread's work, closes the screens that finish, and
 * records each URL that the web view loads and each text and toast that the screens show.
 */
package com.vellatro.par;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AppHost {

    /** What the app has shown, in order: "web view: URL", "text: ...", "toast: ...". */
    public final List<String> shown = new ArrayList<>();
    private final ActivityController<MainActivity> main;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private String url;
    private String text;
    private int toasts;

    /** Starts the app at its launcher activity. */
    public AppHost() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run(0, () -> true);
    }

    /** The JavaScript interface, as the web page sees it. */
    public JavaScriptInterface page() {
        return (JavaScriptInterface) shadowOf(MainActivity.webView).getJavascriptInterface("Android");
    }

    /** The headset jack with the reader in it: the sticky broadcast that Android sends. */
    public void plugHeadset() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
    }

    /** The user's answer to the microphone permission. */
    public void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Starts the screen that the app asked for last, as Android does. */
    public <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        run(0, () -> true);
        return screen;
    }

    /** The AES key that the reader encrypts track data with: ScanCard's, read as ScanCard reads it. */
    public static byte[] readerKey() {
        String hex = ScanCard.DEFAULT_AES_KEY_STRING.replace(" ", "");
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return key;
    }

    /** Whether no screen but the web view is open. */
    public boolean onlyWebView() {
        return screens.isEmpty();
    }

    /** The string resource's text, as the app shows it. */
    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Runs the main thread's work until the condition holds or the time is up, closing each screen
     * that finishes.
     *
     * @return whether the condition holds
     */
    public boolean run(long millis, BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        while (true) {
            record();
            while (!looper.isIdle()) {
                looper.runOneTask();
                record();
            }
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    screens.remove(screen);
                    screen.pause().stop().destroy();
                }
            }
            if (looper.isIdle() && done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void record() {
        String lastUrl = shadowOf(MainActivity.webView).getLastLoadedUrl();
        if (lastUrl != null && !lastUrl.equals(url)) {
            shown.add("web view: " + lastUrl);
        }
        url = lastUrl;
        for (ActivityController<? extends Activity> screen : screens) {
            TextView view = screen.get().findViewById(R.id.textView);
            if (view != null && view.getText().length() > 0 && !view.getText().toString().equals(text)) {
                shown.add("text: " + view.getText());
            }
            if (view != null) {
                text = view.getText().toString();
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            shown.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}

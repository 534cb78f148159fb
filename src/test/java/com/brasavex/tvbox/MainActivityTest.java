/*
 * Robolectric tests that boot MainActivity with its Capacitor bridge and drive the TvboxNative
 * plugin the way the web layer does. Messages are posted to the bridge's "androidBridge"
 * JavaScript interface, and answers are read back from the last script evaluated on the WebView.
 * installWebView has to run before any activity is built, so setUp runs it for every test. The
 * tests check that launcher and share intents resolve to MainActivity, that the share shortcut is
 * published and reported, that volume keys reach a web listener, and that startRemote,
 * setVolumeKeys and stopRemote leave the expected preferences and service starts and stops. call
 * and send are static so RunOnStub can reuse them.
 */
package com.brasavex.tvbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.getcapacitor.MessageHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The host's part: Robolectric has no WebView provider of its own. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Sends one call exactly as the web layer does and returns the script that answers it. */
    static String call(MainActivity activity, String callbackId, String method, String options) {
        // Waits until the last evaluated script carries this callbackId, so an answer to some
        // other callback does not end the wait. Only the latest script is looked at, and the wait
        // fails through RemoteServiceTest.until after about 5 seconds. js is a one-element array
        // so the lambda can keep the script it matched.
        send(activity, callbackId, method, options);
        String[] js = new String[1];
        RemoteServiceTest.until(() -> (js[0] = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()) != null
                && js[0].contains("\"callbackId\":\"" + callbackId + "\""));
        return js[0];
    }

    /**
     * Builds the envelope by string concatenation, so options must already be JSON object text
     * such as {}. Nothing waits for a reply here, which is why addListener, whose callback is only
     * answered by later events, goes through send and not call.
     */
    static void send(MainActivity activity, String callbackId, String method, String options) {
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"TvboxNative\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same preferences file the plugin writes volumeKeys to; the tests also expect startRemote
     * to store server, token and enabled in it.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(RemoteService.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Every test builds a MainActivity, so the WebView package is registered before each one.
     */
    @Before
    public void setUp() {
        installWebView();
    }

    @Test
    public void launcherStartsTheBridgeWithThePlugin() {
        // The intent is limited to this package, so only this app's launcher entry can match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // setup() takes the activity through create, start and resume. The plugin must then be
        // registered under its @CapacitorPlugin name, and a stopRemote round trip must resolve
        // with success.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNotNull(activity.getBridge().getPlugin("TvboxNative"));
        assertTrue(call(activity, "1", "stopRemote", "{}").contains("\"success\":true"));
    }

    @Test
    public void publishesTheShareTargetAndReportsShares() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://video");
        ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(share).setPackage(app.getPackageName()), 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // After the activity is built, the test expects exactly one dynamic shortcut: the share
        // shortcut, in the share category and long-lived.
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<ShortcutInfo> dynamic = shortcuts.getDynamicShortcuts();
        assertEquals(1, dynamic.size());
        assertEquals(MainActivity.SHARE_SHORTCUT, dynamic.get(0).getId());
        assertEquals(Collections.singleton(MainActivity.SHARE_CATEGORY), dynamic.get(0).getCategories());
        assertTrue(dynamic.get(0).isLongLived());

        // plainStart counts the reports that a plain launch made. A non-share intent must add
        // none, and a share intent exactly one. The later cold start with the share intent must
        // add more than plainStart, hence the total above 2 * plainStart + 1. For example, with
        // plainStart 0 the total must be at least 2, and every reported id must be the share
        // shortcut.
        int plainStart = shadowOf(shortcuts).getReportedShortcutsUsed().size();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(plainStart, shadowOf(shortcuts).getReportedShortcutsUsed().size());
        activity.onNewIntent(share);
        assertEquals(plainStart + 1, shadowOf(shortcuts).getReportedShortcutsUsed().size());
        Robolectric.buildActivity(MainActivity.class, share).setup();
        List<String> used = shadowOf(shortcuts).getReportedShortcutsUsed();
        assertTrue(used.toString(), used.size() > 2 * plainStart + 1);
        assertEquals(Collections.singleton(MainActivity.SHARE_SHORTCUT), new HashSet<>(used));
    }

    @Test
    public void volumeKeysReachTheWebUiOnlyWhileItListens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // With no web listener yet, handleKey does not consume the volume key.
        assertFalse(TvboxNativePlugin.handleKey(up));

        send(activity, "7", "addListener", "{\"eventName\":\"volumeKey\"}");
        // Messages are handled in order, so waiting on this answer also means the listener is in
        // place.
        call(activity, "8", "setVolumeKeys", "{\"enabled\":true}"); // answered after the listener is added
        // A true result shows MainActivity routes the key through the plugin. The event script
        // only appears after the looper runs, as a result for callback 7.
        assertTrue(activity.dispatchKeyEvent(up));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"7\"") && js.contains("\"key\":\"up\""));
        // A volume key-up is consumed but sends no event, and a non-volume key is never consumed.
        assertTrue(TvboxNativePlugin.handleKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(TvboxNativePlugin.handleKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));

        // Turning volumeKeys off stops consumption even though the listener is still registered.
        prefs().edit().putBoolean("volumeKeys", false).commit();
        assertFalse(TvboxNativePlugin.handleKey(up));
    }

    @Test
    public void webUiTurnsTheRemoteOnAndOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service is not created here: Robolectric only records the start intent, which the
        // test reads back below.
        call(activity, "1", "startRemote", "{\"server\":\"http://tv.local:8080\",\"token\":\"secret\"}");
        assertEquals("http://tv.local:8080", prefs().getString("server", ""));
        assertEquals("secret", prefs().getString("token", ""));
        assertTrue(prefs().getBoolean("enabled", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteService.class.getName(), started.getComponent().getClassName());

        call(activity, "2", "setVolumeKeys", "{\"enabled\":false}");
        assertFalse(prefs().getBoolean("volumeKeys", true));

        // stopRemote is expected to clear enabled and to record a stop of RemoteService.
        call(activity, "3", "stopRemote", "{}");
        assertFalse(prefs().getBoolean("enabled", true));
        assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

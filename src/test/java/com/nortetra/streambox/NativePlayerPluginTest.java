package com.nortetra.streambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The web UI's calls, sent through Capacitor's bridge to the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {
    private MainActivity activity;
    private Bridge bridge;
    private WebView webView;

    @Before
    public void startApp() {
        // The device's WebView, which Robolectric does not have.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    private void send(String callbackId, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NativePlayer\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Waits for the answer that Capacitor writes back to the WebView for this callback. */
    private JSONObject answer(String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + callbackId);
    }

    private JSONObject call(String callbackId, String method, String options) throws Exception {
        send(callbackId, method, options);
        return answer(callbackId);
    }

    @Test
    public void appStartLoadsNativePlayer() {
        assertTrue(bridge.getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
    }

    @Test
    public void playStartsPlayerWithExtrasOrRejectsMissingUrl() throws Exception {
        String subtitles = "[{\"url\":\"http://tv.test/en.vtt?id=1\",\"lang\":\"en\",\"selected\":true}]";
        JSONObject played = call("play1", "play", "{\"url\":\"http://tv.test/film.mp4\",\"title\":\"Film\","
            + "\"startAt\":90000,\"subtitles\":" + subtitles + "}");
        assertTrue(played.toString(), played.getBoolean("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://tv.test/film.mp4", intent.getStringExtra(PlayerActivity.EXTRA_URL));
        assertEquals("", intent.getStringExtra(PlayerActivity.EXTRA_KIND));
        assertEquals("Film", intent.getStringExtra(PlayerActivity.EXTRA_TITLE));
        assertFalse(intent.getBooleanExtra(PlayerActivity.EXTRA_LIVE, true));
        assertEquals(90000L, intent.getLongExtra(PlayerActivity.EXTRA_START, 0));
        assertEquals(new JSONArray(subtitles).toString(), intent.getStringExtra(PlayerActivity.EXTRA_SUBS));

        JSONObject rejected = call("play2", "play", "{\"title\":\"Film\"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("url is required", rejected.getJSONObject("error").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installSourceGivesInstallerOrEmpty() throws Exception {
        assertEquals("", call("src1", "installSource", "{}").getJSONObject("data").getString("installer"));
        shadowOf(activity.getPackageManager())
            .setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending",
            call("src2", "installSource", "{}").getJSONObject("data").getString("installer"));
    }

    @Test
    public void finishedPlayerSendsClosedEvent() throws Exception {
        send("closed1", "addListener", "{\"eventName\":\"closed\"}");
        call("play1", "play", "{\"url\":\"http://127.0.0.1:9/film.mp4\",\"startAt\":5000}");
        ActivityController<PlayerActivity> player =
            Robolectric.buildActivity(PlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("closed1"));

        player.get().finish();
        player.pause().stop().destroy();
        JSONObject closed = answer("closed1").getJSONObject("data");
        assertEquals(5000, closed.getLong("position"));
        assertEquals(0, closed.getLong("duration"));
        assertFalse(closed.getBoolean("ended"));
        assertFalse(closed.getBoolean("live"));
    }
}

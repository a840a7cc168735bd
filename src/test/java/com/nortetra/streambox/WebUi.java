package com.nortetra.streambox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app through MainActivity and talks to it as the web UI does, through Capacitor's bridge. */
final class WebUi {
    final MainActivity activity;
    final WebView webView;
    private int calls;

    WebUi() {
        // The device's WebView, which Robolectric does not have.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends one NativePlayer call and returns its callback id. */
    String send(String method, String options) {
        String callbackId = method + (++calls);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"NativePlayer\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return callbackId;
    }

    /** Waits for the answer that Capacitor writes back to the WebView for this callback. */
    JSONObject answer(String callbackId) throws Exception {
        waitFor(() -> lastAnswer().contains("\"callbackId\":\"" + callbackId + "\""));
        String js = lastAnswer();
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    String lastAnswer() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    /** Calls play and returns the Intent of the screen that it starts. */
    Intent play(String options) throws Exception {
        call("play", options);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Adds a listener for the closed event and returns its callback id. */
    String listenForClosed() {
        return send("addListener", "{\"eventName\":\"closed\"}");
    }

    /** Finishes and destroys the player screen, then returns what the closed listener received. */
    JSONObject closeReport(ActivityController<PlayerActivity> screen, String listener) throws Exception {
        screen.get().finish();
        screen.pause().stop().destroy();
        return answer(listener).getJSONObject("data");
    }

    /** Runs the main looper, its clock and the player's threads until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

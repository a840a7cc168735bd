/*
 * Drives the NativePlayer plugin through WebUi, which posts bridge messages and reads the
 * JavaScript answers Capacitor writes back. The tests check that the plugin is registered, what
 * extras the play call puts on its intent, how play rejects a missing url, what installSource
 * answers, and when the closed event is sent after the player screen ends. Each test gets a new
 * app from startApp, and answers are matched to calls by callback id. Started activities are taken
 * from Robolectric's queue, so each check consumes the intent it inspects.
 */
package com.nortetra.streambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The web UI's calls, sent through Capacitor's bridge to the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {
    private WebUi web;

    @Before
    public void startApp() {
        web = new WebUi();
    }

    @Test
    public void appStartLoadsNativePlayer() {
        // The plugin is looked up by the name NativePlayer, the same pluginId WebUi sends, so this
        // shows the registration in MainActivity took effect.
        assertTrue(web.activity.getBridge().getPlugin("NativePlayer").getInstance() instanceof NativePlayerPlugin);
    }

    @Test
    public void playStartsPlayerWithExtrasOrRejectsMissingUrl() throws Exception {
        // The subtitle list goes over as raw JSON, and the intent must carry it as a serialized
        // string.
        String subtitles = "[{\"url\":\"http://tv.test/en.vtt?id=1\",\"lang\":\"en\",\"selected\":true}]";
        JSONObject played = web.call("play", "{\"url\":\"http://tv.test/film.mp4\",\"title\":\"Film\","
            + "\"startAt\":90000,\"subtitles\":" + subtitles + "}");
        assertTrue(played.toString(), played.getBoolean("success"));
        Intent intent = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://tv.test/film.mp4", intent.getStringExtra(PlayerActivity.EXTRA_URL));
        // No kind was given, so the extra is present but empty rather than absent.
        assertEquals("", intent.getStringExtra(PlayerActivity.EXTRA_KIND));
        assertEquals("Film", intent.getStringExtra(PlayerActivity.EXTRA_TITLE));
        // The default of true makes this check fail if the extra is missing, so live must be set
        // to false explicitly.
        assertFalse(intent.getBooleanExtra(PlayerActivity.EXTRA_LIVE, true));
        // startAt passes through as a long extra: 90000 stays 90000.
        assertEquals(90000L, intent.getLongExtra(PlayerActivity.EXTRA_START, 0));
        // JSONArray re-serializes the list (escaping slashes, for instance), so the expected text
        // goes through the same serializer before comparing.
        assertEquals(new JSONArray(subtitles).toString(), intent.getStringExtra(PlayerActivity.EXTRA_SUBS));

        // Without url, the bridge answer has success false and an error object that holds the
        // message.
        JSONObject rejected = web.call("play", "{\"title\":\"Film\"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("url is required", rejected.getJSONObject("error").getString("message"));
        // The first play's intent was already taken off the queue, so null means the rejected call
        // started nothing.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }

    @Test
    public void installSourceGivesInstallerOrEmpty() throws Exception {
        // Before any install source is set, the answer holds an empty installer string; getString
        // would throw if the field were missing.
        assertEquals("", web.call("installSource", "{}").getJSONObject("data").getString("installer"));
        // Sets both the initiating and the installing package for this app in the shadow package
        // manager.
        shadowOf(web.activity.getPackageManager())
            .setInstallSourceInfo(web.activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending",
            web.call("installSource", "{}").getJSONObject("data").getString("installer"));
    }

    @Test
    public void finishedPlayerSendsClosedEvent() throws Exception {
        // The listener is added first so the closed event has a callback id to be delivered under.
        String listener = web.listenForClosed();
        // Nothing serves this address in the test, so the media never loads; that is why duration
        // comes back as 0 and position stays at startAt.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
            web.play("{\"url\":\"http://127.0.0.1:9/film.mp4\",\"startAt\":5000}")).setup();

        // Recreating destroys the screen without finishing it; idling lets any posted event go
        // out, and the check shows no closed event was sent.
        player.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.lastAnswer().contains(listener));

        // Only finishing and then destroying sends the event: position is 5000 because playback
        // never advanced past startAt.
        JSONObject closed = web.closeReport(player, listener);
        assertEquals(5000, closed.getLong("position"));
        assertEquals(0, closed.getLong("duration"));
        assertFalse(closed.getBoolean("ended"));
        assertFalse(closed.getBoolean("live"));
    }
}

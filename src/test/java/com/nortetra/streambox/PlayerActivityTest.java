/*
 * Runs PlayerActivity against a local HttpServer on a free port. The server serves in-memory
 * bodies by path, records each request's path and User-Agent, and can hold every request on a
 * latch. Each screen is built from the Intent that a real play call through WebUi produces, so its
 * extras come from the plugin. pausedAfter fixes the needed order: hold the server, run a
 * lifecycle step, pause before any data arrives, then release and drive the loopers until the
 * player is ready, which keeps positions steady for the asserts. The tests cover the start
 * position and resume, subtitle timing shifts, a retry as HLS, live-mode limits and the ways the
 * screen closes.
 */
package com.nortetra.streambox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** PlayerActivity as play opens it, fetching content that the test serves on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Every media request the player makes must end with this user agent; the check matches it as
     * an exact suffix of each recorded request.
     */
    private static final String STB_UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 "
        + "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";

    /**
     * Bodies keyed by request path, with the query excluded. A missing path gets 404 with no body.
     * The map is concurrent because server threads read it while tests add entries.
     */
    private final Map<String, byte[]> content = new ConcurrentHashMap<>();
    /** Each request as "path user-agent". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** Requests wait here while a test holds them back. */
    private volatile CountDownLatch held = new CountDownLatch(0);
    private HttpServer server;
    private WebUi web;

    @Before
    public void start() throws Exception {
        // Port 0 asks the system for a free port; url() reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request blocks until the current latch is released or 10 seconds pass; the
                // await result is not checked, so a timed-out hold still answers.
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on to serve the request.
                Thread.currentThread().interrupt();
            }
            String path = exchange.getRequestURI().getPath();
            // The request is recorded after the hold, and the path drops the query, so
            // /en.vtt?id=1 is logged as /en.vtt.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = content.get(path);
            // A length of -1 tells HttpServer there is no body; a 200 sends the exact length, for
            // example 44 bytes for wav(0).
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        web = new WebUi();
        // Sixty seconds of audio, so seeks to 20000 and 35000 ms fall inside the file.
        content.put("/film.wav", wav(60));
    }

    @After
    public void stop() {
        // Releases any request still held so server threads are not left waiting when the server
        // stops.
        held.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A mono 16-bit PCM WAV of silence, 16000 bytes a second after a 44-byte header. */
    private static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each gives 16000 bytes a second, so 60 seconds is
        // 960000 bytes.
        int size = seconds * 16000;
        // The RIFF size is the file length minus 8: 44 + size - 8 = 36 + size. Then come the fmt
        // chunk length 16, format 1 (PCM), 1 channel, 8000 Hz, a byte rate of 16000, a block align
        // of 2 and 16 bits per sample.
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size).array();
    }

    /** The screen that play opens with these options, not started yet. */
    private ActivityController<PlayerActivity> open(String options) throws Exception {
        return Robolectric.buildActivity(PlayerActivity.class, web.play(options));
    }

    private static ViewGroup root(PlayerActivity screen) {
        // The content frame's first child is the screen's root; its child 0 is the PlayerView and
        // child 1, when present, the subtitle bar.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static PlayerView view(PlayerActivity screen) {
        return (PlayerView) root(screen).getChildAt(0);
    }

    /**
     * Runs a step that starts the screen's player while the server holds its requests, pauses it as
     * a viewer would (under Robolectric audio plays as fast as it loads), then lets it load.
     */
    private Player pausedAfter(Runnable step, ActivityController<PlayerActivity> screen) {
        // A new latch makes new requests wait; the field is volatile so server threads see the
        // swap.
        held = new CountDownLatch(1);
        step.run();
        Player player = view(screen.get()).getPlayer();
        // Pausing before any data arrives keeps the position where loading began.
        player.pause();
        held.countDown();
        // Loading can finish only after the release; waitFor also runs the main looper so the
        // player's callbacks are delivered.
        WebUi.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        return player;
    }

    @Test
    public void playbackStartsAtStartAtAndResumesAfterStop() throws Exception {
        ActivityController<PlayerActivity> screen =
            open("{\"url\":\"" + url("/film.wav") + "\",\"title\":\"Film\",\"startAt\":20000}");
        Player player = pausedAfter(screen::setup, screen);
        // The position equals startAt because the player was paused before loading.
        assertEquals(20000, player.getCurrentPosition());
        assertTrue(requests.toString(), requests.stream().allMatch(r -> r.endsWith(" " + STB_UA)));
        // The title is shown as a toast when the screen opens.
        assertEquals("Film", ShadowToast.getTextOfLatestToast());

        player.seekTo(35000);
        screen.stop();
        // After stop and start, the player resumes at the position it had at stop, 35000, not at
        // startAt.
        assertEquals(35000, pausedAfter(screen::start, screen).getCurrentPosition());

        ActivityController<PlayerActivity> live =
            open("{\"url\":\"" + url("/film.wav") + "\",\"live\":true,\"startAt\":20000}");
        // With live set, startAt is ignored and playback begins at 0.
        assertEquals(0, pausedAfter(live::setup, live).getCurrentPosition());
    }

    @Test
    public void subtitleTimingShiftsTrackUrls() throws Exception {
        // A minimal WebVTT body so the subtitle request succeeds; the server ignores the query.
        content.put("/en.vtt", "WEBVTT\n".getBytes(StandardCharsets.UTF_8));
        String film = "{\"url\":\"" + url("/film.wav") + "\",\"startAt\":20000,\"subtitles\":[{\"url\":\""
            + url("/en.vtt?id=1") + "\",\"lang\":\"en\",\"label\":\"English\",\"selected\":true}]";
        ActivityController<PlayerActivity> screen = open(film + "}");
        Player player = pausedAfter(screen::setup, screen);
        // The lang of the selected track becomes the preferred text language.
        assertEquals(List.of("en"), player.getTrackSelectionParameters().preferredTextLanguages);
        ViewGroup bar = (ViewGroup) root(screen.get()).getChildAt(1);
        // Bar children as used here: 1 lowers the offset, 2 shows it, 3 raises it, each click by
        // 0.5 s.
        TextView label = (TextView) bar.getChildAt(2);
        assertEquals("+0.0 s", label.getText().toString());

        // One raise adds 0.5 s, and the track URL gains shift=0.5 after its existing query, while
        // the position and the paused state are kept.
        bar.getChildAt(3).performClick();
        assertEquals("+0.5 s", label.getText().toString());
        MediaItem.SubtitleConfiguration track =
            player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0);
        assertEquals(url("/en.vtt?id=1&shift=0.5"), track.uri.toString());
        assertEquals(20000, player.getCurrentPosition());
        assertFalse(player.getPlayWhenReady());

        // Lowering back to zero restores the original URL with no shift parameter.
        bar.getChildAt(1).performClick();
        assertEquals("+0.0 s", label.getText().toString());
        assertEquals(url("/en.vtt?id=1"),
            player.getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).uri.toString());

        // A live film gets no subtitle bar, so the root holds only the player view.
        assertEquals(1, root(open(film + ",\"live\":true}").setup().get()).getChildCount());
        // The same intent, but with a subtitle extra that cannot be parsed; it likewise leaves the
        // screen without a bar.
        Intent malformed = web.play(film + "}").putExtra(PlayerActivity.EXTRA_SUBS, "[{");
        assertEquals(1, root(Robolectric.buildActivity(PlayerActivity.class, malformed).setup().get()).getChildCount());
    }

    @Test
    public void unparsableStreamIsRetriedOnceAsHlsThenShowsError() throws Exception {
        // A playlist served at a path with no extension; its one segment is not in content, so
        // fetching it gets 404.
        content.put("/show", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n"
            .getBytes(StandardCharsets.UTF_8));
        ActivityController<PlayerActivity> screen = open("{\"url\":\"" + url("/show") + "\"}").setup();
        // String.valueOf handles a null toast text before any toast has been shown.
        WebUi.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback error"));

        // Two fetches of /show, the first attempt and the retry as HLS; the segment request shows
        // the retry parsed the playlist.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/show ")).count());
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/seg.ts ")));
        // The current item carries the HLS MIME type set for the retry.
        assertEquals(MimeTypes.APPLICATION_M3U8,
            view(screen.get()).getPlayer().getCurrentMediaItem().localConfiguration.mimeType);
        // The segment's 404 surfaces as a bad HTTP status error, shown by its code name in a
        // toast, and the screen stays open.
        assertEquals("Playback error: ERROR_CODE_IO_BAD_HTTP_STATUS", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void liveHidesSeekingAndReportsPositionZero() throws Exception {
        String listener = web.listenForClosed();
        ActivityController<PlayerActivity> screen = open("{\"url\":\"" + url("/film.wav") + "\",\"live\":true}");
        Player player = pausedAfter(screen::setup, screen);
        PlayerView view = view(screen.get());
        // In live mode the rewind, fast-forward, previous and next buttons and the progress bar
        // are all hidden.
        for (int id : new int[] {R.id.exo_rew_with_amount, R.id.exo_ffwd_with_amount, R.id.exo_prev, R.id.exo_next, R.id.exo_progress}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD}) {
            // Each seek key is consumed, since dispatch returns true, and the position stays 0.
            assertTrue(screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertEquals(0, player.getCurrentPosition());

        JSONObject closed = web.closeReport(screen, listener);
        // A live screen reports position 0 on close.
        assertEquals(0, closed.getLong("position"));
        assertTrue(closed.getBoolean("live"));
    }

    @Test
    public void remoteFocusGlowBackAndEndClose() throws Exception {
        String listener = web.listenForClosed();
        ActivityController<PlayerActivity> screen = open("{\"url\":\"" + url("/film.wav") + "\"}");
        pausedAfter(screen::setup, screen);
        PlayerView view = view(screen.get());
        // The play/pause button gets a state-list background, while the progress bar does not.
        assertTrue(view.findViewById(R.id.exo_play_pause).getBackground() instanceof StateListDrawable);
        assertFalse(view.findViewById(R.id.exo_progress).getBackground() instanceof StateListDrawable);
        // A back press sent as down then up finishes the screen.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.get().isFinishing());

        // A WAV with an empty data chunk, only the 44-byte header, ends at once, so the screen
        // finishes by itself and the close report says ended.
        content.put("/empty.wav", wav(0));
        ActivityController<PlayerActivity> empty = open("{\"url\":\"" + url("/empty.wav") + "\"}").setup();
        WebUi.waitFor(() -> empty.get().isFinishing());
        JSONObject closed = web.closeReport(empty, listener);
        assertTrue(closed.getBoolean("ended"));
        assertFalse(closed.getBoolean("live"));
    }
}

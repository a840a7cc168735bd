/*
 * Plays one stream full screen with Media3 ExoPlayer, configured from the intent extras set by
 * NativePlayerPlugin.play. The player is built in onStart and released in onStop. releasePlayer
 * stores the VOD position and duration, so a restart resumes there and onDestroy can report them
 * through reportClosed when the activity finishes. Errors drive recovery: falling behind the live
 * window rejoins the live edge, an unparseable container retries once as HLS, and any other error
 * shows a toast. For VOD with subtitles, an overlay shifts subtitle timing by rebuilding the media
 * item at the current position.
 */
package com.nortetra.streambox;

import android.app.ActivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fullscreen Android TV player.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * These keys must match the ones NativePlayerPlugin.play writes.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_START = "startAt";
    public static final String EXTRA_SUBS = "subtitles";

    // User agent of a MAG200 set-top box.
    private static final String STB_UA = "Mozilla/5.0 (QtEmbedded; U; Linux; C) "
        + "AppleWebKit/533.3 (KHTML, like Gecko) MAG200 "
        + "stbapp ver: 2 rev: 250 Safari/533.3";

    /**
     * Null whenever the activity is stopped; startPlayer and releasePlayer treat null as "no
     * player".
     */
    private ExoPlayer player;
    private PlayerView view;
    private String url;
    private String kind;
    private String title;
    private String subtitles;
    private boolean live;
    /**
     * Keeps the HLS fallback in handleError to at most one attempt per activity.
     */
    private boolean triedHls;
    /**
     * Set only when VOD playback reaches STATE_ENDED, and passed on in the close report.
     */
    private boolean ended;
    /**
     * Subtitle offset in seconds, kept to one decimal by shiftSubtitles and added to each subtitle
     * URL when nonzero.
     */
    private double subShift;
    private LinearLayout subBar;
    private TextView subLabel;
    /**
     * C.TIME_UNSET means start at the default position; any other value is the VOD position in
     * milliseconds to resume at.
     */
    private long resumePositionMs = C.TIME_UNSET;
    /**
     * Keeps the last known duration so it can still be reported after the player is released.
     */
    private long lastDurationMs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra(EXTRA_URL);
        kind = getIntent().getStringExtra(EXTRA_KIND);
        title = getIntent().getStringExtra(EXTRA_TITLE);
        live = getIntent().getBooleanExtra(EXTRA_LIVE, false);
        long startAt = getIntent().getLongExtra(EXTRA_START, 0);
        subtitles = getIntent().getStringExtra(EXTRA_SUBS);
        // Live streams ignore the start offset and always join at the default live position.
        if (!live && startAt > 0) {
            resumePositionMs = startAt;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view = new PlayerView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        view.setShowSubtitleButton(true);
        // Keeps the last frame on screen when the player is reset, such as when releasePlayer and
        // startPlayer replace it.
        view.setKeepContentOnPlayerReset(true);
        setupLiveControls();

        FrameLayout root = new FrameLayout(this);
        root.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Timing controls are added only for VOD with at least one parseable subtitle track.
        if (!live && hasSubtitles()) {
            addSubtitleTiming(root);
        }

        setContentView(root);
        // Posted so it runs after the hierarchy is attached; the walk happens once, so views added
        // later get no glow.
        root.post(() -> addFocusGlow(root));
        hideSystemBars();

        if (title != null && !title.isEmpty()) {
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start builds a fresh player. Paired with onStop, this makes a return to the
        // activity resume at resumePositionMs.
        startPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing on stop records the VOD position before the player is dropped.
        releasePlayer();
    }

    /** Reports the final position only when the activity is finishing. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A destroy that is not finishing, such as a configuration change, sends no report.
        if (isFinishing()) {
            NativePlayerPlugin.reportClosed(
                // An unset position is reported as 0.
                resumePositionMs == C.TIME_UNSET ? 0 : resumePositionMs,
                lastDurationMs,
                ended,
                live
            );
        }
    }

    private void startPlayer() {
        // Guards against a double start and a missing URL; without a URL no player is built.
        if (player != null || url == null) {
            return;
        }

        // Requests use the set-top-box user agent and follow redirects between http and https.
        // They give up after 15 s connecting or 20 s without data.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(STB_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(20000);

        // Each time a live stream rebuffers, the target live offset grows by 2 s, trading latency
        // for fewer stalls.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this)
                .setDataSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl())
            .setLivePlaybackSpeedControl(new DefaultLivePlaybackSpeedControl.Builder()
                .setTargetLiveOffsetIncrementOnRebufferMs(2000)
                .build())
            .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                handleError(error);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Only VOD closes the screen on end; ended is set first so onDestroy reports it.
                if (state == Player.STATE_ENDED && !live) {
                    ended = true;
                    finish();
                }
            }
        });

        // Null means no language has been picked in the player yet, so the track flagged selected
        // decides.
        MediaItem.Builder item = buildItem(null);
        view.setPlayer(player);
        // Example: a startAt of 90000 opens VOD at 1:30. If the activity stops at 5:00,
        // releasePlayer overwrites the field and the next onStart resumes at 5:00.
        if (!live && resumePositionMs != C.TIME_UNSET) {
            player.setMediaItem(item.build(), resumePositionMs);
        } else {
            player.setMediaItem(item.build());
        }
        player.setPlayWhenReady(true);
        player.prepare();
        // Focus goes to the player view so D-pad keys reach its controller at once.
        view.requestFocus();
    }

    private DefaultLoadControl loadControl() {
        // VOD buffers up to 2 min unless the device is low on RAM; live and
        // low-RAM VOD are capped at 50 s.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean lowRam = am != null && am.isLowRamDevice();
        // Example: VOD on a normal device buffers 30 to 120 s, and on a low-RAM device 30 to 50 s;
        // live buffers 15 to 50 s.
        int maxBuffer = live || lowRam ? 50_000 : 120_000;
        // Live starts with a smaller minimum buffer than VOD.
        int minBuffer = live ? 15_000 : 30_000;
        // Playback starts after 2.5 s of media is buffered and resumes after a rebuffer once 8 s
        // is buffered.
        return new DefaultLoadControl.Builder()
            .setBufferDurationsMs(minBuffer, maxBuffer, 2_500, 8_000)
            .build();
    }

    /**
     * Adds a focus highlight to the D-pad focusable, clickable controls.
     */
    private void addFocusGlow(View node) {
        // Nothing inside the time bar gets a glow, including the bar itself.
        if (node instanceof DefaultTimeBar) {
            return;
        }
        // Children are handled before the node itself, so one call covers the whole tree.
        if (node instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) node;
            for (int i = 0; i < group.getChildCount(); i++) {
                addFocusGlow(group.getChildAt(i));
            }
        }
        // The PlayerView itself is excluded, so focus on the video surface is never outlined.
        if (node == view || !node.isFocusable() || !node.isClickable()) {
            return;
        }

        // Buttons get a rounded rectangle and other controls an oval, with a translucent cyan fill
        // and a 3 dp cyan border.
        GradientDrawable glow = new GradientDrawable();
        glow.setShape(node instanceof Button
            ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        glow.setCornerRadius(dp(10));
        glow.setColor(0x4422D3EE);
        glow.setStroke(dp(3), 0xFF22D3EE);

        StateListDrawable state = new StateListDrawable();
        state.addState(new int[] { android.R.attr.state_focused }, glow);
        // The old background becomes the unfocused state, so a control looks unchanged until it
        // takes focus.
        state.addState(new int[] {}, node.getBackground() != null
            ? node.getBackground() : new ColorDrawable(Color.TRANSPARENT));
        node.setBackground(state);

        // Any existing focus listener is chained rather than replaced, so its behaviour still
        // runs.
        View.OnFocusChangeListener previous = node.getOnFocusChangeListener();
        node.setOnFocusChangeListener((v, has) -> {
            if (previous != null) {
                previous.onFocusChange(v, has);
            }
            // A focused control scales to 118% over 120 ms and rises 8 dp.
            v.animate().scaleX(has ? 1.18f : 1f).scaleY(has ? 1.18f : 1f)
                .setDuration(120).start();
            v.setElevation(has ? dp(8) : 0);
        });
    }

    private void setupLiveControls() {
        if (live) {
            view.setShowRewindButton(false);
            view.setShowFastForwardButton(false);
            view.setShowPreviousButton(false);
            view.setShowNextButton(false);
            // Live has no timeline to scrub, so the progress bar is hidden; the null check covers
            // a controller layout without that id.
            View scrubber = view.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (scrubber != null) {
                scrubber.setVisibility(View.GONE);
            }
        }
    }

    private MediaItem.Builder buildItem(String selectedLanguage) {
        MediaItem.Builder builder = new MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
        // Only kind "hls" forces the HLS MIME type; otherwise the media source factory infers the
        // format from the URL.
        if ("hls".equals(kind)) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        addSubtitles(builder, selectedLanguage);
        return builder;
    }

    private boolean hasSubtitles() {
        // Malformed JSON counts as no subtitles instead of failing onCreate.
        try { return subtitles != null && new JSONArray(subtitles).length() > 0; }
        catch (Exception e) { return false; }
    }

    private void addSubtitleTiming(FrameLayout root) {
        subBar = new LinearLayout(this);
        subBar.setOrientation(LinearLayout.HORIZONTAL);
        subBar.setGravity(Gravity.CENTER_VERTICAL);
        subBar.setBackgroundColor(0xB3000000);
        int pad = dp(6);
        subBar.setPadding(pad * 2, pad, pad * 2, pad);

        TextView name = new TextView(this);
        name.setText("Subtitles");
        name.setTextColor(Color.WHITE);
        subBar.addView(name);
        subBar.addView(timingButton("− 0.5 s", -0.5));
        subLabel = new TextView(this);
        subLabel.setTextColor(Color.WHITE);
        subLabel.setPadding(pad, 0, pad, 0);
        subBar.addView(subLabel);
        subBar.addView(timingButton("+ 0.5 s", 0.5));
        updateTimingLabel();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END
        );
        lp.setMargins(0, dp(16), dp(16), 0);
        root.addView(subBar, lp);
        // Starts hidden, then follows the controller, because the listener passes the controller's
        // visibility value straight to setVisibility.
        subBar.setVisibility(View.GONE);
        view.setControllerVisibilityListener(
            (PlayerView.ControllerVisibilityListener) subBar::setVisibility
        );
    }

    private Button timingButton(String text, double delta) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(v -> shiftSubtitles(delta));
        return b;
    }

    private void updateTimingLabel() {
        // Example: a shift of -1.5 shows "-1.5 s", and zero shows "+0.0 s".
        subLabel.setText(String.format(Locale.US, "%+.1f s", subShift));
    }

    private void shiftSubtitles(double delta) {
        // Rounded to tenths so the stored, shown and URL values stay short decimals; for example,
        // 0.5 + 0.5 gives 1.0.
        subShift = Math.round((subShift + delta) * 10d) / 10d;
        updateTimingLabel();
        // Without a player the shift is only stored, and the next startPlayer applies it through
        // buildItem.
        if (player == null) {
            return;
        }
        // Language, position and play state are captured before the media item is replaced with
        // one whose subtitle URLs carry the new shift, then restored.
        String language = selectedTextLanguage();
        long position = player.getCurrentPosition();
        boolean wasPlaying = player.getPlayWhenReady();
        player.setMediaItem(buildItem(language).build(), position);
        player.prepare();
        player.setPlayWhenReady(wasPlaying);
        // Showing the controller keeps the timing bar visible for the next press.
        view.showController();
    }

    private String selectedTextLanguage() {
        // Returns the language of the first selected track in a selected text group. It returns
        // null when no text track is selected or that track's format has no language.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT || !group.isSelected()) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i).language;
                }
            }
        }
        return null;
    }

    private int dp(int value) {
        // Converts dp to pixels; 16 dp on a screen of density 2.0 gives 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void addSubtitles(MediaItem.Builder builder, String selectedLanguage) {
        if (subtitles == null || subtitles.isEmpty()) {
            return;
        }

        List<MediaItem.SubtitleConfiguration> configs = new ArrayList<>();
        String defaultLanguage = null;
        try {
            JSONArray tracks = new JSONArray(subtitles);
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // If several tracks are marked selected, each gets the default flag, but the last
                // one's language becomes the preferred language.
                int flags = track.optBoolean("selected") ? C.SELECTION_FLAG_DEFAULT : 0;
                if (flags != 0) {
                    defaultLanguage = track.optString("lang");
                }

                // At zero shift the URL is used as given; a 1.5 s shift appends "&shift=1.5".
                String trackUrl = track.getString("url")
                    + (subShift != 0 ? "&shift=" + subShift : "");
                configs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(trackUrl))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(track.optString("lang"))
                    .setLabel(track.optString("label"))
                    .setSelectionFlags(flags)
                    .build());
            }
        } catch (Exception e) {
            // One malformed track drops every subtitle for this item, because the builder is left
            // without subtitle configurations.
            return;
        }

        builder.setSubtitleConfigurations(configs);
        // The language chosen in the player wins over the track marked as selected.
        String preferred = selectedLanguage != null ? selectedLanguage : defaultLanguage;
        if (preferred != null) {
            // The preference is written to the player directly, so addSubtitles must only run
            // while player is non-null. startPlayer calls buildItem after building the player, and
            // shiftSubtitles calls it after a null check.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon().setPreferredTextLanguage(preferred).build());
        }
    }

    private void handleError(PlaybackException error) {
        if (player == null) return;
        // Falling behind the live window rejoins at the default live position and prepares again,
        // with no message shown.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // A container the extractors can't parse gets one retry as HLS with a fresh player.
        // releasePlayer saves the VOD position first, so the retry resumes there.
        if (!triedHls && !"hls".equals(kind)
            && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
            triedHls = true;
            kind = "hls";
            releasePlayer();
            startPlayer();
            return;
        }
        String message = "Playback error: " + error.getErrorCodeName();
        // Decoder failures get a plain-language message; other errors show the Media3 error code
        // name. The screen stays open after the toast.
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            message = "This device can't decode this stream's video format";
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        // Live keeps no position, so live reports position 0 and duration 0.
        if (!live) {
            resumePositionMs = player.getCurrentPosition();
            long duration = player.getDuration();
            // An unknown duration leaves the previous value, so the report keeps the last known
            // length.
            if (duration != C.TIME_UNSET) {
                lastDurationMs = duration;
            }
        }
        // The view is detached before release so it never refers to a released player.
        view.setPlayer(null);
        player.release();
        player = null;
    }

    private void hideSystemBars() {
        // Draws edge to edge and hides the status and navigation bars; a swipe shows them briefly.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();

        // Seeking is meaningless for live TV; fast-forward, rewind and skip
        // keys are swallowed while live.
        if (live && (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
            || code == KeyEvent.KEYCODE_MEDIA_REWIND
            || code == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
            || code == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD)) {
            return true;
        }

        // Back skips the player view and reaches the activity, which finishes and so sends the
        // close report; other keys go to the player view first.
        if (code != KeyEvent.KEYCODE_BACK && view != null
            && view.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}

/*
 * Connects the web UI to the native player. play checks the url and starts PlayerActivity, passing
 * the call's options as intent extras. installSource resolves the name of the installing package.
 * reportClosed lets the activity send a "closed" event with its final position. The plugin stores
 * itself in a static field set in load, so reportClosed does nothing until the plugin has loaded.
 */
package com.nortetra.streambox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens streams in a fullscreen ExoPlayer screen and reports the closing
 * position back to the web UI.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {
    /**
     * Static handle used by reportClosed, which PlayerActivity calls without a plugin reference;
     * it holds the most recently loaded plugin.
     */
    private static NativePlayerPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    static void reportClosed(long position, long duration, boolean ended, boolean live) {
        // With no loaded plugin the close report is dropped rather than thrown.
        if (instance == null) {
            return;
        }

        JSObject detail = new JSObject();
        detail.put("position", position);
        detail.put("duration", duration);
        detail.put("ended", ended);
        detail.put("live", live);
        instance.notifyListeners("closed", detail);
    }

    @PluginMethod
    public void installSource(PluginCall call) {
        String installer = null;
        try {
            PackageManager packageManager = getContext().getPackageManager();
            String packageName = getContext().getPackageName();
            // Android R and later expose the installer through getInstallSourceInfo; older
            // versions use getInstallerPackageName.
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
                : packageManager.getInstallerPackageName(packageName);
        } catch (Exception ignored) {
            // Treat an unreadable installer source as undeclared.
        }

        JSObject result = new JSObject();
        // A null installer, whether unrecorded or unreadable, resolves as an empty string, so the
        // web side always receives a string.
        result.put("installer", installer == null ? "" : installer);
        call.resolve(result);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class)
            .putExtra(PlayerActivity.EXTRA_URL, url)
            .putExtra(PlayerActivity.EXTRA_KIND, call.getString("kind", ""))
            .putExtra(PlayerActivity.EXTRA_TITLE, call.getString("title", ""))
            .putExtra(PlayerActivity.EXTRA_LIVE, call.getBoolean("live", false))
            .putExtra(PlayerActivity.EXTRA_START, call.getDouble("startAt", 0d).longValue())
            .putExtra(PlayerActivity.EXTRA_SUBS, call.getArray("subtitles", new JSArray()).toString());

        getActivity().startActivity(intent);
        // Resolves once the activity is started; how playback ended arrives later through the
        // "closed" event.
        call.resolve();
    }
}

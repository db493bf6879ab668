// Stand-in for the Godot engine (org.godotengine.godot), which is not rebuilt here: see README.
// It runs no game: it reads its host's command line, creates and calls the Android plugins named
// in the manifest, follows the host's lifecycle and applies the window modes.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
    public enum RunStatus { INITIALIZED, STARTED }

    private static final String TAG = "Godot";
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final GodotActivity host;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    private List<String> commandLine = Collections.emptyList();
    private volatile RunStatus runStatus = RunStatus.INITIALIZED;
    private boolean started;
    // This engine's window settings: a full-screen game drawn edge to edge.
    private boolean immersive = true;
    private boolean edgeToEdge = true;

    Godot(GodotActivity host) { this.host = host; }

    public Context getContext() { return host; }

    public Activity getActivity() { return host; }

    public RunStatus getRunStatus() { return runStatus; }

    /** This engine draws no splash of its own. */
    public boolean getDisableGodotSplash() { return true; }

    /** The registered plugin of that name, as a script's Engine.get_singleton(name) gives it. */
    public GodotPlugin getPlugin(String name) { return plugins.get(name); }

    /** The command line the engine started with. */
    public List<String> getCommandLine() { return commandLine; }

    /** Engine start: reads the host's command line once and creates the manifest's plugins. */
    void start() {
        started = true;
        commandLine = host.getCommandLine();
        try {
            Bundle meta = host.getPackageManager().getApplicationInfo(
                    host.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta == null) return;
            for (String key : meta.keySet()) {
                if (!key.startsWith(PLUGIN_PREFIX)) continue;
                GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                plugins.put(plugin.getPluginName(), plugin);
            }
        } catch (Exception e) {
            // A single failing plugin here ends the registration of every later one, while Godot's
            // plugin registry catches failures plugin by plugin and carries on.
            Log.e(TAG, "plugin registration failed", e);
        }
    }

    void onResume() {
        if (!started) return;
        for (GodotPlugin p : plugins.values()) p.onMainResume();
        if (runStatus != RunStatus.STARTED) {
            runStatus = RunStatus.STARTED;
            // Here the host hears of the main loop on the first resume after start. In Godot, the
            // engine makes this call once its own main loop is running, not on a lifecycle event.
            host.onGodotMainLoopStarted();
        }
    }

    void onPause() {
        for (GodotPlugin p : plugins.values()) p.onMainPause();
    }

    void onDestroy() {
        for (GodotPlugin p : plugins.values()) p.onMainDestroy();
    }

    public boolean isInImmersiveMode() { return immersive; }

    public boolean isInEdgeToEdgeMode() { return edgeToEdge; }

    /** Hides the system bars (shown again by a swipe) or shows them. */
    public void enableImmersiveMode(boolean enabled, boolean override) {
        if (enabled == immersive && !override) return;
        immersive = enabled;
        WindowInsetsControllerCompat bars = bars();
        if (enabled) {
            bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            bars.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            bars.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /** Draws behind the system bars, or fits the content between them. */
    public void enableEdgeToEdge(boolean enabled, boolean override) {
        if (enabled == edgeToEdge && !override) return;
        edgeToEdge = enabled;
        WindowCompat.setDecorFitsSystemWindows(host.getWindow(), !enabled);
    }

    /** Light bar icons over the game's dark screen. */
    public void setSystemBarsAppearance() {
        WindowInsetsControllerCompat bars = bars();
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);
    }

    private WindowInsetsControllerCompat bars() {
        Window window = host.getWindow();
        return WindowCompat.getInsetsController(window, window.getDecorView());
    }
}

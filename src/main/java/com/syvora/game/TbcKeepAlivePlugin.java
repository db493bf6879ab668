package com.syvora.game;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot-side control for the keep-alive foreground service.
 *
 * <p>When armed, the session foreground service is started while the app is
 * paused so the app PROCESS keeps running while the client is backgrounded,
 * and stopped again on resume.</p>
 *
 * <p>GDScript: {@code Engine.has_singleton("TbcKeepAlive") ->
 * Engine.get_singleton("TbcKeepAlive").arm(active, title, text)}.</p>
 */
public class TbcKeepAlivePlugin extends GodotPlugin {

    private static final String TAG = "TbcKeepAlive";
    private static final String PREFS = "tbc_keep_alive";
    private static final String ASKED_NOTIFICATIONS = "asked_notifications";
    private static final int REQUEST_NOTIFICATIONS = 7302;

    /**
     * Volatile because arm writes these from the Godot caller's thread, while the lifecycle
     * callbacks read them on the host thread.
     */
    private volatile boolean armed = false;
    private volatile String title = "TheBattle";
    private volatile String text = "";

    public TbcKeepAlivePlugin(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "TbcKeepAlive";
    }

    /** Arm/disarm the while-backgrounded service for the running session. */
    @UsedByGodot
    public void arm(boolean active, String notificationTitle, String notificationText) {
        armed = active;
        // A null or empty title keeps the previous one, while an empty text does replace the
        // previous text.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            title = notificationTitle;
        }
        if (notificationText != null) {
            text = notificationText;
        }
        Log.i(TAG, "armed=" + active);
        // New title or text reaches the notification only on the next start, because startService
        // skips a service that is already up.
        if (active) {
            runOnHostThread(this::askNotificationsOnce);
        } else {
            // Disarming stops the service at once, even while the app is paused.
            runOnHostThread(this::stopService);
        }
    }

    /** Whether the foreground service is currently up (diagnostics). */
    @UsedByGodot
    public boolean isRunning() {
        return TbcKeepAliveService.foreground;
    }

    /**
     * Coarse network class: "wifi" (active network not metered), "metered"
     * (active network metered) or "unknown" (no active network or no activity).
     */
    @UsedByGodot
    public String networkType() {
        try {
            Activity activity = getActivity();
            if (activity == null) return "unknown";
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) return "unknown";
            // Any unmetered active network, not only Wi-Fi, reports "wifi".
            return cm.isActiveNetworkMetered() ? "metered" : "wifi";
        } catch (Exception e) {
            Log.w(TAG, "networkType", e);
            return "unknown";
        }
    }

    @Override
    public void onMainPause() {
        if (armed) {
            startService();
        }
    }

    @Override
    public void onMainResume() {
        // Resume always stops, armed or not, so the service runs only while the app is away.
        stopService();
    }

    @Override
    public void onMainDestroy() {
        stopService();
    }

    private void startService() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // Mark the session wanted. If the app resumes before the service is
        // up, stopService clears this flag and the service stops itself once
        // it comes up.
        TbcKeepAliveService.wanted = true;
        // wanted is set before this check so a running service stays wanted. No new intent is
        // sent, so its notification keeps the old title and text.
        if (TbcKeepAliveService.foreground) {
            return;
        }
        Intent intent = new Intent(ctx, TbcKeepAliveService.class);
        intent.putExtra(TbcKeepAliveService.EXTRA_TITLE, title);
        intent.putExtra(TbcKeepAliveService.EXTRA_TEXT, text);
        try {
            // On API 31+ a start from the background can be refused with an IllegalStateException
            // subclass, caught below.
            ctx.startForegroundService(intent);
            Log.i(TAG, "foreground service starting");
        } catch (RuntimeException e) {
            // Start refused: the game continues without keep-alive.
            TbcKeepAliveService.wanted = false;
            Log.w(TAG, "foreground service not started: " + e);
        }
    }

    private void stopService() {
        // Cancel any pending start (see startService) and pull the
        // service down if it is up.
        TbcKeepAliveService.wanted = false;
        Context ctx = getContext();
        // With no service up there is nothing to stop; the cleared flag alone makes a
        // still-starting service stop itself.
        if (ctx == null || !TbcKeepAliveService.foreground) {
            return;
        }
        try {
            ctx.stopService(new Intent(ctx, TbcKeepAliveService.class));
            Log.i(TAG, "foreground service stopped");
        } catch (RuntimeException e) {
            Log.w(TAG, "foreground service stop failed: " + e);
        }
    }

    /**
     * Android 13+ gates the service notification behind POST_NOTIFICATIONS. Ask
     * once, at the first arm; the ask never repeats.
     */
    private void askNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return; // pre-33: notifications are not runtime-gated
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(ASKED_NOTIFICATIONS, false)) {
            return;
        }
        // The flag is stored before the request, so a dismissed dialog or a process death during
        // it still counts as asked.
        prefs.edit().putBoolean(ASKED_NOTIFICATIONS, true).apply();
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
    }
}

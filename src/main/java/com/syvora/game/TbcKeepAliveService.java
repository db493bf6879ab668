package com.syvora.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service that keeps the app PROCESS alive while the client is
 * backgrounded (e.g. the player tabbed away mid-session).
 *
 * <p>The ongoing notification tells the player that the session is being
 * kept alive while they are away.</p>
 */
public class TbcKeepAliveService extends Service {

    private static final String TAG = "TbcKeepAlive";
    private static final String CHANNEL = "tbc_session";
    private static final int NOTIFICATION_ID = 7301;

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TEXT = "text";

    /** True while the service is up; lets the plugin skip redundant starts. */
    static volatile boolean foreground = false;

    /**
     * True while the SESSION wants to be kept alive, i.e. between the plugin's
     * {@code startService} and the next {@code stopService}. If it is already
     * cleared when {@code onStartCommand} runs, the service stops itself.
     */
    static volatile boolean wanted = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extras fall back to the same defaults the plugin starts with.
        String notifTitle = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String notifText = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        Notification notification = buildNotification(
                notifTitle != null ? notifTitle : "TheBattle",
                notifText != null ? notifText : "");
        // A service started with startForegroundService must call startForeground soon after, even
        // if it is about to stop. That is why this runs before the wanted check.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+: the foreground-service type must be passed.
                startForeground(
                        NOTIFICATION_ID,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Set only after startForeground succeeds; onDestroy clears it.
            foreground = true;
        } catch (RuntimeException e) {
            // Foreground-service start can be refused. Fail soft: the session
            // simply does not stay alive in the background. foreground stays false, so the
            // plugin would never stop this service: it stops itself.
            Log.w(TAG, "startForeground failed: " + e);
            stopSelf();
            // Not sticky, so after the process is killed the system does not recreate the service
            // by itself.
            return START_NOT_STICKY;
        }
        // The plugin cleared `wanted` before we came up: stop right away.
        if (!wanted) {
            Log.i(TAG, "resumed before the service came up: stopping");
            // stopSelf runs only after startForeground for the reason above; onDestroy then clears
            // foreground.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Swiping the app out of recents ends the session — stop the service too. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so the plugin's next startService sends a fresh start instead of skipping
        // it.
        foreground = false;
        // REMOVE also takes the ongoing notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private Notification buildNotification(String contentTitle, String contentText) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once, named after the title passed at first creation; later
        // titles do not rename it.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, contentTitle, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
        // Prefer the monochrome icon for the status bar; fall back to the app icon.
        int monochrome = getResources().getIdentifier("icon_monochrome", "mipmap", getPackageName());
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(monochrome == 0 ? getApplicationInfo().icon : monochrome)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        // Tapping the notification returns to the game.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Request code 0 with
            // UPDATE_CURRENT reuses one PendingIntent across starts.
            PendingIntent pending = PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pending);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Shows the notification at once instead of letting the system defer it on API 31+.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }
}

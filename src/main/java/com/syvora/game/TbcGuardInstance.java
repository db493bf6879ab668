/*
 * Keeps at most one registered game Activity in a static weak reference, guarded by the class
 * lock. claim registers an Activity or, under the BLOCK policy, refuses it while a different,
 * still-running Activity is registered; release clears the registration. handOver takes a refused
 * Activity, counts it, brings the registered game's task to the front and shows a toast. On API 35
 * and later, onCreated registers a screen-recording callback whose state recordingState exposes to
 * the display check, and release unregisters it. InertFragment is a GodotFragment that shows an
 * empty View.
 */
package com.syvora.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.godotengine.godot.GodotFragment;

/**
 * Единственное окно игры: {@link #claim} регистрирует живую Activity и при
 * политике BLOCK отказывает второй; {@link #handOver} выводит игру на передний
 * план. Здесь же отслеживается запись экрана (API 35+).
 */
final class TbcGuardInstance {
    private TbcGuardInstance() {}

    private static final String TAG = "TbcGuard";

    // Живая Activity игры; слабая ссылка, чтобы не удерживать её после уничтожения.
    private static WeakReference<Activity> live = new WeakReference<>(null);

    /**
     * false — уже есть другая живая Activity игры и политика SECOND_INSTANCE = BLOCK.
     */
    static synchronized boolean claim(final Activity me) {
        final Activity other = live.get();
        final boolean dead = other == null
                || other.isFinishing() || other.isDestroyed();
        if (TbcGuardPolicy.SECOND_INSTANCE == TbcGuardPolicy.Action.BLOCK
                && isDuplicate(other != null, dead, other == me)) {
            return false;
        }
        // A fresh WeakReference is created rather than reused, so the previous Activity is no
        // longer referenced from here.
        live = new WeakReference<>(me);
        return true;
    }

    /**
     * Only the registered Activity can clear the registration; in that case the recording callback
     * is also removed and the state goes back to unknown (-1).
     */
    static synchronized void release(final Activity me) {
        if (me != null && live.get() == me) {
            live = new WeakReference<>(null);
            if (recordingCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                try { me.getWindowManager().removeScreenRecordingCallback(recordingCallback); }
                catch (final Throwable ignored) {}
                recordingCallback = null;
                recording = -1;
            }
        }
    }

    // ---- Запись экрана ----

    private static Consumer<Integer> recordingCallback;
    private static volatile int recording = -1; // -1 — неизвестно, 0 — не записывается, 1 — записывается

    static int recordingState() { return recording; }

    /** Число отказанных вторых окон. */
    static final AtomicInteger refused = new AtomicInteger();

    static void onCreated(final Activity me) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                // The callback runs on the Activity's main executor and writes the volatile state,
                // so readers on other threads see the latest value.
                final Consumer<Integer> cb = s -> recording =
                        s == WindowManager.SCREEN_RECORDING_STATE_VISIBLE ? 1 : 0;
                final int r = me.getWindowManager().addScreenRecordingCallback(
                        me.getMainExecutor(), cb);
                // The return value gives the state at registration time, so recordingState is
                // correct before the first callback arrives.
                recording = r == WindowManager.SCREEN_RECORDING_STATE_VISIBLE ? 1 : 0;
                recordingCallback = cb;
            } catch (final Throwable ignored) {
                recording = -1;
            }
        }
    }

    /** Дубликат — есть другая, не завершающаяся Activity. */
    static boolean isDuplicate(final boolean hasLive, final boolean dead,
                               final boolean isSame) {
        // For example, another live, non-dying Activity that is not the caller (true, false,
        // false) gives true; the caller itself, or a dead one, gives false.
        return hasLive && !dead && !isSame;
    }

    static void handOver(final Activity duplicate) {
        refused.incrementAndGet();
        final Activity game;
        // Only the read of live is done under the lock; the task switch and the toast run outside
        // it.
        synchronized (TbcGuardInstance.class) { game = live.get(); }

        Log.w(TAG,
                "second game window refused (task " + duplicate.getTaskId()
                        + ", the game runs in task " + (game == null ? -1 : game.getTaskId()) + ")");

        // Вывести задачу игры на передний план.
        try {
            final ActivityManager am = (ActivityManager) duplicate.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
            // Without a registered game or a task list, nothing is moved; only the task whose id
            // matches the game's task is moved to the front.
            if (tasks != null && game != null) for (final ActivityManager.AppTask t : tasks) {
                if (t.getTaskInfo().taskId == game.getTaskId()) t.moveToFront();
            }
        } catch (final Throwable t) {
            Log.w(TAG, "could not bring the game to the front: " + t);
        }

        try {
            // Russian text is shown only when the default locale's language is "ru"; every other
            // language gets the English text.
            final boolean ru = "ru".equals(Locale.getDefault().getLanguage());
            Toast.makeText(duplicate.getApplicationContext(),
                    ru ? "Игра уже запущена: только одно окно на телефон"
                            : "The game is already running: one window per phone",
                    Toast.LENGTH_LONG).show();
        } catch (final Throwable ignored) {}
    }

    /** true — Activity находится в той же задаче, что и живое окно игры. */
    static synchronized boolean sharesTaskWithGame(final Activity other) {
        // Returns false when no game Activity is registered.
        final Activity game = live.get();
        return game != null && game.getTaskId() == other.getTaskId();
    }

    /**
     * Пустой GodotFragment для отказанного окна: вместо движка — пустой View,
     * контейнер Godot обнуляется.
     */
    public static class InertFragment extends GodotFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs first, and the container field is cleared afterwards.
            super.onCreate(savedInstanceState);
            forgetContainer();
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // super.onCreateView is not called, and a new plain View is returned in its place.
            return new View(inflater.getContext());
        }

        @Override
        public void onDestroy() {
            // The field is cleared again before super.onDestroy runs, so super sees it as null.
            forgetContainer();
            super.onDestroy();
        }

        /**
         * A failure, for example a missing field, is logged and not thrown, so the fragment
         * lifecycle continues either way.
         */
        private void forgetContainer() {
            try {
                // Приватное поле GodotFragment, доступ через рефлексию.
                final Field f =
                        GodotFragment.class.getDeclaredField("godotContainerLayout");
                f.setAccessible(true);
                f.set(this, null);
            } catch (final Throwable t) {
                Log.w(TbcGuardInstance.TAG, "InertFragment: " + t);
            }
        }
    }
}

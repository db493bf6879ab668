package com.syvora.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * TbcGuard Godot plugin: runs the device checks on a daemon single-thread scheduler and publishes
 * the verdict as JSON via {@link #verdict()}; also produces keystore-backed proofs via
 * {@link TbcGuardAttest}.
 */
public class TbcGuardPlugin extends GodotPlugin {

    private static final String TAG = "TbcGuard";
    private static final int FULL_EVERY = 10; // every tenth scheduled run is a full sweep

    private final Object lock = new Object();
    private final ExecutorService prover =
            Executors.newSingleThreadExecutor(r -> daemon(r, "tbc-guard-prove"));

    private ScheduledExecutorService checks;
    private volatile String verdict = "";
    private volatile String proveResult = "";
    private int seq = 0;

    /** Release-build policy flag. */
    private volatile boolean releaseTag = false;

    public TbcGuardPlugin(Godot godot) { super(godot); }

    @Override
    public String getPluginName() { return "TbcGuard"; }

    @UsedByGodot
    public int version() { return 2; }

    /** {"release":bool}; call before start() so the first verdict already uses it. */
    @UsedByGodot
    public void configure(String json) {
        try {
            // A null argument is read as "{}", giving release=false.
            releaseTag = new JSONObject(json != null ? json : "{}").optBoolean("release", false);
        } catch (Exception e) {
            releaseTag = true; // malformed config is treated as a release build
        }
    }

    /** Begin monitoring: one quick and one full check right away, then every
     *  {@code intervalSeconds} if positive. Input threshold events trigger an extra quick check. */
    @UsedByGodot
    public void start(int intervalSeconds) {
        synchronized (lock) {
            stopLocked();
            // The callback captures this executor rather than the field, so after a restart an old
            // callback can never feed the new scheduler.
            ScheduledExecutorService service = checks =
                    Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "tbc-guard-checks"));
            // The callback may arrive after this executor has been shut down; a rejected submit is ignored.
            TbcGuardInput.onThreshold = () -> {
                try { service.execute(() -> runChecks(false)); } catch (Exception ignored) {
                    // shutting down
                }
            };
            // The single thread runs tasks in submission order, so the quick verdict is published
            // before the full sweep starts.
            checks.execute(() -> runChecks(false));   // first verdict immediately
            checks.execute(() -> runChecks(true));    // one full sweep up front
            if (intervalSeconds > 0) {
                // Array holder because the lambda needs an effectively final variable. Only the
                // scheduler thread touches it. Ticks 10, 20 and so on run full.
                final int[] tick = {0};
                checks.scheduleWithFixedDelay(
                        () -> runChecks(++tick[0] % FULL_EVERY == 0),
                        intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
            }
        }
    }

    @UsedByGodot
    public void stop() {
        synchronized (lock) { stopLocked(); }
    }

    /** Latest verdict JSON, or "" before the first check. */
    @UsedByGodot
    public String verdict() { return verdict; }

    /** Starts a proof in the background; the result appears via {@link #proveResult()}. */
    @UsedByGodot
    public void beginProve(String domain, String challengeB64, String nonceB64, String unlockHex, boolean regenerate) {
        // Cleared before queuing, so a poll right after this call returns "" rather than the
        // previous proof.
        proveResult = "";
        final Context ctx = getContext();
        prover.execute(() -> {
            proveResult = TbcGuardAttest.prove(ctx, domain,
                    TbcGuardAttest.unb64(challengeB64), TbcGuardAttest.unb64(nonceB64),
                    unlockHex, regenerate);
        });
    }

    @UsedByGodot
    public String proveResult() { return proveResult; }

    /** Synchronous proof on the caller's thread. */
    @UsedByGodot
    public String proveNow(String domain, String challengeB64, String nonceB64, String unlockHex) {
        return TbcGuardAttest.prove(getContext(), domain,
                TbcGuardAttest.unb64(challengeB64), TbcGuardAttest.unb64(nonceB64),
                unlockHex, false);
    }

    @Override
    public void onMainDestroy() {
        stop();
        // Proofs still queued are dropped at shutdown.
        prover.shutdownNow();
    }

    private void runChecks(boolean full) {
        Context ctx = getContext();
        // No context means the plugin is not attached; the check is skipped and the previous
        // verdict stays.
        if (ctx == null) return;
        Activity activity = getActivity();
        long t0 = System.currentTimeMillis();
        TbcGuardChecks.Verdict v = TbcGuardChecks.run(ctx, activity, full, releaseTag);
        int s;
        // A task from a shut-down executor can still be running while the new one starts, so seq
        // is incremented under the lock to keep numbers unique.
        synchronized (lock) { s = ++seq; }
        verdict = v.toJson(s, System.currentTimeMillis() - t0);
        // Quiet runs are not logged; only blocking results and full sweeps are.
        if (!v.block.isEmpty() || full) {
            Log.i(TAG, "verdict " + s + " block=" + v.block + " report=" + v.report
                    + (v.relaxed.isEmpty() ? "" : " relaxed=" + v.relaxed));
        }
    }

    private void stopLocked() {
        if (checks != null) {
            checks.shutdownNow();
            checks = null;
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads, so these workers never keep the process alive.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }
}

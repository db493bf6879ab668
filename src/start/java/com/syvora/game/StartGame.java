/*
 * Runs the whole game once under Robolectric and prints each result instead of asserting it. It
 * launches GodotApp, then takes the TbcGuard and TbcKeepAlive plugins from the running engine. The
 * guard scans the device and is polled until a quick verdict and then a full sweep appear. Next it
 * signs two proofs with a kept key, and each signature is checked here with the standard EC
 * verifier against the returned spki. A third proof asks for a new key. Last, the activity is
 * paused and resumed, and the run watches the keep-alive service start and stop.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import keystore.DeviceKeyStore;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The program's start. Android is its host, and Robolectric stands in for the phone: this launches
 * GodotApp, lets the Godot stand-in register the manifest's plugins, and calls them as the game's
 * scripts do (Engine.get_singleton). Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        // Added once, before the first proof, because the proofs need the device keystore
        // provider.
        Security.addProvider(new DeviceKeyStore()); // the device keystore, as the platform installs it
        ActivityController<GodotApp> launch = Robolectric.buildActivity(GodotApp.class).setup();
        GodotApp app = launch.get();
        Godot godot = app.getGodot();
        System.out.println("GodotApp: engine " + godot.getRunStatus() + ", command line " + godot.getCommandLine());

        TbcGuardPlugin guard = (TbcGuardPlugin) godot.getPlugin("TbcGuard");
        System.out.println("TbcGuard.version() = " + guard.version());
        guard.configure("{\"release\":true}");
        // As in TbcGuardPluginTest.sweep, start(0) is expected to give a quick verdict and then a
        // full sweep, each with the next seq.
        guard.start(0);
        // The first non-empty verdict is printed, which is normally the quick one.
        System.out.println("TbcGuard.verdict() = " + await(() -> guard.verdict().isEmpty() ? null : guard.verdict()));
        System.out.println("full sweep        = " + await(() -> {
            String v = guard.verdict();
            // A verdict without an info object makes getJSONObject throw, and await passes that
            // on.
            return v.isEmpty() || !new JSONObject(v).getJSONObject("info").optBoolean("full") ? null : v;
        }));
        guard.stop();

        // Proofs take exactly 32 nonce bytes, and any other length comes back as an error field.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String challenge = TbcGuardAttest.b64("start".getBytes(StandardCharsets.UTF_8));
        // proveNow answers at once with JSON holding spki, sig, created and hwid.
        JSONObject proof = new JSONObject(guard.proveNow("TBC-ATTEST-v1", challenge, TbcGuardAttest.b64(nonce), "start"));
        System.out.println("TbcGuard.proveNow(...) = " + proof);
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(TbcGuardAttest.unb64(proof.getString("spki")))));
        // The signed bytes are the domain, a zero byte, the raw nonce and the SHA-256 of the label
        // "start", which is proveNow's last argument.
        sig.update(TbcGuardAttest.message("TBC-ATTEST-v1", nonce, "start"));
        System.out.println("  sig verifies with spki: " + sig.verify(TbcGuardAttest.unb64(proof.getString("sig"))));
        // This proof has a different domain and label but the same kept key, so created is
        // expected false and hwid unchanged.
        JSONObject again = new JSONObject(guard.proveNow("TBC-AUTH-v1", challenge, TbcGuardAttest.b64(nonce), "again"));
        System.out.println("  again: created " + again.getBoolean("created") + ", hwid " + again.getString("hwid"));
        // The final true asks for a new key. beginProve works in the background and proveResult
        // stays empty until it is done, which is why it is polled.
        guard.beginProve("TBC-ATTEST-v1", challenge, TbcGuardAttest.b64(nonce), "new key", true);
        JSONObject renewed = new JSONObject(await(() -> guard.proveResult().isEmpty() ? null : guard.proveResult()));
        System.out.println("  beginProve(..., true), proveResult(): created " + renewed.getBoolean("created")
                + ", hwid " + renewed.getString("hwid"));

        TbcKeepAlivePlugin keepAlive = (TbcKeepAlivePlugin) godot.getPlugin("TbcKeepAlive");
        keepAlive.arm(true, "TheBattle", "Session kept alive");
        // Pausing makes the app ask for the keep-alive service. Robolectric only records that
        // start, so the service is built by hand from the recorded intent.
        launch.pause();
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<TbcKeepAliveService> service =
                Robolectric.buildService(TbcKeepAliveService.class, asked).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("paused: foreground notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\" / \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", isRunning() = " + keepAlive.isRunning());
        launch.resume();
        // Robolectric likewise only records a stop request, and destroying the controller stands
        // in for Android acting on it.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy(); // Android stops it as asked
        System.out.println("resumed: isRunning() = " + keepAlive.isRunning());
        System.out.println("TbcKeepAlive.networkType() = " + keepAlive.networkType());
        launch.pause().stop().destroy();
    }

    /**
     * A supplier that may throw, so JSON parsing can sit inside the lambdas.
     */
    private interface Poll { String get() throws Exception; }

    /** What the poll gives once it gives something, within 60 s. */
    private static String await(Poll poll) throws Exception {
        // Polls every 20 ms until the poll gives something other than null, for at most 60 s.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String v = poll.get();
            if (v != null) return v;
        }
        // On timeout it returns a marker string instead of throwing, so the run goes on printing.
        return "(nothing within 60 s)";
    }
}

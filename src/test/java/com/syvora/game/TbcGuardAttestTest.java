/*
 * Asks TbcGuard for key-attestation proofs and checks them. The first beginProve that asks for a
 * new key creates one. Later proofs reuse that key, with the same hwid, which is the SHA-256 hex
 * of the spki, and their signature verifies over TbcGuardAttest.message. A bad domain, nonce
 * length or challenge length comes back as an error field in the JSON, never as an exception. A
 * separate test fixes the byte layout of the signed message.
 */
package com.syvora.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import keystore.DeviceKeyStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 8: key-attestation proofs from TbcGuard, over the device keystore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TbcGuardAttestTest {
    /**
     * Base64 of 16 UTF-8 bytes, inside the allowed 1..128 byte range.
     */
    private static final String CHALLENGE = TbcGuardAttest.b64("server challenge".getBytes(StandardCharsets.UTF_8));
    private final byte[] nonce = new byte[32];
    private ActivityController<GodotApp> launch;
    private TbcGuardPlugin guard;

    @Before
    public void launch() {
        // The security provider list is shared by the whole JVM and outlives each test, so one is
        // added only when none of that name is present.
        if (Security.getProvider(DeviceKeyStore.NAME) == null) Security.addProvider(new DeviceKeyStore());
        // A fixed nonce makes every signed message reproducible.
        Arrays.fill(nonce, (byte) 7);
        launch = Robolectric.buildActivity(GodotApp.class).setup();
        guard = (TbcGuardPlugin) launch.get().getGodot().getPlugin("TbcGuard");
    }

    @After
    public void destroy() {
        launch.pause().stop().destroy();
    }

    /**
     * Always asks for a new key and cuts the nonce to nonceLength, so the size rule can be probed.
     * Then it polls proveResult every 10 ms for up to 30 s. A second call in one test relies on
     * beginProve clearing the previous result, or it would return the old proof.
     */
    private JSONObject beginProve(String challenge, int nonceLength) throws Exception {
        guard.beginProve("TBC-ATTEST-v1", challenge, TbcGuardAttest.b64(Arrays.copyOf(nonce, nonceLength)), "round 1", true);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (!guard.proveResult().isEmpty()) return new JSONObject(guard.proveResult());
        }
        throw new AssertionError("no proof");
    }

    @Test
    public void proofsAreSignedByAKeptKey() throws Exception {
        JSONObject fresh = beginProve(CHALLENGE, 32);
        assertTrue(fresh.getBoolean("ok") && fresh.getBoolean("created"));
        // The proof reports "tee" as its key level.
        assertEquals("tee", fresh.getString("level"));

        // proveNow with a different domain does not ask for a new key, so the key from beginProve
        // is reused.
        JSONObject p = new JSONObject(guard.proveNow("TBC-AUTH-v1", CHALLENGE, TbcGuardAttest.b64(nonce), "round 1"));
        assertTrue(p.getBoolean("ok"));
        assertFalse(p.getBoolean("created"));
        assertEquals(fresh.getString("hwid"), p.getString("hwid"));
        byte[] spki = TbcGuardAttest.unb64(p.getString("spki"));
        // hwid is derived from the public key alone, so a new key means a new hwid.
        assertEquals(TbcGuardChecks.sha256(spki), p.getString("hwid"));
        // The proof carries a certificate chain of two entries.
        assertEquals(2, p.getJSONArray("chain").length());
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(key);
        s.update(TbcGuardAttest.message("TBC-AUTH-v1", nonce, "round 1"));
        assertTrue(s.verify(TbcGuardAttest.unb64(p.getString("sig"))));

        // The device now offers StrongBox, and a new key is requested, so hwid must change while
        // the level stays "tee".
        shadowOf(launch.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        JSONObject renewed = beginProve(CHALLENGE, 32); // StrongBox refused: falls back to the TEE
        assertTrue(renewed.getBoolean("ok") && renewed.getBoolean("created"));
        assertEquals("tee", renewed.getString("level"));
        assertNotEquals(fresh.getString("hwid"), renewed.getString("hwid"));
    }

    @Test
    public void badInputsGiveErrors() throws Exception {
        JSONObject domain = new JSONObject(guard.proveNow("TBC-OTHER-v1", CHALLENGE, TbcGuardAttest.b64(nonce), ""));
        // Errors have the form "ExceptionClass: message".
        assertEquals("IllegalArgumentException: domain", domain.getString("error"));
        assertEquals("IllegalArgumentException: nonce must be 32 bytes", beginProve(CHALLENGE, 31).getString("error"));
        // 0 and 129 bytes fall just outside the bounds, and 128 (checked below) is the largest
        // size accepted.
        for (byte[] challenge : new byte[][]{new byte[0], new byte[129]}) {
            JSONObject p = beginProve(TbcGuardAttest.b64(challenge), 32);
            assertFalse(p.getBoolean("ok"));
            assertEquals("IllegalArgumentException: challenge must be 1..128 bytes", p.getString("error"));
        }
        assertTrue(beginProve(TbcGuardAttest.b64(new byte[128]), 32).getBoolean("ok"));
    }

    @Test
    public void signedMessageLayout() {
        byte[] m = TbcGuardAttest.message("TBC-AUTH-v1", nonce, "x");
        // 11 domain bytes, plus 1 zero byte, plus 32 nonce bytes, plus a 32-byte SHA-256 of the
        // label, gives 76.
        assertEquals(76, m.length);
        assertArrayEquals("TBC-AUTH-v1".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(m, 11));
        assertEquals(0, m[11]);
        assertArrayEquals(nonce, Arrays.copyOfRange(m, 12, 44));
        assertEquals(TbcGuardChecks.sha256("x".getBytes(StandardCharsets.UTF_8)),
                TbcGuardIntegrity.hex(Arrays.copyOfRange(m, 44, 76)));
        // A null label is hashed the same as an empty one.
        assertArrayEquals(TbcGuardAttest.message("TBC-AUTH-v1", nonce, ""),
                TbcGuardAttest.message("TBC-AUTH-v1", nonce, null));
    }
}

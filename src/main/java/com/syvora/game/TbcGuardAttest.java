/*
 * Builds a hardware-backed proof of device identity. prove checks the domain and the 32-byte
 * nonce, then reuses the keystore key under ALIAS or creates one through generate and gen, trying
 * StrongBox before the TEE. It signs the bytes from message and returns the certificate chain, the
 * public key and the signature as JSON. The key persists between calls, so the attestation
 * challenge only takes effect when a key is created. Every failure is reported as {ok: false,
 * error} instead of being thrown.
 */
package com.syvora.game;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key attestation and signed proof assembly with an EC P-256 key held in the Android keystore
 * under {@link #ALIAS}.
 */
final class TbcGuardAttest {
    /**
     * This alias is the only link between calls; once a key exists under it, later calls reuse it
     * and report created as false.
     */
    static final String ALIAS = "tbc_guard_id_v1";
    private static final String KS = "AndroidKeyStore";

    private TbcGuardAttest() {}

    /**
     * Build the signed attestation proof.
     * Result JSON: {ok, hwid, level, created, chain [base64 DER, ...], spki (base64), sig (base64)},
     * or {ok: false, error} on failure.
     */
    static String prove(Context ctx, String domain, byte[] challenge, byte[] nonce,
                        String extra, boolean regenerate) {
        JSONObject r = new JSONObject();
        try {
            // Only these two domains are accepted; any other value, null included, throws and ends
            // up in the error JSON.
            if (!"TBC-ATTEST-v1".equals(domain)) {
                if (!"TBC-AUTH-v1".equals(domain)) {
                    throw new IllegalArgumentException("domain");
                }
            }
            if ((nonce == null) || (nonce.length != 32)) {
                throw new IllegalArgumentException("nonce must be 32 bytes");
            }
            KeyStore ks = KeyStore.getInstance(KS);
            // The Android keystore needs load(null) before any alias lookup.
            ks.load(null);
            // Deleting here forces the branch below to create a fresh key, and with it a new chain
            // bound to the current challenge.
            if (regenerate && ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
            String lvl;
            boolean created;
            // The challenge is validated and used only on this path; with an existing key it is
            // ignored and the chain keeps the challenge from creation time.
            if (!ks.containsAlias(ALIAS)) {
                lvl = generate(ctx, challenge);
                created = true;
            } else {
                lvl = levelOf(ks);
                created = false;
            }
            Certificate[] chain = ks.getCertificateChain(ALIAS);
            if ((chain == null) || (chain.length == 0)) {
                throw new IllegalStateException("no attestation chain");
            }
            // Because hwid is derived from this leaf key, it stays the same until the key is
            // regenerated.
            byte[] spki = chain[0].getPublicKey().getEncoded(); // leaf plain SPKI (X.509)
            JSONArray arr = new JSONArray();
            for (Certificate c : chain) arr.put(b64(c.getEncoded()));
            PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(pk);
            sig.update(message(domain, nonce, extra));
            r.put("ok", true);
            r.put("hwid", TbcGuardChecks.sha256(spki));
            r.put("level", lvl);
            r.put("created", created);
            r.put("chain", arr);
            r.put("spki", b64(spki));
            r.put("sig", b64(sig.sign()));
        } catch (Throwable t) {
            try {
                r.put("ok", false);
                r.put("error", t.getClass().getSimpleName() + ": " + t.getMessage());
            } catch (Exception ignored) {
            }
            return r.toString();
        }
        return r.toString();
    }

    /**
     * The exact signed byte string:
     * domain (UTF-8, no terminator) || 0x00 || raw nonce (32) || SHA-256(extra UTF-8) (32).
     */
    static byte[] message(String domain, byte[] nonce, String extra) {
        // A null extra is hashed as the empty string, so null and "" produce identical signatures.
        byte[] ed = TbcGuardIntegrity.sha256().digest(
                (extra == null ? "" : extra).getBytes(StandardCharsets.UTF_8));
        byte[] d = domain.getBytes(StandardCharsets.UTF_8);
        // For "TBC-AUTH-v1" (11 bytes) this is 11+1+32+32 = 76 bytes: the zero byte sits at offset
        // 11, the nonce at 12..43 and the extra hash at 44..75.
        byte[] msg = new byte[d.length + 1 + 32 + 32];
        System.arraycopy(d, 0, msg, 0, d.length);
        msg[d.length] = 0; // single zero delimiter
        System.arraycopy(nonce, 0, msg, d.length + 1, 32);
        System.arraycopy(ed, 0, msg, d.length + 33, 32);
        return msg;
    }

    /** Generates the key, preferring StrongBox when the device advertises it; returns the level used. */
    private static String generate(Context ctx, byte[] challenge) throws Exception {
        // The keystore takes the challenge into the attestation certificate, and this check limits
        // it to 1..128 bytes.
        if ((challenge == null) || (challenge.length == 0)
                || (challenge.length > 128)) {
            throw new IllegalArgumentException("challenge must be 1..128 bytes");
        }
        if (ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            try {
                gen(challenge, true);
                return "strongbox";
            } catch (ProviderException reported) {
                Log.i("TbcGuard", "StrongBox keygen failed,"
                        + " using the TEE: " + reported.getClass().getSimpleName());
            }
        }
        gen(challenge, false);
        return "tee";
    }

    private static void gen(byte[] challenge, boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder spec =
                new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(
                                new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAttestationChallenge(challenge);
        if (strongBox) {
            spec.setIsStrongBoxBacked(true);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, KS);
        g.initialize(spec.build());
        g.generateKeyPair();
    }

    /**
     * Security level of the existing key. Older APIs give only the insideSecureHardware boolean;
     * any failure reports "unknown".
     */
    private static String levelOf(KeyStore ks) {
        try {
            PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
            KeyInfo ki = KeyFactory.getInstance(pk.getAlgorithm(), KS)
                    .getKeySpec(pk, KeyInfo.class);
            // From Android 12 the exact level is available, and any value other than StrongBox or
            // TEE counts as software.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int sl = ki.getSecurityLevel();
                return sl == KeyProperties.SECURITY_LEVEL_STRONGBOX ? "strongbox"
                        : sl == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                                ? "tee" : "software";
            }
            // Before Android 12 StrongBox and TEE cannot be told apart, so secure hardware is
            // reported as "tee".
            return ki.isInsideSecureHardware() ? "tee" : "software";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    static byte[] unb64(String s) {
        // A null or empty input gives a zero-length array; DEFAULT decoding also accepts
        // line-wrapped input, unlike the NO_WRAP output of b64.
        return (s == null) || s.isEmpty() ? new byte[0]
                : Base64.decode(s, Base64.DEFAULT);
    }
}

// Stand-in for the device's Android keystore (TEE or StrongBox), which no machine here has: see
// README. A java.security.Provider named "AndroidKeyStore", installed with Security.addProvider as
// the platform does, holding only what TbcGuardAttest calls. Keys live for the process; each key
// gets a chain whose leaf carries the attestation challenge, signed by a root made per process.
// This machine has no StrongBox, so StrongBox-backed generation is refused.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class DeviceKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** Android's key-attestation extension (KeyDescription). */
    static final ASN1ObjectIdentifier KEY_DESCRIPTION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final int TRUSTED_ENVIRONMENT = 1;

    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();
    private static final Map<String, PrivateKey> KEYS = new ConcurrentHashMap<>();
    private static KeyPair rootKeys;
    private static X509Certificate rootCert;

    public DeviceKeyStore() {
        super(NAME, "1.0", "device keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    private static synchronized X509Certificate root() throws Exception {
        if (rootCert == null) {
            rootKeys = ecKeys(new ECGenParameterSpec("secp256r1"));
            X500Principal name = new X500Principal("CN=Keystore stand-in attestation root");
            rootCert = sign(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                    new Date(System.currentTimeMillis() + 3650L * 86_400_000L), name, rootKeys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)));
        }
        return rootCert;
    }

    private static X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKeys.getPrivate())));
    }

    private static KeyPair ecKeys(AlgorithmParameterSpec curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(curve);
        return g.generateKeyPair();
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Ignores both arguments, while the platform keystore rejects a non-null stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return CHAINS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { CHAINS.remove(alias); KEYS.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAINS.keySet()); }
        @Override public int engineSize() { return CHAINS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CHAINS.containsKey(alias); }
        /**
         * Always false here, while the platform keystore can also hold trusted-certificate
         * entries.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Throws here, while the platform keystore returns the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        /**
         * Refuses any key import, while the platform keystore accepts imported keys.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox on this device");
            try {
                X509Certificate root = root();
                KeyPair keys = ecKeys(spec.getAlgorithmParameterSpec() != null
                        ? spec.getAlgorithmParameterSpec() : new ECGenParameterSpec("secp256r1"));
                byte[] challenge = spec.getAttestationChallenge() != null ? spec.getAttestationChallenge() : new byte[0];
                // KeyDescription: attestation and keymaster version and security level, the
                // challenge, an empty unique id and empty authorization lists.
                ASN1Encodable description = new DERSequence(new ASN1Encodable[]{
                        new ASN1Integer(4), new ASN1Enumerated(TRUSTED_ENVIRONMENT),
                        new ASN1Integer(41), new ASN1Enumerated(TRUSTED_ENVIRONMENT),
                        new DEROctetString(challenge), new DEROctetString(new byte[0]),
                        new DERSequence(), new DERSequence()});
                // The chain holds only this leaf and a self-signed root made per process. On a
                // device the chain runs through intermediates up to Google's attestation root, and
                // the KeyDescription carries the device's own version numbers and filled-in
                // authorization lists.
                X509Certificate leaf = sign(new JcaX509v3CertificateBuilder(root.getSubjectX500Principal(),
                        BigInteger.valueOf(System.nanoTime()), new Date(), root.getNotAfter(),
                        new X500Principal("CN=Android Keystore Key"), keys.getPublic())
                        .addExtension(KEY_DESCRIPTION, false, description));
                KEYS.put(spec.getKeystoreAlias(), keys.getPrivate());
                CHAINS.put(spec.getKeystoreAlias(), new Certificate[]{leaf, root});
                return keys;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> spec)
                throws InvalidKeySpecException {
            if (!spec.isAssignableFrom(KeyInfo.class)) throw new InvalidKeySpecException("only KeyInfo");
            for (Map.Entry<String, PrivateKey> e : KEYS.entrySet()) {
                if (!e.getValue().equals(key)) continue;
                // The KeyInfo here is fixed (size 256, signing with SHA-256 only, TEE security
                // level) whatever spec made the key, while the platform reports each key's actual
                // properties.
                return spec.cast(new KeyInfo(e.getKey(), true, KeyProperties.ORIGIN_GENERATED, 256,
                        null, null, null, KeyProperties.PURPOSE_SIGN, new String[0], new String[0],
                        new String[]{KeyProperties.DIGEST_SHA256}, new String[0], false, 0, 0, false,
                        false, false, false, false, false,
                        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT));
            }
            throw new InvalidKeySpecException("not a key of this keystore");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("not supported");
        }

        @Override protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("not supported");
        }
    }
}

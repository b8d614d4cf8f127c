/*
 * Stand-in for the device's Android key store, which Robolectric does not have. It is a security
 * provider named "AndroidKeyStore" that keeps RSA key pairs in memory: a KeyPairGenerator that
 * stores the pair it makes under the alias of its KeyPairGeneratorSpec, and a KeyStore that gives
 * them back. The start and the tests register it with register().
 */
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<String, KeyPair>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static void register() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** The certificate stored with a pair: it carries the public key and nothing else. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            mPublicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return mPublicKey.getEncoded(); }
        /**
         * verify accepts any key and never throws here, unlike a real certificate, whose verify
         * checks the signature against the key and throws when it does not match.
         */
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "stand-in certificate of " + mPublicKey; }
        @Override public PublicKey getPublicKey() { return mPublicKey; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;

        @Override
        public void initialize(int keySize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            mAlias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                KEY_PAIRS.put(mAlias, pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEY_PAIRS.get(alias);
            return (pair == null) ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return (certificate == null) ? null : new Certificate[] { certificate };
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEY_PAIRS.get(alias);
            return (pair == null) ? null : new PublicKeyCertificate(pair.getPublic());
        }
        /**
         * Each call gives the current time, not the time the pair was stored, unlike the Android
         * key store, which reports the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEY_PAIRS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEY_PAIRS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEY_PAIRS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEY_PAIRS.containsKey(alias); }
        @Override public int engineSize() { return KEY_PAIRS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEY_PAIRS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}

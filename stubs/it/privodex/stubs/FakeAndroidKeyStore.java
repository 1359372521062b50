/*
 * Stand-in for the device keystore: an in-memory java.security.Provider named "AndroidKeyStore",
 * which Robolectric lacks. Keys live in memory for the life of the JVM; user-authentication flags
 * are ignored. Tests and the start command install it before touching encrypted storage.
 */
package it.privodex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FakeAndroidKeyStore extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "in-memory fake of AndroidKeyStore for tests");
        put("KeyStore." + NAME, Spi.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGen.class.getName());
    }
    // Security is JVM-wide while each Robolectric sandbox loads its own copy of this class and of
    // KeyGenParameterSpec: a provider left by another sandbox is replaced.
    public static synchronized void install() {
        java.security.Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == FakeAndroidKeyStore.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new FakeAndroidKeyStore());
    }
    public static void reset() { KEYS.clear(); }
    public static final class Spi extends KeyStoreSpi {   // keys live in KEYS; certificates unsupported
        public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        /**
         * Gives the time of each call rather than the key's creation time, which the device
         * AndroidKeyStore keeps and returns.
         */
        public Date engineGetCreationDate(String a) { return KEYS.containsKey(a) ? new Date() : null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String a) { KEYS.remove(a); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        /**
         * Does nothing here, while the device AndroidKeyStore throws UnsupportedOperationException
         * because it cannot be written to a stream.
         */
        public void engineStore(OutputStream s, char[] p) {}
        public void engineLoad(InputStream s, char[] p) {}
    }
    abstract static class Gen extends KeyGeneratorSpi {
        private final String alg; private final int defBits; private KeyGenParameterSpec spec; private SecureRandom rnd = new SecureRandom();
        Gen(String alg, int defBits) { this.alg = alg; this.defBits = defBits; }
        protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("needs KeyGenParameterSpec"); }
        protected void engineInit(int n, SecureRandom r) { throw new UnsupportedOperationException("needs KeyGenParameterSpec"); }
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) p; if (r != null) rnd = r;
        }
        protected SecretKey engineGenerateKey() {
            // With no size in the spec, AES keys get 256 bits here, whereas the device keystore
            // gives AES 128. No size is checked against the ones the device allows.
            byte[] b = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : defBits) / 8]; rnd.nextBytes(b);
            // The SecretKeySpec exposes its raw bytes through getEncoded, unlike device keystore
            // keys, whose material cannot be exported and whose getEncoded gives null.
            SecretKey k = new SecretKeySpec(b, alg); KEYS.put(spec.getKeystoreAlias(), k); return k;
        }
    }
    public static final class AesGen extends Gen { public AesGen() { super("AES", 256); } }
    public static final class HmacGen extends Gen { public HmacGen() { super("HmacSHA256", 256); } }
}

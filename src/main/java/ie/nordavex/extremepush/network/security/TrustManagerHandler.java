/*
 * Builds an X509TrustManager that accepts a server chain only after several checks in order. The
 * chain must be non-null and non-empty, and the auth type must be one of four allowed names. Every
 * trust manager from a factory built on the given key store must accept the chain. When a pinned
 * set is supplied, the leaf certificate's public key, as upper-case hex, must be in it. Two static
 * fields are shared with callers: failFlag makes getTrustManager return null, and errorString
 * keeps the last pin-mismatch message.
 */
package ie.nordavex.extremepush.network.security;

import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerHandler {
    public static boolean failFlag = false;
    public static String errorString = "";


    public static String getEncodedKey(X509Certificate[] chain) {
        X509Certificate certificate = chain[0];
        PublicKey publickey = certificate.getPublicKey();
        // BigInteger with signum 1 reads the DER bytes as a positive number, and toString(16)
        // prints lowercase hex. The leading 0x30 of the DER sequence means no leading zero is
        // lost.
        return new BigInteger(1, publickey.getEncoded()).toString(16);
    }

    public static X509TrustManager getTrustManager(final KeyStore customKeyStore, final Set publicKeys) {
        X509TrustManager trustManager = new X509TrustManager() {
            private Set PUB_KEYS = publicKeys;

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException, IOException {
                if (chain == null) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                }
                if (!(chain.length > 0)) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                }
                if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA") || authType.equalsIgnoreCase("GENERIC")))) {
                    throw new CertificateException("checkServerTrusted Failure: AuthType is not allowed");
                }
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                    // A null key store makes the factory fall back to the platform's default trust
                    // store. The factory is rebuilt on every call.
                    factory.init(customKeyStore);
                    TrustManager[] trustManagers = factory.getTrustManagers();
                    for (TrustManager trustManager : trustManagers) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            new X509TrustManagerExtensions((X509TrustManager) trustManager).checkServerTrusted(chain, authType, "");
                        } else {
                            ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                        }
                    }

                } catch (Exception e) {
                    // Any failure from the chain checks, including a failed cast, is rewrapped as
                    // a CertificateException.
                    throw new CertificateException(e);
                }

                String encodedKey = getEncodedKey(chain);
                if (this.PUB_KEYS != null) {
                    // The lowercase hex from getEncodedKey is upper-cased here, so the set must
                    // hold upper-case hex strings to match.
                    if (!this.PUB_KEYS.contains(encodedKey.toUpperCase())) {
                        TrustManagerHandler.errorString = "checkServerTrusted: Expected public key: " + PUB_KEYS + ", got public key:" + encodedKey;
                        throw new IOException(TrustManagerHandler.errorString);
                    }
                } else {
                    LogEventsUtils.sendLogErrorMessage("XPushSocketFactory", "Public key set as null, so public key checking is disabled!");
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // A pin-mismatch IOException becomes a CertificateException here. The
                    // IllegalArgumentException for a null or empty chain passes through unwrapped.
                    checkServerTrusted(chain, authType, "");
                } catch (IOException e) {
                    throw new CertificateException(e.getMessage(), e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        return failFlag ? null : trustManager;
    }
}

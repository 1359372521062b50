/*
 * Checks the trust manager that TrustManagerHandler builds from a key store and a set of pins. The
 * certificate parsed from CERT is both the whole chain and the only trusted entry, and the pin is
 * taken from getEncodedKey of that chain, upper-cased. The manager accepts the chain for ECDHE_RSA
 * with the matching pin. It throws CertificateException for a pin that does not match, for the
 * DHE_DSS auth type, and for a null key store.
 */
package ie.nordavex.extremepush.network.security;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrustManagerHandlerTest {
    // self-signed, CN=push.test (openssl req -x509 -newkey rsa:2048 -days 36500)
    private static final String CERT = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIDCjCCAfKgAwIBAgITaqs+b9cE/1yBqTKqBXLMP6+pCTANBgkqhkiG9w0BAQsF\n"
            + "ADAUMRIwEAYDVQQDDAlwdXNoLnRlc3QwIBcNMjYxMjEyMjIyNTExWhgPMjEyNjEx\n"
            + "MTgyMjI1MTFaMBQxEjAQBgNVBAMMCXB1c2gudGVzdDCCASIwDQYJKoZIhvcNAQEB\n"
            + "BQADggEPADCCAQoCggEBANda/dVD5Cupkw15x0VGJg648FUxbp0LhYXonmCT2g8N\n"
            + "n7+tWig1aj2iiREVgzNQdjICB5TZbyyzj6zr5D2GK/Qo4KmUw3ZtRURrXcx8CCmq\n"
            + "1g551Z0vKsw3dtbJ+pYakENWxuTZFoYtMaOkMXGgOV/FeKweFg0SApK/6QQWy9+n\n"
            + "pY/5YEBiRYgoKP7q1sibF4jL21tdyp0u9KKviTRoumZwE0yBmX9N2JXi9kR4yNwH\n"
            + "fCBW1VFjyVv8bQtAGiP+6eUntvre4Sx+NfhND9dTgNCX9NRabU0o4eqGhBVfKccX\n"
            + "Q6Die/jp4mkSpli/qWmUK0aKACND+PfL9q7vOhqLx9cCAwEAAaNTMFEwHQYDVR0O\n"
            + "BBYEFNKLHfa48KVDrtWDVlfN1d+hS3R5MB8GA1UdIwQYMBaAFNKLHfa48KVDrtWD\n"
            + "VlfN1d+hS3R5MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAMip\n"
            + "VzJN07GHvq0uUqdcYaddZ84VncDx179yN7+kH0iX2wP/n/gh7B2XkZVbTCbWcyCf\n"
            + "5ix2CBMLvAfjB2NPYpJOiTSwmBBdkrt0FZm2YY+TlRDOdPffbdGKbXXA34dfz5tF\n"
            + "KV8/FFdXWneWNnHjKIC826Gb/DwJcSWVLlbIxbJPUeSgTmqC+U40QqHF4eSlNKcV\n"
            + "bsF+ZWTRA7LqUNL5+SUri8TmKtDxapgPUTRmyWQc3DiOqRZSUY9ouQqZEqXg21g1\n"
            + "uHEgPm9tg1u1HD/VTv6ES9kfj78CHnziYPl4thrKgaXTFXouF4O6OD9IAQquheHS\n"
            + "E3PvfT9IZvxfe3cDFck=\n"
            + "-----END CERTIFICATE-----\n"
            ;

    @Test
    public void pinnedTrustManagerAcceptsOnlyTheTrustedChainWithThePinnedKey() throws Exception {
        // CertificateFactory reads the PEM text, including its BEGIN and END lines, into an
        // X509Certificate.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes()));
        X509Certificate[] chain = {cert};
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, which then receives the certificate as its
        // only entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("push", cert);
        String pin = TrustManagerHandler.getEncodedKey(chain).toUpperCase();

        // Returning without an exception means the chain is accepted.
        TrustManagerHandler.getTrustManager(trusted, Collections.singleton(pin)).checkServerTrusted(chain, "ECDHE_RSA");
        // The trusted chain with a pin that does not match its key is rejected.
        assertThrows(CertificateException.class, () ->
                TrustManagerHandler.getTrustManager(trusted, Collections.singleton("00AB")).checkServerTrusted(chain, "RSA"));
        // Same store, chain and pin; only the auth type differs.
        assertThrows(CertificateException.class, () ->
                TrustManagerHandler.getTrustManager(trusted, Collections.singleton(pin)).checkServerTrusted(chain, "DHE_DSS"));
        // With no key store the chain is rejected even though the pin matches.
        assertThrows(CertificateException.class, () ->
                TrustManagerHandler.getTrustManager(null, Collections.singleton(pin)).checkServerTrusted(chain, "RSA"));
    }
}

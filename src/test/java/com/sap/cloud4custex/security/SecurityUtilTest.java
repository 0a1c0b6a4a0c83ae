/*
 * Tests SecurityUtil.validateSystemTrust through full TLS handshakes on loopback. The check must
 * accept the certificate served by createSecuredSocketFactory and refuse a foreign self-signed
 * certificate for the same name and OU. handshake runs a one-connection TLS server in a background
 * thread and connects with the appTrust client. appTrust and foreignKeyStore are public so other
 * tests can use the same client trust and the same untrusted server key.
 */
package com.sap.cloud4custex.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {
    /**
     * Protects both the key entry in foreignKeyStore and the key manager that reads it, so the two
     * must match.
     */
    public static final char[] PASSWORD = "test".toCharArray();

    @Test
    public void systemTrustTakesTheAppsLocalhostCertificateButNoForeignSelfSignedOne() throws Exception {
        assertTrue(handshake(SecurityUtil.createSecuredSocketFactory(RuntimeEnvironment.getApplication())));

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(foreignKeyStore(), PASSWORD);
        SSLContext foreign = SSLContext.getInstance("TLS");
        // With no trust managers or random source given, the defaults apply; only the server's key
        // matters for this handshake.
        foreign.init(keys.getKeyManagers(), null, null);
        assertFalse(handshake(foreign.getServerSocketFactory()));
    }

    /**
     * Returns true when the client's handshake completes and false when the client refuses the
     * server's certificate; any other IOException is thrown. Port 0 picks a free port, and the
     * backlog of 1 suffices because there is only one connection.
     */
    private static boolean handshake(SSLServerSocketFactory serverFactory) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = serverFactory.createServerSocket(0, 1, loopback)) {
            new Thread(() -> {
                // Server-side failures are ignored because a refused client also makes the
                // server's handshake fail.
                try (Socket accepted = server.accept()) {
                    ((SSLSocket) accepted).startHandshake();
                } catch (IOException ignored) {
                }
            }).start();
            try (SSLSocket client = (SSLSocket) appTrust().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                return true;
            } catch (SSLHandshakeException refused) {
                return false;
            }
        }
    }

    /** A client that trusts what the app's default factory (Aurora) trusts: validateSystemTrust. */
    public static SSLSocketFactory appTrust() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            // Accepts any client, since no client certificates are used in these handshakes.
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!SecurityUtil.validateSystemTrust(chain, authType)) {
                    throw new CertificateException("not trusted");
                }
            }

            // Returns no issuers, so nothing is hinted to a server that asks for client
            // certificates.
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return context.getSocketFactory();
    }

    /** A key and self-signed certificate for CN=localhost, with the app's OU=C4C, that nothing trusts. */
    public static KeyStore foreignKeyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=localhost, OU=C4C");
        long now = System.currentTimeMillis();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
                        new Date(now + 86400000L), name, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty in-memory store before the entry is added.
        store.load(null, null);
        store.setKeyEntry("foreign", pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
        return store;
    }
}

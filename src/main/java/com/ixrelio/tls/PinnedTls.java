/*
 * Certificate pinning for the Client's link to its Server. The Server presents a self-signed
 * certificate, so no certificate authority can vouch for it; instead the operator compares the
 * certificate's SHA-256 fingerprint with the one the Server shows (SetupTypeView) and approves it
 * once (ClientSetupView). From then on socketFactoryFor trusts exactly that leaf certificate and
 * nothing else. Fingerprints are written as upper-case hex byte pairs joined by colons and are
 * compared ignoring case and separators.
 */
package com.ixrelio.tls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Trust by fingerprint: the Server's certificate is the one the operator approved, or none. */
public final class PinnedTls {

    private PinnedTls() {
    }

    /**
     * A socket factory whose connections trust only the server certificate with this SHA-256
     * fingerprint. Any other certificate fails the handshake with a CertificateException in the
     * cause chain.
     */
    public static SSLSocketFactory socketFactoryFor(String expectedFingerprint) throws GeneralSecurityException {
        String expected = normalise(expectedFingerprint);
        if (expected.length() != 64) {
            throw new GeneralSecurityException("The approved certificate fingerprint is not a SHA-256 fingerprint.");
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new PinningTrustManager(expected)}, new SecureRandom());
        return context.getSocketFactory();
    }

    /**
     * Connects to host:port, completes a TLS handshake and returns the fingerprint of the
     * certificate the other side presents. Nothing is sent over the connection: the certificate is
     * only read so the operator can compare it with the one shown on the Server.
     */
    public static String fetchFingerprint(String host, int port, int timeoutMs) throws IOException {
        SSLSocketFactory factory;
        CapturingTrustManager capture = new CapturingTrustManager();
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{capture}, new SecureRandom());
            factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not prepare a secure connection: " + e.getMessage(), e);
        }
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress(host, port), timeoutMs);
            plain.setSoTimeout(timeoutMs);
            try (SSLSocket socket = (SSLSocket) factory.createSocket(plain, host, port, false)) {
                socket.setSoTimeout(timeoutMs);
                socket.startHandshake();
                Certificate[] chain = socket.getSession().getPeerCertificates();
                X509Certificate leaf = chain.length > 0 && chain[0] instanceof X509Certificate x
                        ? x : capture.leaf;
                if (leaf == null) {
                    throw new IOException("The server presented no certificate.");
                }
                return fingerprint(leaf);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not read the server's certificate: " + e.getMessage(), e);
        }
    }

    /** True when both fingerprints are present and name the same certificate. */
    public static boolean matches(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String left = normalise(a);
        String right = normalise(b);
        if (left.isEmpty() || right.isEmpty()) {
            return false;
        }
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.US_ASCII), right.getBytes(StandardCharsets.US_ASCII));
    }

    /** SHA-256 over the certificate's DER encoding, as colon-separated upper-case hex pairs. */
    public static String fingerprint(X509Certificate certificate) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Only the hex digits, lower case: "AB:cd 01" becomes "abcd01". */
    private static String normalise(String fingerprint) {
        if (fingerprint == null) {
            return "";
        }
        return fingerprint.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.ROOT);
    }

    /** Accepts the leaf certificate whose fingerprint is the approved one, and refuses all others. */
    private static final class PinningTrustManager implements X509TrustManager {
        private final String expected;

        PinningTrustManager(String expected) {
            this.expected = expected;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("The server presented no certificate.");
            }
            String actual;
            try {
                actual = fingerprint(chain[0]);
            } catch (GeneralSecurityException e) {
                throw new CertificateException("The server's certificate could not be read.", e);
            }
            if (!matches(expected, actual)) {
                throw new CertificateException("The server's certificate is not the approved one.");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not accepted here.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Used only by fetchFingerprint: lets the handshake finish whatever the certificate, keeping the
     * leaf so it can be shown to the operator. No data is exchanged over such a connection.
     */
    private static final class CapturingTrustManager implements X509TrustManager {
        volatile X509Certificate leaf;

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) {
                throw new CertificateException("The server presented no certificate.");
            }
            leaf = chain[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Client certificates are not accepted here.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

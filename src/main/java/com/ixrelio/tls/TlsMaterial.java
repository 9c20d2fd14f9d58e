/*
 * Keeps one key pair and self-signed certificate for the app's TLS server in a directory as three
 * files: a PKCS12 key store, a PEM copy of the certificate, and a properties file holding the key
 * store password sealed by a caller-supplied encrypt function. ensure first tries to load and
 * check the existing files. Any missing file, failed decryption, unreadable store, absent key or
 * certificate near expiry makes it create and write a fresh set instead. fingerprintIfPresent
 * reads only the PEM file, so it works without the password.
 */
package com.ixrelio.tls;

import com.ixrelio.mode.ModeConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.UnaryOperator;

/** The app's own TLS material: one private key and one self-signed certificate. */
public final class TlsMaterial {

    /**
     * The three file names sit side by side in the directory passed to ensure, and tryLoad treats
     * the material as present only when all three are regular files.
     */
    static final String KEYSTORE_FILE = "server.p12";
    static final String CERTIFICATE_FILE = "server-certificate.pem";
    static final String PROPERTIES_FILE = "tls.properties";

    /**
     * The key and its one-certificate chain are stored and looked up under this alias, so create
     * and tryLoad must agree on it.
     */
    static final String ALIAS = "ebos";
    /**
     * This is added to the creation instant in UTC calendar years, so with the one-day back-dating
     * of the start a new certificate spans ten years plus a day.
     */
    static final int VALID_YEARS = 10;

    /** Re-issue once the current certificate has less than this long to run. */
    static final long RENEW_BEFORE_DAYS = 30;

    /**
     * The alphabet has 57 characters: upper and lower case letters and digits, with I, O, l, 0 and
     * 1 left out. randomPassword draws 32 of them.
     */
    private static final String PASSWORD_CHARS =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    /**
     * One generator is shared by every call to randomPassword.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the rest of the app needs once the material is in place. */
    public record Loaded(Path keystore, String password, String fingerprint, X509Certificate certificate) {
    }

    private TlsMaterial() {
    }

    /**
     * Loads the existing material, or creates it on this machine.
     *
     * @param encrypt seals the key store password for storage at rest
     * @param decrypt the inverse of {@code encrypt}
     */
    public static Loaded ensure(Path dir, UnaryOperator<String> encrypt, UnaryOperator<String> decrypt)
            throws IOException, GeneralSecurityException {
        // Uses the current time, plus this machine's host names and IPv4 addresses as the names
        // the certificate covers if one has to be created.
        return ensure(dir, encrypt, decrypt, Instant.now(), localHostNames(), localIpAddresses());
    }

    /** The fingerprint currently on disk. Empty if not generated yet. */
    public static Optional<String> fingerprintIfPresent(Path dir) {
        // Any failure reading or parsing the PEM, including a corrupt file, reports empty just
        // like a missing one, so callers cannot tell the two apart.
        try {
            Path pem = dir.resolve(CERTIFICATE_FILE);
            if (!Files.isRegularFile(pem)) {
                return Optional.empty();
            }
            return Optional.of(PinnedTls.fingerprint(readPem(pem)));
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            return Optional.empty();
        }
    }

    /**
     * This overload takes the clock and the certificate names as parameters, and the public ensure
     * fills them from the machine. Usable existing material wins and the names are then ignored,
     * so a changed host name or address does not by itself trigger a new certificate.
     */
    static Loaded ensure(Path dir, UnaryOperator<String> encrypt, UnaryOperator<String> decrypt,
                         Instant now, List<String> dnsNames, List<String> ipAddresses)
            throws IOException, GeneralSecurityException {

        Optional<Loaded> existing = tryLoad(dir, decrypt, now);
        if (existing.isPresent()) {
            return existing.get();
        }
        return create(dir, encrypt, now, dnsNames, ipAddresses);
    }

    /** Returns material only if it is usable as-is; absence or trouble both mean "regenerate". */
    private static Optional<Loaded> tryLoad(Path dir, UnaryOperator<String> decrypt, Instant now) {
        try {
            Path keystorePath = dir.resolve(KEYSTORE_FILE);
            Path propertiesPath = dir.resolve(PROPERTIES_FILE);
            // All three files must exist, so a missing PEM forces regeneration even though loading
            // only needs the key store and properties.
            if (!Files.isRegularFile(keystorePath) || !Files.isRegularFile(propertiesPath)
                    || !Files.isRegularFile(dir.resolve(CERTIFICATE_FILE))) {
                return Optional.empty();
            }

            Properties properties = new Properties();
            properties.load(new java.io.StringReader(
                    Files.readString(propertiesPath, StandardCharsets.UTF_8)));
            // An absent or empty password entry counts as unusable material.
            String stored = properties.getProperty("password", "");
            if (stored.isEmpty()) {
                return Optional.empty();
            }

            // If decrypt throws, the RuntimeException is caught below and leads to regeneration.
            String password = decrypt.apply(stored);

            // Loading needs the password anyway, so a wrong one fails here, not later.
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystorePath)) {
                store.load(in, password.toCharArray());
            }
            // A key store that loads but has no private key under ALIAS, or holds something else
            // there, is regenerated too.
            if (!(store.getKey(ALIAS, password.toCharArray()) instanceof PrivateKey)) {
                return Optional.empty();
            }

            X509Certificate certificate = (X509Certificate) store.getCertificate(ALIAS);
            // The certificate must run strictly past now plus 30 days. Example: with notAfter
            // exactly 30 days from now the test fails and a new certificate is created, while with
            // 31 days left it is reused.
            if (certificate == null
                    || !certificate.getNotAfter().toInstant().isAfter(now.plus(Duration.ofDays(RENEW_BEFORE_DAYS)))) {
                return Optional.empty();
            }

            return Optional.of(new Loaded(keystorePath, password,
                    PinnedTls.fingerprint(certificate), certificate));
        } catch (IOException | GeneralSecurityException | RuntimeException ex) {
            // Every failure, runtime ones included, maps to empty, so ensure rebuilds the files
            // instead of throwing.
            return Optional.empty();
        }
    }

    private static Loaded create(Path dir, UnaryOperator<String> encrypt, Instant now,
                                 List<String> dnsNames, List<String> ipAddresses)
            throws IOException, GeneralSecurityException {

        // Creates the directory if needed; a regeneration overwrites any earlier files of the same
        // names.
        Files.createDirectories(dir);

        // The subject name uses the first DNS name, e.g. host "build01" gives "EBOS Server
        // (build01)", and falls back to "server" when the list is empty.
        String host = dnsNames.isEmpty() ? "server" : dnsNames.get(0);
        // Validity starts one day before now and ends VALID_YEARS calendar years later, counted in
        // UTC.
        SelfSignedCertificate.Generated generated = SelfSignedCertificate.generate(
                "EBOS Server (" + host + ")",
                dnsNames,
                ipAddresses,
                now.minus(Duration.ofDays(1)),
                now.atZone(java.time.ZoneOffset.UTC).plusYears(VALID_YEARS).toInstant());

        String password = randomPassword();

        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store, and a KeyStore must be loaded before
        // entries can be set.
        store.load(null, null);
        store.setKeyEntry(ALIAS, generated.privateKey(), password.toCharArray(),
                new java.security.cert.Certificate[]{generated.certificate()});

        Path keystorePath = dir.resolve(KEYSTORE_FILE);
        // The store's checked GeneralSecurityException is wrapped in IOException because the
        // Writer callback may only throw IOException.
        writeAtomically(keystorePath, out -> {
            try {
                store.store(out, password.toCharArray());
            } catch (GeneralSecurityException ex) {
                throw new IOException("Could not write the key store", ex);
            }
        });

        byte[] pem = toPem(generated.certificate()).getBytes(StandardCharsets.US_ASCII);
        writeAtomically(dir.resolve(CERTIFICATE_FILE), out -> out.write(pem));

        Properties properties = new Properties();
        properties.setProperty("password", encrypt.apply(password));
        java.io.StringWriter rendered = new java.io.StringWriter();
        properties.store(rendered, null);
        // The sealed password is written last, after the key store and PEM. If creation stops
        // earlier, tryLoad finds a file missing or a password that does not open the store, and it
        // regenerates.
        ModeConfig.atomicWrite(dir.resolve(PROPERTIES_FILE), rendered.toString());

        // The returned password is the plain one, not the sealed form kept on disk.
        return new Loaded(keystorePath, password, PinnedTls.fingerprint(generated.certificate()),
                generated.certificate());
    }

    /**
     * Callback used by writeAtomically which, unlike the java.util.function types, may throw
     * IOException.
     */
    private interface Writer {
        void write(OutputStream out) throws IOException;
    }

    /** Writes via a temp file so a crash can never leave a truncated key behind. */
    private static void writeAtomically(Path target, Writer writer) throws IOException {
        // The temp file sits next to the target with ".tmp" appended, e.g. server.p12.tmp, and is
        // moved over the target once it is fully written and closed.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            writer.write(out);
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    static String toPem(X509Certificate certificate) throws GeneralSecurityException {
        // The MIME encoder wraps the Base64 at 64 characters per line with plain newlines, the
        // usual PEM layout.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }

    private static X509Certificate readPem(Path pem) throws IOException, GeneralSecurityException {
        // Reverses toPem by dropping the header and footer lines and all whitespace, which leaves
        // one Base64 string to decode into DER.
        String text = Files.readString(pem, StandardCharsets.US_ASCII)
                .replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(text);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    /**
     * 32 draws from 57 characters give about 186 bits of randomness.
     */
    private static String randomPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The list always ends with "localhost", and the machine name comes first when it is non-blank
     * ASCII. The LinkedHashSet keeps that order and drops the duplicate when the machine name is
     * itself "localhost".
     */
    static List<String> localHostNames() {
        Set<String> names = new LinkedHashSet<>();
        try {
            String host = InetAddress.getLocalHost().getHostName();
            if (host != null && !host.isBlank() && isAscii(host)) {
                names.add(host);
            }
        } catch (IOException | RuntimeException ignored) {
            // No usable name; fall back to localhost only.
        }
        names.add("localhost");
        return new ArrayList<>(names);
    }

    static List<String> localIpAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        addresses.add("127.0.0.1");
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return new ArrayList<>(addresses);
    }

    private static boolean isAscii(String value) {
        // ASCII is decided with canEncode on a fresh encoder, so host names with other characters
        // are left out of the certificate names.
        return StandardCharsets.US_ASCII.newEncoder().canEncode(value);
    }
}

/*
 * Holds the Server host, port and pinned certificate fingerprint for a Client computer, and reads
 * and writes them as a properties file in the per-product folder. Instances are immutable. Null
 * text becomes empty text, and an empty fingerprint means nothing is pinned. Loading never throws:
 * a missing or unreadable file gives the defaults. validate is the only place the host and the
 * port range are checked.
 */
package com.ixrelio.remote.client;

import com.ixrelio.core.AppPaths;
import com.ixrelio.mode.ModeConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * The one thing a Client computer needs to remember: which Server to call, and
 * (once pinned) that Server's certificate fingerprint. Host and port are not
 * a credential, so plain properties are acceptable.
 */
public final class ClientSettings {

    private static final String FILE_NAME = "client.properties";

    private final String host;
    private final int port;
    private final String pinnedFingerprint;

    public ClientSettings(String host, int port) {
        this(host, port, "");
    }

    public ClientSettings(String host, int port, String pinnedFingerprint) {
        // Trimming means a host typed with stray spaces, such as " server1 ", is stored and later
        // validated as "server1".
        this.host = host == null ? "" : host.trim();
        this.port = port;
        this.pinnedFingerprint = pinnedFingerprint == null ? "" : pinnedFingerprint.trim();
    }

    public static ClientSettings defaults() {
        // The default host is empty, so validate rejects the defaults until a host is entered.
        return new ClientSettings("", 8085);
    }

    public String host() { return host; }
    public int port() { return port; }
    public String pinnedFingerprint() { return pinnedFingerprint; }

    public boolean isPinned() {
        return !pinnedFingerprint.isEmpty();
    }

    /** The Server's base URL. */
    public String baseUrl() {
        return "https://" + host + ":" + port;
    }

    /** A complete setting is a host and a valid port; an empty host must not
     *  fall back to anything. */
    public Optional<String> validate() {
        if (host.isEmpty()) {
            return Optional.of("Enter the name or IP address of the Server computer.");
        }
        if (host.contains("/") || host.contains(" ") || host.contains("@")) {
            return Optional.of("Enter just the computer name or IP address, for example 192.168.1.10.");
        }
        if (port < 1 || port > 65535) {
            return Optional.of("The server port must be between 1 and 65535.");
        }
        return Optional.empty();
    }

    public static Path file() {
        return AppPaths.perProduct().resolve(FILE_NAME);
    }

    public static ClientSettings load() {
        // When the file is missing or cannot be read, the defaults are used: an empty host and
        // port 8085.
        return read(file()).orElseGet(ClientSettings::defaults);
    }

    public void save() throws IOException {
        write(file());
    }

    // --- the file, parameterised for tests ----------------------------------

    static Optional<ClientSettings> read(Path file) {
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            Properties p = new Properties();
            // Reading the file as UTF-8 text and loading through a Reader keeps non-Latin
            // characters. Properties.load on a byte stream would decode the bytes as ISO-8859-1.
            p.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            int port = 8085;
            try {
                // A missing key parses the default "8085". A value such as "80a" throws, so the
                // port stays 8085. Values outside 1 to 65535 are accepted here and only rejected
                // by validate.
                port = Integer.parseInt(p.getProperty("port", String.valueOf(port)).trim());
            } catch (NumberFormatException ignored) {
                // a hand-edited file with a junk port falls back to the default
            }
            // Absent keys become empty strings, and the constructor then trims them.
            return Optional.of(new ClientSettings(
                    p.getProperty("host", ""),
                    port,
                    p.getProperty("pinnedCertSha256", "")));
        } catch (IOException | RuntimeException e) {
            // A broken settings file reads as no settings rather than aborting.
            System.err.println("EBOS: could not read " + file + ": " + e.getMessage());
            // RuntimeException is caught too, so a malformed escape in the file also counts as no
            // settings rather than an error.
            return Optional.empty();
        }
    }

    /**
     * The key names here must match the ones read() looks up, or a saved setting reads back as its
     * default.
     */
    void write(Path file) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", host);
        p.setProperty("port", String.valueOf(port));
        p.setProperty("pinnedCertSha256", pinnedFingerprint);
        StringWriter out = new StringWriter();
        p.store(out, null);
        ModeConfig.atomicWrite(file, out.toString());
    }
}

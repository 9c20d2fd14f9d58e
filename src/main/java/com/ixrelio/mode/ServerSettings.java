/*
 * Holds one immutable set of PostgreSQL connection details plus the Server's HTTP port, and moves
 * it between the setup form, a properties file under the per-product folder and the Spring
 * overrides the Server starts with. The constructor normalises input, turning nulls into empty
 * text and trimming most fields, and validate() decides whether the values can be used. load() and
 * save() go through read() and write(), with CryptoUtil supplying the password transform. Because
 * the transform is a parameter, read() and write() can run with other functions. Files are written
 * through ModeConfig.atomicWrite.
 */
package com.ixrelio.mode;

import com.ixrelio.core.AppPaths;
import com.ixrelio.security.CryptoUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * The connection details the shop's PostgreSQL server is reached through,
 * plus the Server's HTTP port.
 *
 * <p>The database password is stored encrypted.
 */
public final class ServerSettings {

    /** The PostgreSQL default port, offered as the form's starting value. */
    public static final int DEFAULT_DB_PORT = 5432;
    /** The Server's default HTTP port. */
    public static final int DEFAULT_HTTP_PORT = 8085;

    /**
     * Resolved under the same per-product folder as mode.properties.
     */
    private static final String FILE_NAME = "server.properties";

    /**
     * Restricted to identifier characters so the name is safe to embed in
     * the {@code CREATE DATABASE} statement.
     */
    private static final Pattern DB_NAME = Pattern.compile("[A-Za-z0-9_]{1,63}");

    /**
     * All fields are final and never null; a changed setting means building a new instance.
     */
    private final String dbHost;
    private final int dbPort;
    private final String dbName;
    private final String dbUser;
    private final String dbPassword;
    private final int httpPort;

    public ServerSettings(String dbHost, int dbPort, String dbName, String dbUser,
                          String dbPassword, int httpPort) {
        // Host, name and user are trimmed, but the password is kept exactly as typed because
        // spaces can be part of it.
        this.dbHost = dbHost == null ? "" : dbHost.trim();
        this.dbPort = dbPort;
        this.dbName = dbName == null ? "" : dbName.trim();
        this.dbUser = dbUser == null ? "" : dbUser.trim();
        this.dbPassword = dbPassword == null ? "" : dbPassword;
        this.httpPort = httpPort;
    }

    /** The starting point for the setup form — a local server install. */
    public static ServerSettings defaults() {
        // The password is empty here, so a first save stores an empty dbPassword without calling
        // the encryptor.
        return new ServerSettings("localhost", DEFAULT_DB_PORT, "ebos",
                "postgres", "", DEFAULT_HTTP_PORT);
    }

    public String dbHost() {
        return dbHost;
    }

    public int dbPort() {
        return dbPort;
    }

    public String dbName() {
        return dbName;
    }

    public String dbUser() {
        return dbUser;
    }

    public String dbPassword() {
        return dbPassword;
    }

    public int httpPort() {
        return httpPort;
    }

    /** The JDBC URL of the application database. */
    public String jdbcUrl() {
        return "jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + dbName;
    }

    /** The JDBC URL of another database on the same server (used to create it). */
    public String jdbcUrlFor(String databaseName) {
        // Same host and port as jdbcUrl() with another database name; PostgresChecker passes
        // "postgres".
        return "jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + databaseName;
    }

    /**
     * The Spring overrides the Server is launched with: its data source
     * plus the HTTP port.
     */
    public Map<String, Object> asSpringProperties() {
        // LinkedHashMap keeps the keys in insertion order; the password goes in as plain text and
        // the port as a string.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("ebos.db.url", jdbcUrl());
        props.put("ebos.db.username", dbUser);
        props.put("ebos.db.password", dbPassword);
        props.put("ebos.server.port", String.valueOf(httpPort));
        return props;
    }

    /**
     * Check the form values. Returns a human-facing reason the values
     * cannot be used, or empty when they are usable (the database named by
     * them may still not exist yet — {@link PostgresChecker} handles that,
     * optionally by creating it).
     */
    public Optional<String> validate() {
        // Checks run in order and only the first problem is reported, e.g. an empty host hides a
        // bad port.
        if (dbHost.isEmpty()) {
            return Optional.of("Enter the database host (use localhost if PostgreSQL"
                    + " is on this computer).");
        }
        // Covers every TCP port; 0 or 70000 are refused.
        if (dbPort < 1 || dbPort > 65535) {
            return Optional.of("The database port must be between 1 and 65535.");
        }
        // The whole name must match, 1 to 63 characters, so an empty name, a hyphen or a space
        // fails here.
        if (!DB_NAME.matcher(dbName).matches()) {
            return Optional.of("The database name may only contain letters, numbers"
                    + " and underscores.");
        }
        if (dbUser.isEmpty()) {
            return Optional.of("Enter the database user.");
        }
        // Ports below 1024 are refused, e.g. 80 fails while the default 8085 passes.
        if (httpPort < 1024 || httpPort > 65535) {
            return Optional.of("The server port must be between 1024 and 65535.");
        }
        return Optional.empty();
    }

    public static Path file() {
        return AppPaths.perProduct().resolve(FILE_NAME);
    }

    /** Read the saved settings, or the local-server defaults when none exist. */
    public static ServerSettings load() {
        // A missing or unreadable file gives the defaults, and a password that will not decrypt
        // leaves the other saved values in place.
        return read(file(), CryptoUtil::decrypt).orElseGet(ServerSettings::defaults);
    }

    /**
     * Save the settings with the password encrypted. A failure to encrypt
     * is reported as a failure to save.
     */
    public void save() throws IOException {
        // Encryption errors arrive as unchecked exceptions and are rewrapped so callers only need
        // to handle IOException.
        try {
            write(file(), CryptoUtil::encrypt);
        } catch (RuntimeException e) {
            throw new IOException("Could not encrypt the database password: "
                    + e.getMessage(), e);
        }
    }

    static Optional<ServerSettings> read(Path file, UnaryOperator<String> decrypt) {
        try {
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            Properties p = new Properties();
            p.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            // Defaults fill in any key absent from the file, e.g. a file without httpPort loads
            // with 8085.
            ServerSettings d = defaults();
            String password = "";
            // An empty stored password skips decryption, matching write(), which stores an empty
            // password without encrypting it.
            String stored = p.getProperty("dbPassword", "");
            if (!stored.isEmpty()) {
                try {
                    password = decrypt.apply(stored);
                } catch (RuntimeException e) {
                    // An undecryptable password is dropped; the rest still loads.
                    System.err.println("EBOS: could not decrypt the saved database"
                            + " password: " + e.getMessage());
                }
            }
            // The values pass through the constructor, so trimming applies to file values too; the
            // ports are not range-checked here, which is left to validate().
            return Optional.of(new ServerSettings(
                    p.getProperty("dbHost", d.dbHost),
                    intOr(p.getProperty("dbPort"), d.dbPort),
                    p.getProperty("dbName", d.dbName),
                    p.getProperty("dbUser", d.dbUser),
                    password,
                    intOr(p.getProperty("httpPort"), d.httpPort)));
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure gives empty, so load() falls back to all defaults,
            // dropping every saved value.
            System.err.println("EBOS: could not read " + file + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    void write(Path file, UnaryOperator<String> encrypt) throws IOException {
        Properties p = new Properties();
        p.setProperty("dbHost", dbHost);
        p.setProperty("dbPort", String.valueOf(dbPort));
        p.setProperty("dbName", dbName);
        p.setProperty("dbUser", dbUser);
        // Only a non-empty password is encrypted, keeping read()'s empty check in step.
        p.setProperty("dbPassword", dbPassword.isEmpty() ? "" : encrypt.apply(dbPassword));
        p.setProperty("httpPort", String.valueOf(httpPort));
        StringWriter out = new StringWriter();
        // Properties.store escapes special characters and adds its own comment line, which read()
        // ignores on load.
        p.store(out, null);
        ModeConfig.atomicWrite(file, out.toString());
    }

    private static int intOr(String value, int fallback) {
        try {
            // Surrounding whitespace is trimmed; null or non-numeric text such as "abc" gives the
            // fallback.
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

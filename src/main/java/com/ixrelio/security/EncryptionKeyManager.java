/*
 * Supplies one process-wide encryption secret, resolved once under a class lock and then cached in
 * a volatile field. A secret set through the environment variable or system property wins, but it
 * must be at least 16 characters and must equal any key already saved on disk. Otherwise, on
 * Windows only, it reads the saved key or generates a fresh random one, and it refuses to generate
 * one when an existing database file is found. Saved keys pass through PowerShell child processes
 * that wrap and unwrap them with Windows DPAPI for the current user.
 */
package com.ixrelio.security;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class EncryptionKeyManager {
    private static final Path HOME = Path.of(System.getProperty("user.home"));
    private static final Path KEY_FILE = HOME.resolve(".ebos/security/encryption.dpapi");
    /**
     * Holds the resolved secret after the first successful call, so later callers get the same
     * value without rereading the environment or the file.
     */
    private static volatile String cached;

    private EncryptionKeyManager() {}

    public static synchronized String secret() {
        if (cached != null) return cached;
        String env = System.getenv("APP_ENCRYPTION_SECRET");
        String prop = System.getProperty("app.encryption.secret");
        // The environment variable takes precedence; a blank one falls through to the system
        // property, and if both are blank the stored or generated key is used instead.
        String configured = env != null && !env.isBlank() ? env : prop;
        if (configured != null && !configured.isBlank()) {
            if (configured.length() < 16) throw new IllegalStateException("Configured encryption secret must contain at least 16 characters");
            // Comparing with the saved key stops a different configured secret from silently
            // replacing the one this installation already uses.
            if (Files.exists(KEY_FILE)) {
                String stored = unprotect(read(KEY_FILE));
                if (!configured.equals(stored)) throw new IllegalStateException("Configured encryption secret differs from the saved installation key. Refusing to continue.");
            }
            cached = configured;
            return configured;
        }
        // Generating and storing a key relies on DPAPI, so other systems must supply a configured
        // secret.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            throw new IllegalStateException("Automatic key protection currently supports Windows only. Set APP_ENCRYPTION_SECRET on this OS.");
        }
        if (Files.exists(KEY_FILE)) return cached = unprotect(read(KEY_FILE));

        // A database with no key means data was written under a key that is now unavailable, and a
        // new key would not open it.
        if (existingDatabase()) {
            throw new IllegalStateException("An existing EBOS H2 database was found but no encryption key is available. Restore the original APP_ENCRYPTION_SECRET before proceeding. No replacement key was generated.");
        }
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        // The 32 random bytes encode to a 44-character Base64 string, and that string, not the raw
        // bytes, becomes the secret.
        String created = Base64.getEncoder().encodeToString(random);
        String protectedValue = protect(created);
        try {
            Files.createDirectories(KEY_FILE.getParent());
            // CREATE_NEW fails if another process wrote the file first; that case reads back the
            // other process's key so both agree.
            Files.writeString(KEY_FILE, protectedValue, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (FileAlreadyExistsException race) {
            return cached = unprotect(read(KEY_FILE));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save EBOS encryption key", e);
        }
        return cached = created;
    }

    /**
     * Reports whether any of these H2 data file locations under the home directory exists.
     */
    private static boolean existingDatabase() {
        List<Path> candidates = List.of(
                HOME.resolve(".ixrelio/data/ebos.mv.db"),
                HOME.resolve(".ixrelio/data/ebos.h2.db"),
                HOME.resolve(".ebos/data/ebos.mv.db"),
                HOME.resolve(".ebos/data/ebos.h2.db"),
                HOME.resolve("ixrelio/data/ebos.mv.db"));
        return candidates.stream().anyMatch(Files::exists);
    }

    private static String read(Path path) {
        // Trimming keeps trailing newlines in the file out of the Base64 value passed to DPAPI.
        try { return Files.readString(path, StandardCharsets.UTF_8).trim(); }
        catch (IOException e) { throw new IllegalStateException("Cannot read EBOS encryption key", e); }
    }

    private static String protect(String value) { return dpapi(value, true); }
    private static String unprotect(String value) { return dpapi(value, false); }
    /**
     * Runs one PowerShell command that reads the value from standard input: protecting turns UTF-8
     * text into Base64 DPAPI output, and unprotecting reverses that. The key travels over stdin
     * rather than on the command line.
     */
    private static String dpapi(String value, boolean encrypt) {
        String script = encrypt
                ? "$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; $s=[Console]::In.ReadToEnd(); $b=[Text.Encoding]::UTF8.GetBytes($s); $r=[Security.Cryptography.ProtectedData]::Protect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); [Console]::Out.Write([Convert]::ToBase64String($r))"
                : "$ErrorActionPreference='Stop'; Add-Type -AssemblyName System.Security; $s=[Console]::In.ReadToEnd(); $b=[Convert]::FromBase64String($s); $r=[Security.Cryptography.ProtectedData]::Unprotect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); [Console]::Out.Write([Text.Encoding]::UTF8.GetString($r))";
        try {
            Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).redirectErrorStream(false).start();
            // Closing the stream ends the input, which ReadToEnd in the script waits for before it
            // proceeds.
            try (OutputStream out = p.getOutputStream()) { out.write(value.getBytes(StandardCharsets.UTF_8)); }
            boolean finished = p.waitFor(20, TimeUnit.SECONDS);
            // After 20 seconds without exiting, the process is killed and the call fails.
            if (!finished) { p.destroyForcibly(); throw new IllegalStateException("DPAPI operation timed out"); }
            String result = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // An empty result counts as failure along with a non-zero exit code.
            if (p.exitValue() != 0 || result.isEmpty()) throw new IllegalStateException("Windows could not protect or unlock the EBOS key. Check Windows user profile and PowerShell availability.");
            return result;
        } catch (IOException e) { throw new IllegalStateException("Windows DPAPI unavailable", e); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException("DPAPI operation interrupted", e); }
    }
}

/*
 * Keeps the sync credential that the business owner approved for this installation (see
 * DesktopEnrollmentWorkflow). It is a secret shared with the vendor relay, so it is stored sealed by
 * CryptoUtil in a properties file under the per-product folder. Reading never throws: a missing,
 * unreadable or undecryptable file, or a value that is not a credential, reads as "none approved",
 * which keeps cloud sync off.
 */
package com.ixrelio.license.online;

import com.ixrelio.core.AppPaths;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.security.CryptoUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The approved sync credential of this installation, sealed at rest. */
public final class SyncCredentialStorage {

    private static final Logger log = LoggerFactory.getLogger(SyncCredentialStorage.class);

    private static final String FILE_NAME = "sync-credential.properties";
    private static final String KEY_CREDENTIAL = "credential";

    /** EnrollmentClient makes credentials of 32 random bytes as 64 hex characters. */
    private static final String CREDENTIAL_PATTERN = "[a-fA-F0-9]{64}";

    private SyncCredentialStorage() {
    }

    private static Path file() {
        return AppPaths.perProduct().resolve(FILE_NAME);
    }

    /** The approved credential, or empty when none is stored or it cannot be read. */
    public static synchronized Optional<String> readApprovedCredential() {
        Path f = file();
        if (!Files.isRegularFile(f)) {
            return Optional.empty();
        }
        try {
            Properties props = new Properties();
            props.load(new StringReader(Files.readString(f, StandardCharsets.UTF_8)));
            String sealed = props.getProperty(KEY_CREDENTIAL, "");
            if (sealed.isBlank()) {
                return Optional.empty();
            }
            String credential = CryptoUtil.decrypt(sealed);
            if (credential == null || !credential.matches(CREDENTIAL_PATTERN)) {
                log.warn("Stored sync credential is malformed; treating it as absent");
                return Optional.empty();
            }
            return Optional.of(credential);
        } catch (IOException | RuntimeException ex) {
            log.warn("Could not read the stored sync credential: {}", ex.getMessage());
            return Optional.empty();
        }
    }

    /** Stores the credential the server reported as approved, replacing the file atomically. */
    public static synchronized void storeApprovedCredential(String credential) throws IOException {
        if (credential == null || !credential.matches(CREDENTIAL_PATTERN)) {
            throw new IllegalArgumentException("Invalid sync credential");
        }
        String sealed;
        try {
            sealed = CryptoUtil.encrypt(credential);
        } catch (RuntimeException e) {
            throw new IOException("Could not encrypt the sync credential: " + e.getMessage(), e);
        }
        Properties props = new Properties();
        props.setProperty(KEY_CREDENTIAL, sealed);
        StringWriter out = new StringWriter();
        props.store(out, "EBOS approved sync credential (encrypted)");
        ModeConfig.atomicWrite(file(), out.toString());
    }
}

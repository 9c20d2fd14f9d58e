/*
 * Keeps the one enrollment request this installation has open (see DesktopEnrollmentWorkflow) in a
 * properties file under the per-product folder. The poll token and the not-yet-approved credential
 * are secrets, so they are stored sealed by CryptoUtil; the request id and the two identities are
 * stored as plain text. A missing file means no pending request; a file that exists but cannot be
 * read or decrypted is reported as an IOException rather than silently ignored, so a stored request
 * is never lost by mistake.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/** The pending enrollment request of this installation, if any. */
public final class PendingEnrollmentStorage {

    private static final String FILE_NAME = "pending-enrollment.properties";

    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_POLL_TOKEN = "pollToken";
    private static final String KEY_CREDENTIAL = "credential";
    private static final String KEY_INSTALLATION_ID = "installationId";
    private static final String KEY_BUSINESS_PUBLIC_ID = "businessPublicId";

    /** One stored request: the server's id and poll token, the local credential and whose it is. */
    public record Saved(UUID requestId, String pollToken, String credential, String installationId,
                        String businessPublicId) {
        public Saved {
            Objects.requireNonNull(requestId, "requestId");
            Objects.requireNonNull(pollToken, "pollToken");
            Objects.requireNonNull(credential, "credential");
            Objects.requireNonNull(installationId, "installationId");
            Objects.requireNonNull(businessPublicId, "businessPublicId");
        }
    }

    private final Path file;

    public PendingEnrollmentStorage() {
        this(AppPaths.perProduct().resolve(FILE_NAME));
    }

    PendingEnrollmentStorage(Path file) {
        this.file = file;
    }

    public synchronized Optional<Saved> read() throws IOException {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        Properties props = new Properties();
        props.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
        try {
            Saved saved = new Saved(
                    UUID.fromString(required(props, KEY_REQUEST_ID)),
                    CryptoUtil.decrypt(required(props, KEY_POLL_TOKEN)),
                    CryptoUtil.decrypt(required(props, KEY_CREDENTIAL)),
                    required(props, KEY_INSTALLATION_ID),
                    required(props, KEY_BUSINESS_PUBLIC_ID));
            return Optional.of(saved);
        } catch (RuntimeException e) {
            throw new IOException("The pending enrollment record could not be read: " + e.getMessage(), e);
        }
    }

    public synchronized void save(Saved saved) throws IOException {
        Objects.requireNonNull(saved, "saved");
        Properties props = new Properties();
        try {
            props.setProperty(KEY_REQUEST_ID, saved.requestId().toString());
            props.setProperty(KEY_POLL_TOKEN, CryptoUtil.encrypt(saved.pollToken()));
            props.setProperty(KEY_CREDENTIAL, CryptoUtil.encrypt(saved.credential()));
        } catch (RuntimeException e) {
            throw new IOException("Could not encrypt the pending enrollment: " + e.getMessage(), e);
        }
        props.setProperty(KEY_INSTALLATION_ID, saved.installationId());
        props.setProperty(KEY_BUSINESS_PUBLIC_ID, saved.businessPublicId());
        StringWriter out = new StringWriter();
        props.store(out, "EBOS pending enrollment request");
        ModeConfig.atomicWrite(file, out.toString());
    }

    public synchronized void clear() throws IOException {
        Files.deleteIfExists(file);
    }

    private static String required(Properties props, String key) {
        String value = props.getProperty(key);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("missing " + key);
        }
        return value.trim();
    }
}

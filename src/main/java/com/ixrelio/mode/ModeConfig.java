/*
 * Decides which EbosMode an install starts in and keeps that choice in a properties file under the
 * per-product folder. resolve() checks these in order: a system-property or environment override,
 * then the saved file (skipped when the force-selection property is true), then signs of an
 * existing install. Only when none of them decides does it return empty, so the caller shows the
 * picker and sends the answer back through save(). The running mode is kept apart in a volatile
 * static that activate() sets and current() reads, so resolving and activating are two separate
 * steps for the caller. atomicWrite is public and ServerSettings also uses it for its own file.
 */
package com.ixrelio.mode;

import com.ixrelio.core.AppPaths;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * The record of which setup an install is running, and how that was decided.
 */
public final class ModeConfig {

    /** Override the mode entirely. */
    public static final String SYSTEM_PROPERTY = "ebos.mode";
    /**
     * Read only when the system property is unset or blank, so the property wins when both are
     * given.
     */
    public static final String ENV_VARIABLE = "EBOS_MODE";
    /** Ignore the saved mode and re-open the picker. */
    public static final String FORCE_SELECTION_PROPERTY = "ebos.forceModeSelection";

    /**
     * The saved file holds two lines such as mode=STANDALONE and selectedBy=auto; read() only
     * looks at the mode key.
     */
    static final String FILE_NAME = "mode.properties";
    static final String KEY_MODE = "mode";
    static final String KEY_SELECTED_BY = "selectedBy";
    public static final String SELECTED_BY_USER = "user";
    public static final String SELECTED_BY_AUTO = "auto";

    /**
     * The modes this build can run.
     */
    private static final Set<EbosMode> SUPPORTED = EnumSet.allOf(EbosMode.class);

    // STANDALONE until a mode is activated.
    private static volatile EbosMode active = EbosMode.STANDALONE;

    private ModeConfig() {
    }

    /**
     * Membership in SUPPORTED; used to reject overridden or saved modes and to grey out picker
     * rows.
     */
    public static boolean isSupported(EbosMode mode) {
        return SUPPORTED.contains(mode);
    }

    public static Set<EbosMode> supportedModes() {
        // Hands out a copy, so callers cannot change SUPPORTED.
        return EnumSet.copyOf(SUPPORTED);
    }

    public static EbosMode current() {
        return active;
    }

    /** Record the mode the application is running under for this session. */
    public static void activate(EbosMode mode) {
        // Null falls back to STANDALONE, and this is the only assignment, so current() never
        // returns null.
        active = mode == null ? EbosMode.STANDALONE : mode;
    }

    /** The saved-mode file for this product (may not exist yet). */
    public static Path modeFile() {
        // Resolved on every call, so it follows whatever AppPaths.perProduct() returns at that
        // moment.
        return AppPaths.perProduct().resolve(FILE_NAME);
    }

    /**
     * Work out the mode to start with.
     *
     * <ol>
     *   <li>An explicit override (system property / env var) always wins.</li>
     *   <li>A saved {@code mode.properties} wins next, unless the
     *       force-selection system property is set.</li>
     *   <li>An existing install (default H2 database file or installation id
     *       present) is set to {@link EbosMode#STANDALONE} without asking.</li>
     *   <li>In a build with only one supported mode, STANDALONE is chosen
     *       quietly — there is nothing to pick.</li>
     *   <li>Otherwise empty: the caller must run the selection UI.</li>
     * </ol>
     */
    public static Optional<EbosMode> resolve() {
        // An override is returned before the force flag or the saved file is looked at.
        Optional<EbosMode> override = readOverride();
        if (override.isPresent()) {
            return override;
        }
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case; any
        // other value counts as not forced.
        boolean force = Boolean.getBoolean(FORCE_SELECTION_PROPERTY);

        Path file = modeFile();
        if (!force) {
            Optional<EbosMode> saved = read(file);
            if (saved.isPresent()) {
                // A saved mode this build cannot run gives STANDALONE for this start, but the file
                // is not rewritten, so the warning repeats on each start.
                if (!isSupported(saved.get())) {
                    System.err.println("EBOS: saved mode " + saved.get()
                            + " is not supported by this build; running as STANDALONE.");
                    return Optional.of(EbosMode.STANDALONE);
                }
                return saved;
            }
            // An existing install, or a build with at most one mode, is settled as STANDALONE and
            // saved with selectedBy=auto, so later starts take the saved-file branch; a failed
            // save is only logged.
            if (looksLikeExistingInstall(defaultH2File(),
                    AppPaths.perProduct().resolve("installation.id"))
                    || SUPPORTED.size() <= 1) {
                writeQuietly(file, EbosMode.STANDALONE, SELECTED_BY_AUTO);
                return Optional.of(EbosMode.STANDALONE);
            }
        }
        // Reached when forcing is on, which also skips the existing-install check, or when nothing
        // above decided.
        return Optional.empty();
    }

    /** Persist the user's choice (the one-time selection). */
    public static void save(EbosMode mode) throws IOException {
        // Unlike the automatic save in resolve(), write failures reach the caller; a null mode
        // throws from mode.name() inside write.
        write(modeFile(), mode, SELECTED_BY_USER);
    }

    private static Optional<EbosMode> readOverride() {
        String value = System.getProperty(SYSTEM_PROPERTY);
        // A blank property is treated like a missing one, e.g. -Debos.mode= still lets EBOS_MODE
        // decide.
        if (value == null || value.isBlank()) {
            value = System.getenv(ENV_VARIABLE);
        }
        // How null or unknown text parses is up to EbosMode.parse; a parsed but unsupported mode
        // is dropped with a warning, so resolve() goes on to the saved file.
        Optional<EbosMode> parsed = EbosMode.parse(value);
        if (parsed.isPresent() && !isSupported(parsed.get())) {
            System.err.println("EBOS: requested mode " + parsed.get()
                    + " is not supported by this build; ignoring the override.");
            return Optional.empty();
        }
        return parsed;
    }

    /**
     * The default location of the H2 database file; only this default is
     * checked when detecting an existing install.
     */
    static Path defaultH2File() {
        // Gives <user.home>/.ixrelio/data/ebos.mv.db; H2 files kept anywhere else are not seen
        // by the existing-install check.
        return Paths.get(System.getProperty("user.home"), ".ixrelio", "data", "ebos.mv.db");
    }

    static boolean looksLikeExistingInstall(Path h2File, Path installationIdFile) {
        // Either file on its own is enough to count as an existing install.
        return Files.exists(h2File) || Files.exists(installationIdFile);
    }

    static Optional<EbosMode> read(Path file) {
        try {
            // A missing file, or a directory in its place, gives empty without a message.
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            Properties props = new Properties();
            // The text is decoded as UTF-8 first and then handed over as a Reader, because
            // Properties.load on a stream would assume ISO-8859-1.
            props.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            return EbosMode.parse(props.getProperty(KEY_MODE));
        } catch (IOException | RuntimeException e) {
            System.err.println("EBOS: could not read " + file + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    static void write(Path file, EbosMode mode, String selectedBy) throws IOException {
        // Writes e.g. "mode=STANDALONE\nselectedBy=user\n"; enum names need no escaping.
        atomicWrite(file, KEY_MODE + "=" + mode.name() + "\n"
                + KEY_SELECTED_BY + "=" + selectedBy + "\n");
    }

    /**
     * Write {@code content} via temp file + rename (both files live in the
     * same directory) so an interrupted write cannot leave a half-written
     * file behind.
     */
    public static void atomicWrite(Path file, String content) throws IOException {
        // toAbsolutePath makes sure even a bare relative file name has a parent directory to
        // create.
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temp file sits next to the target, e.g. mode.properties.tmp, so the rename stays on
        // one file system.
        Path tmp = dir.resolve(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            // REPLACE_EXISTING lets a later save overwrite the earlier file.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system cannot move atomically, a plain replacing move is used
            // instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Used during startup, so a read-only folder logs an error instead of stopping resolve().
     */
    private static void writeQuietly(Path file, EbosMode mode, String selectedBy) {
        try {
            write(file, mode, selectedBy);
        } catch (IOException e) {
            System.err.println("EBOS: could not save mode file " + file + ": " + e.getMessage());
        }
    }
}

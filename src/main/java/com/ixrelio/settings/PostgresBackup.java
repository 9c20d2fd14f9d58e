/*
 * Backs up the Server database by locating the pg_dump executable and running it as a child
 * process. findTool walks the search list built by defaultDirectories and returns the first
 * directory that holds a regular file with the platform's executable name. That list puts an
 * explicit setting first, then versioned install folders sorted newest first, then fixed system
 * folders, then PATH entries. dump pairs the found tool with dumpCommand's arguments, passes the
 * password through the child's environment, collects all tool output in a temporary log file, and
 * waits up to the timeout. On timeout, a non-zero exit, or a missing or empty output file, it
 * deletes the output and reports the log's last lines, and the log is removed on every path.
 * restoreInstructions only formats text and runs nothing.
 */
package com.ixrelio.settings;

import com.ixrelio.mode.ServerSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs PostgreSQL's own {@code pg_dump} tool to back up the Server computer's database.
 *
 * <p>The file is written in {@code pg_dump}'s custom format, which {@code pg_restore} restores.
 *
 * <p><b>Finding the tool.</b> The names {@code pg_dump} and {@code pg_dump.exe} are resolved
 * against a list of directories, in order:
 * <ol>
 *   <li>the directory in {@code ebos.pg.bin} (a system property), or {@code EBOS_PG_BIN} (an
 *       environment variable) — for installs that keep PostgreSQL off the PATH;</li>
 *   <li>{@code %ProgramFiles%\PostgreSQL\<version>\bin}, newest version first (Windows);</li>
 *   <li>{@code /usr/lib/postgresql/<version>/bin}, newest version first, then the usual system
 *       directories (Linux and macOS, including Homebrew and Postgres.app);</li>
 *   <li>every directory on {@code PATH}.</li>
 * </ol>
 *
 * <p><b>Authentication.</b> {@code pg_dump} is run with the database password in the
 * {@code PGPASSWORD} environment variable rather than on the command line, where it would be
 * visible in the process list.
 */
public final class PostgresBackup {

    /** System property naming the directory that holds the PostgreSQL tools. */
    public static final String PG_BIN_PROPERTY = "ebos.pg.bin";

    /** Environment variable naming the directory that holds the PostgreSQL tools. */
    public static final String PG_BIN_ENV = "EBOS_PG_BIN";

    /** Longest a backup may run before it is stopped. */
    private static final long TIMEOUT_MINUTES = 30;

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private PostgresBackup() {
    }

    /** Windows adds {@code .exe} to the executables in {@code bin}. */
    static boolean isWindows() {
        // A missing os.name is read as empty, which takes the non-Windows branch. Lowercasing with
        // Locale.ROOT avoids locale-specific case rules, so "Windows 11" becomes "windows 11" and
        // matches "win".
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** The file name {@code tool} is saved under on this platform. */
    static String executableName(String tool) {
        return isWindows() ? tool + ".exe" : tool;
    }

    /**
     * Locates one of the PostgreSQL command-line tools (such as {@code pg_dump} or {@code pg_restore})
     * on this computer, checking the usual install locations in order.
     *
     * @param tool the tool's base name, e.g. {@code "pg_dump"}
     * @return the tool's full path, or empty if it cannot be found
     */
    public static Optional<Path> findTool(String tool) {
        return findTool(tool, defaultDirectories());
    }

    /** {@link #findTool(String)} against an explicit list of directories, to make this testable. */
    static Optional<Path> findTool(String tool, List<Path> directories) {
        // The suffix is applied once, so every directory is probed for the same name, for example
        // "pg_dump.exe" on Windows.
        String name = executableName(tool);
        for (Path dir : directories) {
            Path candidate = dir.resolve(name);
            // Only existence as a regular file is checked, so missing paths and directories are
            // skipped. The first match in list order is returned, which means earlier directories
            // shadow later ones.
            if (Files.isRegularFile(candidate)) {
                return Optional.of(candidate);
            }
        }
        // Empty when the list is empty or no directory holds the file. The caller decides how to
        // report this, and dump turns it into an IllegalStateException.
        return Optional.empty();
    }

    /** Where EBOS looks for the PostgreSQL command-line tools, most deliberate locations first. */
    static List<Path> defaultDirectories() {
        // The order of additions here is the search priority findTool uses. Duplicates are not
        // removed; they only cost an extra probe.
        List<Path> dirs = new ArrayList<>();

        // An explicit setting always wins.
        String configured = System.getProperty(PG_BIN_PROPERTY);
        // The system property takes precedence. The environment variable is read only when the
        // property is absent or blank.
        if (configured == null || configured.isBlank()) {
            configured = System.getenv(PG_BIN_ENV);
        }
        if (configured != null && !configured.isBlank()) {
            // Trimmed so surrounding spaces do not become part of the directory name.
            dirs.add(Paths.get(configured.trim()));
        }

        if (isWindows()) {
            // Look where the PostgreSQL installer puts its tools.
            for (String variable : new String[] { "ProgramFiles", "ProgramFiles(x86)" }) {
                String base = System.getenv(variable);
                if (base != null) {
                    // Both Program Files roots are scanned, and each contributes its own version
                    // folders in newest-first order. An unset variable is skipped.
                    addVersionedBins(dirs, Paths.get(base, "PostgreSQL"));
                }
            }
        } else {
            // Debian, Ubuntu and derivatives keep every installed version side by side.
            addVersionedBins(dirs, Paths.get("/usr/lib/postgresql"));
            // These fixed folders come after the versioned ones, so a versioned install is
            // preferred over whatever a generic bin folder holds.
            dirs.add(Paths.get("/usr/bin"));
            dirs.add(Paths.get("/usr/local/bin"));
            dirs.add(Paths.get("/opt/homebrew/bin"));                       // Homebrew (Apple silicon)
            dirs.add(Paths.get("/Applications/Postgres.app/Contents/Versions/latest/bin")); // Postgres.app
        }

        // PATH entries come last, so a tool found in any earlier location is used even when PATH
        // points at a different copy.
        String path = System.getenv("PATH");
        if (path != null) {
            // File.pathSeparator is ";" on Windows and ":" elsewhere. Blank entries, such as the
            // empty one in "a::b", are skipped instead of resolving to the current directory.
            for (String entry : path.split(File.pathSeparator)) {
                if (!entry.isBlank()) {
                    dirs.add(Paths.get(entry.trim()));
                }
            }
        }
        return dirs;
    }

    /**
     * Adds {@code <root>/<version>/bin} for every version installed under {@code root}, newest
     * first {@code (17, then 16, then 9)} so the most recent tools are used. {@code root} is
     * {@code C:\Program Files\PostgreSQL} on Windows and {@code /usr/lib/postgresql} on Linux.
     */
    static void addVersionedBins(List<Path> dirs, Path root) {
        // A missing root means nothing is installed there. It adds no entries and is not treated
        // as an error.
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> children = Files.list(root)) {
            // Subdirectories are sorted by versionOf, descending, so folders "9", "17" and "16"
            // become 17, 16, 9. Names without leading digits score 0 and sort last. Each bin path
            // is added without checking that it exists, because findTool checks for the file
            // anyway.
            children.filter(Files::isDirectory)
                    .sorted(Comparator.comparingInt(PostgresBackup::versionOf).reversed())
                    .forEach(version -> dirs.add(version.resolve("bin")));
        } catch (IOException ignored) {
            // No readable versions under this root: fall through to the next location.
        }
    }

    /** The major version a directory is named for ({@code 17} for {@code "17"} or {@code "17-beta1"}), or 0. */
    private static int versionOf(Path directory) {
        // Only leading digits count: "17-beta1" gives "17", while "beta17" gives none.
        String name = directory.getFileName().toString();
        StringBuilder digits = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        try {
            // An empty digit run gives 0. A run too long for an int, such as twelve digits, makes
            // parseInt throw, and that is also mapped to 0.
            return digits.isEmpty() ? 0 : Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The {@code pg_dump} command for {@code settings}, writing to {@code output}. Custom format,
     * with ownership and privileges left out.
     */
    static List<String> dumpCommand(Path pgDump, ServerSettings settings, Path output) {
        // Each option is a single list element joined with "=", so values containing spaces reach
        // pg_dump intact without shell quoting. --no-password makes pg_dump fail rather than wait
        // at a prompt nothing can answer, so the password must arrive through PGPASSWORD, which
        // dump sets.
        return List.of(
                pgDump.toString(),
                "--format=custom",
                "--no-owner",
                "--no-privileges",
                "--no-password",
                "--host=" + settings.dbHost(),
                "--port=" + settings.dbPort(),
                "--username=" + settings.dbUser(),
                "--dbname=" + settings.dbName(),
                "--file=" + output);
    }

    /**
     * Backs up the database to {@code output}.
     *
     * @throws IllegalStateException when {@code pg_dump} cannot be found on this computer
     * @throws IOException when {@code pg_dump} fails, stalls, or writes nothing
     */
    public static void dump(ServerSettings settings, Path output) throws IOException {
        dump(settings, output, defaultDirectories());
    }

    /** {@link #dump(ServerSettings, Path)} with an explicit tool directory, to make this testable. */
    static void dump(ServerSettings settings, Path output, List<Path> toolDirectories) throws IOException {
        // The tool is resolved before any file is created, so a missing tool throws with nothing
        // to clean up.
        Path pgDump = findTool("pg_dump", toolDirectories).orElseThrow(() -> new IllegalStateException(
                "EBOS could not find PostgreSQL's pg_dump tool, which it needs to back up the database. "
                        + "Install the PostgreSQL command-line tools on this computer, or point EBOS at them with "
                        + "-D" + PG_BIN_PROPERTY + "=<folder containing pg_dump> or the " + PG_BIN_ENV
                        + " environment variable."));

        // The log is created in the default temp directory. The finally block removes it on every
        // exit, including a failure in start.
        Path log = Files.createTempFile("ebos-pg_dump", ".log");
        try {
            ProcessBuilder builder = new ProcessBuilder(dumpCommand(pgDump, settings, output));
            // The variable is set on the builder's copy of the environment, so it reaches only the
            // child process.
            builder.environment().put("PGPASSWORD", settings.dbPassword());
            // Merging stderr into stdout puts pg_dump's error messages in the same log that
            // lastLines reads.
            builder.redirectErrorStream(true);
            // Send output to a file, not a pipe, so an unread, full pipe cannot block pg_dump.
            builder.redirectOutput(log.toFile());

            Process process = builder.start();
            boolean finished;
            try {
                // waitFor returns false when the timeout passes with the process still running. It
                // does not stop the process, which is why the branches below destroy it.
                finished = process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // The child is killed and the interrupt flag restored, so code further up the
                // stack still sees the interruption.
                process.destroyForcibly();
                Thread.currentThread().interrupt();
                Files.deleteIfExists(output);
                throw new IOException("The backup was interrupted.", e);
            }
            if (!finished) {
                process.destroyForcibly();
                // Removes any partial dump so a truncated file is not kept as if it were a backup.
                Files.deleteIfExists(output);
                throw new IOException("The backup took longer than " + TIMEOUT_MINUTES
                        + " minutes and was stopped.");
            }
            // A zero exit code alone is not accepted: a missing or zero-byte file also counts as
            // failure. Short-circuiting means Files.size runs only once the file is known to
            // exist.
            if (process.exitValue() != 0 || !Files.isRegularFile(output) || Files.size(output) == 0) {
                Files.deleteIfExists(output);
                throw new IOException("pg_dump could not back up the database: " + lastLines(log));
            }
        } finally {
            Files.deleteIfExists(log);
        }
    }

    /** The last few lines the tool wrote, for a readable error. */
    private static String lastLines(Path log) {
        try {
            // Trimmed so trailing newlines do not produce empty final lines.
            String text = Files.readString(log, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return "(no message)";
            }
            // \R matches any line break, including \r\n from Windows tools.
            String[] lines = text.split("\\R");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, lines.length - 3); i < lines.length; i++) {
                sb.append(sb.isEmpty() ? "" : " ").append(lines[i].trim());
            }
            return sb.toString();
        } catch (IOException e) {
            // A read failure yields a fixed note, so the pg_dump failure still reaches the caller
            // as an IOException.
            return "(the tool's message could not be read)";
        }
    }

    /**
     * The steps and command an administrator runs to restore {@code backup} into the Server
     * database; EBOS does not restore it itself.
     */
    public static String restoreInstructions(ServerSettings settings, File backup) {
        // In the text block, the trailing backslash joins the first two lines. Only the backup
        // path is wrapped in quotes, so a path with spaces survives. The command carries no
        // password, so pg_restore prompts for it, as the text tells the administrator.
        return """
                Restoring a Server backup replaces the database that every computer is using, so it is \
                done outside EBOS. Close EBOS on every computer, then on this computer run:

                pg_restore --clean --if-exists --no-owner --host=%s --port=%s --username=%s --dbname=%s "%s"

                You will be asked for the database password. Then start EBOS again.""".formatted(
                settings.dbHost(), settings.dbPort(), settings.dbUser(), settings.dbName(),
                backup.getAbsolutePath());
    }
}

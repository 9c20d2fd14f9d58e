/*
 * Inspects and rewrites the Windows firewall rule named RULE_NAME by generating PowerShell
 * scripts, running them through a Runner, and interpreting their printed text and exit codes.
 * check runs statusScript and parses its KEY=value lines into a Status, whose methods answer
 * whether a port and the current networks are covered. open validates the port, wraps openScript
 * in elevatedScript so a UAC prompt runs it as administrator, and turns the exit code into a
 * Result message. The Runner parameter lets process launching be replaced; DEFAULT_RUNNER starts a
 * real process.
 */
package com.ixrelio.mode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Checks and opens the Windows Defender Firewall for EBOS Server mode.
 *
 * <p>Commands are run through PowerShell. The scripts reach PowerShell Base64-encoded
 * ({@code -EncodedCommand}), so no shell on the way interprets their quotes.
 *
 * <p>Opening the firewall needs administrator rights, so the operator meets the Windows UAC
 * prompt. If the prompt is refused, nothing is changed.
 */
public final class FirewallHelper {

    /** The display name of the firewall rule. */
    public static final String RULE_NAME = "EBOS Server";

    /** ERROR_CANCELLED: the Windows UAC prompt was refused. */
    static final int CANCELLED = 1223;

    /**
     * Bounds the status read, which involves no human prompt.
     */
    private static final int CHECK_TIMEOUT_SECONDS = 25;

    /** The UAC prompt waits for the human, so the timeout is generous. */
    private static final int OPEN_TIMEOUT_SECONDS = 180;

    /**
     * No instances: every member is static.
     */
    private FirewallHelper() {
    }

    /** What running a command produced: exit code and everything printed (stdout and stderr). */
    public record Output(int exitCode, String text) {
    }

    /** Runs a command and collects its output. */
    public interface Runner {
        /**
         * DEFAULT_RUNNER throws IOException when the process cannot start, times out or is
         * interrupted; open turns that into a failed Result with manual steps.
         */
        Output run(List<String> command, int timeoutSeconds) throws IOException;
    }

    /** The verdict of opening the firewall. */
    public record Result(boolean ok, String message) {
    }

    /**
     * What the firewall currently does about EBOS Server mode.
     *
     * @param ruleExists  an "EBOS Server" rule is registered
     * @param enabled     the rule exists and is enabled
     * @param anyPort     one of the rules opens every port
     * @param ports       the TCP ports the rules open
     * @param profiles    profiles the rules are active for, upper case
     * @param networks    NetworkCategory values of this computer's current connections
     */
    public record Status(boolean ruleExists, boolean enabled, boolean anyPort,
                         Set<Integer> ports, Set<String> profiles, Set<String> networks) {

        /** True when the rule lets other computers reach this port. */
        public boolean allowsPort(int port) {
            // Example: a rule with PORT=8080 allows 8080 but not 8081, while PORT=Any allows both.
            return ruleExists && enabled && (anyPort || ports.contains(port));
        }

        /**
         * True when the profiles the rule is active for cover all of this computer's current
         * networks. A computer with no networks trivially passes.
         */
        public boolean coversCurrentNetworks() {
            if (!ruleExists || !enabled) {
                return false;
            }
            // ANY or ALL in the profile list counts as active on every network.
            if (profiles.contains("ANY") || profiles.contains("ALL")) {
                return true;
            }
            for (String network : networks) {
                // Maps NetworkCategory names to profile names; DomainAuthenticated maps to DOMAIN.
                String profile = switch (network.toUpperCase(Locale.ROOT)) {
                    case "PRIVATE" -> "PRIVATE";
                    case "DOMAINAUTHENTICATED", "DOMAIN" -> "DOMAIN";
                    case "PUBLIC" -> "PUBLIC";
                    default -> ""; // unknown category: nothing to claim
                };
                // Example: profiles {PRIVATE, DOMAIN} with networks {Private, Public} fails on
                // Public, while networks {Private} alone passes.
                if (!profile.isEmpty() && !profiles.contains(profile)) {
                    return false;
                }
            }
            return true;
        }

        /** True when any current connection of this computer is on a Public network. */
        public boolean onPublicNetwork() {
            return networks.stream().anyMatch(n -> n.equalsIgnoreCase("Public"));
        }
    }

    /** Changing the firewall is a Windows feature. */
    public static boolean isSupported() {
        // A missing os.name property falls back to an empty string, which counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** True for a non-privileged TCP port. */
    public static boolean isValidPort(int port) {
        // Example: 1023 and 65536 are rejected, while 1024 and 65535 are accepted.
        return port >= 1024 && port <= 65535;
    }

    /** Reads the current state of the EBOS firewall rule(s). */
    public static Status check() throws IOException {
        return check(DEFAULT_RUNNER);
    }

    public static Status check(Runner runner) throws IOException {
        // The status script's exit code is ignored; only its printed lines decide the Status.
        Output out = runner.run(powershell(statusScript()), CHECK_TIMEOUT_SECONDS);
        return parseStatus(out.text());
    }

    /**
     * Opens the firewall to TCP {@code port}: removes every EBOS rule, then creates
     * one new inbound TCP rule for the chosen profiles.
     */
    public static Result open(int port, boolean includePublic) {
        return open(port, includePublic, DEFAULT_RUNNER);
    }

    public static Result open(int port, boolean includePublic, Runner runner) {
        // Rejecting here returns a Result instead of letting openScript throw
        // IllegalArgumentException.
        if (!isValidPort(port)) {
            return new Result(false, "The server port must be between 1024 and 65535.");
        }
        // Wording for the success message only; the profiles actually applied are chosen in
        // openScript.
        String networks = includePublic ? "private, domain and public networks"
                : "private and domain networks";
        try {
            // A non-elevated PowerShell starts the real one elevated (Start-Process -Verb RunAs).
            Output out = runner.run(
                    powershell(elevatedScript(openScript(port, includePublic))),
                    OPEN_TIMEOUT_SECONDS);
            // Exit 0 comes from the inner script and is passed through by elevatedScript's exit
            // $p.ExitCode.
            if (out.exitCode() == 0) {
                return new Result(true,
                        "The Windows Firewall now allows other computers to connect to this "
                                + "Server on port " + port + " (" + networks + ").");
            }
            // A refused prompt is recognised either by the CANCELLED code elevatedScript uses when
            // Start-Process fails, or by a cancellation message in either spelling.
            if (out.exitCode() == CANCELLED
                    || out.text().toLowerCase(Locale.ROOT).contains("canceled by the user")
                    || out.text().toLowerCase(Locale.ROOT).contains("cancelled by the user")) {
                return new Result(false,
                        "Windows administrator permission was not given, so nothing was changed.");
            }
            // Any other code, such as the 1 from openScript's catch block, is reported along with
            // the manual steps.
            return new Result(false,
                    "Windows could not change the firewall (code " + out.exitCode() + "). "
                            + manualInstructions(port));
        } catch (IOException e) {
            // Reached when the runner could not run or finish the command at all.
            return new Result(false,
                    "Could not ask Windows to change the firewall: " + e.getMessage()
                            + " " + manualInstructions(port));
        }
    }

    /** Plain instructions for opening the firewall by hand. */
    public static String manualInstructions(int port) {
        // The manual steps name the same rule name, direction and Private,Domain profiles that
        // openScript uses when Public is not included.
        return "To do it by hand: open Windows Defender Firewall with Advanced Security, choose "
                + "Inbound Rules, New Rule, Port, TCP, specific port " + port + ", Allow the "
                + "connection, and tick Private and Domain. Or, in a PowerShell window "
                + "opened as administrator, run: New-NetFirewallRule -DisplayName '" + RULE_NAME
                + "' -Direction Inbound -Action Allow -Protocol TCP -LocalPort " + port
                + " -Profile Private,Domain";
    }

    // --- Script building --------------------------------------------------------------

    /**
     * Reads the rule state and the current computer's network categories as simple
     * "KEY=value" lines.
     */
    static String statusScript() {
        // Each value line joins the values of all matching rules with commas, and parseStatus
        // relies on this format. SilentlyContinue keeps a missing rule from stopping the script,
        // so RULE=NONE and the NETWORK line are still printed.
        return """
                $ErrorActionPreference = 'SilentlyContinue'
                $rule = Get-NetFirewallRule -DisplayName 'EBOS Server'
                if (-not $rule) { Write-Output 'RULE=NONE' } else {
                  Write-Output 'RULE=FOUND'
                  Write-Output ('ENABLED=' + (($rule | ForEach-Object { $_.Enabled }) -join ','))
                  Write-Output ('PROFILE=' + (($rule | ForEach-Object { $_.Profile }) -join ','))
                  Write-Output ('PORT=' + (($rule | Get-NetFirewallPortFilter | ForEach-Object { $_.LocalPort }) -join ','))
                }
                Write-Output ('NETWORK=' + ((Get-NetConnectionProfile | ForEach-Object { $_.NetworkCategory }) -join ','))
                """;
    }

    /**
     * The opening logic as one PowerShell script: replaces any existing EBOS rule with one
     * inbound TCP rule for the port, on Private and Domain networks and optionally Public ones.
     */
    static String openScript(int port, boolean includePublic) {
        // Checked again here because the port is spliced into the script text; only an int in
        // range ever reaches it.
        if (!isValidPort(port)) {
            throw new IllegalArgumentException("Invalid port: " + port);
        }
        String profiles = includePublic ? "Private,Domain,Public" : "Private,Domain";
        // With Stop, any cmdlet error jumps to catch, which prints the message and exits 1.
        // Removing every rule with this display name before creating one leaves at most one EBOS
        // rule.
        return "$ErrorActionPreference = 'Stop'\n"
                + "try {\n"
                + "  Get-NetFirewallRule -DisplayName '" + RULE_NAME + "' -ErrorAction SilentlyContinue"
                + " | Remove-NetFirewallRule\n"
                + "  New-NetFirewallRule -DisplayName '" + RULE_NAME + "'"
                + " -Description 'Lets other computers connect to the EBOS Server'"
                + " -Direction Inbound -Action Allow -Protocol TCP -LocalPort " + port
                + " -Profile " + profiles + " | Out-Null\n"
                + "  exit 0\n"
                + "} catch {\n"
                + "  Write-Output $_.Exception.Message\n"
                + "  exit 1\n"
                + "}\n";
    }

    /**
     * The elevated launcher: Start-Process -Verb RunAs shows the UAC prompt and runs {@code inner}
     * as administrator. Its exit code is propagated (-Wait -PassThru); a failure of Start-Process
     * itself is reported as ERROR_CANCELLED.
     */
    static String elevatedScript(String inner) {
        // The inner script is Base64-encoded again, so it sits inside single quotes in the
        // argument list without any quoting trouble; the Base64 alphabet contains no quote
        // character.
        return "try {\n"
                + "  $p = Start-Process -FilePath powershell"
                + " -ArgumentList '-NoProfile','-ExecutionPolicy','Bypass','-EncodedCommand',"
                + "'" + encode(inner) + "'"
                + " -Verb RunAs -Wait -PassThru -ErrorAction Stop\n"
                + "  exit $p.ExitCode\n"
                + "} catch {\n"
                + "  Write-Output $_.Exception.Message\n"
                + "  exit " + CANCELLED + "\n"
                + "}\n";
    }

    /**
     * Builds the PowerShell command. The script travels as Base64 of UTF-16LE, so no shell on
     * the way interprets anything inside it.
     */
    static List<String> powershell(String script) {
        // -NonInteractive keeps this outer PowerShell from waiting for input from the user.
        return List.of("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", encode(script));
    }

    /** Base64 of UTF-16LE bytes — the encoding PowerShell's -EncodedCommand expects. */
    static String encode(String script) {
        return Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Reverses {@link #encode}. */
    static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_16LE);
    }

    // --- Parsing ----------------------------------------------------------------------

    /** Turns the raw text produced by {@link #statusScript()} into a Status. */
    static Status parseStatus(String text) {
        // Starts from "no rule", so empty or unrecognised output yields a Status that allows
        // nothing.
        boolean exists = false;
        boolean enabled = false;
        boolean anyPort = false;
        Set<Integer> ports = new HashSet<>();
        Set<String> profiles = new HashSet<>();
        Set<String> networks = new HashSet<>();
        // \R splits on any line break, including the CRLF that Windows prints.
        for (String line : text.split("\\R")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // Splits at the first '=' only, so a value may itself contain '='.
            String key = line.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "RULE" -> exists = value.equalsIgnoreCase("FOUND");
                // Enabled only if the joined values hold True and no False, so "True,False" from
                // two rules yields false.
                case "ENABLED" -> enabled = !value.isEmpty()
                        && value.toLowerCase(Locale.ROOT).contains("true")
                        && !value.toLowerCase(Locale.ROOT).contains("false");
                case "PROFILE" -> addWords(profiles, value, true);
                case "NETWORK" -> addWords(networks, value, false);
                // Example: "8080, Any" sets anyPort and records 8080, while non-numeric parts are
                // dropped.
                case "PORT" -> {
                    for (String part : value.split("[,\\s]+")) {
                        if (part.equalsIgnoreCase("Any")) {
                            anyPort = true;
                        } else if (part.matches("\\d{1,5}")) {
                            ports.add(Integer.parseInt(part));
                        }
                    }
                }
                default -> { /* unknown line: ignore */ }
            }
        }
        // Status.enabled is therefore never true without a rule.
        boolean ruleActive = exists && enabled;
        return new Status(exists, ruleActive, anyPort, ports, profiles, networks);
    }

    private static void addWords(Set<String> target, String value, boolean upper) {
        // Commas and whitespace both separate words. Profiles are uppercased for comparison, while
        // networks are kept as printed and compared ignoring case.
        for (String word : value.split("[,\\s]+")) {
            if (!word.isBlank()) {
                target.add(upper ? word.toUpperCase(Locale.ROOT) : word);
            }
        }
    }

    // --- Real runner ------------------------------------------------------------------

    static final Runner DEFAULT_RUNNER = (command, timeoutSeconds) -> {
        // stderr is merged into stdout, so Output.text holds both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives the process end-of-input instead of leaving it waiting for input.
        process.getOutputStream().close();
        // Read the output on another thread - otherwise a full pipe blocks the process.
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(collected);
            } catch (IOException ignored) {
                // a vanished process surfaces through its exit status instead
            }
        }, "ebos-firewall-reader");
        reader.setDaemon(true);
        reader.start();
        try {
            // On timeout the process is killed and any partial output is discarded.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Windows did not answer in time.");
            }
            // Waits briefly for the reader to drain the remaining output after exit; if it has not
            // finished, whatever was collected so far is returned.
            reader.join(2000);
        } catch (InterruptedException e) {
            // Kills the process, then restores the interrupt flag so callers further up still see
            // the interruption.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Windows.", e);
        }
        return new Output(process.exitValue(),
                collected.toString(Charset.defaultCharset()));
    };
}

/*
 * Reads the running version from a system property and compares plain major.minor.patch release
 * numbers numerically to decide whether a newer release exists. Without the property the build
 * reports a snapshot version, which fails the release pattern, so such builds never see updates.
 */
package com.ixrelio.update;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppVersion {

    private static final String VERSION_PROPERTY = "ebos.app.version";

    private static final String DEVELOPMENT_VERSION = "1.0.0-SNAPSHOT";

    /**
     * Exactly three dot-separated digit runs with no prefix or suffix: "1.2.3" passes, while
     * "v1.2.3" and "1.2.3-rc1" do not.
     */
    private static final Pattern RELEASE_PATTERN =
            Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)$");

    private AppVersion() {
    }

    public static String current() {
        String value = System.getProperty(VERSION_PROPERTY);

        if (value == null || value.isBlank()) {
            return DEVELOPMENT_VERSION;
        }

        return value.trim();
    }

    public static boolean isReleaseBuild() {
        return isValidReleaseVersion(current());
    }

    public static boolean isValidReleaseVersion(String version) {
        return version != null && RELEASE_PATTERN.matcher(version).matches();
    }

    /**
     * Compares part by part as integers, so "1.10.0" ranks above "1.9.3". Both arguments must be
     * release versions, or parse throws IllegalArgumentException.
     */
    public static int compare(String first, String second) {
        int[] firstParts = parse(first);
        int[] secondParts = parse(second);

        for (int index = 0; index < 3; index++) {
            int result = Integer.compare(firstParts[index], secondParts[index]);

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    /**
     * Throws IllegalArgumentException when the current build is a release and latestVersion is not
     * a release version.
     */
    public static boolean isUpdateAvailable(String latestVersion) {
        if (!isReleaseBuild()) {
            return false;
        }

        return compare(latestVersion, current()) > 0;
    }

    private static int[] parse(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version cannot be null");
        }

        Matcher matcher = RELEASE_PATTERN.matcher(version);

        if (!matcher.matches()) {
            throw new IllegalArgumentException(
                    "Invalid release version: " + version
            );
        }

        // Digit runs too long for an int, e.g. "3000000000.0.0", match the pattern but fail
        // parseInt.
        try {
            return new int[] {
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))
            };
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                    "Version number is too large: " + version,
                    ex
            );
        }
    }
}

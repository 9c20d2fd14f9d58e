/*
 * Names the three run modes, each carrying a display label and a description, and maps between the
 * modes and the text stored or derived for them. parse reads a stored value back
 * case-insensitively, and profileName builds a lowercase profile name from the constant name.
 */
package com.ixrelio.mode;

import java.util.Locale;
import java.util.Optional;

/**
 * The three ways of running EBOS.
 */
public enum EbosMode {

    /** One computer. Data stored on this computer. */
    STANDALONE("Stand alone",
            "One computer. Data is stored on this computer. This is how EBOS has always worked."),

    /** The main computer: stores the data and lets the other computers in the shop use it. */
    SERVER("Server",
            "The main computer of a shop with several computers. Stores the shared data "
                    + "(PostgreSQL) and serves the other computers on the local network."),

    /** An additional computer: uses the Server instead of its own data. */
    CLIENT("Client",
            "An additional computer that connects to the Server over the local network. No data is "
                    + "stored on this computer.");

    private final String label;
    private final String description;

    EbosMode(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /** The profile name used for this mode ("ebos-standalone", "ebos-server", "ebos-client"). */
    public String profileName() {
        // Locale.ROOT keeps the lowercasing independent of the computer's language settings, so
        // CLIENT always becomes "ebos-client".
        return "ebos-" + name().toLowerCase(Locale.ROOT);
    }

    /** Parses a stored value, rejecting anything that is not one of the three modes. */
    public static Optional<EbosMode> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is ignored, so " server " parses as SERVER.
        String v = value.trim();
        if (v.isEmpty()) {
            return Optional.empty();
        }
        // Compares against constant names, not labels, so "Stand alone" is rejected while
        // "standalone" is accepted.
        for (EbosMode mode : values()) {
            if (mode.name().equalsIgnoreCase(v)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}

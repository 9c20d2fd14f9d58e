/*
 * Pure decision helpers for the setup-type screen, keyed on the current EbosMode: which other
 * modes to offer, whether the old-data copy is offered, what warning to show for a particular
 * switch, and a one-sentence summary of the present setup. Nothing here holds state. The only
 * outside check is ModeConfig.isSupported; the settings objects are passed in by the caller. The
 * view calls optionsFrom to build its change buttons, warningFor before confirming,
 * describeCurrent for its header and offerOldDataCopy when opening the Server form.
 */
package com.ixrelio.mode;

import com.ixrelio.remote.client.ClientSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Decisions behind changing the setup type: which setup to offer switching to,
 * whether the old-data copy is offered, and the warning to show before any change.
 */
public final class SetupTypeChange {
    /**
     * The private constructor stops instantiation; every member is static.
     */
    private SetupTypeChange() {
    }

    /** Other setups the running build can switch to, in the order of {@link EbosMode#values()}. */
    public static List<EbosMode> optionsFrom(EbosMode current) {
        // The result is empty when no other supported mode exists. For example, with three modes
        // all supported and current CLIENT, it holds the other two in values() order.
        List<EbosMode> options = new ArrayList<>();
        for (EbosMode mode : EbosMode.values()) {
            // Both the current mode and any mode ModeConfig.isSupported rejects are left out, so
            // the caller never offers a switch to itself.
            if (mode != current && ModeConfig.isSupported(mode)) {
                options.add(mode);
            }
        }
        return options;
    }

    /** The copy-the-old-data offer is made unless this computer is already the Server. */
    public static boolean offerOldDataCopy(EbosMode current) {
        // STANDALONE and CLIENT both get true; SERVER is the only mode that returns false.
        return current != EbosMode.SERVER;
    }

    /**
     * Plain description of what a switch does to the data; empty when nothing changes.
     */
    public static String warningFor(EbosMode current, EbosMode target) {
        if (current == target) {
            // The view's confirmThen treats a blank warning as "skip the confirmation".
            // optionsFrom never offers current as a target, so this branch is not reached through
            // the normal buttons.
            return "";
        }
        // The switch expression covers every enum constant. Within each case, one specific current
        // mode gets its own text and every other mode gets the second text. For example, target
        // STANDALONE from CLIENT gives the "work on its own again" message.
        return switch (target) {
            case STANDALONE -> current == EbosMode.SERVER
                    ? "This computer will go back to the data it had on its own before it became a Server. "
                    + "Anything entered while it was a Server stays in the Server's database and will NOT "
                    + "appear here, and the other computers will stop working. Make a backup of the Server "
                    + "first if you want to keep that data."
                    : "This computer will work on its own again, with its own data, separate from the "
                    + "Server. It starts from whatever data was stored on this computer before "
                    + "(or empty if there was none). Nothing is copied from the Server.";
            case SERVER -> current == EbosMode.CLIENT
                    ? "This computer will become the Server. It needs PostgreSQL installed, and the other "
                    + "computers will connect to it. Data held by the previous Server is not moved here."
                    : "This computer will become the Server for your other computers. It needs PostgreSQL "
                    + "installed. Make a backup first (see the Backup tab).";
            case CLIENT -> current == EbosMode.SERVER
                    ? "This computer will stop being the Server. Any other computers connected to it will "
                    + "not be able to work until a Server is running again."
                    : "This computer will stop using its own data and use the Server's data instead. Its "
                    + "own data stays on this computer untouched, but is no longer used or updated. "
                    + "Make a backup first if it matters.";
        };
    }

    /** One plain-sentence description of how this computer is set up right now. */
    public static String describeCurrent(EbosMode mode, ServerSettings server, ClientSettings client) {
        // The server argument is read only in the SERVER case and the client argument only in the
        // CLIENT case.
        return switch (mode) {
            case STANDALONE -> "Stand alone. EBOS runs on this computer only and stores its data here.";
            case SERVER -> "Server. This computer stores the shop's data in PostgreSQL ("
                    + server.dbHost() + ":" + server.dbPort() + ", database \"" + server.dbName()
                    + "\") and serves the other computers on port " + server.httpPort() + ".";
            case CLIENT -> "Client. This computer works with the data on the Server at "
                    + (client.host().isEmpty() ? "(no address set)" : client.host() + ":" + client.port()) + ".";
        };
    }
}

/*
 * Keeps the relay enabled flag and the handled resync token in row id 1 of vendor_relay_state,
 * which the schema initializer seeds. It serves both as the poller's state store and as the
 * recorder's capture gate.
 */
package com.ixrelio.vendor;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Durable enablement + resync-token state backing {@link VendorEnablementPoller}.
 * The enabled flag is read often and changes rarely, so it is cached after the
 * first successful read; setEnabled updates both the row and the cache. The
 * resync token is always read through.
 */
@Component
@Profile("!ebos-client")
public final class VendorRelayState implements VendorEnablementPoller.StateStore {
    private final JdbcTemplate jdbc;
    /** Null until the first successful read. */
    private volatile Boolean enabled;

    public VendorRelayState(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public boolean isEnabled() {
        Boolean cached = enabled;
        if (cached == null) {
            // A failed read or a missing value counts as disabled and is not
            // cached, so the next call reads the row again.
            try {
                cached = jdbc.queryForObject(
                        "SELECT enabled FROM vendor_relay_state WHERE id = 1", Boolean.class);
            } catch (RuntimeException ignored) {
                return false;
            }
            if (cached == null) return false;
            // Only a non-null value read from the row is cached. After that, changes reach this
            // cache only through setEnabled; a direct write to the row is not seen.
            enabled = cached;
        }
        return cached;
    }

    @Override
    public void setEnabled(boolean value) {
        // The row is written first, then the cache, so if the update throws, the cached value
        // stays unchanged.
        jdbc.update("UPDATE vendor_relay_state SET enabled = ? WHERE id = 1", value);
        enabled = value;
    }

    @Override
    public long handledResync() {
        Long v = jdbc.queryForObject(
                "SELECT handled_resync FROM vendor_relay_state WHERE id = 1", Long.class);
        // A null column reads as 0. A missing row makes queryForObject throw, and the background
        // sync logs that failure.
        return v == null ? 0L : v;
    }

    @Override
    public void markResyncHandled(long token) {
        jdbc.update("UPDATE vendor_relay_state SET handled_resync = ? WHERE id = 1", token);
    }
}

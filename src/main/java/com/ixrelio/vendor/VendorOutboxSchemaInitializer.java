/*
 * Registers a startup runner that creates the VENDOR outbox tables if they are absent and seeds
 * the two single-row tables. Later code can then always update row id 1 instead of inserting it.
 * Every statement can be repeated, so a restart leaves existing data untouched.
 */
package com.ixrelio.vendor;

import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Creates the durable VENDOR sync tables at startup. The single watermark row
 * is created up front, so the capture transaction never has to insert it.
 */
@Configuration
@Profile("!ebos-client")
public class VendorOutboxSchemaInitializer {
    @Bean
    @Order(0)
    ApplicationRunner initializeVendorOutbox(JdbcTemplate jdbc) {
        return args -> {
            // Holds one watermark row, id 1, which stores the last source revision issued.
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS vendor_source_revision (
                        id INTEGER PRIMARY KEY,
                        last_revision BIGINT NOT NULL
                    )""");
            // Each event is keyed by its 36-character id and has a unique source revision, so two
            // events can never share a revision number.
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS vendor_transactional_events (
                        event_id VARCHAR(36) PRIMARY KEY,
                        source_revision BIGINT NOT NULL UNIQUE,
                        payload TEXT NOT NULL
                    )""");
            // The count check avoids a primary-key collision with the existing row on a second
            // startup. The seed starts revisions at 0.
            Integer count = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM vendor_source_revision WHERE id = 1", Integer.class);
            if (count == 0)
                jdbc.update("INSERT INTO vendor_source_revision (id, last_revision) VALUES (1, 0)");

            // Durable enablement + resync-token state. A single row, like
            // vendor_source_revision: the poller reconciles it against the remote
            // shop state on its scheduled run. Default disabled, so an existing
            // installation only starts recording after its shop enables it.
            jdbc.execute("""
                    CREATE TABLE IF NOT EXISTS vendor_relay_state (
                        id INTEGER PRIMARY KEY,
                        enabled BOOLEAN NOT NULL,
                        handled_resync BIGINT NOT NULL
                    )""");
            // The same check applies to the relay state row. It is seeded with token 0, so any
            // positive remote token counts as new to the poller.
            Integer state = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM vendor_relay_state WHERE id = 1", Integer.class);
            if (state == 0)
                jdbc.update("INSERT INTO vendor_relay_state (id, enabled, handled_resync)"
                        + " VALUES (1, FALSE, 0)");
        };
    }
}

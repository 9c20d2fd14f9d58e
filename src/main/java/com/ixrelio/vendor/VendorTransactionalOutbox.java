/*
 * Records product snapshots in a database outbox inside the caller's transaction and stamps each
 * with the next value of a single-row revision counter. append locks the counter row, increments
 * it, writes the revision into the JSON and inserts the event, so the counter and the event commit
 * or roll back together. pending returns events oldest revision first, and acknowledge deletes one
 * event by ID. The bean is registered under every Spring profile except ebos-client.
 */
package com.ixrelio.vendor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Transactional source log for product snapshots. Each snapshot JSON is enriched,
 * within the caller's transaction, with a monotonic source revision.
 */
@Component
@Profile("!ebos-client")
public final class VendorTransactionalOutbox {
    public record Pending(UUID id, long revision, String payload) {}
    private final JdbcTemplate jdbc;
    private final ObjectMapper mapper = new ObjectMapper();

    public VendorTransactionalOutbox(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Must be called inside an active transaction. */
    public long append(UUID id, String snapshotJson) {
        // Outside a transaction each statement would commit on its own, and the row lock would not
        // cover the update and insert that follow.
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("Product snapshot must be recorded inside its business transaction");
        }
        // FOR UPDATE makes concurrent appends wait for this transaction to end, so each one gets a
        // distinct consecutive revision: a prior value of 41 gives 42.
        Long prior = jdbc.queryForObject("SELECT last_revision FROM vendor_source_revision WHERE id = 1 FOR UPDATE", Long.class);
        if (prior == null) throw new IllegalStateException("VENDOR outbox schema is not initialized");
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        long revision = Math.addExact(prior, 1L);
        String payload;
        try {
            // Non-object JSON, such as an array, fails the cast and is reported as an invalid
            // snapshot, and any existing sourceRevision field is overwritten.
            ObjectNode json = (ObjectNode) mapper.readTree(snapshotJson);
            json.put("sourceRevision", revision);
            payload = mapper.writeValueAsString(json);
        } catch (Exception e) { throw new IllegalStateException("Invalid VENDOR snapshot", e); }
        jdbc.update("UPDATE vendor_source_revision SET last_revision = ? WHERE id = 1", revision);
        jdbc.update("INSERT INTO vendor_transactional_events (event_id, source_revision, payload) VALUES (?, ?, ?)",
            id.toString(), revision, payload);
        return revision;
    }

    public List<Pending> pending(int max) {
        // The batch size must be between 1 and 1000 inclusive.
        if (max < 1 || max > 1000) {
            throw new IllegalArgumentException("max must be 1..1000");
        }
        return jdbc.query(
            "SELECT event_id, source_revision, payload FROM vendor_transactional_events ORDER BY source_revision ASC LIMIT ?",
            (rs, n) -> new Pending(UUID.fromString(rs.getString(1)), rs.getLong(2), rs.getString(3)),
            max);
    }

    public void acknowledge(UUID id) {
        // An unknown ID deletes no rows and raises no error.
        jdbc.update("DELETE FROM vendor_transactional_events WHERE event_id = ?", id.toString());
    }
}

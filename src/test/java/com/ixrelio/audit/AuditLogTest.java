/*
 * Checks the audit trail end to end. A cashier, named with a unique nanoTime tag, signs in, saves
 * two customers and signs out. The entries carrying that tag must come back newest first, with the
 * clerk's username, action and entity type. One entry is then logged directly to check how a blank
 * user and over-long details are stored.
 */
package com.ixrelio.audit;

import com.ixrelio.EbosApplication;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** Settings &gt; Audit Logs lists what the other jobs record, newest first, under the signed-in user. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class AuditLogTest {

    @Autowired AuditLogService auditLogService;
    @Autowired CustomerService customerService;
    @Autowired UserService userService;
    @Autowired SessionContext sessionContext;

    @Test
    void entriesOfOtherJobsAreListedNewestFirst() {
        // The tag keeps these entries apart from those written by other tests sharing the same
        // database, since the filter below matches on it.
        String tag = String.valueOf(System.nanoTime());
        User clerk = userService.createUser("clerk" + tag, "clerk-pass-12", "Clerk", User.Role.CASHIER);
        sessionContext.login(clerk);
        try {
            for (String name : List.of("First " + tag, "Second " + tag)) {
                Customer customer = new Customer();
                customer.setName(name);
                customerService.save(customer);
            }
        } finally {
            // Logging out in finally keeps a failed save from leaving the clerk signed in for
            // later tests.
            sessionContext.logout();
        }

        List<AuditLog> mine = auditLogService.findAll().stream()
                .filter(e -> e.getDetails() != null && e.getDetails().contains(tag)).toList();
        assertThat(mine).extracting(AuditLog::getDetails)
                .containsExactly("Created customer: Second " + tag, "Created customer: First " + tag);
        assertThat(mine).allSatisfy(e -> {
            assertThat(e.getUsername()).isEqualTo(clerk.getUsername());
            assertThat(e.getAction()).isEqualTo("CUSTOMER_CREATE");
            assertThat(e.getEntityType()).isEqualTo("Customer");
        });
        // A blank user is stored as "system" and an over-long description is clipped to its column.
        auditLogService.log(" ", "TEST_" + tag, "x".repeat(AuditLog.DETAILS_LENGTH + 50), null, null);
        // Index 0 is the entry just logged only because findAll returns entries newest first.
        AuditLog last = auditLogService.findAll().get(0);
        assertThat(last.getAction()).isEqualTo("TEST_" + tag);
        assertThat(last.getUsername()).isEqualTo("system");
        assertThat(last.getDetails()).hasSize(AuditLog.DETAILS_LENGTH).endsWith("\u2026");
    }
}

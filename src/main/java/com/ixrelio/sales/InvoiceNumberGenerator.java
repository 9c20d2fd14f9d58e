/*
 * Hands out invoice numbers that run in sequence within each calendar year. It increments a locked
 * counter row, and creates that row at zero the first time a year is seen. generateNext joins the
 * caller's transaction (the sale's), so a sale that is refused or rolled back gives its number back
 * and no gap is left; it retries on integrity violations, and returns numbers shaped like
 * INV-<year>-0042.
 */
package com.ixrelio.sales;

import java.time.LocalDate;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class InvoiceNumberGenerator {

    private static final String PREFIX = "INV";
    private static final int MAX_RETRIES = 3;

    private final InvoiceCounterRepository counterRepository;
    private final PlatformTransactionManager transactionManager;

    public InvoiceNumberGenerator(InvoiceCounterRepository counterRepository, PlatformTransactionManager transactionManager) {
        this.counterRepository = counterRepository;
        this.transactionManager = transactionManager;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public synchronized String generateNext() {
        int year = LocalDate.now().getYear();

        // At most three attempts are made. Only a DataIntegrityViolationException triggers a
        // retry, and the third such failure is rethrown wrapped in a RuntimeException.
        for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
            try {
                return doGenerate(year);
            } catch (DataIntegrityViolationException e) {
                if (attempt == MAX_RETRIES - 1) {
                    throw new RuntimeException("Failed to generate invoice number after " + MAX_RETRIES + " attempts", e);
                }
            }
        }
        throw new RuntimeException("Unable to generate invoice number");
    }

    private String doGenerate(int year) {
        if (!counterRepository.findByYear(year).isPresent()) {
            // The zero row is created in its own transaction, so a lost insert race leaves the
            // caller's transaction usable for the next attempt.
            TransactionTemplate creator = new TransactionTemplate(transactionManager);
            creator.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            creator.execute(status -> counterRepository.save(new InvoiceCounter(year, 0L)));
        }

        // Re-read with the locking query so that a row just created by save is also locked before
        // lastNumber is bumped.
        InvoiceCounter counter = counterRepository.findByYear(year).orElseThrow();
        long next = counter.getLastNumber() + 1;
        counter.setLastNumber(next);
        counterRepository.save(counter);

        // %04d pads to at least four digits: next 7 gives 0007, while 12345 is printed in full and
        // not cut.
        return PREFIX + "-" + year + "-" + String.format("%04d", next);
    }
}

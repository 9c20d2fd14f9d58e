/*
 * Spring Data JPA repository for cash/bank rows: derived finder methods return lists and pages
 * sorted newest first, and two JPQL queries handle date ranges and balances.
 */
package com.ixrelio.cashbank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CashBankTransactionRepository extends JpaRepository<CashBankTransaction, Long> {

    List<CashBankTransaction> findAllByOrderByTransactionDateDesc();

    Page<CashBankTransaction> findAllByOrderByTransactionDateDesc(Pageable pageable);

    /**
     * between includes both ends, so rows dated exactly start or end are returned.
     */
    @Query("select t from CashBankTransaction t where t.transactionDate between :start and :end order by t.transactionDate desc")
    Page<CashBankTransaction> findByTransactionDateBetween(@Param("start") LocalDateTime start,
                                                            @Param("end") LocalDateTime end,
                                                            Pageable pageable);

    List<CashBankTransaction> findByAccountTypeOrderByTransactionDateDesc(CashBankTransaction.AccountType accountType);

    List<CashBankTransaction> findBySourceTypeAndSourceIdOrderByTransactionDateDesc(String sourceType, Long sourceId);

    /**
     * IN adds the amount and OUT subtracts it, and coalesce turns the null sum of an account with
     * no rows into 0. Example: IN 500 and OUT 200 give 300.
     */
    @Query("select coalesce(sum(case when t.direction = 'IN' then t.amount else -t.amount end), 0) "
            + "from CashBankTransaction t where t.accountType = :accountType")
    BigDecimal balanceFor(@Param("accountType") CashBankTransaction.AccountType accountType);

    /**
     * Returns an empty Optional when no row matches; updateTransactionAccount turns that into an
     * exception.
     */
    Optional<CashBankTransaction> findBySourceTypeAndSourceId(String sourceType, Long sourceId);
}

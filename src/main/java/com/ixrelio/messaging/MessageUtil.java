/*
 * Static helpers that fill {{key}} placeholders in template text, and build the placeholder map
 * for a Loan with money shown as whole UGX amounts with thousands grouping.
 */
package com.ixrelio.messaging;

import com.ixrelio.loan.Loan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility for rendering message templates with placeholder substitution.
 */
public final class MessageUtil {

    /**
     * Compiled once and shared across calls and threads, which an immutable Pattern permits.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");

    private MessageUtil() {
    }

    /**
     * Unlike MessageTemplateService.render, a null template yields empty text, and a null map
     * removes every token instead of leaving them.
     */
    public static String render(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        if (values == null) {
            values = Map.of();
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = values.getOrDefault(key, "");
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Build placeholder map for loan messages.
     */
    public static Map<String, String> loanPlaceholders(Loan loan) {
        // The loan must be non-null. Every key is always present: null fields become empty text,
        // or "UGX 0" for money, and an interest rate of 12.50 becomes "12.50%".
        Map<String, String> map = new HashMap<>();
        map.put("loanNumber", loan.getLoanNumber() != null ? loan.getLoanNumber() : "");
        map.put("bankName", loan.getBankName() != null ? loan.getBankName() : "");
        map.put("accountNumber", loan.getAccountNumber() != null ? loan.getAccountNumber() : "");
        map.put("principalAmount", formatMoney(loan.getPrincipalAmount()));
        map.put("interestRate", loan.getInterestRate() != null ? loan.getInterestRate().toPlainString() + "%" : "");
        map.put("installmentAmount", formatMoney(loan.getInstallmentAmount()));
        map.put("outstandingBalance", formatMoney(loan.getOutstandingBalance()));
        map.put("nextDueDate", loan.getNextDueDate() != null ? loan.getNextDueDate().toString() : "");
        map.put("maturityDate", loan.getMaturityDate() != null ? loan.getMaturityDate().toString() : "");
        map.put("paymentFrequency", loan.getPaymentFrequency() != null ? loan.getPaymentFrequency().toString() : "");
        map.put("status", loan.getStatus() != null ? loan.getStatus().toString() : "");
        return map;
    }

    /**
     * Rounds half up to whole units and groups digits by the default locale. In an English locale,
     * 1234567.5 becomes "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        return "UGX " + String.format("%,.0f", amount);
    }
}

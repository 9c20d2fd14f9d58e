/*
 * Manages stored message templates through MessageTemplateRepository: lookups by category and
 * channel, saving under a one-default rule, deletion, placeholder rendering and seeding of a
 * built-in set of customer, supplier, employee and owner templates. save keeps at most one
 * template flagged default per category and channel by clearing the flag on the others first,
 * inside one transaction. buildAllDefaultTemplates feeds both insertDefaultsIfNotExist, which adds
 * only names not yet stored, and resetToDefaults, which empties the table before inserting the
 * full set. render replaces {{key}} tokens in a body with values from a map.
 */
package com.ixrelio.messaging;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean; Lombok generates a constructor taking the final repository field, and Spring
 * injects through it.
 */
@Service
@RequiredArgsConstructor
public class MessageTemplateService {

    /**
     * Every read and write in this service goes through this repository.
     */
    private final MessageTemplateRepository repository;

    /**
     * Sorted by name ascending, as the derived query name states.
     */
    public List<MessageTemplate> findAll() {
        return repository.findAllByOrderByNameAsc();
    }

    /**
     * Returns every template for the pair, default or not.
     */
    public List<MessageTemplate> getTemplates(Category category, Channel channel) {
        return repository.findByCategoryAndChannel(category, channel);
    }

    public List<MessageTemplate> getTemplatesByCategory(Category category) {
        return repository.findByCategory(category);
    }

    /**
     * Takes the first default the repository returns and gives null when the pair has none. After
     * seeding, OWNER with EMAIL is such a pair, because neither built-in owner email is flagged
     * default.
     */
    public MessageTemplate getDefaultTemplate(Category category, Channel channel) {
        return repository.findByCategoryAndChannelAndIsDefaultTrue(category, channel)
                .stream().findFirst().orElse(null);
    }

    public Optional<MessageTemplate> findById(Long id) {
        return repository.findById(id);
    }

    /**
     * One transaction, so clearing the old defaults and saving the new one commit or roll back
     * together.
     */
    @Transactional
    public MessageTemplate save(MessageTemplate template) {
        if (template.isDefault()) {
            // Clear existing default for this category+channel (excluding current template)
            List<MessageTemplate> existingDefaults = repository
                    .findByCategoryAndChannelAndIsDefaultTrue(template.getCategory(), template.getChannel());
            for (MessageTemplate t : existingDefaults) {
                // A new template has a null id, so equals is false for every stored row and all
                // existing defaults for the pair are cleared. When an existing default is saved
                // again, its own row is skipped, so its flag is not turned off.
                if (!t.getId().equals(template.getId())) {
                    t.setDefault(false);
                    repository.save(t);
                }
            }
        }
        // Use the returned instance: for JPA it may be a different managed object from the
        // argument.
        return repository.save(template);
    }

    @Transactional
    public void delete(Long id) {
        repository.deleteById(id);
    }

    /**
     * Spaces inside the braces are allowed, and keys missing from the map become empty text. For
     * body "Hi {{ customerName }}, owe {{amount}}" and map {customerName=Ann}, the result is "Hi
     * Ann, owe ". A null body or null map returns the body unchanged, tokens included.
     */
    public String render(String body, Map<String, String> placeholders) {
        if (body == null || placeholders == null) return body;
        // \w+ accepts only letters, digits and underscore, so a token such as {{first-name}} does
        // not match and stays in the output as written. The pattern is compiled again on every
        // call.
        Pattern pattern = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");
        Matcher matcher = pattern.matcher(body);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = placeholders.getOrDefault(key, "");
            // quoteReplacement makes $ and \ in a value literal; without it a value such as "$5"
            // would be read as a group reference and throw.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last token; without it everything past the final match would
        // be lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Inserts default templates that don't already exist (checked by name).
     * It never overwrites existing templates.
     */
    @Transactional
    public int insertDefaultsIfNotExist() {
        // Counts only templates actually saved, so running this again on an unchanged table
        // returns 0.
        int inserted = 0;
        List<MessageTemplate> defaults = buildAllDefaultTemplates();
        for (MessageTemplate template : defaults) {
            // The name check ignores case, so a stored "customer thank you sms" blocks the
            // built-in "Customer Thank You SMS". No other field of the existing row is compared.
            Optional<MessageTemplate> existing = repository.findByNameIgnoreCase(template.getName());
            if (existing.isEmpty()) {
                repository.save(template);
                inserted++;
            }
        }
        return inserted;
    }

    /**
     * Delete ALL existing templates and re-insert the full default set.
     */
    @Transactional
    public void resetToDefaults() {
        // The delete and the inserts share one transaction, so if an insert fails the delete is
        // rolled back too.
        repository.deleteAll();
        List<MessageTemplate> defaults = buildAllDefaultTemplates();
        for (MessageTemplate template : defaults) {
            repository.save(template);
        }
    }

    private List<MessageTemplate> buildAllDefaultTemplates() {
        // Each call builds fresh, unsaved entities in an immutable list. SMS entries pass a null
        // subject. In the text blocks, a trailing backslash joins two source lines without a line
        // break. Each category and channel pair has at most one entry flagged default.
        return List.of(
            // --- CUSTOMER ---
            createDefault("Customer Credit Reminder Email",
                    Category.CUSTOMER, Channel.EMAIL,
                    "Credit Reminder - {{customerName}}",
                    """
                    Dear {{customerName}},
                    
                    This is a friendly reminder that you have an outstanding balance of {{outstandingBalance}}. \
                    Please settle your account at your earliest convenience.
                    
                    Thank you for your business.""",
                    true),

            createDefault("Customer Credit Reminder SMS",
                    Category.CUSTOMER, Channel.SMS,
                    null,
                    "Hi {{customerName}}, your outstanding balance is {{outstandingBalance}}. "
                    + "Please settle when convenient. Thank you.",
                    true),

            createDefault("Customer Thank You Email",
                    Category.CUSTOMER, Channel.EMAIL,
                    "Thank You, {{customerName}}!",
                    """
                    Dear {{customerName}},
                    
                    We appreciate your business! Thank you for choosing us. \
                    We look forward to serving you again.
                    
                    Best regards.""",
                    false),

            createDefault("Customer Thank You SMS",
                    Category.CUSTOMER, Channel.SMS,
                    null,
                    "Hi {{customerName}}, thank you for choosing us! We appreciate your business.",
                    false),

            createDefault("Customer Order Ready SMS",
                    Category.CUSTOMER, Channel.SMS,
                    null,
                    "Hi {{customerName}}, your order is ready for pickup. Thank you!",
                    false),

            // --- SUPPLIER ---
            createDefault("Supplier Thank You Email",
                    Category.SUPPLIER, Channel.EMAIL,
                    "Thank You, {{supplierName}}",
                    """
                    Dear {{supplierName}},
                    
                    We appreciate your continued partnership and excellent service. \
                    Thank you for your support.
                    
                    Best regards.""",
                    true),

            createDefault("Supplier Thank You SMS",
                    Category.SUPPLIER, Channel.SMS,
                    null,
                    "Hi {{supplierName}}, thank you for your continued partnership and excellent service. We appreciate you!",
                    true),

            createDefault("Supplier Statement Reminder",
                    Category.SUPPLIER, Channel.EMAIL,
                    "Statement of Account – {{supplierName}}",
                    """
                    Dear {{supplierName}},
                    
                    Your current outstanding balance is {{outstandingBalance}}.
                    Please review and let us know if you have any questions.""",
                    false),

            // --- EMPLOYEE ---
            createDefault("Employee Payment SMS",
                    Category.EMPLOYEE, Channel.SMS,
                    null,
                    "Hi {{employeeName}}, a payment has been made to you. Thank you for your work!",
                    true),

            // --- OWNER ---
            createDefault("Owner Daily Sales SMS",
                    Category.OWNER, Channel.SMS,
                    null,
                    "Daily summary: Sales {{todaysSales}}, Profit {{todaysProfit}}, Expenses {{todaysExpenses}}.",
                    true),

            createDefault("Owner Loan Reminder Email",
                    Category.OWNER, Channel.EMAIL,
                    "Loan Payment Reminder - {{bankName}}",
                    """
                    Dear Owner,
                    
                    Loan {{loanNumber}} with {{bankName}} has a payment of {{installmentAmount}} \
                    due on {{nextDueDate}}.
                    Outstanding balance: {{outstandingBalance}}.
                    
                    Please ensure payment is made.""",
                    false),

            createDefault("Owner Loan Reminder SMS",
                    Category.OWNER, Channel.SMS,
                    null,
                    "Reminder: Loan {{loanNumber}} ({{bankName}}) payment of {{installmentAmount}} due "
                    + "{{nextDueDate}}. Balance: {{outstandingBalance}}.",
                    false),

            createDefault("Owner Stock Take Reminder Email",
                    Category.OWNER, Channel.EMAIL,
                    "Stock Take Reminder - {{today}}",
                    """
                    Dear Owner,
                    
                    This is a reminder that a stock take is due today ({{today}}). \
                    Please perform a physical count of all inventory items.
                    
                    Thank you.""",
                    false),

            createDefault("Owner Stock Take Reminder SMS",
                    Category.OWNER, Channel.SMS,
                    null,
                    "Reminder: Stock take is due today ({{today}}). Please perform a physical inventory count.",
                    false)
        );
    }

    /**
     * The id is never set here, so saving the result inserts a new row.
     */
    private MessageTemplate createDefault(String name, Category category, Channel channel,
                                          String subject, String body, boolean isDefault) {
        MessageTemplate t = new MessageTemplate();
        t.setName(name);
        t.setCategory(category);
        t.setChannel(channel);
        t.setSubject(subject);
        t.setBody(body);
        t.setDefault(isDefault);
        return t;
    }
}

/*
 * Spring Boot runs this once at startup, after the context is ready. It asks the template service,
 * inside one transaction, to insert any missing default templates, then logs how many it added.
 */
package com.ixrelio.messaging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultTemplateInitializer implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(DefaultTemplateInitializer.class);

    private final MessageTemplateService templateService;

    public DefaultTemplateInitializer(MessageTemplateService templateService) {
        this.templateService = templateService;
    }

    @Override
    @Transactional
    public void run(String... args) {
        int inserted = templateService.insertDefaultsIfNotExist();
        // A count of zero is logged only at debug level.
        if (inserted > 0) {
            log.info("Inserted {} default message templates.", inserted);
        } else {
            log.debug("No default templates inserted (they already exist).");
        }
    }
}

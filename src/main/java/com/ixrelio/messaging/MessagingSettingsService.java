/*
 * Loads and saves the single MessagingSettings row. It creates the row with entity defaults on the
 * first read and writes an audit entry on each save.
 */
package com.ixrelio.messaging;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessagingSettingsService {

    private final MessagingSettingsRepository messagingSettingsRepository;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public MessagingSettingsService(
            MessagingSettingsRepository messagingSettingsRepository,
            AuditLogService auditLogService,
            SecurityUtils securityUtils) {
        this.messagingSettingsRepository = messagingSettingsRepository;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    @Transactional
    public MessagingSettings getSettings() {
        // When no row has SINGLETON_ID, a default entity is saved and returned, so callers always
        // get a non-null object and the first call also inserts the row.
        return messagingSettingsRepository.findById(MessagingSettings.SINGLETON_ID)
                .orElseGet(this::createDefault);
    }

    @Transactional
    public MessagingSettings saveSettings(MessagingSettings settings) {
        // Forcing the id makes save update the single row, or insert it if missing, whatever id
        // the caller sent, so this method never creates a second settings row.
        settings.setId(MessagingSettings.SINGLETON_ID);
        MessagingSettings saved = messagingSettingsRepository.save(settings);
        // Reached only if save returned without throwing. Logs the current username, an action
        // code, the entity type and the saved id.
        auditLogService.log(securityUtils.currentUsername(), "MESSAGING_SETTINGS_UPDATE",
                "Updated messaging settings (Gmail/SMS/automation)",
                "MessagingSettings", saved.getId());
        return saved;
    }

    private MessagingSettings createDefault() {
        MessagingSettings settings = new MessagingSettings();
        settings.setId(MessagingSettings.SINGLETON_ID);
        return messagingSettingsRepository.save(settings);
    }
}

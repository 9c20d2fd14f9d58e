/*
 * JPA entity for one reusable message template: a name, the audience category and delivery channel
 * it belongs to, an optional subject (email only) and a body with {{placeholder}} tokens. At most
 * one template per category and channel is meant to carry the default flag; MessageTemplateService
 * enforces that on save. Category and channel are the top-level messaging enums, not the nested
 * MessageLog.Channel.
 */
package com.ixrelio.messaging;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "message_templates")
@Getter
@Setter
public class MessageTemplate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private Category category;

    @Enumerated(EnumType.STRING)
    @Column(length = 10)
    private Channel channel;

    /** Used by email templates; SMS templates leave it null. */
    private String subject;

    @Column(length = 5000)
    private String body;

    /**
     * The persistent property is named isDefault (the repository derives
     * findByCategoryAndChannelAndIsDefaultTrue from it); Lombok turns it into isDefault() and
     * setDefault(boolean), the names the callers use.
     */
    @Column(name = "is_default", nullable = false)
    private boolean isDefault;
}

/*
 * Delivery channels used to select and route message templates.
 */
package com.ixrelio.messaging;

public enum Channel {
    EMAIL,
    SMS
}

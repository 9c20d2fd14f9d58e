/*
 * Audience groups used to pick default message templates.
 */
package com.ixrelio.messaging;

public enum Category {
    OWNER,
    CUSTOMER,
    SUPPLIER,
    EMPLOYEE
}

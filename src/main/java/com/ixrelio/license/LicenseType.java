/*
 * Enumerates four license kinds: trial, monthly, yearly and perpetual.
 */
package com.ixrelio.license;

/**
 * License types.
 */
public enum LicenseType {
    TRIAL,
    MONTHLY,
    YEARLY,
    PERPETUAL
}

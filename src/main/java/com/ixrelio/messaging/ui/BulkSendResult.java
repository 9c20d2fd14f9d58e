/*
 * Tallies of one bulk run; summary() renders 3, 1, 2 as "3 sent, 1 failed, 2 skipped (no
 * email/phone on file)."
 */
package com.ixrelio.messaging.ui;

/** Result of a bulk send run, carried back from the worker task to the UI thread. */
public record BulkSendResult(int sent, int failed, int skipped, String failureDetails) {
    public String summary() {
        String base = sent + " sent, " + failed + " failed";
        if (skipped > 0) base += ", " + skipped + " skipped (no email/phone on file)";
        return base + ".";
    }
}

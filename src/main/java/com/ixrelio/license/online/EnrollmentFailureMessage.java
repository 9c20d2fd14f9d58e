/*
 * Walks a failure and then each of its causes, returning the first fixed message whose exception
 * type or message text matches. If nothing matches, it returns a generic message. The
 * IllegalStateException checks rely on the exact wording thrown by DesktopEnrollmentWorkflow and
 * EnrollmentClient. If one of those messages changes without this class changing too, that case
 * falls to a later rule or to the fallback.
 */
package com.ixrelio.license.online;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

/**
 * Converts raw enrollment failures to fixed operator-facing messages, so raw
 * exception detail is not shown. Unknown failures fall back to a generic
 * support-oriented explanation.
 */
final class EnrollmentFailureMessage {
    private EnrollmentFailureMessage() { }

    static String forException(Throwable failure) {
        // The outer exception is checked before its causes, and within each link the checks run
        // top to bottom.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            // HttpTimeoutException and the connection exceptions are IOException subtypes.
            // Checking them first keeps them from getting the generic I/O message below.
            if (cause instanceof HttpTimeoutException) return "Enrollment server timed out. Check internet connectivity and retry.";
            if (cause instanceof UnknownHostException || cause instanceof ConnectException)
                return "Cannot reach the Licensing Server. Check internet/DNS and retry.";
            if (cause instanceof InterruptedException) return "Enrollment request interrupted. Please retry.";
            // An IllegalStateException whose message matches none of these checks moves on to the
            // next cause.
            if (cause instanceof IllegalStateException && cause.getMessage() != null) {
                String message = cause.getMessage();
                if (message.contains("Complete business registration"))
                    return "Business registration is incomplete on this computer. Complete online business registration before requesting approval.";
                if (message.contains("already has an approved sync credential"))
                    return "This installation is already enrolled for cloud synchronization.";
                if (message.contains("Pending enrollment belongs to a different"))
                    return "The stored pending request belongs to another business or installation. Contact support for verified recovery; do not delete credentials.";
                if (message.contains("No pending enrollment"))
                    return "No pending approval request exists on this computer. Request approval first.";
                if (message.contains("Enrollment identity has changed"))
                    return "Installation or business identity changed. Contact support for verified recovery.";
                if (message.startsWith("Enrollment request failed: "))
                    return httpError(message, "request");
                if (message.startsWith("Enrollment check failed: "))
                    return httpError(message, "status check");
            }
            // Any other IOException ends the search at this link, even if a deeper cause would
            // have matched a more specific message.
            if (cause instanceof IOException) {
                return "Enrollment could not complete because of a network or local storage error. Check connectivity and local file permissions.";
            }
        }
        return "Enrollment failed. Check business registration and connectivity, then contact support if it continues.";
    }

    private static String httpError(String message, String operation) {
        // Takes the text after the last colon. For example, "Enrollment check failed: 409" gives
        // "409".
        String status = message.substring(message.lastIndexOf(':') + 1).trim();
        return switch (status) {
            case "400" -> "Licensing Server rejected the enrollment " + operation
                    + " (HTTP 400). Verify this installation's online business registration and contact support if it persists.";
            // 401 and 403 share one message that still reports the exact code.
            case "401", "403" -> "Enrollment " + operation + " was denied (HTTP " + status
                    + "). Check server access and contact support.";
            case "404" -> "Enrollment " + operation
                    + " was not found (HTTP 404). Verify server configuration and request identity.";
            case "409" -> "Enrollment " + operation
                    + " conflicts with an existing request (HTTP 409). Contact support for verified recovery.";
            case "429" -> "Too many enrollment attempts (HTTP 429). Wait before retrying.";
            // The status is echoed only when it is three digits. Any other text is reported as
            // "unknown".
            default -> "Enrollment " + operation + " failed (HTTP "
                    + (status.matches("[0-9]{3}") ? status : "unknown") + "). Contact support if it persists.";
        };
    }
}

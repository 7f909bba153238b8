/*
 * Exception whose message is built from a Status in the form "code: message".
 */
package com.norvoro.sodex.gms.common.api;

public class ApiException extends Exception {

    public ApiException(final Status status) {
        super(buildMessage(status));
    }

    private static String buildMessage(final Status status) {
        final int statusCode = status.getStatusCode();
        // A missing message becomes empty text, so code 8 with no message gives "8: ".
        final String valueOf = (status.getStatusMessage() != null) ? status.getStatusMessage() : "";
        return new StringBuilder(13 + String.valueOf(valueOf).length()).append(statusCode).append(": ").append(valueOf).toString();
    }

}

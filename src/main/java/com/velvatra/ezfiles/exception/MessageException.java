/*
 * Checked exception outside the FileException hierarchy, built from a message and optionally a
 * cause.
 */
package com.velvatra.ezfiles.exception;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception built from a message only; it extends Exception rather than FileException.
 */
package com.velvatra.ezfiles.exception;

public class SimpleMessageException extends Exception {
    public SimpleMessageException(String message) {
        super(message);
    }
}

/*
 * FileException subtype whose only constructor takes a message and no cause.
 */
package com.velvatra.ezfiles.exception;

public class InvalidStateException extends FileException {
    public InvalidStateException(String message) {
        super(message);
    }
}

/*
 * Cause-only FileException subtype; the message is taken from the wrapped throwable.
 */
package com.velvatra.ezfiles.exception;

public class DecodeException extends FileException {
    public DecodeException(Throwable cause) {
        super(cause);
    }
}

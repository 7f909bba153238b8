/*
 * Cause-only FileException subtype; its message comes from the wrapped throwable.
 */
package com.velvatra.ezfiles.exception;

public class WrappedIOException extends FileException {
    public WrappedIOException(Throwable cause) {
        super(cause);
    }
}

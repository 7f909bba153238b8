/*
 * FileException subtype whose only constructor wraps an underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class ExpiredTimeoutException extends FileException {
    public ExpiredTimeoutException(Throwable cause) {
        super(cause);
    }
}

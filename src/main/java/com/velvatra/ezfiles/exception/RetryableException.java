/*
 * Holds a retryable flag, set at construction and read through isRetryable, with no message or
 * cause.
 */
package com.velvatra.ezfiles.exception;

public class RetryableException extends FileException {
    boolean retryable;

    public RetryableException(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}

/*
 * FileException built only from a cause; Throwable derives its message from that cause.
 */
package com.velvatra.ezfiles.exception;

public class CauseWrapperException extends FileException {
    public CauseWrapperException(Throwable cause) {
        super(cause);
    }
}

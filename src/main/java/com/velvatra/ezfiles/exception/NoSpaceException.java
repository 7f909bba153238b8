/*
 * FileExceptionMapper returns this when a message contains ENOSPC; the three constructors accept a
 * message, a cause or both.
 */
package com.velvatra.ezfiles.exception;

public class NoSpaceException extends FileException {
    public NoSpaceException(String message) {
        super(message);
    }

    public NoSpaceException(Throwable cause) {
        super(cause);
    }

    public NoSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}

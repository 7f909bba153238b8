/*
 * FileExceptionMapper returns this for socket, host lookup, SSL and matched timeout failures, and
 * it wraps the original exception.
 */
package com.velvatra.ezfiles.exception;

public class NetworkException extends FileException {
    public NetworkException(Throwable cause) {
        super(cause);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(String message) {
        super(message);
    }
}

/*
 * FileExceptionMapper builds this for EINVAL errors and passes the file path as the message.
 */
package com.velvatra.ezfiles.exception;

public class InvalidArgumentException extends FileException {
    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}

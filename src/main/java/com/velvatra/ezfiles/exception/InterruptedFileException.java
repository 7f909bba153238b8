/*
 * FileException subtype that can only be constructed around an underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class InterruptedFileException extends FileException {
    public InterruptedFileException(Throwable cause) {
        super(cause);
    }
}

/*
 * FileException subtype whose only constructor wraps an underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class UnsupportedFileException extends FileException {
    public UnsupportedFileException(Throwable cause) {
        super(cause);
    }
}

/*
 * FileException subtype whose single constructor takes only an underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class CorruptFileException extends FileException {
    public CorruptFileException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked base type for the FileException subclasses; it mirrors Exception's four public
 * constructors and passes message and cause straight through.
 */
package com.velvatra.ezfiles.exception;

public class FileException extends Exception {
    public FileException(Throwable cause) {
        super(cause);
    }

    public FileException() {
    }

    public FileException(String message) {
        super(message);
    }

    public FileException(String message, Throwable cause) {
        super(message, cause);
    }
}

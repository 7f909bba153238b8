/*
 * FileException subtype with constructors for no arguments, a cause, or a message, but not both
 * together.
 */
package com.velvatra.ezfiles.exception;

public class StorageException extends FileException {
    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException() {
    }

    public StorageException(String message) {
        super(message);
    }
}

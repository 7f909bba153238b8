/*
 * FileExceptionMapper returns this, with the file path as the message, when an exception message
 * contains EACCES. All four FileException constructor forms are offered.
 */
package com.velvatra.ezfiles.exception;

public class PermissionDeniedException extends FileException {
    public PermissionDeniedException(Throwable cause) {
        super(cause);
    }

    public PermissionDeniedException() {
    }

    public PermissionDeniedException(String message) {
        super(message);
    }

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}

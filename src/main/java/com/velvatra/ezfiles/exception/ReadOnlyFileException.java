/*
 * FileExceptionMapper returns this for EROFS or "Read-only file system" messages, with the file
 * path as the message.
 */
package com.velvatra.ezfiles.exception;

public class ReadOnlyFileException extends FileException {
    public ReadOnlyFileException(String message, Throwable cause) {
        super(message, cause);
    }
}

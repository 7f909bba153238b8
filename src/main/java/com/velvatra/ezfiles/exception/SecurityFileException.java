/*
 * Message-only FileException subtype; its single constructor accepts no underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class SecurityFileException extends FileException {
    public SecurityFileException(String message) {
        super(message);
    }
}

package com.velvatra.ezfiles.exception;

/**
 * mapException builds this only for j.a.a.a.b.c.u failures reporting encryption.
 */
public class EncryptedFileException extends FileException {

    public EncryptedFileException(String message, Throwable cause) {
        super(message, cause);
    }
}

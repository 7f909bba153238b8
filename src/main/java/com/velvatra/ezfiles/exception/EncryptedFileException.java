package com.velvatra.ezfiles.exception;

/**
 * mapException builds this only for UnsupportedZipFeatureException failures reporting encryption.
 */
public class EncryptedFileException extends FileException {

    public EncryptedFileException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.velvatra.ezfiles.exception;

/**
 * An exception with an error code
 */
public class ErrorCodeException extends FileException {
    /**
     * No message is set, so this code is the only detail carried.
     */
    int code;
    public ErrorCodeException(int code) {
        super();
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

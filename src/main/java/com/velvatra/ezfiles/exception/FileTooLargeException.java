package com.velvatra.ezfiles.exception;

/*
 * used for when a given file's size is too large to engage in the desired operation
 */
public class FileTooLargeException extends FileException {
    public FileTooLargeException(Throwable cause) {
        super(cause);
    }

    /**
     * mapException uses this form for EFBIG, with the file path as its message.
     */
    public FileTooLargeException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Message-only FileException subtype; callers cannot attach a cause through its constructor.
 */
package com.velvatra.ezfiles.exception;

public class LockedException extends FileException{
    public LockedException(String message) {
        super(message);
    }
}

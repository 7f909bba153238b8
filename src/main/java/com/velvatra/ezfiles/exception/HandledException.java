/*
 * FileException subtype built from a message only, with no cause parameter.
 */
package com.velvatra.ezfiles.exception;

public class HandledException extends FileException {
    public HandledException(String message) {
        super(message);
    }
}

/*
 * FileException subtype that needs a message and can also wrap an underlying cause.
 */
package com.velvatra.ezfiles.exception;

public class ConfigurationException extends FileException {
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConfigurationException(String message) {
        super(message);
    }
}

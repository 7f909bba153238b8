/*
 * FileException subtype built from a message alone; its constructor offers no cause parameter.
 */
package com.velvatra.ezfiles.exception;

public class ParseException2 extends FileException {
    public ParseException2(String message) {
        super(message);
    }
}

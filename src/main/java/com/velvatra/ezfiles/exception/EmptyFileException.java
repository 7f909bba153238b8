/*
 * FileException subtype with only the default constructor, so it has no message or cause.
 */
package com.velvatra.ezfiles.exception;

public class EmptyFileException extends FileException {
}

/*
 * Checked exception with no members that extends Exception directly rather than FileException.
 */
package com.velvatra.ezfiles.exception;

public class BareException extends Exception {

}

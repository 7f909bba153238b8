/*
 * Declares a concrete subclass that adds nothing to DocumentStorage's behavior.
 */
package com.velvatra.ezfiles.filesystem;

public class FileItemImpl extends DocumentStorage {
}

/*
 * Declares a DocumentStorage subtype that adds no members of its own.
 */
package com.velvatra.ezfiles.filesystem;

public class PlaceholderFile extends DocumentStorage {
}

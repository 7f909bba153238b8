package com.velvatra.ezfiles.filesystem;

/**
 * Provider of the Chrome OS document volume (CHROME_DOCUMENT): a Storage Access Framework tree, like PlaceholderFile (USB
 * documents) and FileItemImpl (unknown documents); all behaviour comes from DocumentStorage.
 */
public class ChromeDocumentProvider extends DocumentStorage {
}

package com.velvatra.ezfiles.filesystem;

/**
 * Provider of the optical disc drive document volume (ODD_DOCUMENT): a Storage Access Framework tree, like PlaceholderFile (USB
 * documents) and FileItemImpl (unknown documents); all behaviour comes from DocumentStorage.
 */
public class OddDocumentProvider extends DocumentStorage {
}

package com.velvatra.ezfiles.filesystem;

/**
 * Provider of the SD card document volume (SDCARD_DOCUMENT): a Storage Access Framework tree, like PlaceholderFile (USB
 * documents) and FileItemImpl (unknown documents); all behaviour comes from DocumentStorage.
 */
public class SdcardDocumentProvider extends DocumentStorage {
}

package com.velvatra.ezfiles.filesystem;

/**
 * The kind a file is opened as when the user picks one in the "open as" chooser. Each kind carries
 * the MIME type handed to the intent.
 */
public enum OpenAsType {
    TEXT("text/plain"),
    IMAGE("image/*"),
    AUDIO("audio/*"),
    VIDEO("video/*"),
    OTHER("*/*");

    private final String mimeType;

    OpenAsType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}

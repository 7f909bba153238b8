package com.velvatra.ezfiles.filesystem;

/**
 * The category of a file, decided by its extension (see FileTypes). GROUP_DOCUMENT stands for all
 * document categories together and OTHERS for anything without a category of its own.
 */
public enum FileCategory2 {
    IMAGE("image"),
    IMAGE_EXTRA("image_extra"),
    VIDEO("video"),
    AUDIO("audio"),
    TEXT("text"),
    PLAIN_TEXT("plain_text"),
    WORD("word"),
    EXCEL("excel"),
    PPT("ppt"),
    PDF("pdf"),
    PRESENTATION("presentation"),
    SPREADSHEET("spreadsheet"),
    APK("apk"),
    ARCHIVE("archive"),
    GROUP_DOCUMENT("document"),
    OTHERS("others");

    private final String name;

    FileCategory2(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

package com.velvatra.ezfiles.filesystem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hidden entries that the system, media scanners and this app make for their own use. Lists
 * hide them when hidden files are shown but system files are not (FileUtils.filterEntries).
 */
public class SystemFiles {
    private static final Set<String> SYSTEM_NAMES = new HashSet<>(Arrays.asList(
            ".thumbnails",
            ".nomedia",
            ".hidden",
            ".database_uuid",
            ".pending",
            ".trash",
            ".trashes",
            ".ds_store"));

    private SystemFiles() {
    }

    public static boolean isSystemFile(FileItem item) {
        String name = item.getName();
        if (name == null || !name.startsWith(".")) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        return SYSTEM_NAMES.contains(lower) || lower.startsWith(".trashed-") || lower.startsWith(".pending-");
    }
}

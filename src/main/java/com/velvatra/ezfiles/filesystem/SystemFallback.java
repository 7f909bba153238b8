package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.util.RootShellUtils;

import java.util.ArrayList;

/**
 * Reads file attributes through the shared root shell, for SYSTEM paths that java.io.File cannot
 * see. Every probe answers "absent" (false, 0, or -1 for a count) when root is unavailable or the
 * command fails.
 */
public class SystemFallback {
    private static final long TIMEOUT = 5000;

    /**
     * Wraps the path in single quotes; a quote inside the path is closed, escaped and reopened.
     */
    private static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    private static String firstLine(String command) {
        ArrayList<String> lines = RootShellUtils.runCommand(command, TIMEOUT);
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        String line = lines.get(0);
        return line == null ? null : line.trim();
    }

    public static boolean existsViaSystem(String path) {
        return "1".equals(firstLine("[ -e " + quote(path) + " ] && echo 1"));
    }

    public static boolean isDirectoryViaSystem(String path) {
        return "1".equals(firstLine("[ -d " + quote(path) + " ] && echo 1"));
    }

    public static long getSizeViaSystem(String path) {
        String line = firstLine("stat -c %s " + quote(path));
        try {
            return line == null ? 0 : Long.parseLong(line);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * stat reports seconds; the result is in milliseconds like File.lastModified.
     */
    public static long lastModifiedViaSystem(String path) {
        String line = firstLine("stat -c %Y " + quote(path));
        try {
            return line == null ? 0 : Long.parseLong(line) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Applies the same filter as FileEntry.countChildren: with includeHidden only recycle-bin
     * entries are left out, without it every dot-prefixed name is. Returns -1 on failure.
     */
    public static int countViaSystem(String path, boolean includeHidden) {
        ArrayList<String> lines = RootShellUtils.runCommand("ls -a " + quote(path), TIMEOUT);
        if (lines == null) {
            return -1;
        }
        int count = 0;
        for (String name : lines) {
            if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                continue;
            }
            if (includeHidden) {
                if (RecycleBinProvider.hasRecycleBinPrefix(name)) {
                    continue;
                }
            } else if (name.startsWith(".")) {
                continue;
            }
            count++;
        }
        return count;
    }
}

package com.velvatra.ezfiles.filesystem;

/**
 * Space and content figures of a volume or a folder, in bytes: totalSize and usedSize of the
 * volume (or the content size of a folder), freeBytes still usable, fileCount items in it.
 * -1 marks a byte value that is not known.
 */
public class FileStats {
    public long totalSize = -1;
    public long usedSize = -1;
    public long freeBytes = -1;
    public long fileCount = 0;

    public FileStats() {
    }

    public FileStats(long totalSize, long usedSize) {
        this.totalSize = totalSize;
        this.usedSize = usedSize;
        this.freeBytes = totalSize - usedSize;
    }
}

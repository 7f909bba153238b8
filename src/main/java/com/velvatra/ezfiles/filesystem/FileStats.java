package com.velvatra.ezfiles.filesystem;

/**
 * Space and content figures of a volume or folder. Byte counts: total/used for the volume as
 * reported by its provider, totalSize/usedSize/freeBytes for the file system; size and
 * count/fileCount sum up a folder's content. -1 marks a value that is not known.
 */
public class FileStats {
    public long total = -1;
    public long used = -1;
    public long totalSize = -1;
    public long usedSize = -1;
    public long freeBytes = -1;
    public long size = 0;
    public long count = 0;
    public long fileCount = 0;

    public FileStats() {
    }

    public FileStats(long total, long used) {
        this.total = total;
        this.used = used;
        this.totalSize = total;
        this.usedSize = used;
        this.freeBytes = total - used;
    }
}

/*
 * Stores one history item: its volume, name, path, MIME type and timestamp. The constructor turns
 * the location type and volume index into a StorageVolume2 through getOrCreate, so the entry keeps
 * the volume object rather than the raw pair. Nothing changes the fields after construction.
 */
package com.velvatra.ezfiles.cache2;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

public class HistoryEntry {
    StorageVolume2 location;
    String name;
    String path;
    String mimeType;
    long timestamp;

    public HistoryEntry(StorageLocation scheme, int id, String name, String path, String mimeType, long timestamp) {
        this.location = StorageVolume2.getOrCreate(scheme, id);
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public StorageVolume2 getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }
}

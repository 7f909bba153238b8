package com.velvatra.ezfiles.data;

import com.velvatra.ezfiles.StorageLocation;

/**
 * A file as the local HTTP server shares it: the storage location and volume index it is read
 * from, and its path there. Parsed from a server path "/scheme/index/path"
 * (FileHttpServer.findShared).
 */
public class SharedFile {

    private final StorageLocation location;
    private final int locationKey;
    private final String path;

    public SharedFile(StorageLocation location, int locationKey, String path) {
        this.location = location;
        this.locationKey = locationKey;
        this.path = path;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public int getLocationKey() {
        return locationKey;
    }

    public String getPath() {
        return path;
    }
}

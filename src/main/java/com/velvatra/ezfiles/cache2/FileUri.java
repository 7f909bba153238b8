/*
 * Holds a path on a storage volume and converts between it and a URI whose scheme is a
 * StorageLocation key, whose host is a volume number and whose path is the file path. fromUri and
 * isValidUri apply the same two checks. toString builds the URI back through FileUtils.
 */
package com.velvatra.ezfiles.cache2;

import android.net.Uri;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

/**
 * A path on a storage volume, parsed from a URI.
 */
public class FileUri {

    public FileUri(StorageVolume2 location, String path) {
        this.location = location;
        this.path = path;
    }

    StorageVolume2 location;
    String path;

    /**
     * Parses a URI whose scheme names the storage location and whose host is the volume index.
     */
    public static FileUri fromUri(Uri uri) {
        // An unknown scheme is rejected before the host is parsed.
        StorageLocation location = StorageLocation.findByKey(uri.getScheme());
        if (location == null) {
            throw new IllegalArgumentException("Not valid uri : " + uri);
        }
        try {
            int index = Integer.parseInt(uri.getHost());
            String path = uri.getPath();
            return new FileUri(StorageVolume2.getOrCreate(location, index), path);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not valid uri : " + uri);
        }
    }

    public static boolean isValidUri(Uri uri) {
        StorageLocation location = StorageLocation.findByKey(uri.getScheme());
        if (location == null) {
            return false;
        }
        try {
            Integer.parseInt(uri.getHost());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean hasScheme(Uri uri, StorageLocation expected) {
        return schemeEquals(uri.getScheme(), expected);
    }

    public static boolean schemeEquals(String scheme, StorageLocation expected) {
        // Calling equals on the expected code means a null scheme simply gives false.
        return expected.getCode().equals(scheme);
    }

    public StorageLocation getScheme() {
        return location.getType();
    }

    public int getId() {
        return location.getIndex();
    }

    public StorageVolume2 getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return FileUtils.buildLocationUri(location, path);
    }
}

/*
 * Pairs a name with a StorageVolumeBase in two public mutable fields, with no checks.
 */
package com.velvatra.ezfiles.cache2;

import com.velvatra.ezfiles.storage.StorageVolumeBase;

public class NamedType {
    public String name;
    public StorageVolumeBase type;

    public NamedType(String name, StorageVolumeBase type) {
        this.name = name;
        this.type = type;
    }
}

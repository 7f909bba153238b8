/*
 * Selects one VolumeProvider by Build.VERSION.SDK_INT when the class loads and sends both of its
 * static lookups to it. SDK 24 and later use NougatVolumeProvider, SDK 23 uses
 * MarshmallowVolumeProvider, and anything lower gets LegacyVolumeProvider, whose methods return
 * null.
 */
package com.velvatra.ezfiles.storage;

import android.os.Build;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.List;

public class StorageVolumes {
    interface VolumeProvider {
        public List<StorageVolumeBase> listVolumes(StorageManager sm);
        public StorageVolumeBase getVolume(StorageManager sm, File path);
    }

    /**
     * This is assigned once, in the static initializer, and is not replaced afterwards within this
     * class.
     */
    static VolumeProvider provider;

    static {
        if (Build.VERSION.SDK_INT >= 24) {
            provider = new NougatVolumeProvider();
        } else if (Build.VERSION.SDK_INT >= 23) {
            provider = new MarshmallowVolumeProvider();
        } else {
            provider = new LegacyVolumeProvider();
        }
    }

    public static List<StorageVolumeBase> getVolumes(StorageManager sm) {
        return provider.listVolumes(sm);
    }

    public static StorageVolumeBase getVolume(StorageManager sm, File path) {
        return provider.getVolume(sm, path);
    }
}

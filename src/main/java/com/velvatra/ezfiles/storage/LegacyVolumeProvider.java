/*
 * Fallback volume provider that StorageVolumes chooses below SDK 23. Both of its methods call
 * AssertUtils.failUnreachable and then return null.
 */
package com.velvatra.ezfiles.storage;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.List;

import com.velvatra.ezfiles.util.AssertUtils;

public class LegacyVolumeProvider implements StorageVolumes.VolumeProvider {
    @Override
    public List<StorageVolumeBase> listVolumes(StorageManager sm) {
        AssertUtils.failUnreachable();
        return null;
    }

    @Override
    public StorageVolumeBase getVolume(StorageManager sm, File path) {
        AssertUtils.failUnreachable();
        return null;
    }
}

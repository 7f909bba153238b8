/*
 * Provides storage volumes for SDK 24 and later through the public StorageVolume API. The label,
 * state, UUID, primary flag and removable flag come straight from StorageVolume. The path and the
 * id still go through VolumeCompatV23, and each is preceded by SdkVersions.ignoreSdkLevel(30) when
 * isRuntimeOverrideOff() is true. wrapVolume turns null into null, and getVolume relies on it for
 * paths that have no volume.
 */
package com.velvatra.ezfiles.storage;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.velvatra.ezfiles.util.AssertUtils;

public class NougatVolumeProvider extends MarshmallowVolumeProvider {
    private static class NougatVolume extends StorageVolumeBase {
        StorageVolume volume;
        NougatVolume(StorageVolume volume) {
            this.volume = volume;
        }

        @Override
        protected String resolveLabel(Context context) {
            return volume.getDescription(context);
        }

        @Override
        protected int resolveVolumeId(StorageManager sm) {
            // The type is resolved from the wrapper and the StorageManager, the same way as for
            // MarshmallowVolume.
            return VolumeCompatV23.getVolumeType(sm, this);
        }

        @Override
        protected String resolvePath() {
            if (SdkVersions.isRuntimeOverrideOff()) {
                SdkVersions.ignoreSdkLevel(30);
            }
            return VolumeCompatV23.getVolumePath(volume);
        }

        @Override
        protected String resolveState() {
            return volume.getState();
        }

        @Override
        protected String resolveUuid() {
            return volume.getUuid();
        }

        @Override
        protected String resolveId() {
            // Any exception thrown while reading the id is reported through AssertUtils, and null
            // is returned.
            try {
                if (SdkVersions.isRuntimeOverrideOff()) {
                    SdkVersions.ignoreSdkLevel(30);
                }
                return VolumeCompatV23.getVolumeId(volume);
            } catch (Exception e) {
                AssertUtils.reportUnreachableWithCause("Can't find volume Id", e);
            }
            return null;
        }

        @Override
        protected boolean resolvePrimary() {
            return volume.isPrimary();
        }

        @Override
        protected boolean resolveRemovable() {
            return volume.isRemovable();
        }

        @Override
        public String toString() {
            return volume.toString();
        }
    }

    public static StorageVolumeBase wrapVolume(StorageVolume volume) {
        if (volume == null) {
            return null;
        }
        return new NougatVolume(volume);
    }

    @Override
    public List<StorageVolumeBase> listVolumes(StorageManager sm) {
        ArrayList<StorageVolumeBase> res = new ArrayList<StorageVolumeBase>();
        try {
            // If the iteration throws a NullPointerException, the volumes already wrapped are
            // still returned. For example, if the exception happens on the third volume, the first
            // two are returned, and if it happens at once the list is empty.
            for (StorageVolume volume : sm.getStorageVolumes()) {
                res.add(new NougatVolume(volume));
            }
        } catch (NullPointerException e) {
            // keep whatever was collected so far
        }
        return res;
    }

    @Override
    public StorageVolumeBase getVolume(StorageManager sm, File path) {
        return wrapVolume(sm.getStorageVolume(path));
    }
}

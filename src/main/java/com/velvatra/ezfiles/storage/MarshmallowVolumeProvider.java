/*
 * Provides storage volumes for SDK 23 by wrapping the opaque volume objects returned by
 * VolumeCompatV23 in MarshmallowVolume. Each resolve method of the wrapper passes the raw object
 * to the matching VolumeCompatV23 helper. The exception is resolveVolumeId, which passes the
 * wrapper itself together with the StorageManager. listVolumes returns an empty list when no array
 * comes back, and getVolume returns null when no volume matches the path.
 */
package com.velvatra.ezfiles.storage;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.velvatra.ezfiles.util.AssertUtils;

public class MarshmallowVolumeProvider extends LegacyVolumeProvider {
    private static class MarshmallowVolume extends StorageVolumeBase {
        /**
         * This is the untyped volume object from VolumeCompatV23, and every resolve call is made
         * on it.
         */
        Object rawVolume;
        MarshmallowVolume(Object rawVolume) {
            this.rawVolume = rawVolume;
        }

        @Override
        protected String resolveLabel(Context context) {
            return VolumeCompatV23.getVolumeDescription(rawVolume, context);
        }

        @Override
        protected int resolveVolumeId(StorageManager sm) {
            return VolumeCompatV23.getVolumeType(sm, this);
        }

        @Override
        protected String resolvePath() {
            return VolumeCompatV23.getVolumePath(rawVolume);
        }

        @Override
        protected String resolveState() {
            return VolumeCompatV23.getVolumeState(rawVolume);
        }

        @Override
        protected String resolveUuid() {
            return VolumeCompatV23.getVolumeUuid(rawVolume);
        }

        @Override
        protected String resolveId() {
            // Any exception thrown while reading the id is reported through AssertUtils, and null
            // is returned instead.
            try {
                return VolumeCompatV23.getVolumeId(rawVolume);
            } catch (Exception e) {
                AssertUtils.reportUnreachableWithCause("Can't find volume Id", e);
            }
            return null;
        }

        @Override
        protected boolean resolvePrimary() {
            return VolumeCompatV23.isPrimaryVolume(rawVolume);
        }

        @Override
        protected boolean resolveRemovable() {
            return VolumeCompatV23.isRemovableVolume(rawVolume);
        }

        @Override
        public String toString() {
            return rawVolume.toString();
        }
    }

    @Override
    public List<StorageVolumeBase> listVolumes(StorageManager sm) {
        ArrayList<StorageVolumeBase> res = new ArrayList<StorageVolumeBase>();
        Object[] volumes = VolumeCompatV23.getVolumeList(sm);
        // A null array gives an empty list rather than null, so callers can always iterate the
        // result.
        if (volumes == null) {
            return res;
        }

        for (Object o: volumes) {
            res.add(new MarshmallowVolume(o));
        }
        return res;
    }

    @Override
    public StorageVolumeBase getVolume(StorageManager sm, File path) {
        Object o = VolumeCompatV23.getStorageVolume(sm, path);
        if (o == null) {
            return null;
        }
        return new MarshmallowVolume(o);
    }
}

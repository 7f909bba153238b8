/*
 * Defines a storage volume whose facts come from subclass resolve* hooks. Its public getters call
 * each hook lazily and keep the answer in a field. Subclasses supply the platform lookups, callers
 * go through the getters, and getStoragePath filters the cached path.
 */
package com.velvatra.ezfiles.storage;

import android.content.Context;
import android.os.storage.StorageManager;

/**
 * Each resolve* result is cached on first access. A null path, state, uuid or id is
 * not cached, so its resolver runs again on every call. False and 0 are cached like any other
 * value.
 */
public abstract class StorageVolumeBase {
    /**
     * Filled by the first getVolumeId call; later calls return it even when passed a different
     * StorageManager.
     */
    private Integer volumeId;
    private String path;
    private String state;
    private String uuid;
    private String id;
    private Boolean primary;
    private Boolean removable;

    protected abstract boolean resolvePrimary();

    protected abstract boolean resolveRemovable();

    protected abstract String resolveLabel(Context context);

    protected abstract int resolveVolumeId(StorageManager storageManager);

    protected abstract String resolvePath();

    protected abstract String resolveState();

    protected abstract String resolveUuid();

    protected abstract String resolveId();

    /**
     * Not cached: resolveLabel runs on every call with the context passed in.
     */
    public final String getLabel(Context context) {
        return resolveLabel(context);
    }

    /**
     * Goes through getPath, so it shares the path cache. For example, /storage/emulated/0 is
     * returned, /mnt/media_rw/x gives null, and a null path stays null.
     */
    public String getStoragePath() {
        String resolvedPath = getPath();
        if (resolvedPath == null || resolvedPath.startsWith("/storage")) {
            return resolvedPath;
        }
        return null;
    }

    public final int getVolumeId(StorageManager storageManager) {
        if (this.volumeId == null) {
            this.volumeId = Integer.valueOf(resolveVolumeId(storageManager));
        }
        return this.volumeId.intValue();
    }

    public final String getPath() {
        if (this.path == null) {
            this.path = resolvePath();
        }
        return this.path;
    }

    public final String getState() {
        if (this.state == null) {
            this.state = resolveState();
        }
        return this.state;
    }

    public final String getUuid() {
        if (this.uuid == null) {
            this.uuid = resolveUuid();
        }
        return this.uuid;
    }

    public final String getId() {
        if (this.id == null) {
            this.id = resolveId();
        }
        return this.id;
    }

    public final boolean isPrimary() {
        if (this.primary == null) {
            this.primary = Boolean.valueOf(resolvePrimary());
        }
        return this.primary.booleanValue();
    }

    public final boolean isRemovable() {
        if (this.removable == null) {
            this.removable = Boolean.valueOf(resolveRemovable());
        }
        return this.removable.booleanValue();
    }
}

/*
 * Plain record of one storage volume: UUID, path, mount point, label, removable flag and
 * StorageType, all public mutable fields set by the constructor. The static helpers classify a
 * StorageType by equality checks.
 */
package com.velvatra.ezfiles.cache2;

/**
 * Describes a storage volume and its type.
 */
public class VolumeEntry {
    public String uuid;
    public String path;
    public String mountPoint;
    public String label;
    public boolean removable;


    /**
     * The arguments come in the order path, label, mountPoint, which differs from the field order,
     * so callers must pass them in this order.
     */
    public VolumeEntry(StorageType type, String uuid, String path, String label, String mountPoint, boolean removable) {
        this.storageType = type;
        this.uuid = uuid;
        this.path = path;
        this.label = label;
        this.mountPoint = mountPoint;
        this.removable = removable;
    }


    /**
     * The kind of storage a volume is on.
     */
    public enum StorageType {
        PRIMARY,
        SDCARD,
        USB,
        SDCARD_DOCUMENT,
        ODD,
        CHROMEOS,
        IGNORE,
        UNKNOWN_STORAGE,
        UNKNOWN,
    }

    public StorageType storageType;

    public static boolean isInternalType(StorageType type) {
        // Every type except SDCARD and UNKNOWN counts as internal, so USB, ODD, IGNORE,
        // UNKNOWN_STORAGE and even a null type return true.
        return type != StorageType.SDCARD && type != StorageType.UNKNOWN;
    }

    public static boolean isSdCardType(StorageType type) {
        return type == StorageType.SDCARD;
    }

    public static boolean isUsbType(StorageType type) {
        return type == StorageType.USB;
    }

    public static boolean isIgnoredType(StorageType type) {
        return type == StorageType.IGNORE;
    }

    public static boolean isUnknownType(StorageType type) {
        return type == StorageType.UNKNOWN;
    }
}

/*
 * Interns storage roots, so each (location type, index) pair maps to one shared instance. The
 * instance is found by a linear scan of a static list under the class lock. An instance can be
 * written as a "code#index" key and parsed back into that same instance. Each holds a root path
 * that starts as the location's own root path. For several types the path is filled lazily when it
 * is null, and setPath can replace it, reporting any change to the SD card root.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class StorageVolume2 {
	private StorageLocation type;
	private int index;
	private String cachedPath;

	/**
	 * allRoots is built once by getAll. instances is the registry that getOrCreate searches and
	 * adds to.
	 */
	private static ArrayList<StorageVolume2> allRoots;
    private static ArrayList<StorageVolume2> instances;

    /**
     * The constructor is private so every instance goes through getOrCreate and stays unique per
     * pair.
     */
    private StorageVolume2(StorageLocation type, int index) {
        this.type = type;
        this.index = index;
        this.cachedPath = type.getRootPath();
    }

    /**
     * These initializers run while the class is still loading. They rely on getOrCreate creating
     * the instances list on demand, because that list has no initializer.
     */
    public static final StorageVolume2 mainStorage = getOrCreate(StorageLocation.MAINSTORAGE,
			0);
	public static final StorageVolume2 sdCard = getOrCreate(StorageLocation.SDCARD, 0);
	public static final StorageVolume2 system = getOrCreate(StorageLocation.SYSTEM, 0);
	public static final StorageVolume2 download = getOrCreate(StorageLocation.DOWNLOAD,
			0);
	public static final StorageVolume2 usbMount = getOrCreate(StorageLocation.USBMOUNT, 0);
	public static final StorageVolume2 usbStorage = getOrCreate(StorageLocation.USBSTORAGE,
			0);

	/**
	 * Returns the registered instance whose type and index both match, or creates and registers
	 * one. The method is synchronized, so two threads cannot add duplicates for the same pair.
	 */
	public static synchronized StorageVolume2 getOrCreate(StorageLocation type, int index) {
        if (instances == null) {
            instances = new ArrayList<StorageVolume2>();
        }
        for (StorageVolume2 volume: instances) {
            if (volume.getType() == type && volume.getIndex() == index) {
                return volume;
            }
        }

        StorageVolume2 result = new StorageVolume2(type, index);
        instances.add(result);
        return result;
    }

    /**
     * Builds the list on the first call, taking index 0 for each category. The same list object is
     * returned on every later call.
     */
    public static List<StorageVolume2> getAll() {
        if (allRoots == null) {
            allRoots = new ArrayList<StorageVolume2>();
            for (StorageLocation loc : StorageLocation.getCategories()) {
                allRoots.add(getOrCreate(loc, 0));
            }
        }

        return allRoots;
    }

	public static boolean isStandard(StorageLocation type) {
		switch (type) {
		case MAINSTORAGE:
		case SDCARD:
		case SYSTEM:
		case DOWNLOAD:
		case USBMOUNT:
		case USBSTORAGE:
			return true;
		default:
			return false;
		}
	}
	
    private static String SEPARATOR = "#";

    /**
     * Inverse of getKey: a code found by findByCode, plus index text "2", gives
     * getOrCreate(location, 2). A null input, a missing "#", an unknown code or a non-numeric
     * index all give null.
     */
    public static StorageVolume2 parse(String value) {
        try {
            String[] pair = value.split(SEPARATOR);
            StorageLocation location = StorageLocation.findByCode(pair[0]);
            if (location == null) return null;
            int index = Integer.parseInt(pair[1]);
            return getOrCreate(location, index);
        } catch (Exception e) {
            return null;
        }
    }

	public int getIndex() {
		return index;
	}

	public StorageLocation getType() {
		return type;
	}

	public String getPath() {
        // Only MAINSTORAGE, SDCARD, DOWNLOAD and CAMERA are filled here; other types keep a null
        // path. A looked-up value is cached, so later lookups are skipped until setPath replaces
        // it.
        if (cachedPath == null) {
            switch(type) {
                case MAINSTORAGE:
                    cachedPath = LocalManager.getInstance().getMainPath();
                    break;
                case SDCARD:
                    cachedPath = LocalManager.getInstance().getSdcardPath();
                    break;
                case DOWNLOAD:
                    cachedPath = StorageLocation.getDownloadPath();
                    break;
                case CAMERA:
                    cachedPath = StorageLocation.getDefaultCameraPath();
                    break;
            }
        }

        return cachedPath;
	}

    /**
     * Equality uses only type and index, matching the interning key. hashCode below is the type's
     * hash plus the index.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StorageVolume2)) return false;
        StorageVolume2 other = (StorageVolume2) obj;
        return type == other.type && index == other.index;
    }

    public String getDisplayName(Context mAppContext) {
		// An alias applies only to the five listed types and only when the SDK check passes.
		// Otherwise, or when the alias is empty, the type's label is returned.
		if (SdkVersions.isSdkAtLeast23Gate8()) {
			switch (type) {
				case SDCARD_VOLUME:
				case SDCARD_DOCUMENT:
				case UNKNOWN_DOCUMENT:
				case USBDOCUMENT:
				case USBVOLUME: {
					String alias = LocalManager.getInstance().getLocationAlias(this);
					if (!TextUtils.isEmpty(alias)) {
						return alias;
					}
				}
			}
		}
		return type.getLabel(mAppContext);
	}

    @Override
    public int hashCode() {
        return type.hashCode() + index;
    }

    /**
     * Sets the root path of this location.
     *
     * @param path the new root path for this location.
     */
    public void setPath(String path) {
        // A report is sent only when an SD card root changes from one non-null path to a different
        // one. Paths containing "usb" in any case are sent as critical, and the rest as debug. The
        // new path is stored in every case.
        if (type == StorageLocation.SDCARD && path != null && cachedPath != null && !path.equals(cachedPath)) {
            if (path.toLowerCase().contains("usb")) {
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("!!SDCARD ROOT CHANGE USB?!?");
                builder.setData("old:" + cachedPath + ", new:" + path);
                builder.send();
            } else {
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.debug("SDCARD ROOT CHANGE");
                builder.setData("old:" + cachedPath + ", new:" + path);
                builder.send();
            }

        }
        cachedPath = path;
    }

    /**
     * Produces the type's code, the separator and the index, so index 0 gives code + "#0". parse
     * reads this form back.
     */
    public String getKey() {
        return type.getCode() + SEPARATOR + getIndex();
    }

    @Override
    public String toString() {
        return getKey();
    }
}

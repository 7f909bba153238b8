/*
 * Caches the device's storage volumes in static fields: one main volume, one secondary (SD card)
 * volume and a list of USB volumes, each held as a VolumeInfo2. The getMainStorage,
 * getSecondaryStorage and getUsbVolumes getters first run a change check against fresh state
 * strings and rebuild only when it reports a difference. Most other getters rebuild only while the
 * cached value is still null. Volume data comes from StorageUtils and Environment and is converted
 * by buildVolumeInfo and mapVolumeType. Separate helpers probe fixed directories for a USB root,
 * remember it in removableRootPath, and resolve app cache and files directories with internal
 * fallbacks.
 */
package com.velvatra.ezfiles;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.cache2.MediaState;
import com.velvatra.ezfiles.cache2.NamedType;
import com.velvatra.ezfiles.cache2.VolumeEntry;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.storage.DeviceQuirks;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.storage.StorageUtils;
import com.velvatra.ezfiles.storage.StorageVolumeBase;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class StorageVolumes {

    private static final Logger logger = FileManagerLog.getLogger(StorageVolumes.class);

    /**
     * Both stay null until the first refreshStorage, which unconditionally replaces them with new
     * objects; lazy getters call refreshStorage when either is null.
     */
    private static VolumeInfo2 mainStorage = null;
    private static VolumeInfo2 secondaryStorage = null;
    /**
     * Last non-null secondary root seen. A later refresh that finds no secondary volume does not
     * clear it, so hasSecondaryStorageChanged can still query the state of that path.
     */
    private static File sdcardRoot;
    /**
     * Set on every refreshStorage; true only when no secondary device was found and StorageUtils
     * reports an expand volume.
     */
    private static boolean fallbackActive = false;
    /**
     * Cached once non-null by getExternalCacheDir; a null result is fetched again on the next
     * call.
     */
    private static File externalCacheDir = null;
    private static File externalFilesDir = null;

    /**
     * Makes the first hasUsbVolumesChanged call report a change so the USB list is built once;
     * resetUsbCheck sets it back to true.
     */
    private static boolean firstUsbCheck = true;
    /**
     * lastModified of /storage taken at the end of refreshStorage. hasSecondaryStorageChanged
     * compares against it to decide whether it is worth running volume detection again.
     */
    private static long storageModified = 0;
    /**
     * Tri-state: null means not probed yet. setRemovableRoot forces it to true, and
     * isRemovableDetected caches the probe result, including false.
     */
    private static Boolean removableDetected = null;
    private static String removableRootPath = null;
    /**
     * Synchronized wrapper; iteration is done inside synchronized (usbVolumes) blocks, because the
     * wrapper only locks single calls and not iterators.
     */
    private static final List<VolumeInfo2> usbVolumes = Collections.synchronizedList(new ArrayList<VolumeInfo2>());

    /**
     * Mutable description of one volume. state keeps the raw state string, and availability is
     * AVAILABLE only when that string is exactly "mounted".
     */
    public static class VolumeInfo2 {
        public File root;
        public boolean removable;
        public String state;
        public MediaState availability;
        public boolean writable;
        public StorageLocation volumeType;
        public String volumeLabel;
        public String uuid;

        /**
         * Copies only the status fields. root, volumeType and uuid stay as they are, so the
         * receiver keeps its identity.
         */
        public void copyFrom(VolumeInfo2 replacement) {
            removable = replacement.removable;
            state = replacement.state;
            availability = replacement.availability;
            writable = replacement.writable;
            volumeLabel = replacement.volumeLabel;
        }
    }

    /**
     * Only its modification time is used, as a cheap stamp showing that mounts under /storage may
     * have changed.
     */
    private static File getStorageRoot() {
        return new File("/storage");
    }

    /**
     * May return null; getCacheDirOrDefault adds the internal-cache fallback.
     */
    public static final File getCacheDirectory(Context context) {
        return getExternalCacheDir(context);
    }

    /**
     * Returns a snapshot copy made under the list lock, so callers can iterate freely and later
     * refreshes do not change what they hold. The log line fires only when an earlier list
     * existed.
     */
    public static final List<VolumeInfo2> getUsbVolumes() {
        if (hasUsbVolumesChanged()) {
            if (usbVolumes.size() != 0) {
                logger.fine("USB VOLUME STATUS CHANGED!!!!");
            }

            refreshUsbVolumes();
        }

        synchronized (usbVolumes) {
            return new ArrayList<VolumeInfo2>(usbVolumes);
        }
    }

    /**
     * Prefers the UUID of the StorageManager volume that contains the path. If the context is
     * null, no volume matches or it has no UUID, it takes the third path segment:
     * "/storage/ABCD-1234/DCIM" splits to "", "storage", "ABCD-1234", "DCIM", giving "ABCD-1234".
     * "/storage" splits into only two parts, so the method returns null.
     */
    public static String getVolumeId(Context context, String possiblePath) {
        String volId = null;

        if (context != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolumeBase vol = com.velvatra.ezfiles.storage.StorageVolumes.getVolume(sm, new File(possiblePath));
            if (vol != null) {
                volId = vol.getUuid();
            }
        }

        if (volId == null) {
            String[] parts = possiblePath.split("/");
            if (parts.length > 2) {
                volId = parts[2];
            }
        }

        return volId;
    }

    /**
     * The volume list is only queried on API 24 (N) and later; earlier versions get null.
     */
    private static List<VolumeEntry> getVolumeList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return StorageUtils.getStorageVolumes();
        }

        return null;
    }

    private static String getVolumeStateString(final String volumeId) {
        return StorageUtils.getVolumeState(volumeId);
    }

    /**
     * Returns an empty list when the SDK gate fails. Otherwise roots are resolved on disk
     * (resolveRoot true), and entries that mapVolumeType cannot classify are dropped.
     */
    public static List<VolumeInfo2> getVolumes() {
        List<VolumeInfo2> retList = new ArrayList<VolumeInfo2>();
        if (!com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast24Gate8()) {
            logger.severe("THIS DEVICE DOES NOT SUPPORT VOLUME LIST");
            return retList;
        }

        List<VolumeEntry> volumeList = getVolumeList();
        if (volumeList == null) {
            // A null list is treated as a case that should not occur: it is flagged through
            // failUnreachable, and an empty list is returned.
            AssertUtils.failUnreachable();
            return retList;
        }

        for (VolumeEntry vl: volumeList) {
            VolumeInfo2 vi = buildVolumeInfo(vl, true);
            if (vi.volumeType == null) {
                continue;
            }
            retList.add(vi);
        }

        return retList;
    }

    /**
     * Returns false for emulated paths and for an sdcard0 that mirrors emulated/0, and true
     * otherwise. refreshStorage uses the result directly as the secondary volume's removable flag.
     */
    private static boolean isSecondaryInternal(final String secondaryStoragePath) {
        if (StorageUtils.isEmulatedPath(secondaryStoragePath)) {
            return false;
        }

        // /storage/sdcard0 may be the same directory as /storage/emulated/0
        if ("/storage/sdcard0".equals(secondaryStoragePath)) {
            // Equal modification times on both roots and on both Android subfolders are taken to
            // mean one directory under two paths. If emulated/0 does not exist, the check is
            // skipped and the method returns true.
            File emulated0 = new File("/storage/emulated/0");
            File sdcard0 = new File(secondaryStoragePath);
            File emulated0Sub = new File(emulated0, "Android");
            File sdcard0Sub = new File(sdcard0, "Android");
            if (emulated0.exists() && (emulated0.lastModified() == sdcard0.lastModified())
                    && (emulated0Sub.lastModified() == sdcard0Sub.lastModified())) {
                ReportBuilder r = Reporter.create();
                r.debug("Secondary storage is internal sdcard0");
                r.send();
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the volumes only when they were never built; unlike getMainStorage it runs no change
     * check, so the answer can be stale.
     */
    public static final boolean isMainStorageAvailable() {
        if (mainStorage == null) {
            refreshStorage();
        }

        return mainStorage.availability == MediaState.AVAILABLE;
    }

    /**
     * Volumes over 3 GiB need more than a fifth free: at 4 GiB total, more than 858,993,459 bytes.
     * Below 1 GiB the bar is 200 MiB. From 1 GiB up to 3 GiB it is 500 MiB, so 2 GiB total with
     * 600 MiB free passes and 400 MiB fails. All comparisons are strict.
     */
    public static boolean isLargeEnough(long freeBytes, long totalBytes) {
        long required = 200*1024*1024;
        if (totalBytes > 3 * 1024L*1024L*1024L) {
            return freeBytes > (totalBytes/5);
        } else if (totalBytes < 1024*1024*1024) {
            required = 200*1024*1024;
        } else {
            required = 500*1024*1024;
        }
        return freeBytes > required;
    }

    public static final boolean isFallbackActive() {
        return fallbackActive;
    }

    /**
     * A case-insensitive substring test on the whole path, so "/storage/UsbDisk1" matches, and so
     * does any path with "usb" anywhere in it.
     */
    public static boolean isUsbPath(String path) {
        return path.toLowerCase().contains("usb");
    }

    /**
     * Rebuilds both volumes from scratch. Values that cannot be detected keep their defaults of
     * "unknown" and NO_DEVICE. Also updates sdcardRoot, fallbackActive, storageModified and the
     * StorageUtils volume-type cache, so callers must expect all of these to change together.
     */
    private static void refreshStorage() {
        // Primary storage
        int sdkVersion = Build.VERSION.SDK_INT;
        File mainStorageRoot = StorageUtils.getPrimaryStorageDir();

        String mainStorageState = "unknown";
        MediaState mainStorageStatus = MediaState.NO_DEVICE;
        boolean mainStorageRemovable = false;

        // Secondary storage
        File secondaryStorageRoot = null;
        String secondaryStorageState = "unknown";
        MediaState secondaryStorageStatus = MediaState.NO_DEVICE;
        boolean secondaryStorageRemovable = false;
        boolean secondaryStorageWritable = false;
        String secondaryStorageLabel = null;
        String secondaryStorageName = null;

        // Detect secondary volume
        NamedType sv = detectVolume();
        if (sv != null && sv.name != null) {
            secondaryStorageRoot = new File(sv.name);
            secondaryStorageStatus = getVolumeStatus(sv.name);

            // The label and id come from the volume type only when this gate passes; otherwise the
            // label may still be filled later from getVolumeId.
            if (com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast23Gate7()
                    && sv.type != null) {
                secondaryStorageLabel = sv.type.getUuid();
                secondaryStorageName = sv.type.getId();
            }
        }

        // Check main storage state
        if (mainStorageRoot != null) {
            // From Lollipop on, the path-specific Environment calls are used.
            // IllegalArgumentException, which Android throws for a path that is not a storage
            // volume, and NullPointerException both count as non-removable. Before Lollipop the
            // no-argument calls describe the primary volume, and a failure is reported once.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                mainStorageState = Environment.getExternalStorageState(mainStorageRoot);
                try {
                    mainStorageRemovable = Environment.isExternalStorageRemovable(mainStorageRoot);
                } catch (IllegalArgumentException e) {
                    mainStorageRemovable = false;
                } catch (NullPointerException e) {
                    mainStorageRemovable = false;
                }
            } else {
                mainStorageState = Environment.getExternalStorageState();
                try {
                    mainStorageRemovable = Environment.isExternalStorageRemovable();
                } catch (IllegalArgumentException e) {
                    ReportBuilder r = Reporter.create();
                    r.setOnce();
                    r.error("RefreshStorage 2 isExternalStorageRemovable");
                    r.setData(mainStorageState + ":" + mainStorageRoot.getAbsolutePath());
                    r.send();
                    mainStorageRemovable = false;
                }
            }

            // Only the exact "mounted" state counts as available; states such as "mounted_ro" or
            // "shared" become NOT_AVAILABLE.
            mainStorageStatus = "mounted".equals(mainStorageState) ?
                    MediaState.AVAILABLE : MediaState.NOT_AVAILABLE;
        } else {
            // With no primary directory, mainStorage is still built with a null root and state
            // "unknown", so later null checks on mainStorage do not keep triggering refreshes.
            ReportBuilder r = Reporter.create();
            r.setOnce();
            r.critical("MAIN STORAGE NOT DETECTED!!!!");
            r.send();
        }

        // Check secondary storage state
        if (secondaryStorageRoot != null) {
            String path = secondaryStorageRoot.getAbsolutePath();
            if (sdkVersion >= Build.VERSION_CODES.M) {
                // The context may be null here; getVolumeId then skips StorageManager and falls
                // back to splitting the path.
                Context ctx = AppInitializer.getInstance().getContext();
                if (ctx == null) {
                    AssertUtils.debugLog("context null");
                }
                if (secondaryStorageLabel == null) {
                    secondaryStorageLabel = getVolumeId(ctx, path);
                }
            }

            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                secondaryStorageState = Environment.getExternalStorageState(secondaryStorageRoot);
                try {
                    // When Environment rejects the path, the removable flag comes from
                    // isSecondaryInternal, the same test used before Lollipop.
                    secondaryStorageRemovable = Environment.isExternalStorageRemovable(secondaryStorageRoot);
                } catch (IllegalArgumentException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        System.getenv("SECONDARY_STORAGE");
                    }
                    secondaryStorageRemovable = isSecondaryInternal(path);
                }
            } else {
                secondaryStorageRemovable = isSecondaryInternal(path);
            }

            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, the root must be a readable, writable, existing
                // directory. In addition, one of three must hold: the path is emulated, the SDK is
                // outside 21 to 29, or document trees are unsupported. Only then is the real write
                // test in FileUtils.canWriteDir consulted. Before Lollipop the secondary volume is
                // assumed writable.
                if (secondaryStorageRoot.canWrite() && secondaryStorageRoot.canRead()
                        && secondaryStorageRoot.exists() && secondaryStorageRoot.isDirectory()) {
                    Context ctx = AppInitializer.getInstance().getContext();
                    secondaryStorageWritable = (StorageUtils.isEmulatedPath(path)
                            || com.velvatra.ezfiles.storage.SdkVersions.isSdkOutsideRange21To29()
                            || !DeviceQuirks.supportsDocumentTree(ctx))
                            && FileUtils.canWriteDir(path);
                } else {
                    secondaryStorageWritable = false;
                }
            } else {
                secondaryStorageWritable = true;
            }
        } else {
            // Without a secondary storage, treat it as the opposite of the main storage
            secondaryStorageRemovable = ! mainStorageRemovable;
        }

        // The main volume is marked writable regardless of its state.
        mainStorage = new VolumeInfo2();
        mainStorage.root = mainStorageRoot;
        mainStorage.availability = mainStorageStatus;
        mainStorage.removable = mainStorageRemovable;
        mainStorage.state = mainStorageState;
        mainStorage.writable = true;
        mainStorage.volumeType = StorageLocation.MAINSTORAGE;

        secondaryStorage = new VolumeInfo2();
        secondaryStorage.root = secondaryStorageRoot;
        secondaryStorage.availability = secondaryStorageStatus;
        secondaryStorage.removable = secondaryStorageRemovable;
        secondaryStorage.state = secondaryStorageState;
        secondaryStorage.writable = secondaryStorageWritable;
        secondaryStorage.uuid = secondaryStorageLabel;
        secondaryStorage.volumeType = StorageLocation.SDCARD;

        // Stores the label-to-id mapping as SDCARD so later StorageUtils lookups by either value
        // classify this volume; skipped unless both are known.
        if (secondaryStorageLabel != null && secondaryStorageName != null) {
            StorageUtils.cacheVolumeType(secondaryStorageLabel, secondaryStorageName, VolumeEntry.StorageType.SDCARD);
        }

        // Only a non-null root overwrites sdcardRoot, so the last known card path survives an
        // unmount.
        if (secondaryStorageRoot != null) {
            sdcardRoot = secondaryStorageRoot;
        }

        // Without a secondary device, check whether a fallback storage is available
        if (secondaryStorage.availability == MediaState.NO_DEVICE
                && com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast23Gate1()) {
            Context context = AppInitializer.getInstance().getContext();
            fallbackActive = StorageUtils.hasExpandVolume(context);
        } else {
            fallbackActive = false;
        }

        // Taken after detection so hasSecondaryStorageChanged only runs detection again once
        // /storage has changed since this refresh.
        storageModified = getStorageRoot().lastModified();
        logger.fine("SecondaryStorageStatus:" + secondaryStorage.availability);
        logger.fine("SecondaryStorageRemovable:" + secondaryStorage.removable);
        logger.fine("SecondaryStorageState:" + secondaryStorage.state);
    }

    /**
     * Bypasses the change checks and rebuilds the main and secondary volumes unconditionally.
     */
    public static void forceRefreshStorage() {
        refreshStorage();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void refreshUsbVolumes() {
        // The list is cleared before either early return, so an unsupported device or a null USB
        // list leaves it empty rather than stale.
        if (!com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast23Gate8()) {
            usbVolumes.clear();
            logger.severe("THIS DEVICE DOES NOT SUPPORT USB VOLUME");
            return;
        }

        usbVolumes.clear();
        List<VolumeEntry> volumeList = getUsbVolumeList();
        if (volumeList == null) {
            logger.fine("UsbVolumeState: no USB");
            return;
        }

        // Collect volume info
        for (VolumeEntry vl: volumeList) {
            // Roots are resolved on disk, so a USB entry with a readable mount becomes USBVOLUME
            // and one without becomes USBDOCUMENT; unmapped types are skipped.
            VolumeInfo2 vi = buildVolumeInfo(vl, true);
            if (vi.volumeType == null) {
                continue;
            }

            usbVolumes.add(vi);

            logger.fine("UsbVolumeRoot:" + vi.root);
            logger.fine("UsbVolumeStatus:" + vi.availability);
            logger.fine("UsbVolumeRemovable:" + vi.removable);
            logger.fine("UsbVolumeState:" + vi.state);

        }
    }

    /**
     * Empty or null input is ignored. Otherwise the path is remembered and detection is treated as
     * positive without probing.
     */
    public static void setRemovableRoot(String rootPath) {
        if (!TextUtils.isEmpty(rootPath)) {
            removableRootPath = rootPath;
            removableDetected = true;
        }
    }

    /**
     * Makes the next getUsbVolumes call rebuild the list even if no state changed.
     */
    public static void resetUsbCheck() {
        firstUsbCheck = true;
    }

    /**
     * Probes only once; a negative result is cached too, and within this class only
     * setRemovableRoot changes it afterwards.
     */
    public static boolean isRemovableDetected() {
        if (removableDetected == null) {
            removableDetected = detectRemovableStorage();
        }

        return removableDetected;
    }

    /**
     * Primary entries get either no root and no write access, when the override is off, or the
     * primary storage directory with write access. Other entries try the mount point, then the
     * UUID-derived storage path; each must exist, be a directory and be readable. Writable needs
     * both canWrite and the FileUtils write test. With resolveRoot false or no accessible path,
     * root stays null, which changes the USB mapping in mapVolumeType.
     */
    private static VolumeInfo2 buildVolumeInfo(VolumeEntry vl, boolean resolveRoot) {
        VolumeInfo2 vinfo = new VolumeInfo2();
        if (vl.storageType == VolumeEntry.StorageType.PRIMARY) {
            if (com.velvatra.ezfiles.storage.SdkVersions.isRuntimeOverrideOff()) {
                // Primary storage is kept in the list without a root
                com.velvatra.ezfiles.storage.SdkVersions.ignoreSdkLevel(Build.VERSION_CODES.P);
                vinfo.root = null;
                vinfo.writable = false;
            } else {
                vinfo.root = StorageUtils.getPrimaryStorageDir();
                vinfo.writable = true;
            }
        } else {
            if (resolveRoot) {
                boolean hasAccess = false;
                String path = null;
                File dir = null;
                if (vl.mountPoint != null) {
                    path = vl.mountPoint;
                    dir = new File(path);
                    if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                        hasAccess = true;
                    }
                }

                if (!hasAccess) {
                    path = StorageUtils.storagePathFor(vl.uuid);
                    dir = new File(path);
                    if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                        hasAccess = true;
                    }
                }

                boolean writable = hasAccess && dir.canWrite() && FileUtils.canWriteDir(path);

                if (hasAccess) {
                    vinfo.root = dir;
                }
                vinfo.writable = writable;
            } else {
                vinfo.writable = false;
            }
        }

        // volumeLabel is filled from the entry's path field and state from its label field; it is
        // this state value that decides availability.
        vinfo.uuid = vl.uuid;
        vinfo.volumeLabel = vl.path;
        vinfo.removable = vl.removable;
        vinfo.state = vl.label;
        vinfo.volumeType = mapVolumeType(vl, vinfo.root != null);
        if ("mounted".equals(vinfo.state)) {
            vinfo.availability = MediaState.AVAILABLE;
        } else {
            vinfo.availability = MediaState.NOT_AVAILABLE;
        }

        return vinfo;
    }

    /**
     * A null mainStorage counts as changed, which forces the first build. On Lollipop and later a
     * null root leaves newState at "unknown", matching what refreshStorage stored when no primary
     * was found, so it does not refresh repeatedly. A NullPointerException is reported once and
     * treated as no change.
     */
    private static boolean hasMainStorageChanged() {
        if (mainStorage == null) {
            return true;
        }

        String newState = "unknown";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mainStorage.root != null) {
                try {
                    newState = Environment.getExternalStorageState(mainStorage.root);
                } catch (NullPointerException e) {
                    ReportBuilder r = Reporter.create();
                    r.setOnce();
                    r.critical("CHROMEOS 9 NULL POINTER");
                    r.setThrowable(e);
                    r.setData("root exist:" + mainStorage.root.exists());
                    r.send();
                    return false;
                }
            }
        } else {
            newState = Environment.getExternalStorageState();
        }

        if (!mainStorage.state.equals(newState)) {
            return true;
        }

        return false;
    }

    /**
     * Stage one compares the state string, using the current root or else the last known
     * sdcardRoot; TextUtils.equals tolerates null. Before Lollipop newState stays "unknown". Stage
     * two compares availability. Without a root, detection runs again only when /storage's
     * modification time differs from the stamp; otherwise a null id is passed to getVolumeStatus.
     */
    private static boolean hasSecondaryStorageChanged() {
        if (secondaryStorage == null) {
            return true;
        }

        String newState = "unknown";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (secondaryStorage.root != null) {
                    newState = Environment.getExternalStorageState(secondaryStorage.root);
                } else if (sdcardRoot != null) {
                    newState = Environment.getExternalStorageState(sdcardRoot);
                }
            } catch (NullPointerException e) {
                ReportBuilder r = Reporter.create();
                r.setOnce();
                r.critical("getExternalStorageState null pointer");
                r.setThrowable(e);
                r.send();
                return false;
            }
        }

        if (!TextUtils.equals(secondaryStorage.state, newState)) {
            return true;
        }

        String currVolumeId = null;
        if (secondaryStorage.root != null) {
            currVolumeId = secondaryStorage.root.getAbsolutePath();
        } else {
            long modified = getStorageRoot().lastModified();
            if (storageModified != modified) {
                NamedType sv = detectVolume();
                if (sv != null && sv.name != null) {
                    currVolumeId = sv.name;
                }
            }
        }

        MediaState newVolumeState = getVolumeStatus(currVolumeId);
        if (secondaryStorage.availability != newVolumeState) {
            return true;
        }

        return false;
    }

    /**
     * Reports no change on unsupported devices, so the list is never built there. The first call
     * reports a change. After that, only volumes already in the list and having a UUID are
     * compared with their current state from StorageUtils.
     */
    private static boolean hasUsbVolumesChanged() {
        if (!com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast23Gate8()) {
            return false;
        }

        if (firstUsbCheck) {
            firstUsbCheck = false;
            return true;
        }

        synchronized (usbVolumes) {
            for (VolumeInfo2 _vol: usbVolumes) {
                VolumeInfo2 vol = _vol;
                if (vol.uuid == null) {
                    continue;
                }

                // Compare the stored state with the current state of the volume
                String deviceState = getVolumeStateString(vol.uuid);
                if (!vol.state.equals(deviceState)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Blanks any stored "unknown" state. A later change check that reads "unknown" again will then
     * see a difference and trigger a rebuild.
     */
    public static void clearUnknownStates() {
        VolumeInfo2 pri = secondaryStorage;
        if (pri != null && "unknown".equals(pri.state)) {
            secondaryStorage.state = "";
        }

        pri = mainStorage;
        if (pri != null && "unknown".equals(pri.state)) {
            mainStorage.state = "";
        }

        synchronized (usbVolumes) {
            for (VolumeInfo2 vi: usbVolumes) {
                if (vi != null && "unknown".equals(vi.state)) {
                    vi.state = "";
                }
            }
        }
    }

    private static final NamedType detectVolume() {
        return StorageUtils.getDefaultVolume();
    }

    private static MediaState getVolumeStatus(final String volumeId) {
        return StorageUtils.getMediaState(volumeId);
    }

    private static List<VolumeEntry> getUsbVolumeList() {
        return StorageUtils.getUsbVolumes();
    }

    /**
     * Probes in a fixed order and stops at the first hit: an SDK gate that returns false outright,
     * the remembered root if it still exists, a second SDK gate, USB-named entries in /storage,
     * /mnt below API 21, the StorageUtils USB mount path, /Removable, and /storage/removable. Only
     * the mount-path probe records what it found in removableRootPath.
     */
    private static boolean detectRemovableStorage() {
        // Looks for a removable USB volume
        if (com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast24Gate8()) {
            return false;
        }

        if (removableRootPath != null) {
            File rootFile = new File(removableRootPath);
            if (rootFile.exists()) {
                return true;
            }
        }

        if (com.velvatra.ezfiles.storage.SdkVersions.isSdkAtLeast23Gate8()) {
            return false;
        }

        // The probed parent paths contain no "usb", so in effect this matches on the child's name.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (isUsbPath(f.getAbsolutePath())) {
                    return true;
                }
                return false;
            }
        };

        File storageDir = new File("/storage");
        if (storageDir.exists()) {
            File[] files = storageDir.listFiles(filter);
            if (files != null && files.length > 0) {
                return true;
            }
        }

        if (com.velvatra.ezfiles.storage.SdkVersions.isSdkBelow21()) {
            File mntRootDir = new File("/mnt");
            if (mntRootDir.exists()) {
                File[] mntFiles = mntRootDir.listFiles(filter);
                if (mntFiles != null && mntFiles.length > 0) {
                    return true;
                }
            }
        }

        String path = StorageUtils.findUsbMountPath();
        if (path != null) {
            File extUsbStorage = new File(path);
            if (extUsbStorage.exists()) {
                removableRootPath = extUsbStorage.getAbsolutePath();
                return true;
            }
        }

        File removableDir = new File("/Removable");
        if (removableDir.exists()) {
            File[] files = removableDir.listFiles(filter);
            if (files != null && files.length > 0) {
                return true;
            }
        }

        File storageRemoveableDir = new File("/storage/removable");
        if (storageRemoveableDir.exists()) {
            File[] files = storageRemoveableDir.listFiles(filter);
            if (files != null && files.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefers the remembered root while it is readable and writable. Otherwise it walks the same
     * locations as detectRemovableStorage, with no SDK gate, requiring a writable directory via
     * findWritableDir. Any directory found is saved in removableRootPath for the next call.
     */
    public static File getRemovableRoot() {
        if (removableRootPath != null) {
            File removableRoot = new File(removableRootPath);
            if (removableRoot.canWrite() && removableRoot.canRead()) {
                return removableRoot;
            }
        }

        File storageDir =  findWritableDir(new File("/storage"));
        if (storageDir != null) {
            removableRootPath = storageDir.getAbsolutePath();
            return storageDir;
        }

        if (com.velvatra.ezfiles.storage.SdkVersions.isSdkBelow21()) {
            File mntRootDir = findWritableDir(new File("/mnt"));
            if (mntRootDir != null) {
                removableRootPath = mntRootDir.getAbsolutePath();
                return mntRootDir;
            }
        }

        String path = StorageUtils.findUsbMountPath();
        if (path != null) {
            File rDir = new File(path);
            if (rDir.exists()) {
                removableRootPath = rDir.getAbsolutePath();
                return rDir;
            }
        }

        File removableRootDir = findWritableDir(new File("/Removable"));
        if (removableRootDir != null) {
            removableRootPath = removableRootDir.getAbsolutePath();
            return removableRootDir;
        }

        File storageRemovableDir = findWritableDir(new File("/storage/removable"));
        if (storageRemovableDir != null) {
            removableRootPath = storageRemovableDir.getAbsolutePath();
            return storageRemovableDir;
        }

        return null;
    }

    /**
     * Searches at most three levels: first USB-named directories directly under storageRoot, then
     * any subdirectory of each, then one level deeper. Returns the first directory that is both
     * readable and writable, or null.
     */
    private static File findWritableDir(final File storageRoot) {
        if (storageRoot.exists()) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File path) {
                if (!isUsbPath(path.getAbsolutePath())) {
                        return false;
                    }

                    if (!path.isDirectory()) {
                        return false;
                    }
                    return true;
                }
            };

            FileFilter dirFilter = new FileFilter() {
                @Override
                public boolean accept(File path) {
                    return path.isDirectory();
                }
            };

            File files[] = storageRoot.listFiles(filter);
            if (files != null) {
                for (File f1: files) {
                    if (f1.canRead() && f1.canWrite()) {
                        return f1;
                    }

                    // Reassigning files does not disturb the enclosing loops, since each enhanced
                    // for loop already holds its own array reference.
                    files = f1.listFiles(dirFilter);
                    if (files != null) {
                        for (File f2: files) {
                            if (f2.canWrite() && f2.canRead()) {
                                return f2;
                            }

                            files = f2.listFiles(dirFilter);
                            if (files != null) {
                                for (File f3: files) {
                                    if (f3.canRead() && f3.canWrite()) {
                                        return f3;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Falls back to the internal cache directory when external storage yields none.
     */
    public static final File getCacheDirOrDefault(Context context) {
        File dir = getExternalCacheDir(context);
        if (dir != null) {
            return dir;
        }

        return context.getCacheDir();
    }

    /**
     * Returns the same preference value as getCacheLimit.
     */
    public static int getCacheQuota(Context context) {
        return AppPrefs.getStorageFullThreshold(context);
    }

    public static int getCacheLimit(Context context) {
        return AppPrefs.getStorageFullThreshold(context);
    }

    /**
     * Exceptions from the platform call are swallowed and turned into null, and a null result is
     * not cached, so the next call asks again.
     */
    private static File getExternalCacheDir(Context context) {
        try {
            if (externalCacheDir == null) {
                externalCacheDir = context.getExternalCacheDir();
            }

            return externalCacheDir;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Creates .localcache on primary storage with a .nomedia file inside, the Android marker that
     * keeps media scanners out. Failures to create either are ignored. Without primary storage it
     * uses the app cache directory with its internal fallback.
     */
    public static File getLocalCacheDir(final Context context) {
        final File root = StorageUtils.getPrimaryStorageDir();
        if (root != null) {
            File ld = new File(root, ".localcache");
            if (!ld.exists()) {
                ld.mkdirs();
            }
            File nomedia = new File(ld, ".nomedia");
            if (!nomedia.exists()) {
                try { nomedia.createNewFile(); } catch (IOException x) { }
            }
            return ld;
        } else {
            return StorageVolumes.getCacheDirOrDefault(context);
        }
    }

    /**
     * Same caching and exception handling as getExternalCacheDir, but for the app's external files
     * directory.
     */
    private static File getExternalFilesDir(Context context) {
        try {
            if (externalFilesDir == null) {
                externalFilesDir = context.getExternalFilesDir(null);
            }

            return externalFilesDir;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static final File getFilesDirOrDefault(Context context) {
        File dir = getExternalFilesDir(context);
        if (dir != null) {
            return dir;
        }

        return context.getFilesDir();
    }

    /**
     * Maps the entry's storage type to a location. USB splits on whether a root was resolved. Any
     * other type returns null, which getVolumes and refreshUsbVolumes use to drop the entry.
     */
    private static StorageLocation mapVolumeType(VolumeEntry vl, boolean hasPath) {
        switch (vl.storageType) {
            case PRIMARY:
                return StorageLocation.MAINSTORAGE;
            case SDCARD:
                return StorageLocation.SDCARD;
            case ODD:
                return StorageLocation.ODD_DOCUMENT;
            case USB:
                return hasPath ? StorageLocation.USBVOLUME : StorageLocation.USBDOCUMENT;
            case CHROMEOS:
                return StorageLocation.CHROME_DOCUMENT;
            case UNKNOWN_STORAGE:
                return StorageLocation.UNKNOWN_DOCUMENT;
            case SDCARD_DOCUMENT:
                return StorageLocation.SDCARD_DOCUMENT;
            default:
                return null;
        }
    }

    /**
     * Picks one of four string resources from two tests: whether the main volume is removable, and
     * whether its state is exactly "shared". Builds the volume lazily without a change check.
     */
    public static final String getMainStorageLabel(Context context) {
        if (mainStorage == null) {
            refreshStorage();
        }

        String state = mainStorage.state;
        if (mainStorage.removable) {
            if ("shared".equals(state)) {
                return context.getString(R.string.sk);
            } else {
                return context.getString(R.string.qe);
            }
        } else {
            if ("shared".equals(state)) {
                return context.getString(R.string.un);
            } else {
                return context.getString(R.string.um);
            }
        }
    }

    /**
     * Runs hasMainStorageChanged first, so a mount-state change is picked up before the cached
     * object is returned.
     */
    public static final VolumeInfo2 getMainStorage() {
        if (hasMainStorageChanged()) {
            if (mainStorage != null) {
                logger.fine("PRIMARY STORAGE STATUS CHANGED!!!!");
            }

            refreshStorage();
        }

        return mainStorage;
    }

    /**
     * Uses the cached root without a change check. With no root it reports the current primary
     * directory, or "null", and returns "/".
     */
    public static final String getMainStoragePath() {
        if (mainStorage == null) {
            refreshStorage();
        }

        if (mainStorage.root != null) {
            return mainStorage.root.getAbsolutePath();
        }

        File root = StorageUtils.getPrimaryStorageDir();
        if (root == null) {
            ReportBuilder r = Reporter.create();
            r.error("GET MAIN STORAGE PATH FAILED");
            r.setData("null");
            r.send();
        } else {
            ReportBuilder r = Reporter.create();
            r.error("GET MAIN STORAGE PATH FAILED");
            r.setData(root.getAbsolutePath());
            r.send();
        }
        return "/";
    }

    /**
     * Like getMainStorage, but hasSecondaryStorageChanged also detects the volume again when
     * /storage has changed.
     */
    public static final VolumeInfo2 getSecondaryStorage() {
        if (hasSecondaryStorageChanged()) {
            if (secondaryStorage != null) {
                logger.fine("SECONDARY STORAGE STATUS CHANGED!!!!");
            }

            refreshStorage();
        }

        return secondaryStorage;
    }

    /**
     * Returns null when no secondary root was detected.
     */
    public static final String getSecondaryStoragePath() {
        if (secondaryStorage == null) {
            refreshStorage();
        }

        if (secondaryStorage.root != null) {
            return secondaryStorage.root.getAbsolutePath();
        } else {
            return null;
        }
    }

    public static final MediaState getSecondaryStorageStatus() {
        if (secondaryStorage == null) {
            refreshStorage();
        }

        return secondaryStorage.availability;
    }

    /**
     * Returns the size class of the main storage: 95 up to 8GB, 96 up to 16GB,
     * 97 up to 32GB or when the size is unknown, 98 above.
     */
    public static int getStorageSizeClass() {

        File mainStroage = StorageUtils.getPrimaryStorageDir();
        if (mainStroage == null) {
            return 97;
        }

        // File.getTotalSpace returns 0 for a path that names no partition, which maps to 97.
        // Bounds are inclusive: exactly 8 GiB gives 95, and 12 GiB gives 96.
        long totalSpace = mainStroage.getTotalSpace();

        if (totalSpace == 0) {
            return 97;
        } else if (totalSpace <= 8L * 1024 * 1024 * 1024) {
            return 95;
        } else if (totalSpace <= 16L * 1024 * 1024 * 1024) {
            return 96;
        } else if (totalSpace <= 32L * 1024 * 1024 * 1024) {
            return 97;
        } else {
            return 98;
        }
    }

    /**
     * Strictly more than 50 MiB, that is 52,428,800 bytes; a size of exactly that returns false.
     */
    public static boolean isLargerThanThreshold(long approxSize) {
        long oneMb = 1024 * 1024;
        return approxSize > (50 * oneMb);
    }

}

/*
 * Finds the device's storage volumes, decides which one is the removable card and which are USB
 * drives, and reports whether a path can be used now. Volume data comes from StorageVolumes and
 * VolumeCompatV23. Where those fall short, it also reads /proc/mounts, /system/etc/vold.fstab, the
 * SECONDARY_STORAGE variable, fixed path lists and getExternalFilesDirs. Types are worked out by
 * resolveStorageType: it reads the shared static volumeTypeCache first, then tries
 * volumeFromVolumeInfo and volumeFromProcMounts, whose helpers fill that cache. getDefaultVolume
 * and getMediaState pick a strategy by SDK level, and unexpected findings are sent through
 * Reporter, mostly with setOnce.
 */
package com.velvatra.ezfiles.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.cache2.MediaState;
import com.velvatra.ezfiles.cache2.NamedType;
import com.velvatra.ezfiles.cache2.VolumeEntry;
import com.velvatra.ezfiles.cache2.VolumeEntry.StorageType;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

public class StorageUtils {
    private static final Logger logger = FileManagerLog.getLogger(StorageUtils.class);

    /**
     * Ids copied into ignoredIds. getVolumeFor24 checks them only to skip the invalid-uuid report
     * for a mounted volume; the volume itself is still considered.
     */
    static String[] IGNORED_IDS = new String[]{
            "IPSM",
            "external_sd1",
            "external_sd2",
            "extsd",
            "external_sd",
            "fakeUuid"
    };
    /**
     * Candidate card roots that findPrimaryAltPath tries in this order. The first readable
     * directory that is not the primary storage path wins.
     */
    static String[] STORAGE_SD_PATHS = new String[]{
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/external_sd",
            "/storage/extsd",
            "/storage/ext_sdcard1",

    };

    /**
     * Wider list of card roots that findSdCardPathFallback tries in order before it reads the
     * mount tables. An entry equal to the primary storage path is skipped.
     */
    @SuppressLint("SdCardPath")
    static String[] SD_PATHS = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/storage/external_sd",
            "/storage/extsd",
            "/mnt/ext_card",
            "/mnt/sdcard2",
            "/mnt/external1",
            "/mnt/sdcard-ext",
            "/mnt/extSdCard",
            "/mnt/sdextcard",
            "/mnt/external_sd",
            "/mnt/extsd"
    };
    /**
     * Paths under the primary mount, tried last by findSdCardPathFallback. Each entry is paired by
     * index with MANUFACTURERS. For example, index 1 accepts /mnt/sdcard/ext_sd only when
     * Build.MANUFACTURER equals MANUFACTURERS[1] exactly, case included.
     */
    @SuppressLint("SdCardPath")
    static String[] MNT_SD_PATHS = {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/_ExternalSD",
    };

    /**
     * Manufacturer strings, compared case-sensitively with Build.MANUFACTURER, one per entry of
     * MNT_SD_PATHS. The loop runs over MNT_SD_PATHS.length and indexes this array in step, so this
     * array must be at least as long.
     */
    static String[] MANUFACTURERS = new String[]{
            "samsung",
            "htc",
            "lge"
    };

    /**
     * Shared memo of resolved types, keyed by volumeKey(uuid, id). resolveVolumeType and
     * resolveTypeFromMount write to it, and resolveStorageType reads it first, so a cached type
     * skips every lookup for the rest of the process. IGNORE results and volumes that resolve to
     * nothing are not stored, so they are resolved again on each call.
     */
    static HashMap<String, StorageType> volumeTypeCache = new HashMap<>();


    /**
     * Set form of IGNORED_IDS used by isIgnoredId. It is built from the array once, at class
     * initialisation.
     */
    static HashSet<String> ignoredIds = new HashSet<>(Arrays.asList(IGNORED_IDS));


    /**
     * Returns Environment.getExternalStorageDirectory(). If that call throws a
     * NullPointerException or ArrayIndexOutOfBoundsException, the failure is reported once as
     * critical and null is returned. Callers here test the result for null before using it.
     */
    public static File getPrimaryStorageDir() {
        final File dir;
        try {
            dir = Environment.getExternalStorageDirectory();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("PRIMARY STORAGE FAILED");
            builder.setThrowable(e);
            builder.send();
            return null;
        }
        return dir;
    }

    /**
     * Builds the mount point for a volume name, so 1A2B-3C4D gives /storage/1A2B-3C4D. Nothing
     * checks that the directory exists.
     */
    public static String storagePathFor(String name) {
        return "/storage/" + name;
    }

    /**
     * Lists the entries of /storage as a comma-terminated string for diagnostic reports. It leaves
     * out emulated, self, enc_emulated, Private and remote, matched in any case. With entries
     * 1A2B-3C4D and sdcard1 the result is 1A2B-3C4D,sdcard1, with a trailing comma. An unlistable
     * /storage gives the empty string.
     */
    static String listStorageNames() {
        String children = "";
        File[] files = new File("/storage").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                String name = file.getName();

                if ("emulated".equalsIgnoreCase(name)) {
                } else if ("self".equalsIgnoreCase(name)) {
                } else if ("enc_emulated".equalsIgnoreCase(name)) {
                } else if ("Private".equalsIgnoreCase(name)) {
                } else if ("remote".equalsIgnoreCase(name)) {
                } else {
                    children += name + ",";
                }

            }
        }
        return children;
    }

    /**
     * Types the volume from the kernel mount table. It takes lines that start with
     * /dev/block/vold/public and contain the volume uuid, and lets resolveVolumeType read each
     * line's device field until one gives a type. A null uuid makes contains throw, and the catch
     * turns that into a null result, as it does for an unreadable file.
     */
    private static StorageType volumeFromProcMounts(StorageVolumeBase volume) {
        String id = volume.getUuid();
        Scanner scanner = null;
        try {

            scanner = new Scanner(new File("/proc/mounts"));
            StorageType type = null;
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                // The prefix test uses the lowercased line, but the uuid test uses the original
                // line, so the uuid must match case exactly.
                String lowerLine = line.trim().toLowerCase(Locale.US);
                if (lowerLine.startsWith("/dev/block/vold/public")) {
                    if (!line.contains(id)) {
                        continue;
                    }
                    // The first whitespace field, minus its 16-character /dev/block/vold/ prefix,
                    // is the volume id. For example, /dev/block/vold/public:179,33 becomes
                    // public:179,33, which resolveVolumeType reduces to public:179 and types as
                    // SDCARD.
                    String data = lowerLine.split("\\s+")[0].substring(16);
                    logger.fine("StorageVolume Id (/proc/mounts) : " + data);
                    // The uuid and this parsed id become the cache key. No MountVolume is passed,
                    // so only rules that need no mount flags can apply.
                    type = resolveVolumeType(volume, id, data, null);
                    // A null type means this line was not recognised, so the scan goes on with
                    // later lines.
                    if (type != null) {
                        break;
                    }
                }
            }
            return type;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * Asks VolumeCompatV23 for the framework volume record and types the volume from it. With a
     * volume id, all the prefix rules in resolveVolumeType run; without one, only the mount flags
     * can be used, through resolveTypeFromMount. Any exception is swallowed and gives null, so the
     * caller moves on to /proc/mounts.
     */
    private static StorageType volumeFromVolumeInfo(StorageManager storageManager,
                                                    StorageVolumeBase volume) {
        StorageType type = null;
        try {
            MountVolume volumeInfo = VolumeCompatV23.getVolumeInfo(storageManager, volume);
            if (volume.getId() != null) {

                type = resolveVolumeType(volume, volume.getUuid(), volume.getId(), volumeInfo);
            } else if (volumeInfo != null) {
                type = resolveTypeFromMount(volume.getUuid(), volumeInfo);
            }
        } catch (Exception ignored) {

        }

        return type;
    }

    /**
     * Resolves a volume's type in three steps, each tried only when the one before gave null: the
     * cache, the framework volume record, then /proc/mounts. The result is never null; UNKNOWN is
     * returned when all three fail. The key is built by string concatenation, so a null uuid or id
     * appears in it as the text null.
     */
    private static StorageType resolveStorageType(StorageManager storageManager, StorageVolumeBase volume) {
        StorageType type;
        type = volumeTypeCache.get(volumeKey(volume.getUuid(), volume.getId()));
        if (type != null) {
            return type;
        }

        if (volume != null) {
            type = volumeFromVolumeInfo(storageManager, volume);
            if (type != null) return type;
        }

        type = volumeFromProcMounts(volume);
        if (type != null) return type;
        return StorageType.UNKNOWN;
    }

    /**
     * Builds an entry for each framework volume that passes the filters. The first primary volume
     * becomes a PRIMARY entry without type resolution, and any later primary volume is kept only
     * when it resolves to USB. Every remaining volume is dropped if its uuid is null or equals
     * Private in any case; otherwise it gets a resolved type. Each VolumeEntry receives, in order,
     * the type, uuid, label, state, storage path and removable flag read from the volume.
     */
    public static List<VolumeEntry> getStorageVolumes() {
        Context context = AppInitializer.getInstance().getContext();
        List<VolumeEntry> volumes = new ArrayList<VolumeEntry>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Without the storage service the result is an empty list, not null.
        if (storageManager == null) {
            return volumes;
        }
        boolean primaryFound = false;
        for (StorageVolumeBase volume : StorageVolumes.getVolumes(storageManager)) {
            // Each local holds the getter it is assigned from: description is the uuid, uuid is
            // the state, and emulated is the removable flag.
            String label = volume.getId();
            String path = volume.getStoragePath();
            String description = volume.getUuid();
            String displayName = volume.getLabel(context);
            String uuid = volume.getState();
            boolean emulated = volume.isRemovable();

            if (volume.isPrimary()) {
                if (!primaryFound) {
                    volumes.add(new VolumeEntry(StorageType.PRIMARY, description, displayName, uuid, path,
                            emulated));
                    primaryFound = true;
                    continue;
                } else {
                    // A repeated primary volume that resolves to USB falls through to the uuid
                    // checks below and is added as an ordinary entry.
                    StorageType type = resolveStorageType(storageManager, volume);
                    if (type != StorageType.USB) {
                        continue;
                    }
                }
            }

            if (description == null) {
                continue;
            }
            if ("Private".equalsIgnoreCase(description)) {
                continue;
            }

            StorageType type = resolveStorageType(storageManager, volume);
            volumes.add(new VolumeEntry(type, description, displayName, uuid, path,
                    emulated));
        }

        return volumes;
    }

    /**
     * Returns the framework state string of the non-primary volume whose uuid equals the argument.
     * It returns unknown when that volume has no state or no volume matches. On API 23, a uuid
     * found among the public:8 mounts in /proc/mounts counts as mounted. Any exception is reported
     * once and also gives unknown.
     */
    public static String getVolumeState(String uuid) {
        try {
            Context context = AppInitializer.getInstance().getContext();
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolumeBase volume : StorageVolumes.getVolumes(storageManager)) {

                if (volume.isPrimary()) continue;

                String vuuid = volume.getUuid();
                if (vuuid == null) continue;
                if ("Private".equalsIgnoreCase(vuuid)) {
                    continue;
                }
                if (vuuid.equals(uuid)) {
                    String state = volume.getState();
                    if (state == null) return "unknown";
                    return state;
                }
            }
            // Only API level 23 exactly, not later levels, uses this /proc/mounts fallback.
            if (Build.VERSION.SDK_INT == 23) {

                if (findSdVolumeIds().contains(uuid)) {
                    return Environment.MEDIA_MOUNTED;
                }
            }
            return "unknown";
        } catch (Exception e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.error("GET VOLUME STATE EXCEPTION");
            builder.setThrowable(e);
            builder.send();
        }
        return "unknown";
    }


    /**
     * A prefix test only: /storage/emulated/0 matches but /storage/emulated itself does not. A
     * null path throws.
     */
    public static boolean isEmulatedPath(String rootPath) {
        return rootPath.startsWith("/storage/emulated/");
    }

    /**
     * Accepts any nine-character string with a hyphen at index 4, such as 1A2B-3C4D. The other
     * characters are not checked, so ABCD-WXYZ passes too.
     */
    public static boolean isShortFatUuid(String uuid) {
        if (uuid == null || uuid.length() != 9) {
            return false;
        }
        return uuid.charAt(4) == '-';
    }

    /**
     * Exact, case-sensitive lookup in ignoredIds; a null argument gives false.
     */
    public static boolean isIgnoredId(String uuid) {
        return ignoredIds.contains(uuid);
    }

    /**
     * Decides by heuristics whether two directories are the same storage seen under different
     * paths; either null argument gives false. When SdkVersions.isSdkAtLeast21Gate10() holds, stat
     * decides first: a non-zero inode on the first folder is compared with the second's inode.
     * Otherwise, differing mtimes or differing non-zero devices mean different folders. If stat
     * throws or gives no answer, the method compares modification times of the folders, then of
     * their Android and .android_secure children, and finally the child counts.
     */
    static boolean isSameFolder(File folder1, File folder2) {
        if (folder1 == null || folder2 == null) {
            return false;
        }
        if (SdkVersions.isSdkAtLeast21Gate10()) {
            try {
                String path1 = folder1.getAbsolutePath();
                String path2 = folder2.getAbsolutePath();
                StructStat stat1 = Os.stat(path1);
                StructStat stat2 = Os.stat(path2);

                if (stat1.st_ino != 0) {
                    return stat1.st_ino == stat2.st_ino;
                }
                if (stat1.st_mtime != stat2.st_mtime) {
                    return false;
                }

                if (stat1.st_dev != 0 && stat1.st_dev != stat2.st_dev) {
                    return false;
                }
            } catch (Exception e) {
            }
        }
        // File.lastModified returns 0 for a missing path, so two folders that both lack a given
        // child still compare equal at these steps.
        if (folder1.lastModified() != folder2.lastModified()) {
            return false;
        }


        File subfolder1 = new File(folder1, "Android");
        File subfolder2 = new File(folder2, "Android");

        if (subfolder1.lastModified() != subfolder2.lastModified()) {
            return false;
        }
        // This pair of paths counts as the same folder once the two timestamp checks agree,
        // without checking .android_secure or the child lists.
        if ("/storage/sdcard0".equals(folder1.getAbsolutePath())
                && ("/storage/emulated/0".equals(folder2.getAbsolutePath())
                || "/storage/emulated/legacy".equals(folder2.getAbsolutePath()))) {
            return true;
        }
        subfolder1 = new File(folder1, ".android_secure");
        subfolder2 = new File(folder2, ".android_secure");

        if (subfolder1.lastModified() != subfolder2.lastModified()) {
            return false;
        }
        // Equal child counts end the check with the same-folder result, reported once. If either
        // listing fails, list returns null and the folders count as different.
        String[] folder1Children = folder1.list();
        String[] folder2Children = folder2.list();

        // same number of children
        if (folder1Children != null && folder2Children != null && folder1Children.length == folder2Children.length) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("SAME FOLDER CHECK 1?");
            builder.setData(folder1.getAbsolutePath() + "," + folder2.getAbsolutePath());
            builder.send();

            return true;
        } else {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("SAME FOLDER CHECK 2?");
            builder.setData(folder1.getAbsolutePath() + "," + folder2.getAbsolutePath());
            builder.send();
            return false;
        }
    }

    /**
     * Accepts three shapes. The first is 16 characters from 0-9 and A-Z. The second is 36
     * characters with hyphens at indexes 8, 13, 18 and 23. The third is 40 characters from 0-9 and
     * A-Z. The two regex forms need upper-case letters, and the 36-character form checks only the
     * hyphen positions. A nine-character id such as 1A2B-3C4D fails, so callers test
     * isShortFatUuid before this.
     */
    public static boolean isValidUuid(String uuid) {
        if (uuid == null) {
            return false;
        }

        if (uuid.matches("[0-9A-Z]{16}")) return true;
        // UUID with hyphen(-) ex) 7A32CFD6-80E8-4374-8E8F-81171A82F8B1
        if (uuid.length() == 36) {
            // check position of hyphen(-)
            if (uuid.charAt(8) == '-' && uuid.charAt(13) == '-' &&
                    uuid.charAt(18) == '-' && uuid.charAt(23) == '-')
                return true;
        }
        if (uuid.matches("[0-9A-Z]{40}")) return true;
        return false;
    }


    /**
     * True when the framework volume that holds the path has a uuid and resolves to a type that
     * VolumeEntry.isUsbType accepts. A null context or no matching volume gives false.
     */
    private static boolean isUsbVolumePath(Context context, String path) {
        if (context == null) return false;
        StorageVolumeBase volume = StorageVolumes.getVolume(
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE),
                new File(path));
        if (volume == null) return false;

        return volume.getUuid() != null && VolumeEntry.isUsbType(
                resolveStorageType((StorageManager) context.getSystemService(Context.STORAGE_SERVICE), volume));
    }

    /**
     * Joins the two parts with a colon, so 1A2B-3C4D and public:179,33 give
     * 1A2B-3C4D:public:179,33.
     */
    private static String volumeKey(String id, String fsId) {
        return id + ":" + fsId;
    }

    /**
     * Stores a type under the same key that resolveStorageType reads, replacing any earlier entry
     * for that key.
     */
    public static void cacheVolumeType(String id, String fsId, StorageType type) {
        volumeTypeCache.put(volumeKey(id, fsId), type);
    }

    /**
     * Sends a one-time debug report for a volume id that resolveVolumeType could not type. It
     * sends only during the first launch, and never for a null id or one starting with
     * /media/fuse/crostini. The last flag is checked first, so true for both flags gives the
     * chrome 1 label. Only the prefix from getVolumeIdPrefix is sent, together with the label,
     * path and MountVolume flags, or 0 flags when there is no MountVolume.
     */
    private static void logUnknownVolume(String chromeOsVolumeId,
                                         String deviceId,
                                         String path,
                                         MountVolume mountInfo,
                                         boolean restricted1, boolean restricted2) {
        if (!UserSettings.isFirstLaunch()) {
            return;
        }
        if (chromeOsVolumeId == null) {
            return;
        }
        if (chromeOsVolumeId.startsWith("/media/fuse/crostini")) {
            return;
        }
        int mountFlags = 0;
        if (mountInfo != null) {
            mountFlags = mountInfo.getFlags();
        }
        if (restricted2) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("Unknown Volume Id format chrome 1:");
            builder.setData("volumeId:" + getVolumeIdPrefix(chromeOsVolumeId)
                    + ",desc:" + deviceId
                    + ",path:" + path
                    + ",flags:" + mountFlags);
            builder.send();

        } else if (restricted1) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("Unknown Volume Id format chrome 2:");
            builder.setData("volumeId:" + getVolumeIdPrefix(chromeOsVolumeId)
                    + ",desc:" + deviceId
                    + ",path:" + path
                    + ",flags:" + mountFlags);
            builder.send();

        } else {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.debug("Unknown Volume Id format 3:");
            builder.setData("volumeId:" + getVolumeIdPrefix(chromeOsVolumeId)
                    + ",desc:" + deviceId
                    + ",path:" + path
                    + ",flags:" + mountFlags);
            builder.send();
        }
    }

    /**
     * Reduces a volume id to its leading prefix for matching in resolveVolumeType. If splitting on
     * comma, underscore, dot or hyphen changes the id, the first piece is kept. Otherwise, text is
     * cut at the colon found by AndroidUtils.indexOfNth. Otherwise, an id that starts with a digit
     * is split on comma, underscore or colon, so 179:26 gives 179. Anything else, including the
     * empty string, is returned unchanged; a null id throws.
     */
    static String getVolumeIdPrefix(String volumeId) {
        // public:179,33 or public:179_33 --> public:179
        String[] idParts = volumeId.split("[,_.-]");
        if (!volumeId.equals(idParts[0])) {
            return idParts[0];
        }
        // cut before the second ':'
        int pos = AndroidUtils.indexOfNth(volumeId, ':', 2);
        if (pos != -1) {
            return volumeId.substring(0, pos);
        }

        // numeric ids such as 179:26 --> 179
        if (volumeId.length() > 0 && isDigit(volumeId.charAt(0))) {
            idParts = volumeId.split("[,_:]");
            if (!volumeId.equals(idParts[0])) {
                return idParts[0];
            }
        }
        return volumeId;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }


    /**
     * True when VolumeCompatV23 lists a volume that has flag four, is in the unmounted state and
     * has a path under /mnt/expand. A null list, or no such volume, gives false. The context must
     * not be null.
     */
    public static boolean hasExpandVolume(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<MountVolume> mountVolumes = VolumeCompatV23.listVolumeInfos(storageManager);
        if (mountVolumes != null) {
            for (MountVolume mountInfo : mountVolumes) {
                if (mountInfo.hasFlagFour() && mountInfo.isUnmountedState() && mountInfo.getPathString() != null) {
                    if (mountInfo.getPathString().startsWith("/mnt/expand")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Derives a card root from the app's external files directories. Each directory outside the
     * primary storage and outside every ignored prefix is cut at /Android, so
     * /storage/1A2B-3C4D/Android/data/x/files gives /storage/1A2B-3C4D. Emulated roots that
     * isSameFolder matches to the primary are skipped. The first existing root is kept, except
     * that a later /storage/sdcard1 replaces it; null means there was no candidate.
     */
    @TargetApi(19)
    private static final String findSecondaryPath(List<String> ignoredPath) {
        final List<File> dirs = getExternalDirs();

        if (dirs == null || dirs.size() == 0) {
            return null;
        }
        // Find secondary storage path.
        String secondary = null;
        File primary = getPrimaryStorageDir();
        dirLoop:
        for (int i = 0; i < dirs.size(); i++) {
            File dir = dirs.get(i);
            String rootPath = dir.getAbsolutePath();
            // A prefix test, so any directory nested under the primary path is skipped as well.
            if (primary != null && rootPath.startsWith(primary.getAbsolutePath())) {
                continue;
            }
            if (ignoredPath != null) {
                for (String path : ignoredPath) {
                    if (rootPath.startsWith(path)) {
                        continue dirLoop;
                    }
                }
            }

            // A directory without /Android cannot be cut to a root, so it is reported and skipped.
            // This report has no setOnce, so it is sent every time.
            int index = rootPath.indexOf("/Android");
            if (index == -1) {
                ReportBuilder builder = Reporter.create();
                builder.error("ERROR STORAGE PATH");
                builder.setData(rootPath);
                builder.send();
                continue;
            }
            //get root path
            rootPath = rootPath.substring(0, index);
            File folder = new File(rootPath);
            if (isEmulatedPath(rootPath)) {
                // isSameFolder returns false for a null primary, so primary is non-null inside
                // this branch.
                if (isSameFolder(primary, folder)) {
                    if (!"/storage/sdcard0".equals(primary.getAbsolutePath())) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.debug("EMULATED STORAGE IS ACTULLAY PRIMARY STORAGE");
                        builder.setData("index:" + dirs.size()
                                + ",path:" + rootPath
                                + ",external:" + primary.getAbsolutePath());
                        builder.send();
                    }
                    continue;
                }
            }
            if (folder.exists() && folder.isDirectory()) {
                if (secondary != null && !"/storage/sdcard1".equals(rootPath)) {
                    continue;
                }
                secondary = rootPath;
            }
        }
        return secondary;
    }

    /**
     * Chooses the card-detection strategy by SDK level. API 24 and up use framework volumes. API
     * 23 combines external files directories with framework volumes. APIs 19 to 22 all run
     * findSecondaryStorage, and older releases probe fixed paths. Those last three return a
     * NamedType holding the path and null as its second value. The API 23 and 24 strategies may
     * return null outright.
     */
    public static final NamedType getDefaultVolume() {
        int ver = Build.VERSION.SDK_INT;
        if (ver >= Build.VERSION_CODES.N) {
            return getVolumeFor24();
        } else if (ver >= Build.VERSION_CODES.M) {
            return getVolumeFor23();
        } else if (ver >= Build.VERSION_CODES.LOLLIPOP) {
            return new NamedType(getSecondaryStorage(), null);
        } else if (ver >= Build.VERSION_CODES.KITKAT) {
            return new NamedType(findSecondaryStorage(null), null);
        } else {
            return new NamedType(findSdCardPathFallback(), null);
        }
    }

    /**
     * Last-resort search, also used when findSecondaryStorage finds nothing else. It tries, in
     * order: the first readable directory in SD_PATHS other than the primary path; an existing
     * directory from findSecondaryStorageFromMounts; then a MNT_SD_PATHS entry gated by
     * manufacturer. Returns null when all three fail.
     */
    private static final String findSdCardPathFallback() {
        File primary = getPrimaryStorageDir();
        String primaryPath = null;
        if (primary != null) {
            primaryPath = primary.getAbsolutePath();
        }
        for (String sdcard : SD_PATHS) {
            if (primaryPath != null && primaryPath.equals(sdcard)) {
                continue;
            }
            File file = new File(sdcard);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return sdcard;
            }
        }

        String path = findSecondaryStorageFromMounts();
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                return path;
            }
        }
        for (int i = 0; i < MNT_SD_PATHS.length; i++) {
            String mount = MNT_SD_PATHS[i];
            String manufacturer = MANUFACTURERS[i];
            File file = new File(mount);
            if (file.exists() && file.isDirectory() && manufacturer.equals(Build.MANUFACTURER)) {
                return mount;
            }
        }

        return null;
    }

    /**
     * Finds a card mount point from system tables. An existing directory named in
     * SECONDARY_STORAGE wins at once. Otherwise it collects vold mount points from /proc/mounts,
     * excluding asec lines and the primary path. It keeps only those that /system/etc/vold.fstab
     * lists as a dev_mount target, and returns the first one without usb in its name. A missing
     * file or a runtime error gives null.
     */
    private static final String findSecondaryStorageFromMounts() {

        Scanner scanner = null;
        try {
            ArrayList<String> secondaryPaths = new ArrayList<String>();
            ArrayList<String> validPaths = new ArrayList<String>();
            String secondStorage = System.getenv("SECONDARY_STORAGE");
            if (!TextUtils.isEmpty(secondStorage)) {
                // File.pathSeparator is a colon on Android, so /storage/sdcard1:/storage/usbdisk
                // holds two paths, tested in that order.
                String[] paths = secondStorage.split(File.pathSeparator);
                for (String path : paths) {
                    File file = new File(path);
                    if (file.exists() && file.isDirectory()) {
                        return path;
                    }
                }
            }
            scanner = new Scanner(new File("/proc/mounts"));

            File primary = getPrimaryStorageDir();

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.toLowerCase(Locale.US);
                if (!lowerLine.contains("/vold/")) continue;
                // here we consider only the vold folder
                if (!lowerLine.contains("asec")) {
                    // In /proc/mounts the fields are device, mount point, type and options,
                    // separated by spaces, so index 1 is the mount point.
                    String[] parts = line.split("\\s+");


                    if (parts.length < 2) {
                        continue;
                    }
                    String mountPoint = parts[1];
                    // if the current mount point is not the primary
                    if (primary == null || !mountPoint.equals(primary.getAbsolutePath())) {
                        // get the file representing the current mount point
                        File file = new File(mountPoint);
                        // check if directory exists
                        if (file.exists() && file.isDirectory()) {
                            secondaryPaths.add(mountPoint);
                        }
                    }
                }
            }
            // The first scanner is closed before the second one is opened. The finally block
            // closes only whichever scanner is current.
            scanner.close();
            scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (line.startsWith("dev_mount")) {
                    // fetch mount point
                    String[] lineElements = line.split("\\s+");
                    if (lineElements.length > 2) {
                        // get mount point
                        lineElements[2] = lineElements[2].replaceAll(":.*$", "");
                        validPaths.add(lineElements[2]);
                    }
                }
            }
            scanner.close();
            // Removing an element shifts the later ones left, so the index is stepped back to
            // examine the element now at i.
            for (int i = 0; i < secondaryPaths.size(); i++) {
                if (!validPaths.contains(secondaryPaths.get(i))) {
                    secondaryPaths.remove(i);
                    i--;
                }
            }
            for (String secondaryPath : secondaryPaths) {
                // Skips any candidate whose path contains usb in any case, such as /mnt/usbdisk. A
                // list made only of such paths gives null.
                if (!secondaryPath.toLowerCase().contains("usb")) {
                    return secondaryPath;
                }
            }

            return null;
        } catch (IOException e) {
            return null;
        } catch (RuntimeException E) {
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Takes a first answer from the STORAGE_SD_PATHS probe, or else from findSecondaryPath, then
     * weighs SECONDARY_STORAGE against it. An outside-/storage/emulated entry is returned if it
     * exists; an emulated one only if isSameFolder says it differs from the primary. A missing
     * entry still wins when there was no first answer; otherwise the first answer is returned. If
     * the variable is unset, or the entry matches the primary folder, the result is the first
     * answer or else findSdCardPathFallback.
     */
    private static final String findSecondaryStorage(List<String> ignorePaths) {
        String secondary = findPrimaryAltPath();
        if (secondary == null) {
            secondary = findSecondaryPath(ignorePaths);
        }
        String secondStorage = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondStorage)) {
            String[] paths = secondStorage.split(File.pathSeparator);
            String emulatedExternal = null;
            // A value with a single entry skips this loop and uses paths[0] directly.
            if (paths.length > 1) {
                for (String path : paths) {
                    if (path.toLowerCase().contains("usb")) {
                        continue;
                    }
                    if (path.equals(secondary)) {
                        return path;
                    }
                    // Each non-usb entry overwrites the previous one, so the last such entry in
                    // the list is kept.
                    emulatedExternal = path;
                }
            }
            // Splitting a value made only of separators yields no elements, so this check guards
            // the paths[0] access.
            if (paths.length > 0) {

                if (emulatedExternal == null) {
                    emulatedExternal = paths[0];
                }
                File primary = getPrimaryStorageDir();
                // An extra check
                File file = new File(emulatedExternal);
                if (!isEmulatedPath(emulatedExternal)) {
                    // not emulated, just check the existence of the file
                    if (file.exists()) {
                        return emulatedExternal;
                    }
                    if (secondary == null) {
                        return emulatedExternal;
                    }
                    return secondary;
                }
                else {
                    // emulated: check whether it is the same folder as primary
                    try {
                        if (!isSameFolder(primary, file)) {
                            // not the same folder as primary, use this
                            if (file.exists()) {
                                return emulatedExternal;
                            }
                            if (secondary == null) {
                                return emulatedExternal;
                            }
                            return secondary;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return secondary != null ? secondary : findSdCardPathFallback();
    }


    /**
     * Same as findSecondaryStorage with no ignored prefixes; getDefaultVolume uses it for API 21
     * and 22.
     */
    private static final String getSecondaryStorage() {
        return findSecondaryStorage(null);
    }

    /**
     * Strategy for API 23. A card root from the external files directories is returned at once
     * unless it belongs to a USB volume; in that case the root goes on the ignore list for the
     * later search. Next comes findMountedVolume23, then findSecondaryStorage with that ignore
     * list, whose result must exist on disk. Otherwise the result is null.
     */
    private static final NamedType getVolumeFor23() {
        // Find secondary storage path.
        String secondary = findSecondaryPath(null);
        List<String> ignorePaths = null;
        if (secondary != null) {
            if (!isUsbVolumePath(AppInitializer.getInstance().getContext(), secondary)) {
                // OK, this is not an USB device
                return new NamedType(secondary, null);
            }
            ignorePaths = new ArrayList<String>();
            ignorePaths.add(secondary);
        }

        NamedType namedType = findMountedVolume23();
        if (namedType != null) {
            return namedType;
        }

        String pathFromMount = findSecondaryStorage(ignorePaths);
        // Check if the file path is a directory in reality.
        try {
            if (pathFromMount != null && new File(pathFromMount).exists()) {
                return new NamedType(pathFromMount, null);
            }
        } catch (Exception e) {
        }
        //OK, this is the last resort
        return null;
    }

    /**
     * Scans non-primary framework volumes whose uuid is non-empty and not Private and whose type
     * VolumeEntry.isIgnoredType does not reject. It uses /storage/<uuid> as the path and skips it
     * if that equals the primary path. A nine-character hyphenated uuid always ends the scan, with
     * its path even if missing, unless findPrimaryAltPath gives a path, which is returned with no
     * volume. Other volumes need a mounted state and a readable existing directory. Exceptions are
     * reported once and give null.
     */
    public static final NamedType findMountedVolume23() {
        try {
            Context context = AppInitializer.getInstance().getContext();
            StorageManager storageManager = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));

            for (StorageVolumeBase volume : StorageVolumes.getVolumes(storageManager)) {

                if (volume.isPrimary()) continue;

                String description = volume.getUuid();
                if (TextUtils.isEmpty(description)) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(description)) {
                    continue;
                }

                StorageType type = resolveStorageType(storageManager, volume);
                if (VolumeEntry.isIgnoredType(type)) {
                    continue;
                }


                String label = volume.getId();
                String deviceId = volume.getLabel(context);
                String path = storagePathFor(description);

                // skip the primary storage dir
                if (getPrimaryStorageDir() != null && path.equals(getPrimaryStorageDir().getAbsolutePath())) {

                    continue;
                }
                File file = new File(path);
                // short FAT uuid device
                if (isShortFatUuid(description)) {
                    if (!file.exists()) {
                        String fallback = findPrimaryAltPath();
                        if (fallback != null) {
                            return new NamedType(fallback, null);
                        }
                        // With the path missing and no fixed-path result, the /storage listing is
                        // reported for diagnosis, and the missing path is still returned below.
                        String children = listStorageNames();
                        if (!TextUtils.isEmpty(children)) {
                            ReportBuilder builder = Reporter.create();
                            builder.setOnce();
                            builder.debug("UUID is OK but File Not Found. More Info V23");
                            builder.setData(children
                                    + ",desc:" + deviceId);
                            builder.send();
                        }
                    }
                    return new NamedType(path, volume);
                }

                String vloumeState = volume.getState();
                if (Environment.MEDIA_MOUNTED.equals(vloumeState)
                        && file.exists() && file.isDirectory()) {
                    // An unusual uuid is only reported; the volume is still returned below if its
                    // directory is readable.
                    if (!isValidUuid(description)) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.debug("INVALID UUID HAS FILE?? V23");
                        builder.setData("uuid=" + description
                                + ",desc=" + deviceId
                                + ",read=" + file.canRead()
                                + ",state=" + vloumeState);
                        builder.send();
                    }
                    if (file.canRead()) {
                        return new NamedType(path, volume);
                    }
                }
            }
        } catch (Exception e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.error("6.0 HIDDEN API EXCEPTION");
            builder.setThrowable(e);
            builder.send();
        }
        return null;
    }

    /**
     * Strategy for API 24 and up: walks framework volumes in order and returns the first usable
     * one. Each non-primary volume with a non-empty uuid other than Private gets a type and a
     * path: its reported path, or /storage/<uuid> when that cannot be read. Ignored types only add
     * their path to the list later passed to findSecondaryPath. If no volume is returned, the
     * method falls back to the external files directories, with the DeviceQuirks and volume checks
     * below able to give null.
     */
    @TargetApi(24)
    private static final NamedType getVolumeFor24() {
        Context context = AppInitializer.getInstance().getContext();
        StorageManager storageManager = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        List<StorageVolumeBase> volumes = StorageVolumes.getVolumes(storageManager);
        List<String> ignoredPaths = new ArrayList<>();
        boolean primaryFound = false;
        for (StorageVolumeBase volume : volumes) {

            if (volume.isPrimary()) continue;

            String description = volume.getUuid();
            if (TextUtils.isEmpty(description)) {
                continue;
            }
            // Unlike the other scans, this comparison is case-sensitive, so a uuid of private is
            // not skipped here.
            if ("Private".equals(description)) {
                continue;
            }

            String label = volume.getId();

            StorageType type0 = resolveStorageType(storageManager, volume);

            String path = volume.getStoragePath();
            File pathFile = null;
            if (path != null) {
                pathFile = new File(path);
            }
            boolean readPath = false;
            // On the DeviceQuirks device kind tested here, an SDCARD volume gets extra path
            // handling. A readable reported path is used. Otherwise the path from getRemovablePath
            // is tried. If neither exists, the volume is reported, retyped as SDCARD_DOCUMENT and
            // pointed at /storage/<uuid>. readPath marks a path accepted here, even one that
            // File.canRead rejects.
            if (DeviceQuirks.isChromeOs() && type0 == StorageType.SDCARD) {

                if (pathFile != null && pathFile.exists() && pathFile.canRead()) {
                    readPath = true;
                } else {
                    String fakeRemovablePath
                            = getRemovablePath(label);
                    if (fakeRemovablePath != null && new File(fakeRemovablePath).exists()) {
                        path = fakeRemovablePath;
                        readPath = true;
                    } else if (pathFile == null || !pathFile.exists()) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.critical("ChromeOS sd file not exist");
                        builder.setData("path:" + path + "," + fakeRemovablePath);
                        builder.send();

                        type0 = StorageType.SDCARD_DOCUMENT;
                        path = storagePathFor(description);
                    } else {
                        readPath = true;
                    }

                }
            } else {
                // On other devices, a missing or unreadable reported path is replaced by
                // /storage/<uuid>, which is checked again below.
                if (pathFile == null || !pathFile.exists() || !pathFile.canRead()) {
                    path = storagePathFor(description);
                }
            }

            // Ignored volumes still add their path, so findSecondaryPath will not return that root
            // later.
            if (VolumeEntry.isIgnoredType(type0)) {
                ignoredPaths.add(path);
                continue;
            }
            String deviceId = volume.getLabel(context);
            File primaryFile = getPrimaryStorageDir();
            // A non-primary volume whose path equals the primary directory sets primaryFound; the
            // flag is read only after the loop.
            if (primaryFile != null && path.equals(primaryFile.getAbsolutePath())) {
                primaryFound = true;
                continue;
            }


            File file = new File(path);

            // short FAT uuid device
            if (isShortFatUuid(description)) {
                if (!file.exists()) {

                    String fallback = findPathForUuid(context, description);
                    if (fallback != null) {
                        return new NamedType(fallback, volume);
                    }

                    String secondaryFallback = findPrimaryAltPath();
                    if (secondaryFallback != null) {
                        return new NamedType(secondaryFallback, null);
                    }
                    String children = listStorageNames();
                    if (!TextUtils.isEmpty(children)) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.debug("UUID is OK but File Not Found. More Info v24");
                        builder.setData("uuid:" + description +
                                ",children:" + children
                                + ",type:" + type0
                                + ",desc:" + deviceId
                                + ",path:" + path);
                        builder.send();
                    }
                }

                return new NamedType(path, volume);
            }

            String vloumeState = volume.getState();
            if (Environment.MEDIA_MOUNTED.equals(vloumeState)
                    && file.exists() && file.isDirectory()) {

                // Ids that pass neither isValidUuid nor isIgnoredId are only reported. The
                // decision below depends only on readability or readPath.
                if (!isValidUuid(description) && !isIgnoredId(description)) {
                    ReportBuilder builder = Reporter.create();
                    builder.setOnce();
                    builder.debug("INVALID UUID HAS FILE??");
                    builder.setData("uuid=" + description
                            + ",desc=" + deviceId
                            + ",state=" + vloumeState
                            + ",read=" + file.canRead()
                            + ",path=" + path);
                    builder.send();
                }
                if (file.canRead()) {
                    return new NamedType(path, volume);
                } else if (readPath) {
                    return new NamedType(path, volume);
                }
            }
            // When VolumeEntry.isUnknownType accepts the type and the path checks above failed, a
            // /storage entry whose framework volume has the same uuid is tried.
            if (VolumeEntry.isUnknownType(type0)) {

                String fallback = findPathForUuid(context, description);
                if (fallback != null) {
                    return new NamedType(fallback, volume);
                }
            }

        }

        // Reached only when no volume was returned. If no volume path equalled the primary
        // directory, the device kinds checked here give null instead of the external-directory
        // search.
        if (!primaryFound) {
            if (DeviceQuirks.isChromeOs() || DeviceQuirks.isSamsung()
                    || DeviceQuirks.isXiaomi() || DeviceQuirks.isLg()) {
                return null;
            }
        }

        String secondary = findSecondaryPath(ignoredPaths);
        if (secondary == null) {
            return null;
        }

        // An emulated primary path that comes back as the card root is returned with no volume. It
        // is reported as critical unless the DeviceQuirks check in the next line holds.
        if ("/storage/emulated/0".equals(secondary)) {
            if (!DeviceQuirks.isHuawei()) {
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("V24 SDCARD DETECT EXCEPTION 0");
                File file = getPrimaryStorageDir();
                String primaryPath = "null";
                if (file != null) {
                    primaryPath = file.getAbsolutePath();
                }
                builder.setData("path:" + primaryFound + ",primary:" + primaryPath
                        + ",manufacturer:" + Build.MANUFACTURER);
                builder.send();
            }
            return new NamedType(secondary, null);
        }
        // The framework volume behind the root decides the outcome. USB, or an ignored type on a
        // non-primary volume, gives null; otherwise the root is reported once as critical, with
        // the label depending on whether the path contains the volume uuid.
        StorageVolumeBase volume = DocumentStorageHelper.getVolumeFromPath(context, secondary);
        String uuid = null;
        if (volume != null) {
            uuid = volume.getUuid();
        }
        String volumeUserLabel = null;
        if (volume != null) {
            volumeUserLabel = volume.getId();
        }
        StorageType type = null;
        if (volume != null) {
            type = resolveStorageType(storageManager, volume);

            if (type == StorageType.USB) {
                return null;
            }

            if (!volume.isPrimary() && VolumeEntry.isIgnoredType(type)) {
                return null;
            }

        }
        if (!"/storage/emulated/0".equals(secondary)) {
            if (uuid != null && secondary.contains(uuid)) {
                boolean removable = volume.isPrimary();
                String vtype = "null";
                if (type != null) {
                    vtype = type.name();
                }
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("V24 SDCARD DETECT EXCEPTION 1");
                builder.setData("uuid:" + uuid
                        + "volumeid:" + volumeUserLabel
                        + ",path:" + secondary
                        + ",primary:" + removable
                        + ",volumeType:" + vtype);
                builder.send();
            } else {


                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("V24 SDCARD DETECT EXCEPTION 2");
                builder.setData("uuid:" + uuid
                        + "volumeid:" + volumeUserLabel
                        + ",path:" + secondary);
                builder.send();
            }
        }
        // A root whose volume id starts with public:8 is refused, and public:80,1 matches this
        // prefix test too. Any other root is returned with its volume, which may be null.
        if (volumeUserLabel != null && volumeUserLabel.startsWith("public:8")) {
            return null;
        } else {
            return new NamedType(secondary, volume);
        }

    }

    /**
     * Maps a path to a MediaState by SDK level. API 21 and up share getMediaStateFromEnv, API 19
     * and 20 use the compat state lookup, and older releases only test the directory. A null path
     * gives NO_DEVICE in every branch.
     */
    public static MediaState getMediaState(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getMediaState24(path);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMediaState23(path);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getMediaState21(path);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getMediaStateKitKat(path);
        } else {
            return getMediaStateLegacy(path);
        }
    }

    /**
     * Before API 19 there is no state to read: a readable existing directory is AVAILABLE, and
     * anything else is NOT_AVAILABLE.
     */
    private static final MediaState getMediaStateLegacy(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory() && file.canRead()) {
            return MediaState.AVAILABLE;
        }
        return MediaState.NOT_AVAILABLE;
    }

    /**
     * Makes the same decision as getMediaStateFromEnv, but reads the state through
     * EnvironmentCompat. Mounted or mounted read-only is AVAILABLE, and an unknown state falls
     * back to a readable-directory test. Any other state is still AVAILABLE when the directory is
     * readable and lists at least one child, and that case is reported once unless the state is
     * ejecting or checking.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final MediaState getMediaStateKitKat(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }

        String state = androidx.core.os.EnvironmentCompat.getStorageState(new File(path));
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return MediaState.AVAILABLE;
        }
        if (Environment.MEDIA_UNKNOWN.equals(state)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return MediaState.AVAILABLE;
            } else {
                return MediaState.NOT_AVAILABLE;
            }
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory() && file.canRead()) {
            String[] children = file.list();
            int count = -1;
            if (children != null) {
                count = children.length;
            }
            // secure only feeds the report, recording whether an Android child exists.
            File secure = new File(file, "Android");
            if (!Environment.MEDIA_EJECTING.equals(state) &&
                    !Environment.MEDIA_CHECKING.equals(state)) {
                if (count > 0) {
                    ReportBuilder builder = Reporter.create();
                    builder.setOnce();
                    builder.debug("UNEXPECTED SDCARD AVAILABLE 2");
                    builder.setData("path:" + path
                            + ",state:" + state
                            + ",canWrite:" + file.canWrite()
                            + ",children:" + (count > 0)
                            + ",android:" + secure.exists());
                    builder.send();
                }
            }
            // count stays -1 when listing fails, so an unlistable directory or an empty one is
            // NOT_AVAILABLE.
            if (count > 0) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;
        }
        return MediaState.NOT_AVAILABLE;
    }

    /**
     * These three level-specific wrappers all delegate to getMediaStateFromEnv, so they behave the
     * same.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final MediaState getMediaState21(String path) {
        return getMediaStateFromEnv(path);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static final MediaState getMediaState23(String path) {
        return getMediaStateFromEnv(path);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static final MediaState getMediaState24(String path) {
        return getMediaStateFromEnv(path);
    }

    /**
     * Returns the first readable directory in STORAGE_SD_PATHS that is not the primary storage
     * path, or null. Exceptions from the probes also give null.
     */
    private static final String findPrimaryAltPath() {
        File externalPath = getPrimaryStorageDir();
        String externalPathString = null;
        if (externalPath != null) {
            externalPathString = externalPath.getAbsolutePath();
        }
        try {
            // Evaluate all the possible paths
            String fullPath = null;
            for (String path : STORAGE_SD_PATHS) {
                // skip primary storage path
                if (path.equals(externalPathString)) {
                    continue;
                }
                File file = new File(path);
                if (file.exists() && file.isDirectory() && file.canRead()) {
                    fullPath = path;
                    break;
                }
            }
            return fullPath;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the framework state for the path. Mounted and mounted read-only are AVAILABLE, and
     * unknown falls back to a readable-directory test. Any other state is AVAILABLE only if the
     * readable directory lists at least one child; that case is reported once unless the state is
     * ejecting or checking.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static final MediaState getMediaStateFromEnv(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }
        // This initial text survives when the call below throws. It matches no Environment
        // constant, so the method goes on to the directory checks.
        String state = "chrome os 9 null pointer error";

        // getExternalStorageState may throw an NPE
        try {
            state = Environment.getExternalStorageState(new File(path));
        } catch (NullPointerException r) {
        }
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return MediaState.AVAILABLE;
        } else if (Environment.MEDIA_UNKNOWN.equals(state)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canRead()) {
                return MediaState.AVAILABLE;
            } else {
                return MediaState.NOT_AVAILABLE;
            }
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory() && file.canRead()) {
            String[] children = file.list();
            int count = -1;
            if (children != null) {
                count = children.length;
            }
            File secure = new File(file, "Android");
            if (!Environment.MEDIA_EJECTING.equals(state) &&
                    !Environment.MEDIA_CHECKING.equals(state)) {
                if (count > 0) {
                    ReportBuilder builder = Reporter.create();
                    builder.setOnce();
                    builder.debug("UNEXPECTED SDCARD AVAILABLE");
                    builder.setData("path:" + path
                            + ",state:" + state
                            + ",canWrite:" + file.canWrite()
                            + ",children:" + (count > 0)
                            + ",android:" + secure.exists());
                    builder.send();
                }
            }
            if (count > 0) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;
        }
        return MediaState.NOT_AVAILABLE;
    }

    /**
     * Finds a mount point in /proc/mounts for a device under /dev/block/vold/8, and runs only when
     * SdkVersions.isSdkAtLeast23Gate8() is false. The device field must read exactly
     * /dev/block/vold/8 before its first comma, underscore or colon, so /dev/block/vold/8:1
     * matches but /dev/block/vold/80:1 does not. Mount points under /mnt/media_rw are skipped.
     * Returns the first match, or null.
     */
    public static String findUsbMountPath() {

        if (SdkVersions.isSdkAtLeast23Gate8()) {
            return null;
        }
        Scanner scanner = null;
        try {

            scanner = new Scanner(new File("/proc/mounts"));

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.trim().toLowerCase(Locale.US);
                if (lowerLine.startsWith("/dev/block/vold/8")) {
                    String volumeId = lowerLine.split("[,_:]")[0];
                    if (volumeId.equals("/dev/block/vold/8")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length < 2) {
                            continue;
                        }
                        String path = parts[1];

                        if (path.startsWith("/mnt/media_rw")) {
                            continue;
                        }
                        return path;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return null;
    }

    /**
     * Collects ids of public:8 mounts from /proc/mounts for the API 23 fallbacks in getVolumeState
     * and getUsbVolumes. The id after /dev/block/vold/ must reduce to exactly public:8, so
     * public:8,1 qualifies but public:80,1 does not. The name PathUtils.getFileName gives for the
     * mount point is added if it passes isShortFatUuid or isValidUuid. It is also added if the
     * mount is under /mnt/media_rw/ and /storage/<name> exists. An unreadable /proc/mounts gives
     * an empty set.
     */
    private static Set<String> findSdVolumeIds() {
        Set<String> sdVolumeIds = new androidx.collection.ArraySet<>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));

            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                String lowerLine = line.trim().toLowerCase(Locale.US);
                if (lowerLine.startsWith("/dev/block/vold/public:8")) {
                    String volumeId = lowerLine.split("\\s+")[0].substring(16);

                    if (getVolumeIdPrefix(volumeId).equals("public:8")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length < 2) {
                            continue;
                        }
                        String path = parts[1];

                        String id = PathUtils.getFileName(path);
                        if (isShortFatUuid(id)) {
                            sdVolumeIds.add(id);
                            continue;
                        }
                        if (isValidUuid(id)) {
                            sdVolumeIds.add(id);
                            continue;
                        }
                        if (path.startsWith("/mnt/media_rw/")) {
                            path = storagePathFor(id);
                            File file = new File(path);
                            if (!file.exists()) {
                                continue;
                            }

                            sdVolumeIds.add(id);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }

        return sdVolumeIds;
    }

    /**
     * Lists mounted USB volumes: non-primary framework volumes whose uuid is non-null and not
     * Private, whose type VolumeEntry.isUsbType accepts, and whose state is mounted. If none is
     * found on API 23 exactly, each id from findSdVolumeIds becomes a USB entry with the
     * R.string.m2 label, a mounted state and no path. Exceptions are reported once, and the list
     * built so far is returned.
     */
    public static List<VolumeEntry> getUsbVolumes() {
        List<VolumeEntry> volumes = new ArrayList<>();
        try {
            Context context = AppInitializer.getInstance().getContext();
            StorageManager storageManager = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
            for (StorageVolumeBase volume : StorageVolumes.getVolumes(storageManager)) {
                if (volume.isPrimary()) continue;
                String description = volume.getUuid();
                if (description == null) continue;
                if ("Private".equalsIgnoreCase(description)) {
                    continue;
                }
                StorageType type = resolveStorageType(storageManager, volume);

                if (!VolumeEntry.isUsbType(type)) {
                    continue;
                }
                String state = volume.getState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String storagePath = volume.getStoragePath();
                    String displayName = volume.getLabel(context);
                    logger.fine("USB VOLUME DETECTED : " + description + "," +
                            "" + storagePath + "," + displayName);
                    volumes.add(new VolumeEntry(type, description, displayName, state, storagePath,
                            true));
                }
            }

            if (volumes.size() == 0) {
                // fall back to /proc/mounts on 6.0
                if (Build.VERSION.SDK_INT == 23) {
                    Set<String> volumeIds = findSdVolumeIds();
                    for (String volumeId : volumeIds) {
                        volumes.add(new VolumeEntry(StorageType.USB, volumeId,
                                context.getString(R.string.m2),
                                Environment.MEDIA_MOUNTED,
                                null,
                                true));
                    }
                }
            }
        } catch (Exception e) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.error("6.0 HIDDEN API EXCEPTION");
            builder.setThrowable(e);
            builder.send();

        }
        return volumes;
    }

    /**
     * Maps a volume id to a StorageType by the lowercased prefix from getVolumeIdPrefix. Each
     * result except IGNORE and null is cached under the given uuid and id. A MountVolume with flag
     * four settles the type first: public:8 is USB and anything else is SDCARD. Otherwise, with or
     * without public:, 8 is USB, 179 and 253 are SDCARD, 11 is ODD and 200 is IGNORE. Other
     * prefixes go to the DeviceQuirks branch or the flag-eight test; if neither applies, the id is
     * logged and null is returned.
     */
    static StorageType resolveVolumeType(StorageVolumeBase volume, String description, String volumeId, MountVolume volumeInfo) {

        if (volumeId == null) {

            return null;
        }

        // Only the prefix is lowercased; the exact path comparison further down uses the raw
        // volumeId.
        String prefix = getVolumeIdPrefix(volumeId).toLowerCase();

        if (volumeInfo != null && volumeInfo.hasFlagFour()) {
            if ("public:8".equals(prefix)) {
                StorageType type = StorageType.USB;
                StorageUtils.cacheVolumeType(description, volumeId, type);
                return type;
            }
            StorageType type = StorageType.SDCARD;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        }

        if ("public:8".equals(prefix) || "8".equals(prefix)) {
            StorageType type = StorageType.USB;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        } else if ("public:179".equals(prefix) || "179".equals(prefix)) {
            StorageType type = StorageType.SDCARD;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        } else if ("public:253".equals(prefix) || "253".equals(prefix)) {

            StorageType type = StorageType.SDCARD;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        } else if ("public:200".equals(prefix) || "200".equals(prefix)) {
            // Prefix 200 is reported once when the volume label is non-null and does not start
            // with U+. Because IGNORE is not cached, this runs again on each resolution.
            try {
                Context context = AppInitializer.getInstance().getContext();
                String desc = volume.getLabel(context);
                if (desc != null && !desc.startsWith("U+")) {
                    ReportBuilder builder = Reporter.create();
                    builder.setOnce();
                    builder.critical("Unknown Volume Id 200:");
                    builder.setData("volumeId:" + getVolumeIdPrefix(volumeId)
                            + ",desc:" + desc);
                    builder.send();
                }
            } catch (Exception e) {
            }
            return StorageType.IGNORE;
        } else if ("public:11".equals(prefix) || "11".equals(prefix)) {
            StorageType type = StorageType.ODD;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        } else if (DeviceQuirks.isChromeOs()) {
            String deviceId = volume.getLabel(AppInitializer.getInstance().getContext());
            String path = volume.getStoragePath();
            if (prefix.startsWith("/media/removable/")) {
                if (prefix.startsWith("/media/removable/cdrom") ||
                        prefix.startsWith("/media/removable/usb_dsd")) {
                    StorageType type = StorageType.ODD;
                    StorageUtils.cacheVolumeType(description, volumeId, type);
                    return type;
                } else if (prefix.contains("usb")) {
                    StorageType type = StorageType.USB;
                    StorageUtils.cacheVolumeType(description, volumeId, type);
                    return type;
                }
                if (volumeInfo != null && volumeInfo.hasFlagEight()) {
                    StorageType type = StorageType.USB;
                    StorageUtils.cacheVolumeType(description, volumeId, type);
                    return type;
                }
                try {
                    logUnknownVolume(volumeId, deviceId, path, volumeInfo, true, true);
                } catch (Exception e) {
                }
                StorageType type = StorageType.UNKNOWN_STORAGE;
                StorageUtils.cacheVolumeType(description, volumeId, type);
                return type;

            } else if ("/home/chronos/user/MyFiles".equals(volumeId)) {
                StorageType type = StorageType.CHROMEOS;
                StorageUtils.cacheVolumeType(description, volumeId, type);
                return type;
            } else if ("/storage/MyFiles".equals(path)) {
                StorageType type = StorageType.CHROMEOS;
                StorageUtils.cacheVolumeType(description, volumeId, type);
                return type;
            }
            if (volumeInfo != null && volumeInfo.hasFlagEight()) {
                StorageType type = StorageType.USB;
                StorageUtils.cacheVolumeType(description, volumeId, type);
                return type;
            }
            try {
                logUnknownVolume(volumeId, deviceId, path, volumeInfo, true, false);
            } catch (Exception e) {
            }
            StorageType type = StorageType.UNKNOWN_STORAGE;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;

        } else if (volumeInfo != null && volumeInfo.hasFlagEight()) {
            StorageType type = StorageType.USB;
            StorageUtils.cacheVolumeType(description, volumeId, type);
            return type;
        }
        // Unmatched ids are logged with the volume label and path, and errors while gathering
        // these are ignored. The null result lets resolveStorageType try its next source.
        try {
            String deviceId = volume.getLabel(AppInitializer.getInstance().getContext());
            String path = volume.getStoragePath();
            logUnknownVolume(volumeId, deviceId, path, volumeInfo, false, false);
        } catch (Exception e) {
        }


        return null;
    }

    /**
     * Used when a volume has no id. Flag four means SDCARD and flag eight means USB, checked in
     * that order. The cache key is the uuid followed by a colon, because the second key part is
     * empty. Without either flag the result is null.
     */
    private static StorageType resolveTypeFromMount(String description, MountVolume volumeInfo) {
        if (volumeInfo != null && volumeInfo.hasFlagFour()) {
            StorageType type = StorageType.SDCARD;
            StorageUtils.cacheVolumeType(description, "", type);
            return type;
        }

        if (volumeInfo != null && volumeInfo.hasFlagEight()) {
            StorageType type = StorageType.USB;
            StorageUtils.cacheVolumeType(description, "", type);
            return type;
        }

        return null;
    }

    /**
     * Scans /storage for an entry whose framework volume has the given uuid and returns that
     * entry's absolute path. Returns null when nothing matches or when /storage cannot be listed.
     */
    private static final String findPathForUuid(Context context, String description) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        File[] storagePaths = new File("/storage").listFiles();
        if (storagePaths != null) {
            for (File path : storagePaths) {
                StorageVolumeBase volume = StorageVolumes.getVolume(storageManager, path);
                if (volume != null) {

                    String desc = volume.getUuid();
                    if (desc != null && desc.equals(description)) {
                        return path.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * When the id is null or starts with /media/removable, builds /storage/removable, an
     * underscore, and the name PathUtils.getFileName gives for the id. Other ids give null.
     * getVolumeFor24 uses the result only if that directory exists.
     */
    private static final String getRemovablePath(String deviceId) {
        if (deviceId == null || deviceId.startsWith("/media/removable")) {
            return String.format(Locale.US, "%s_%s", "/storage/removable", PathUtils.getFileName(deviceId));
        }
        return null;
    }


    /**
     * Returns the application-specific external files directories that are
     * not located on the primary storage.
     *
     * @see Context#getExternalFilesDirs(String)
     */
    @TargetApi(19)
    public static List<File> getExternalDirs() {

        // Directories at or under the primary storage directory are dropped. A null primary keeps
        // every non-null entry.
        List<File> extDirs = new ArrayList<File>();

        File[] files = null;
        try {

            // getExternalFilesDirs may hold null entries for volumes that are not available, and
            // the loop skips them. A thrown NullPointerException or SecurityException leaves the
            // list empty.
            files = AppInitializer.getInstance().getContext().getExternalFilesDirs(null);
        } catch (NullPointerException | SecurityException e) {

        }
        if (files == null) {
            return extDirs;
        }

        for (File file : files) {
            if (file != null) {
                File primary = StorageUtils.getPrimaryStorageDir();
                if (primary == null ||
                        !file.getAbsolutePath().startsWith(primary.getAbsolutePath())) {
                    extDirs.add(file);
                }
            }
        }
        return extDirs;
    }

}

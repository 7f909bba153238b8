/*
 * Defines every place the file manager can show: local volumes, media libraries, remote servers,
 * cloud accounts, document-provider volumes, storage-analysis views and a few special screens.
 * Each constant carries a code, a viewer fragment class, a provider class, a root path, a
 * preference key, a parent group, primary and searchable flags and a sort-order name. Static lists
 * group the constants into families, and most static predicates answer a question by list
 * membership or direct comparison, so a new constant must be added to the right lists to be
 * classified. Constants are found by code with a linear scan, or by preference key and "dir_" key
 * through a cache built lazily. A few methods also consult runtime state through LocalManager,
 * StorageVolumes, Environment or FTP sessions.
 */
package com.velvatra.ezfiles;

import android.content.Context;
import android.os.Environment;

import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.ArchiveSource;
import com.velvatra.ezfiles.filesystem.ArchiveStorage;
import com.velvatra.ezfiles.filesystem.BoxProvider;
import com.velvatra.ezfiles.filesystem.ChromeDocumentProvider;
import com.velvatra.ezfiles.filesystem.CachedFileSystem;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.DropboxProvider;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileItemImpl;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FtpProvider;
import com.velvatra.ezfiles.filesystem.GoogleDriveProvider;
import com.velvatra.ezfiles.filesystem.HiddenAwareFile;
import com.velvatra.ezfiles.filesystem.LargeFilesProvider;
import com.velvatra.ezfiles.filesystem.LibraryStorage;
import com.velvatra.ezfiles.filesystem.NewFilesLocation;
import com.velvatra.ezfiles.filesystem.OddDocumentProvider;
import com.velvatra.ezfiles.filesystem.OneDriveProvider;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.PlaceholderFile;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.SdcardDocumentProvider;
import com.velvatra.ezfiles.filesystem.SftpFileHelper;
import com.velvatra.ezfiles.filesystem.SmbFileHelper;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.ThumbnailSource;
import com.velvatra.ezfiles.filesystem.UsbStorageProvider;
import com.velvatra.ezfiles.filesystem.WebDavFile;
import com.velvatra.ezfiles.filesystem.YandexProvider;
import com.velvatra.ezfiles.fragment.AppCachesFragment;
import com.velvatra.ezfiles.fragment.AppListFragment;
import com.velvatra.ezfiles.fragment.ArchiveViewerFragment;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.BoxFragment;
import com.velvatra.ezfiles.fragment.CloudFragment;
import com.velvatra.ezfiles.fragment.DocumentsFragment;
import com.velvatra.ezfiles.fragment.DesktopFragment;
import com.velvatra.ezfiles.fragment.DropboxViewer;
import com.velvatra.ezfiles.fragment.FileGridFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.fragment.FtpFragment;
import com.velvatra.ezfiles.fragment.GoogleDriveFragment;
import com.velvatra.ezfiles.fragment.LargeFilesFragment;
import com.velvatra.ezfiles.fragment.LargeFoldersFragment;
import com.velvatra.ezfiles.fragment.LibraryFragment;
import com.velvatra.ezfiles.fragment.NewFilesFragment;
import com.velvatra.ezfiles.fragment.OdDocumentFragment;
import com.velvatra.ezfiles.fragment.OneDriveFragment;
import com.velvatra.ezfiles.fragment.RecycleBinCardFragment;
import com.velvatra.ezfiles.fragment.RecycleBinFragment;
import com.velvatra.ezfiles.fragment.RemoteFragment;
import com.velvatra.ezfiles.fragment.SdcardDocumentFragment;
import com.velvatra.ezfiles.fragment.SearchFragment;
import com.velvatra.ezfiles.fragment.ServerFragment;
import com.velvatra.ezfiles.fragment.SftpFragment;
import com.velvatra.ezfiles.fragment.SmbFileFragment;
import com.velvatra.ezfiles.fragment.StorageAnalysisFragment;
import com.velvatra.ezfiles.fragment.UnknownDocumentViewer;
import com.velvatra.ezfiles.fragment.UsbDocumentViewer;
import com.velvatra.ezfiles.fragment.UsbStorageFragment;
import com.velvatra.ezfiles.fragment.UsbVolumeFragment;
import com.velvatra.ezfiles.fragment.WebDavFragment;
import com.velvatra.ezfiles.fragment.YandexFragment;
import com.velvatra.ezfiles.ui.StorageIcons;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum StorageLocation {

    /**
     * HOME and LOCAL head the list; LOCAL is the parent of the volume entries below.
     * getViewerClass answers DesktopFragment for HOME instead of the FileGridFragment given here.
     */
    HOME("home", FileGridFragment.class, null, null, null, null, true, false, false, null), LOCAL("local", null, null, null, null, null, false, false,
            false, null),
    /**
     * All volume entries share the preference key "local", so they also share the dir key
     * "dir_local". In lookup they overwrite one another, and both keys end up mapped to SYSTEM.
     */
    MAINSTORAGE("main", UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, true, "NameUp"), SDCARD(
            "sdcard", UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, true, "NameUp"),
    DOWNLOAD("download", UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, false, "DateDown"), CAMERA("camera",
            UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, false, "DateDown"),
    /**
     * SYSTEM is the only volume entry with a fixed root path of "/"; the other volumes pass null
     * here.
     */
    SYSTEM("system", UsbVolumeFragment.class, DocumentFileSystem.class, "/", "local", LOCAL, false, true, false, "NameUp"), USBMOUNT("usbmount",
            UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, false,
            "NameUp"),
    USBVOLUME("usbvolume", UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, false, "NameUp"),

    SDCARD_VOLUME("sdcard_volume", UsbVolumeFragment.class, DocumentFileSystem.class, null, "local", LOCAL, false, true, true,
            "NameUp"),

    /**
     * LIBRARY is a grouping entry with no viewer. IMAGE, AUDIO and VIDEO have their own preference
     * keys, while DOCUMENT and ARCHIVE reuse "local" and so are not reachable through lookup by
     * key.
     */
    LIBRARY("library", null, null, null, null, null, false, false, false, null), IMAGE("image", LibraryFragment.class, LibraryStorage.class, "/",
            "image", LIBRARY, false, true, false, "DateDown"),
    AUDIO("audio", LibraryFragment.class, LibraryStorage.class, "/", "audio", LIBRARY, false, true, false, "DateDown"), VIDEO("video",
            LibraryFragment.class, LibraryStorage.class, "/", "video", LIBRARY, false, true, false, "DateDown"),
    DOCUMENT("document", LibraryFragment.class, LibraryStorage.class, "/", "local", LIBRARY, false, true, false,
            "DateDown"),
    ARCHIVE("archive", LibraryFragment.class, LibraryStorage.class, "/", "local", LIBRARY, false, true, false,
            "DateDown"),
    FAVORITE("favorite", null, null, null, null, null, false, false, false, "NameUp"),
    /**
     * NEW_FILES is primary and has no parent, so isEditable treats it as editable for any file.
     */
    NEW_FILES("new_files", NewFilesFragment.class, NewFilesLocation.class, "/", "new_files", null, true, false, false, "TypeUp"),

    /**
     * Codes here are upper case ("FTP", "SFTP", "SMB") while their preference keys are lower case.
     * findByCode("ftp") therefore returns null, but lookup("ftp") returns FTP.
     */
    REMOTE("remote", RemoteFragment.class, null, null, null, null, false, false, false, null), FTP("FTP", FtpFragment.class, FtpProvider.class,
            "/",
            "ftp", REMOTE, true, true, false, "NameUp"), SFTP("SFTP", SftpFragment.class, SftpFileHelper.class, "/", "sftp", REMOTE, true,
            true, false,
            "NameUp"),
    SMB("SMB", SmbFileFragment.class, SmbFileHelper.class, "/", "smb", REMOTE, true, true, false, "NameUp"), WEBDAV("webdav",
            WebDavFragment.class,
            WebDavFile.class, "/", "webdav", REMOTE, true, true, false, "NameUp"),
    LOCAL_NETWORK("local_network", null, null, null, null, null, false, false, false, "NameUp"),

    /**
     * The parent CLOUD is what isCloud tests, so a new cloud entry needs CLOUD as parent. YANDEX's
     * code "yandexdisk" differs from its preference key "yandex".
     */
    CLOUD("cloud", CloudFragment.class, null, null, null, null, false, false, false, null), DROPBOX("dropbox", DropboxViewer.class,
            DropboxProvider.class, "/",
            "dropbox", CLOUD, true, true, false, "NameUp"),
    GOOGLEDRIVE("googledrive", GoogleDriveFragment.class, GoogleDriveProvider.class, "/", "googledrive", CLOUD, true, true, false, "NameUp"),
    ONEDRIVE("onedrive", OneDriveFragment.class, OneDriveProvider.class, "/", "onedrive", CLOUD, true, true, false, "NameUp"),
    YANDEX("yandexdisk", YandexFragment.class, YandexProvider.class, "/", "yandex", CLOUD, true, true, false, "NameUp"),
    BOX("box", BoxFragment.class, BoxProvider.class, "/", "box", CLOUD, true, true, false, "NameUp"),

    /**
     * Among these screen entries only APP and ARCHIVE_VIEWER are searchable. None has a parent.
     */
    APP("app", AppListFragment.class, null, "/", "apps", null, false, true, false, "NameUp"), SERVER("server",
            ServerFragment.class, null,
            null, null, null, false, false, false, null), ARCHIVE_VIEWER("archiveviewer", ArchiveViewerFragment.class, ArchiveSource.class, "/",
            "archiveviewer", null, false, true, false, "NameUp"), ADD_NETWORK("add_network", null, null, null, null, null, false, false, false,
            null), PREMIUM("premium",
            null, null, null, null, null, false, false, false, null), DEBUG("debug",
            null, null, null, null, null, false, false, false, null),

    /**
     * USBSTORAGE is not in any of the static lists, so only the direct comparisons in
     * isExternalVolume, isUsb and isAvailable classify it.
     */
    USBSTORAGE("usb", UsbStorageFragment.class, UsbStorageProvider.class, "/", "usb", null, false, true, false, "NameUp"),
    USBDOCUMENT("usbdocument", UsbDocumentViewer.class, PlaceholderFile.class, "/", "usbdoc", null, false, true, false, "NameUp"),
    SDCARD_DOCUMENT("sdcard_document", SdcardDocumentFragment.class, SdcardDocumentProvider.class, "/", "sdcarddoc", null, false, true, false,
            "NameUp"),
    ODD_DOCUMENT("odd_document", OdDocumentFragment.class, OddDocumentProvider.class, "/", "odddoc", null, false, true, false,
            "NameUp"),
    CHROME_DOCUMENT("chrome_document", DocumentsFragment.class, ChromeDocumentProvider.class, "/", "chromedoc", null, false, true, false,
            "NameUp"),
    UNKNOWN_DOCUMENT("unknown_document", UnknownDocumentViewer.class, FileItemImpl.class, "/", "unknowndoc", null, false, true, false,
            "NameUp"),

    /**
     * The three children of STORAGE_ANALYSIS sort by size descending and are neither primary nor
     * searchable.
     */
    STORAGE_ANALYSIS("storage_analysis", StorageAnalysisFragment.class, null, null, null, null, false, false, false, null), LARGE_FILES(
            "large_files", LargeFilesFragment.class, LargeFilesProvider.class, "/", "local", STORAGE_ANALYSIS, false, false, false,
            "SizeDown"),
    LARGE_FOLDERS("large_folders", LargeFoldersFragment.class, ArchiveStorage.class, "/", "local", STORAGE_ANALYSIS, false, false, false,
            "SizeDown"),
    APP_CACHES("app_cache", AppCachesFragment.class, CachedFileSystem.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),

    RECYCLE_BIN("recycle_bin", RecycleBinFragment.class, RecycleBinProvider.class, "/", "recyclebin", null,
            false, false, false, "DateDown"), RECYCLE_BIN_CARD("recycle_bin_card", RecycleBinCardFragment.class, null, "/", null, null, false,
            false, false, null),

    /**
     * The sort-order name "None" is a non-null value, unlike the null of entries without a sort
     * order.
     */
    SEARCH_RESULT("search_result", SearchFragment.class, null, "/", "search_result", null, true, false, false, "None"),

    /**
     * LAST has a null preference key, so it is left out of the lookup cache.
     */
    LAST("", null, null, null, null, null, false, false, false, null);

    /**
     * The lists come from Arrays.asList and are fixed-size. getCategories and getExcludedTypes
     * return them directly, so callers share them, and add or remove throws
     * UnsupportedOperationException.
     */
    static final List<StorageLocation> networkTypes = Arrays.asList(FTP, SFTP, SMB, WEBDAV, DROPBOX, GOOGLEDRIVE, ONEDRIVE, YANDEX, BOX);
    /**
     * Only the four server protocols, without the cloud providers.
     */
    static final List<StorageLocation> legacyNetworkTypes = Arrays.asList(FTP, SFTP, SMB, WEBDAV);
    /**
     * Backs isInternal, and through it isCloudOrPrimary.
     */
    static final List<StorageLocation> internalStorages = Arrays.asList(MAINSTORAGE, SDCARD, SDCARD_VOLUME, SDCARD_DOCUMENT, USBMOUNT, USBVOLUME,
            USBDOCUMENT);
    /**
     * Backs isQuickList. It contains SYSTEM, which isCaseInsensitive has to exclude before using
     * it.
     */
    static final List<StorageLocation> externalStorages = Arrays.asList(MAINSTORAGE, SDCARD, SDCARD_VOLUME, DOWNLOAD, CAMERA, SYSTEM, USBMOUNT,
            USBVOLUME);
    static final List<StorageLocation> mainAndSdcard = Arrays.asList(MAINSTORAGE, SDCARD);
    /**
     * Backs isFixedLocation, and through it isRemovable and isQuickAccess. resolve also uses it to
     * decide which quick-list volumes are returned as given.
     */
    static final List<StorageLocation> removableVolumes = Arrays.asList(SDCARD, SDCARD_VOLUME, USBMOUNT, USBVOLUME);
    static final List<StorageLocation> documentVolumes = Arrays.asList(USBDOCUMENT, SDCARD_DOCUMENT, ODD_DOCUMENT, CHROME_DOCUMENT,
            UNKNOWN_DOCUMENT);
    static final List<StorageLocation> archiveCategories = Arrays.asList(IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE);
    static final List<StorageLocation> shortcutTypes = Arrays.asList(MAINSTORAGE, SDCARD, DOWNLOAD, CAMERA, NEW_FILES, IMAGE, VIDEO, AUDIO, DOCUMENT,
            ARCHIVE);
    static final List<StorageLocation> excludedTypes = Arrays.asList(REMOTE, CLOUD, STORAGE_ANALYSIS, LARGE_FILES, LARGE_FOLDERS, APP_CACHES,
            RECYCLE_BIN_CARD, RECYCLE_BIN);

    private final String code;
    private String rootPath;
    private boolean primary;
    private boolean searchable;
    private String prefKey;
    private StorageLocation parent;
    private String sortOrder;
    private Class<? extends BaseFileFragment> viewerClass;
    private Class<? extends ThumbnailSource> providerClass;

    /**
     * Arguments in order: code, viewer fragment, provider, root path, preference key, parent,
     * primary, searchable, a further flag, then the sort-order name.
     */
    StorageLocation(String code0, Class<? extends BaseFileFragment> fragClass, Class<? extends ThumbnailSource> providerClass,
                    String rootPath1, String prefKey1, StorageLocation parent1, boolean primary1,
                    boolean searchable1, boolean defaultHome, String sortOrderName) {
        code = code0;
        rootPath = rootPath1;
        parent = parent1;
        primary = primary1;
        searchable = searchable1;
        prefKey = prefKey1;
        sortOrder = sortOrderName;
        viewerClass = fragClass;
        this.providerClass = providerClass;
    }

    /**
     * Tests the parent, so it is true for LARGE_FILES, LARGE_FOLDERS and APP_CACHES but false for
     * STORAGE_ANALYSIS itself, whose parent is null. A null argument throws NullPointerException.
     */
    public static boolean isStorageAnalysis(StorageLocation storageLocation) {
        return storageLocation.getParent() == STORAGE_ANALYSIS;
    }

    /**
     * Same two constants as mainAndSdcard, which isRootStorage checks.
     */
    public static boolean isLocalStorage(StorageLocation storageLocation) {
        return storageLocation == MAINSTORAGE || storageLocation == SDCARD;
    }

    /**
     * True for removableVolumes or documentVolumes members. For example, SDCARD is true and
     * MAINSTORAGE is false.
     */
    public static boolean isQuickAccess(StorageLocation storageLocation) {
        return isRemovable(storageLocation);
    }

    /**
     * True for DROPBOX, GOOGLEDRIVE, ONEDRIVE, YANDEX and BOX; false for CLOUD, whose parent is
     * null.
     */
    public static boolean isCloud(StorageLocation storageLocation) {
        return storageLocation.getParent() == CLOUD;
    }

    public static boolean isNotNetwork(StorageLocation currentLocation) {
        return !isNetwork(currentLocation);
    }

    /**
     * A fixed set of nine constants; it includes USBSTORAGE and leaves out MAINSTORAGE, SDCARD and
     * USBMOUNT's sibling volumes DOWNLOAD, CAMERA and SYSTEM.
     */
    public static boolean isExternalVolume(StorageLocation storageLocation) {
        return storageLocation == SDCARD_DOCUMENT ||
                storageLocation == SDCARD_VOLUME ||
                storageLocation == USBMOUNT ||
                storageLocation == USBVOLUME ||
                storageLocation == USBDOCUMENT ||
                storageLocation == USBSTORAGE ||
                storageLocation == ODD_DOCUMENT ||
                storageLocation == CHROME_DOCUMENT ||
                storageLocation == UNKNOWN_DOCUMENT;
    }

    /**
     * Compares codes with case-sensitive equals and returns the first match. A null argument never
     * matches, so it yields null. The result is the same as findByCode, but this method does not
     * take the class lock.
     */
    public static StorageLocation findByKey(String root) {
        for (StorageLocation type : StorageLocation.values()) {
            if (type.getCode().equals(root)) {
                return type;
            }
        }

        return null;
    }

    public static boolean isLegacyNetwork(StorageLocation type) {
        return legacyNetworkTypes.contains(type);
    }

    /**
     * Tries the DCIM subfolders "Camera", "100ANDRO" and "100MEDIA" in that order and returns the
     * first that exists. If none exists it returns the DCIM directory itself. No directory is
     * created.
     */
    public static String getDefaultCameraPath() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camPic = new File(root, "Camera");
        if (camPic.exists()) {
            return camPic.getAbsolutePath();
        }
        File andPic = new File(root, "100ANDRO");
        if (andPic.exists()) {
            return andPic.getAbsolutePath();
        }
        File mediaPic = new File(root, "100MEDIA");
        if (mediaPic.exists()) {
            return mediaPic.getAbsolutePath();
        }

        return root.getAbsolutePath();
    }

    public static boolean isRemovable(StorageLocation type) {
        return isFixedLocation(type) || isDocumentType(type);
    }

    /**
     * USB entries minus USBSTORAGE. isUsb adds USBSTORAGE, and isUsbMedia also drops USBMOUNT.
     */
    public static boolean isUsbRemovable(StorageLocation type) {
        return type == StorageLocation.USBMOUNT ||
                type == StorageLocation.USBVOLUME ||
                type == StorageLocation.USBDOCUMENT;
    }

    public static boolean isUsb(StorageLocation storageLocation) {
        return storageLocation == USBMOUNT ||
                storageLocation == USBVOLUME ||
                storageLocation == USBDOCUMENT ||
                storageLocation == USBSTORAGE;
    }

    public static boolean isFtpOrSftp(StorageLocation currentLocation) {
        return currentLocation == FTP || currentLocation == SFTP;
    }

    public static boolean isInternal(StorageLocation storageLocation) {
        return internalStorages.contains(storageLocation);
    }

    /**
     * && binds tighter than ||, so this is primary OR (root AND library category). For example,
     * IMAGE is not primary and is editable only at its root, while FTP is primary and editable
     * anywhere.
     */
    public static boolean isEditable(StorageLocation currentLocation, FileItem file) {
        return currentLocation.isPrimary() || PathUtils.isRoot(file) && isArchiveType(currentLocation);
    }

    /**
     * Both conditions must hold: the item is a HiddenAwareFile and PathUtils reports it as a root.
     */
    public static boolean isRecyclableItem(FileItem file) {
        if (!(file instanceof HiddenAwareFile)) {
            return false;
        }
        return PathUtils.isRoot(file);
    }

    public static boolean isUsbMedia(StorageLocation type) {
        return type == StorageLocation.USBVOLUME || type == StorageLocation.USBDOCUMENT;
    }

    public static boolean isQuickList(StorageLocation storageLocation) {
        return externalStorages.contains(storageLocation);
    }

    /**
     * Goes through getViewerClass, so HOME is judged by DesktopFragment. Entries with no viewer,
     * such as LOCAL or PREMIUM, are not browsable.
     */
    public static boolean isBrowsable(StorageLocation storageLocation) {
        Class<? extends BaseFileFragment> viewerClass = storageLocation.getViewerClass();
        if (viewerClass == null) {
            return false;
        }
        return FileListFragment.class.isAssignableFrom(viewerClass);
    }

    /**
     * Any exception from the Environment call is reported as critical and sent once, and then the
     * path falls back under main storage.
     */
    public static String getDownloadPath() {
        try {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } catch (Exception e) {
            ReportBuilder reporter = Reporter.create();
            reporter.setOnce();
            reporter.critical("DOWNLOAD PATH ERROR");
            reporter.setThrowable(e);
            reporter.send();

            // Fallback to predefined download path
            return PathUtils.joinPath(StorageVolumes.getMainStoragePath(), "Download");
        }
    }

    public static boolean isRootStorage(StorageLocation storageLocation) {
        return mainAndSdcard.contains(storageLocation);
    }

    public static List<StorageLocation> getCategories() {
        return archiveCategories;
    }

    public static boolean isArchiveType(StorageLocation storageLocation) {
        return archiveCategories.contains(storageLocation);
    }

    public static List<StorageLocation> getExcludedTypes() {
        return excludedTypes;
    }

    /**
     * Quick-list volumes plus document-provider volumes. Library categories such as IMAGE are not
     * included.
     */
    public static boolean isLibrary(StorageLocation storageLocation) {
        return isQuickList(storageLocation) || isDocumentType(storageLocation);
    }

    public static boolean isDocumentType(StorageLocation storageLocation) {
        return documentVolumes.contains(storageLocation);
    }

    /**
     * Synchronized on the class, unlike findByKey, although both perform the same scan.
     */
    public static synchronized StorageLocation findByCode(String category) {
        for (StorageLocation type : values()) {
            if (type.getCode().equals(category)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Built on the first lookup and never rebuilt. It is read and written only inside the
     * synchronized lookup.
     */
    static HashMap<String, StorageLocation> lookupCache = null;

    /**
     * Example: lookup("image") and lookup("dir_image") both give IMAGE, lookup("local") gives
     * SYSTEM, and an unknown key gives null.
     */
    public static synchronized StorageLocation lookup(String key) {
        if (lookupCache == null) {
            lookupCache = new HashMap<>();
            for (StorageLocation entry : values()) {
                // Entries with a null preference key are skipped; otherwise getDirKey would
                // register "dir_null".
                if (entry.getPrefKey() != null) {
                    lookupCache.put(entry.getPrefKey(), entry);
                    // Constants are visited in declaration order, so when keys collide the last
                    // entry written wins.
                    lookupCache.put(entry.getDirKey(), entry);
                }
            }
            // Written after the loop so it overrides the "local" and "dir_local" mappings left by
            // the last "local" entry (APP_CACHES), pointing both at SYSTEM.
            lookupCache.put(LOCAL.getCode(), SYSTEM);
            lookupCache.put(SYSTEM.getDirKey(), SYSTEM);
        }

        return lookupCache.get(key);
    }


    public static boolean isImageVideoAudio(StorageLocation storageLocation) {
        return storageLocation == IMAGE || storageLocation == VIDEO || storageLocation == AUDIO;
    }

    /**
     * ARCHIVE_VIEWER always reports 0; every other location returns the count unchanged.
     */
    public static int sanitizeCount(StorageLocation location, int count) {
        if (location == ARCHIVE_VIEWER) {
            return 0;
        }
        return count;
    }

    public static boolean isNetwork(StorageLocation storageLocation) {
        return networkTypes.contains(storageLocation);
    }
    public static boolean isFixedLocation(StorageLocation type) {
        return removableVolumes.contains(type);
    }

    /**
     * The switch dereferences the type, so a volume with a null type throws NullPointerException.
     * UNKNOWN_DOCUMENT is not listed and falls to the default, which reports it as available.
     */
    public static boolean isAvailable(StorageVolume2 volume, boolean startBackgroup) {
        StorageLocation type = volume.getType();
        switch (type) {
            case MAINSTORAGE:
                // Outside a background start, main storage is taken as available without checking.
                return !startBackgroup || StorageVolumes.isMainStorageAvailable();
            case SDCARD:
                return LocalManager.getInstance().isSdcardRecycleAvailable();
            case SDCARD_DOCUMENT:
            case SDCARD_VOLUME:
            case USBMOUNT:
            case USBVOLUME:
            case USBDOCUMENT:
            case USBSTORAGE:
            case ODD_DOCUMENT:
            case CHROME_DOCUMENT:
                // Removable and document volumes are checked per volume through LocalManager.
                return LocalManager.getInstance().isLocationAvailable(volume);
            case FTP:
                // Only servers that pass this check need a live connection
                if (FtpProvider.hasServer(volume.getIndex())) {
                    // This may need a session from FileSessionFactory, so it can cost more than
                    // the other checks.
                    return FileSessionFactory.getSession(volume).isConnected();
                }
                return true;
            default:
                return true;
        }
    }

    public static boolean isSdCard(StorageLocation currentLocation) {
        return currentLocation == SDCARD || currentLocation == SDCARD_DOCUMENT || currentLocation == SDCARD_VOLUME;
    }

    public static boolean isMain(StorageLocation currentLocation) {
        return currentLocation == MAINSTORAGE;
    }

    /**
     * The second test uses internalStorages, so it covers MAINSTORAGE, SDCARD, the SD-card and USB
     * volume entries, USBDOCUMENT and SDCARD_DOCUMENT.
     */
    public static boolean isCloudOrPrimary(StorageLocation storageLocation) {
        return isCloud(storageLocation) || isInternal(storageLocation);
    }

    public static boolean isStandardLibrary(StorageLocation storageLocation) {
        return isQuickList(storageLocation) || isArchiveType(storageLocation);
    }

    public static boolean isUsbFamily(StorageLocation storageLocation) {
        return isUsb(storageLocation);
    }

    public static boolean isHomeShortcut(StorageLocation type) {
        return shortcutTypes.contains(type);
    }

    /**
     * Volumes of the quick list, library categories, NEW_FILES, the analysis children, RECYCLE_BIN
     * and APP_CACHES. RECYCLE_BIN_CARD and STORAGE_ANALYSIS are not included.
     */
    public static boolean isFileCategory(StorageLocation type) {
        return isQuickList(type) || isArchiveType(type) ||
                type == NEW_FILES ||
                type == LARGE_FILES ||
                type == LARGE_FOLDERS ||
                type == RECYCLE_BIN ||
                type == APP_CACHES;
    }

    /**
     * Browsable entries minus the excluded list. For example, LARGE_FILES is dropped here even if
     * its viewer makes it browsable.
     */
    public static boolean isBrowsableNonRecent(StorageLocation type) {
        if (!isBrowsable(type)) {
            return false;
        }

        return !excludedTypes.contains(type);
    }

    /**
     * Looks the provider up with forType. When there is no provider the name is null; otherwise
     * the item at the volume's index gives it.
     */
    public static String getDisplayName(Context ctx, StorageVolume2 volume) {
        StorageProvider provider = StorageProvider.forType(ctx, volume.getType());
        return provider != null ? provider.getItem(volume.getIndex()).getName() : null;
    }

    /**
     * Uses forProtocol rather than forType, and falls back to the volume's own display name
     * instead of null.
     */
    public static String getSummary(Context ctx, StorageVolume2 volume) {
        StorageProvider provider = StorageProvider.forProtocol(ctx, volume.getType());

        return provider != null ? provider.getItem(volume.getIndex()).getPath() :
                volume.getDisplayName(ctx);
    }

    /**
     * Quick-list volumes outside removableVolumes are replaced by the shared SD-card volume. For
     * example, DOWNLOAD and MAINSTORAGE map to StorageVolume2.sdCard, while SDCARD_VOLUME returns
     * itself. Document volumes return themselves, and any other type gives null.
     */
    public static StorageVolume2 resolve(StorageVolume2 volume) {
        StorageLocation type = volume.getType();
        if (isQuickList(type)) {
            return isFixedLocation(type) ? volume : StorageVolume2.sdCard;
        }
        if (isDocumentType(type)) {
            return volume;
        }
        return null;
    }

    public static boolean isNetworkOrDocument(StorageLocation type) {
        return isNetwork(type) || isDocumentType(type);
    }

    /**
     * All network and document-provider types except ONEDRIVE.
     */
    public static boolean isSupportedRemote(StorageLocation type) {
        return isNetworkOrDocument(type) && type != StorageLocation.ONEDRIVE;
    }

    private int getLabelRes() {
        return StorageIcons.getLabelResId(this);
    }

    /**
     * Read only here and by isEditable.
     */
    private boolean isPrimary() {
        return primary;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * Whether two names that differ only in case name the same item: the emulated or FAT/exFAT file
     * systems of shared, removable and document volumes (not the "/" of SYSTEM), SMB shares and the
     * Dropbox, OneDrive and Box clouds.
     */
    public boolean isCaseInsensitive() {
        // SYSTEM belongs to externalStorages, so it has to be ruled out before the isQuickList
        // test would accept it.
        if (this == SYSTEM) {
            return false;
        }
        return isQuickList(this) || isExternalVolume(this) || this == SMB || this == DROPBOX || this == ONEDRIVE || this == BOX;
    }

    public boolean isSyncable() {
        // True for DROPBOX, every file category and every removable or document-provider volume.
        return this == StorageLocation.DROPBOX || isFileCategory(this) || isRemovable(this);
    }

    /**
     * Only MAINSTORAGE and SDCARD can be ejectable, and each asks LocalManager about its current
     * state.
     */
    public boolean isEjectable() {
        if (this == MAINSTORAGE) {
            return LocalManager.getInstance().isMainStorageDetected();
        }
        if (this == SDCARD) {
            return LocalManager.getInstance().isSdcardRemovable();
        }
        return false;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Concatenation turns a null preference key into "dir_null". lookup skips such entries.
     */
    public String getDirKey() {
        return "dir_" + prefKey;
    }

    public Class<? extends ThumbnailSource> getProviderClass() {
        return providerClass;
    }

    public Class<? extends BaseFileFragment> getViewerClass() {
        // HOME is checked by identity on each call, so its stored FileGridFragment is never
        // returned.
        if (HOME == this) {
            return DesktopFragment.class;
        }
        return viewerClass;
    }

    public String getCode() {
        return code;
    }

    /**
     * String concatenation and logging therefore show the code, for example "FTP" or
     * "sdcard_volume", not the constant name.
     */
    @Override
    public String toString() {
        return code;
    }

    public StorageLocation getParent() {
        return parent;
    }

    public String getPrefKey() {
        return prefKey;
    }
    /**
     * The label resource comes from StorageIcons and is resolved against the given Context's
     * resources.
     */
    public String getLabel(Context ctx) {
        return ctx.getString(getLabelRes());
    }

}

/*
 * Represents one local file or directory as a FileItem and answers attribute queries lazily:
 * directory, size, dates, permissions, existence, child count, mime type and media details. Each
 * answer is cached in a nullable field that stays null until first computed. Each query asks
 * java.io.File first. When File gives no usable answer on SAF-backed storage, the code reads
 * document info through SafUtils. For SYSTEM locations with LocalManager's cached flag set, it
 * asks SystemFallback. Entries are built from a File, copied from another entry, or built from a
 * document cursor row, and existence checks can clear the volume's stored SAF root uri.
 */
package com.velvatra.ezfiles.filesystem;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velvatra.ezfiles.FileESFileApp;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.DecodeException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.ParseException2;
import com.velvatra.ezfiles.exception.SecurityFileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.exception.UnsupportedFileException;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.storage.StorageUtils;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import com.norvoro.sodex.gms.common.internal.Preconditions;

public class FileEntry extends FileItem {
    private static final Logger LOG = Logger.getLogger("FileManager.LocalFileInfo");
    private String path;
    private String displayPath;
    /**
     * Set only by the symlink constructor: it holds the link itself, while file and path describe
     * the link's target.
     */
    File originalFile;
    private String mimeType;
    private StorageVolume2 baseLocation;
    protected File file;
    /**
     * This field and the Boolean and Long fields below are lazy caches where null means not
     * computed yet; accessible holds the result of checkExistence.
     */
    private Boolean accessible;
    private Boolean symlink;
    private Boolean directory;
    private Boolean writable;
    private Boolean readable;
    private Boolean hidden;
    /**
     * Set by countChildren's filter whenever a dot-prefixed name is seen, even if that name is
     * then excluded from the count.
     */
    private boolean hasHiddenChild;
    private Long size;
    private Long modified;
    private Visibility visibility;
    /**
     * Shared by readImageDimensions and readVideoDimensions, so whichever runs first supplies the
     * value for both; an empty string caches a failed read so it is not retried.
     */
    private String dimensions;
    private String duration;
    private DocumentFileSystem fs;
    /**
     * Appears only in the report that getBaseLocation sends when no base location is set.
     */
    private String constructorTag = "no_constructor";

    @Override
    public File toFile() {
        return this.file;
    }

    /**
     * Orders entries by their File paths; a null argument or an item that is not a FileEntry
     * always sorts as -1 instead of throwing.
     */
    @Override
    public int compareTo(FileItem another) {
        if (another == null) {
            return -1;
        }
        try {
            return this.file.compareTo(((FileEntry) another).file);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public enum Visibility {
        VISIBLE,
        HIDDEN_OS,
        HIDDEN_DOTHIDDEN,
        HIDDEN_NOMEDIA,
        HIDDEN_DATA,
        HIDDEN_PARENT
    }

    /**
     * A missing base location triggers one more resolution attempt and a critical report recording
     * whether that retry worked; if it still fails, the storage volume is used so callers never
     * get null from here.
     */
    public StorageVolume2 getBaseLocation() {
        if (this.baseLocation == null) {
            resolveBaseLocation();
            ReportBuilder report = Reporter.create();
            report.critical("BASE LOCATION UNIT NULL 2");
            report.setData("loc:" + getStorageVolume() + ",path:" + getPath() + ",constructor:" + this.constructorTag + ",retry:" + (this.baseLocation != null));
            report.send();
            if (this.baseLocation == null) {
                this.baseLocation = getStorageVolume();
            }
        }
        return this.baseLocation;
    }

    /**
     * Images get pixel dimensions and video or audio get a duration, but only for files;
     * directories in those locations get an empty string, and every other location uses the
     * default text.
     */
    public String getDetailText() {
        StorageLocation loc = getLocation();
        if (loc == StorageLocation.IMAGE) {
            if (!isDirectory()) {
                return readImageDimensions();
            }
            return "";
        } else if (loc != StorageLocation.VIDEO && loc != StorageLocation.AUDIO) {
            return getDefaultDetailText();
        } else if (!isDirectory()) {
            return readVideoDuration();
        } else {
            return "";
        }
    }

    public File getFile() {
        return this.file;
    }

    /** True when the entry has to be reached as a document (SAF) rather than as a file. */
    public boolean isSafRequired() {
        return DocumentFileSystem.isSafBacked(this);
    }

    public Visibility getVisibility() {
        return this.visibility;
    }

    /**
     * Only the literal "/" counts, which the constructors produce only for the filesystem root
     * since path holds an absolute path.
     */
    public boolean isRoot() {
        return this.path != null && this.path.equals("/");
    }

    /**
     * Reads only the image header; for a 1920 by 1080 image the cached text is "1920 x 1080".
     */
    public String readImageDimensions() {
        if (this.dimensions == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getAbsolutePath(), options);
            // Negative bounds mean the file could not be decoded, and caching the empty string
            // stops repeated decode attempts.
            if (options.outWidth < 0 || options.outHeight < 0) {
                this.dimensions = "";
            } else {
                this.dimensions = options.outWidth + " x " + options.outHeight;
            }
        }
        return this.dimensions;
    }

    /**
     * Formats the metadata value as a track time; a missing value, an unparsable number or a
     * failed setDataSource all cache an empty string.
     */
    public String readVideoDuration() {
        if (this.duration == null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getAbsolutePath());
                if (retriever.extractMetadata(9) == null) {
                    this.duration = "";
                } else {
                    this.duration = AndroidUtils.formatTrackTime(Long.parseLong(retriever.extractMetadata(9)));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                this.duration = "";
            } finally {
                if (retriever != null) {
                    try {
                        // Release runs in finally so the native retriever is freed on every path;
                        // errors while releasing are ignored because the result is already
                        // decided.
                        retriever.release();
                    } catch (RuntimeException | IOException e2) {
                    }
                }
            }
        }
        return this.duration;
    }

    /**
     * Computed once from the storage volume and the absolute path, then cached.
     */
    public String getDisplayPath() {
        if (this.displayPath == null) {
            this.displayPath = PathUtils.toRelativePath(getStorageVolume(), getAbsolutePath(), isDirectory());
        }
        return this.displayPath;
    }

    private Uri rootUri;

    /**
     * Only queried on SDK 21 and later; on older versions it returns null unless a root uri was
     * copied in by a constructor. An empty stored root uri string is an error rather than a null
     * result.
     */
    public Uri getRootUri() throws ParseException2 {
        if (this.rootUri == null && SdkVersions.isSdkAtLeast21()) {
            String rootUriStr = SafUtils.getRootUriString(getContext(), getBaseLocation());
            if (TextUtils.isEmpty(rootUriStr)) {
                throw new ParseException2("RootUri is empty");
            }
            this.rootUri = Uri.parse(rootUriStr);
        }
        return this.rootUri;
    }

    public String readVideoDimensions() {
        if (this.dimensions == null) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getAbsolutePath());
                // The presence of one metadata key is checked before two others are parsed as
                // integers; a NumberFormatException from that parsing is caught below and caches
                // an empty string.
                if (retriever.extractMetadata(17) == null) {
                    this.dimensions = "";
                } else {
                    this.dimensions = Integer.parseInt(retriever.extractMetadata(18)) + " x " + Integer.parseInt(retriever.extractMetadata(19));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                this.dimensions = "";
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (RuntimeException | IOException e2) {
                    }
                }
            }
        }
        return this.dimensions;
    }

    /**
     * Outside main storage, a file counts as broken when File reports zero length but the cached
     * size, which may come from document info, is non-zero.
     */
    public boolean isBrokenFile() {
        if (getLocation() == StorageLocation.MAINSTORAGE) {
            return false;
        }
        if (this.size == null) {
            getSize();
        }
        if (this.file.length() == 0 && this.size.longValue() != 0) {
            return true;
        }
        return false;
    }

    public boolean hasHiddenChildren() {
        return this.hasHiddenChild;
    }

    public boolean isPresent() {
        // A directory counts as present once its child count is no longer -1; a file counts as
        // present once its size has been cached.
        return isDirectory() ? getItemCount() != -1 : this.size != null;
    }

    public boolean isSdcardStorage() {
        return getBaseLocation().getType() == StorageLocation.SDCARD;
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String getPath() {
        return this.path;
    }

    /**
     * Counts only while the item count is -1, so each entry is counted once; a failure stores -2,
     * which is not -1 and therefore not retried. With includeHidden false, children ".a" and "b"
     * give a count of 1 and set hasHiddenChild.
     */
    public void countChildren(final boolean includeHidden) {
        if (getItemCount() == -1) {
            try {
                String[] children = this.file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if (name == null) {
                            return true;
                        }
                        boolean hidden = name.startsWith(".");
                        if (hidden) {
                            FileEntry.this.hasHiddenChild = true;
                        }
                        if (includeHidden) {
                            // When hidden names are included, recycle-bin entries are still left
                            // out of the count.
                            if (RecycleBinProvider.hasRecycleBinPrefix(name)) {
                                return false;
                            }
                        } else if (hidden) {
                            return false;
                        }
                        return true;
                    }
                });
                // A null list means File could not read the directory, so SAF-backed or cached
                // SYSTEM paths are counted another way.
                if (children == null) {
                    if (getLocation() == StorageLocation.SYSTEM && LocalManager.getInstance().getCachedFlag()) {
                        int res = SystemFallback.countViaSystem(getAbsolutePath(), includeHidden);
                        if (res < 0) {
                            setItemCount(-2);
                        } else {
                            setItemCount(res);
                        }
                    } else if (DocumentFileSystem.isSafBacked(this)) {
                        try {
                            List<FileItem> list = SafUtils.listDocuments(this.fs, this);
                            if (list != null) {
                                setItemCount(list.size());
                            } else {
                                setItemCount(-2);
                            }
                        } catch (FileException e) {
                            setItemCount(-2);
                        }
                    } else {
                        setItemCount(-2);
                    }
                } else {
                    setItemCount(children.length);
                }
            } catch (OutOfMemoryError e2) {
                setItemCount(-2);
            }
        }
    }

    /**
     * Any state other than VISIBLE also marks the cached hidden flag, so isHidden will not ask
     * File afterwards.
     */
    public void setVisibility(Visibility v) {
        this.hidden = Boolean.valueOf(v != Visibility.VISIBLE);
        this.visibility = v;
    }

    /**
     * Replaces size, readable, writable, directory and modified together from the document's info,
     * with readable meaning the document has a mime type. Returns false when no info is found.
     */
    private boolean loadDocumentInfo() throws FileException {
        DocumentInfo docInfo = SafUtils.getDocumentInfo(getContext(), this);
        if (docInfo != null) {
            this.size = Long.valueOf(docInfo.size);
            this.readable = Boolean.valueOf(docInfo.hasMimeType());
            this.writable = Boolean.valueOf(docInfo.canWrite());
            this.directory = Boolean.valueOf(docInfo.isDirectory());
            this.modified = Long.valueOf(docInfo.lastModified);
            return true;
        }
        // With no document found, size and permissions are reset to zero and false, while
        // directory and modified keep their earlier values.
        this.size = 0L;
        this.readable = false;
        this.writable = false;
        return false;
    }

    private boolean checkExistence() {
        Boolean safSuccess = null;
        // The filesystem root is treated as always existing, with no SAF or File check.
        if (isRoot()) {
            return true;
        }
        // non-zero when the stored root uri may have to be cleared
        int status = 0;
        // For SAF-backed entries, safSuccess ends up true or false when document info was read,
        // and null when the outcome must come from File instead.
        if (DocumentFileSystem.isSafBacked(this)) {
            try {
                safSuccess = loadDocumentInfo();
            } catch (DecodeException e) {
                safSuccess = null;
                status = 1;
            } catch (ParseException2 e2) {
                safSuccess = null;
            } catch (UnsupportedFileException e3) {
                safSuccess = null;
                // Below API 23 an unsupported document always marks the root uri for clearing. On
                // later versions this happens only when the volume id is neither a short FAT id
                // nor a valid UUID.
                if (Build.VERSION.SDK_INT < 23) {
                    status = 1;
                } else {
                    String spath = getStorageVolume().getPath();
                    if (spath != null) {
                        String volumeId = StorageVolumes.getVolumeId(getContext(), spath);
                        if (!StorageUtils.isShortFatUuid(volumeId) && !StorageUtils.isValidUuid(volumeId)) {
                            ReportBuilder report = Reporter.create();
                            report.setOnce();
                            report.error("CLEAR ROOT URI OVER 23");
                            report.setData("location:" + getStorageVolume().getType().getCode() + "path:" + spath + ",exist:" + this.file.exists());
                            report.send();
                            status = 1;
                        }
                    }
                }
            } catch (StorageException e4) {
                // Reported only; safSuccess stays null, so File decides existence.
                ReportBuilder report2 = Reporter.create();
                report2.setOnce();
                report2.error("SDCARD FILE NOT EXIST");
                report2.setThrowable(e4);
                report2.setData("exist:" + this.file.exists());
                report2.send();
            } catch (SecurityFileException e5) {
                // A security failure is retried once; if the retry also fails, File decides.
                try {
                    safSuccess = loadDocumentInfo();
                    ReportBuilder report3 = Reporter.create();
                    report3.setOnce();
                    report3.error("SDCARD EXIST RETRY SUCCESS");
                    report3.setData("exist:" + this.file.exists());
                    report3.send();
                } catch (Exception e6) {
                    ReportBuilder report4 = Reporter.create();
                    report4.setOnce();
                    report4.error("SDCARD EXIST RETRY ERROR");
                    report4.setThrowable(e6);
                    report4.setData("exist:" + this.file.exists());
                    report4.send();
                    safSuccess = null;
                }
            } catch (Exception e7) {
                // The report data includes the location and base key only when those are non-null.
                e7.printStackTrace();
                safSuccess = null;
                String spath2 = getStorageVolume().getPath();
                String str = "exist:" + this.file.exists() + ",root:" + spath2;
                if (getLocation() != null) {
                    str = str + ",loc:" + getLocation().toString();
                }
                if (getBaseLocation() != null) {
                    str = str + ",base:" + getBaseLocation().getKey();
                }
                ReportBuilder report5 = Reporter.create();
                report5.setOnce();
                report5.error("SDCARD EXISTS UNKNOWN");
                report5.setThrowable(e7);
                report5.setData(str);
                report5.send();
            }
        } else {
            status = 0;
            safSuccess = null;
        }
        boolean result = this.file.exists();
        if (safSuccess == null) {
            // Clearing happens only if File shows the volume root exists and is non-empty, so the
            // stored root uri is dropped only when the root is readable directly.
            if (result && status != 0 && PathUtils.isRoot(this)) {
                String[] list = this.file.list();
                if (list != null && list.length > 0) {
                    SafUtils.clearRootUri(getContext(), getBaseLocation());
                    ReportBuilder report6 = Reporter.create();
                    report6.setOnce();
                    report6.error("CLEARING ROOT URI");
                    report6.setData(this.file.getAbsolutePath() + "," + getBaseLocation().toString());
                    report6.send();
                }
            }
            // A path missing to File in a SYSTEM location with the cached flag set is checked
            // through SystemFallback.
            return (!result && getLocation() == StorageLocation.SYSTEM && LocalManager.getInstance().getCachedFlag()) ? SystemFallback.existsViaSystem(getAbsolutePath()) : result;
        } else if (!safSuccess.booleanValue() && result && PathUtils.isRoot(this)) {
            if (this.file.isDirectory()) {
                String msg;
                try {
                    msg = SafUtils.getTreeUri(this).toString().contains(this.file.getName()) ? "URI HAS NAME" : "URI DO NOT HAVE NAME";
                } catch (FileException e8) {
                    msg = "EX:" + e8.getMessage();
                }
                String[] list2 = this.file.list();
                if (list2 == null || list2.length <= 0) {
                    ReportBuilder report7 = Reporter.create();
                    report7.setOnce();
                    report7.error("SDCARD COULD NOT ACCESS ROOT");
                    report7.setData(msg + ",not null:" + (list2 == null ? false : true));
                    report7.send();
                } else {
                    SafUtils.clearRootUri(getContext(), getBaseLocation());
                    ReportBuilder report8 = Reporter.create();
                    report8.setOnce();
                    report8.error("SDCARD HAS CHANGED. CLEARING ROOT URI");
                    report8.setData(msg);
                    report8.send();
                }
            } else {
                ReportBuilder report9 = Reporter.create();
                report9.setOnce();
                report9.error("SDCARD NOT DIRECTORY?!");
                report9.setData(this.file.getAbsolutePath());
                report9.send();
            }
            return true;
        } else {
            return safSuccess;
        }
    }

    /**
     * A path that is not normalized falls back to the storage volume after a report. Otherwise
     * LocalManager looks up the volume containing the absolute path.
     */
    private void resolveBaseLocation() {
        if (!PathUtils.isNormalized(this.path)) {
            ReportBuilder report = Reporter.create();
            report.critical("GLFLFI 2:");
            report.setOnce();
            report.withStackTrace();
            report.setData("location:" + getLocation() + ",path:" + this.path + ",name:" + this.file.getName() + "," + this.file.getAbsolutePath());
            report.send();
            this.baseLocation = getStorageVolume();
            return;
        }
        StorageVolume2 mountPoint = LocalManager.getInstance().getLocationForPath(this.file.getAbsolutePath());
        this.baseLocation = mountPoint;
    }

    private void resolveMimeType() {
        this.mimeType = FileUtils.resolveMime(this, "application/octet-stream");
    }

    /**
     * Takes every attribute up front, so later queries read the cached values instead of touching
     * File or SAF.
     */
    public FileEntry(DocumentFileSystem fileSystem, File file, StorageVolume2 root, boolean isDirectory, boolean isSymlink, boolean isReadable, boolean isWritable, long size, long lastModificationTime) {
        this(fileSystem, file, root);
        this.directory = Boolean.valueOf(isDirectory);
        this.symlink = Boolean.valueOf(isSymlink);
        this.readable = Boolean.valueOf(isReadable);
        this.writable = Boolean.valueOf(isWritable);
        this.size = Long.valueOf(size);
        this.modified = Long.valueOf(lastModificationTime);
    }

    /**
     * The file must be non-null; the path is always stored as its absolute form. With a null root,
     * the base location is resolved from that path.
     */
    public FileEntry(DocumentFileSystem fileSystem, File file, StorageVolume2 root) {
        super(fileSystem);
        this.visibility = Visibility.VISIBLE;
        this.fs = fileSystem;
        Preconditions.checkNotNull(file);
        this.file = file;
        this.path = file.getAbsolutePath();
        this.baseLocation = root;
        if (root == null) {
            resolveBaseLocation();
        }
        this.constructorTag = "constructor 1";
    }

    public FileEntry(DocumentFileSystem fileSystem, File origFile, File symlinkTargetFile, StorageVolume2 root) {
        this(fileSystem, symlinkTargetFile, root);
        this.originalFile = origFile;
    }

    /**
     * Copies the file, path, root uri, base location and cached attributes of info. Hidden,
     * visibility, mime type, dimensions and duration are not copied and start fresh.
     */
    public FileEntry(DocumentFileSystem fileSystem, FileEntry info) {
        super(fileSystem);
        this.visibility = Visibility.VISIBLE;
        this.fs = fileSystem;
        this.rootUri = info.rootUri;
        this.file = info.file;
        this.path = info.path;
        this.directory = info.directory;
        this.symlink = info.symlink;
        this.readable = info.readable;
        this.writable = info.writable;
        this.size = info.size;
        this.modified = info.modified;
        this.baseLocation = info.baseLocation;
        if (this.baseLocation == null) {
            resolveBaseLocation();
        }
        this.constructorTag = "constructor 2";
    }

    /**
     * Builds an entry from one document cursor row listed under the parent path. It throws
     * FileException when the document's path falls outside the parent, or conflicts with its
     * display name and the id was not rewritten.
     */
    public FileEntry(DocumentFileSystem fileSystem, Uri rootUri, StorageVolume2 root, String parent, Cursor cursor) throws FileException {
        super(fileSystem);
        this.visibility = Visibility.VISIBLE;
        this.fs = fileSystem;
        DocumentInfo doc = new DocumentInfo(cursor);
        boolean badDocId = false;
        String docId = doc.documentId;
        if (docId != null && docId.endsWith("/")) {
            // A trailing slash in the document id is replaced by an underscore, so an id "x/y/"
            // becomes "x/y_"; the id is then marked as rewritten.
            docId = docId.replaceAll(".$", "_");
            badDocId = true;
        }
        String filePath = SafUtils.docIdToPath(root.getPath(), docId);
        // The path decoded from the id must lie under the parent, otherwise a critical report is
        // sent and the row is rejected.
        if (!PathUtils.isSubdirectory(parent, filePath)) {
            ReportBuilder report = Reporter.create();
            report.critical("invalid file local document file path");
            report.setData("parentPath:" + parent + ",docId:" + doc.documentId);
            report.send();
            throw new FileException("path problem");
        }
        String nameFromDocId = PathUtils.getSubPath(parent, filePath).substring(1);
        // A name below the parent that still has a slash is flattened into one child name, so
        // "a/b" becomes "a_b" under the parent. Only flattened names longer than 12 characters are
        // reported.
        if (nameFromDocId.contains("/")) {
            String expected = nameFromDocId.replaceAll("/", "_");
            filePath = PathUtils.joinPath(parent, expected);
            badDocId = true;
            if (expected.length() > 12) {
                ReportBuilder report2 = Reporter.create();
                report2.setOnce();
                report2.critical("LOCAL DOCUMENT FILE NAME FIXED UNUSUAL");
                report2.withStackTrace();
                report2.setData("file:" + parent + "," + doc.displayName + "," + doc.documentId + ",root:" + rootUri);
                report2.send();
            }
        }
        String displayNamePath = null;
        // An empty display name leaves displayNamePath null, which skips the conflict check below.
        if (TextUtils.isEmpty(doc.displayName)) {
            ReportBuilder report3 = Reporter.create();
            report3.setOnce();
            report3.critical("empty local document displayname");
            report3.setData("id:" + doc.documentId + ",root:" + rootUri + ",parent:" + parent);
            report3.send();
        } else if (doc.displayName.contains("/")) {
            displayNamePath = PathUtils.joinPath(parent, doc.displayName.replaceAll("/", "_"));
        } else {
            displayNamePath = PathUtils.joinPath(parent, doc.displayName);
        }
        // A mismatch with the display name is fatal only when the id was not rewritten; after a
        // rewrite the two paths are expected to differ and the mismatch is just logged.
        if (displayNamePath != null && !displayNamePath.equals(filePath) && !"/".equals(filePath)) {
            FileESFileApp.logError("LOCAL DOCUMENT FILE NAME CONFLICT:" + parent + "," + doc.displayName + "," + displayNamePath + "," + filePath);
            if (!badDocId) {
                ReportBuilder report4 = Reporter.create();
                report4.setOnce();
                report4.critical("LOCAL DOCUMENT FILE NAME CONFLICT 1");
                report4.withStackTrace();
                report4.setData("parent:" + parent + "," + doc.displayName + "," + doc.documentId + ",root:" + rootUri);
                report4.send();
                throw new FileException("path conflict");
            }
            AssertUtils.debugLog("DOCUMENT PATH CONFLICT");
        }
        if (filePath == null) {
            ReportBuilder report5 = Reporter.create();
            report5.critical("LOCAL DOCUMENT FILE PATH NULL");
            report5.setData("file:" + parent + "," + doc.displayName + "," + displayNamePath + "," + filePath);
            report5.send();
        }
        this.rootUri = rootUri;
        this.file = new File(filePath);
        this.path = filePath;
        this.directory = Boolean.valueOf(doc.isDirectory());
        // Document rows are never treated as symlinks.
        this.symlink = false;
        this.writable = Boolean.valueOf(doc.canWrite());
        this.readable = Boolean.valueOf(doc.hasMimeType());
        this.modified = Long.valueOf(doc.lastModified);
        this.size = Long.valueOf(doc.size);
        this.baseLocation = root;
        if (root == null) {
            resolveBaseLocation();
        }
        this.constructorTag = "constructor 3";
    }

    @Override
    public boolean isDirectory() {
        if (this.directory == null) {
            if (isRoot()) {
                this.directory = true;
            } else {
                this.directory = this.file.isDirectory();
                // Only when File says neither directory nor existing, in a SYSTEM location with
                // the cached flag set, is SystemFallback asked.
                if (!this.directory && getLocation() == StorageLocation.SYSTEM && !this.file.exists() && LocalManager.getInstance().getCachedFlag()) {
                    this.directory = SystemFallback.isDirectoryViaSystem(getAbsolutePath());
                }
            }
        }
        return this.directory;
    }

    @Override
    public boolean isHidden() {
        if (this.hidden == null) {
            // Asked of File only when setVisibility has not already set the value.
            this.hidden = this.file.isHidden();
        }
        return this.hidden;
    }

    /**
     * When File access denies reading on SAF-backed storage, document info replaces this value
     * along with the other attributes. Without a granted tree yet (ParseException2) the answer is
     * not kept, so a grant made later is seen; other failures are reported.
     */
    @Override
    public boolean canRead() {
        if (this.readable == null) {
            this.readable = this.file.canRead();
            if (!this.readable && DocumentFileSystem.isSafBacked(this)) {
                try {
                    loadDocumentInfo();
                } catch (ParseException2 e) {
                    this.readable = null;
                    return false;
                } catch (Exception e2) {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.error("DOCUMENT FILE CANREAD");
                    report.setThrowable(e2);
                    report.setData(getLocation().getCode());
                    report.send();
                }
            }
        }
        return this.readable;
    }

    @Override
    public boolean canWrite() {
        if (this.writable == null) {
            this.writable = this.file.canWrite();
            // Follows the same pattern as canRead: after a File denial, document info overwrites
            // all cached attributes. If document info fails other than by ParseException2, the
            // false from File stays cached.
            if (!this.writable && DocumentFileSystem.isSafBacked(this)) {
                try {
                    loadDocumentInfo();
                } catch (ParseException2 e) {
                    this.writable = null;
                    return false;
                } catch (Exception e2) {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.error("DOCUMENT FILE CANWRITE");
                    report.setThrowable(e2);
                    report.setData("loc:" + getStorageVolume().toString());
                    report.send();
                }
            }
        }
        return this.writable;
    }

    @Override
    public boolean exists() {
        // Computed once; refreshExistence recomputes the cached value.
        if (this.accessible == null) {
            this.accessible = Boolean.valueOf(checkExistence());
        }
        return this.accessible.booleanValue();
    }

    @Override
    public boolean isSymlink() {
        if (this.symlink == null) {
            try {
                this.symlink = FileUtils.isSymbolicLink(this.file);
            } catch (IOException e) {
                this.symlink = false;
            }
        }
        return this.symlink.booleanValue();
    }

    @Override
    public long getSize() {
        if (this.size == null) {
            if (isDirectory()) {
                // Directories use the File length as is, with no fallback.
                this.size = Long.valueOf(this.file.length());
            } else {
                this.size = Long.valueOf(this.file.length());
                // Only a zero length triggers fallbacks. Document info may also overwrite the
                // other cached attributes, and when it finds nothing it leaves size at zero; its
                // errors are ignored.
                if (this.size.longValue() == 0) {
                    if (SdkVersions.isSdkAtLeast21Gate8() && DocumentFileSystem.isSafBacked(this)) {
                        try {
                            loadDocumentInfo();
                        } catch (Exception e) {
                        }
                    }
                    // If size is still zero, the file is missing to File, and it is in a SYSTEM
                    // location with the cached flag set, SystemFallback supplies the size.
                    if (this.size.longValue() == 0 && getLocation() == StorageLocation.SYSTEM && !getFile().exists() && LocalManager.getInstance().getCachedFlag()) {
                        this.size = Long.valueOf(SystemFallback.getSizeViaSystem(getAbsolutePath()));
                    }
                }
            }
        }
        return this.size.longValue();
    }

    @Override
    public long getLastModified() {
        if (this.modified == null) {
            this.modified = Long.valueOf(this.file.lastModified());
            // A zero time together with a file missing to File triggers the same SystemFallback
            // path as getSize.
            if (this.modified.longValue() == 0 && getLocation() == StorageLocation.SYSTEM && !getFile().exists() && LocalManager.getInstance().getCachedFlag()) {
                this.modified = SystemFallback.lastModifiedViaSystem(getAbsolutePath());
            }
        }
        return this.modified.longValue();
    }

    @Override
    public int getChildCount(boolean showHidden) {
        countChildren(showHidden);
        return getItemCount();
    }

    @Override
    public String getMimeType() {
        if (this.mimeType == null) {
            // Unresolved types fall back to application/octet-stream.
            resolveMimeType();
        }
        return this.mimeType;
    }

    @Override
    public String getAbsolutePath() {
        return this.file.getAbsolutePath();
    }

    @Override
    public String getParentPath() {
        return this.file.getParent();
    }

    /**
     * Unlike exists, this always re-runs the existence check, including its reporting and possible
     * root uri clearing.
     */
    public void refreshExistence() {
        this.accessible = Boolean.valueOf(checkExistence());
    }
}

/*
 * Serves local volumes by wrapping java.io.File in FileEntry items. On removable volumes from API
 * 21, it falls back to SafUtils document calls when java.io cannot read, list or write. Static
 * helpers decide which items are SAF-backed and which volumes still need a document-tree grant.
 * Copy recurses through folders and streams each file through writeFile, and move tries a rename
 * before falling back to copy then delete. Search walks folders depth-first and hands each listing
 * to deliverFiltered. HideTask keeps per-folder ".hidden" lists, and listFiles reads them back as
 * hidden entries.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The local file system: the provider of the main storage, SD card, system, download, camera and
 * USB volumes. Items are local FileEntry objects over java.io.File; files on secondary volumes
 * that the app may only reach through the storage access framework are read through SafUtils.
 * ArchiveStorage, CachedFileSystem, LibraryStorage and RecycleBinProvider build on it.
 */
public class DocumentFileSystem extends ThumbnailSource {

    public DocumentFileSystem() {
    }

    // ---- static checks on local items and volumes

    /** Files on a removable volume, where direct writes are refused. */
    public static boolean isSecondaryStorageFile(FileItem item) {
        // Only FileEntry carries a base volume, so any other item type counts as not secondary, as
        // does an entry without a base.
        if (!(item instanceof FileEntry)) {
            return false;
        }
        StorageVolume2 base = ((FileEntry) item).getBaseLocation();
        return base != null && StorageLocation.isRemovable(base.getType());
    }

    /** Local items that have to be read and written as documents (SAF) rather than as files. */
    public static boolean isSafBacked(FileItem item) {
        // Before API 21 there is no document-tree access, so files on removable volumes are
        // handled as plain files there.
        return SdkVersions.isSdkAtLeast21() && isSecondaryStorageFile(item);
    }

    public static boolean isSameEntry(FileItem first, FileItem second) {
        return PathUtils.isSameFilePath(first.getAbsolutePath(), second.getAbsolutePath());
    }

    public static boolean isSameDocumentTree(FileItem first, FileItem second) {
        StorageVolume2 v1 = first.getStorageVolume();
        StorageVolume2 v2 = second.getStorageVolume();
        // Two items without a volume count as different trees, since a null first volume returns
        // false.
        return v1 != null && v1.equals(v2);
    }

    /** A volume that is mounted and readable but still needs the document-tree grant (UsbVolumeFragment asks for it). */
    public static boolean isValidVolume(Context context, StorageVolume2 volume) {
        // True only when the root is a readable directory and needsSdcardAccess still reports a
        // missing grant; a volume that is already writable or granted returns false.
        String path = volume.getPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File root = new File(path);
        return root.isDirectory() && root.canRead() && needsSdcardAccess(context, volume);
    }

    /** The SD card has to be granted through SAF before the app can write to it. */
    public static boolean needsSdcardAccess(Context context, StorageVolume2 volume) {
        // Below API 21, or for a volume without a path, there is nothing to grant.
        if (!SdkVersions.isSdkAtLeast21() || TextUtils.isEmpty(volume.getPath())) {
            return false;
        }
        // Access is needed only when java.io cannot write the root and SafUtils reports no
        // accessible tree for the volume.
        return !new File(volume.getPath()).canWrite() && !SafUtils.isRootAccessible(context, volume);
    }

    public static boolean needsFilePermission(Context context, FileItem item) {
        if (!isSafBacked(item)) {
            return false;
        }
        // isSafBacked is true only for FileEntry items, so this cast cannot fail.
        StorageVolume2 base = ((FileEntry) item).getBaseLocation();
        return base != null && !SafUtils.isRootAccessible(context, base);
    }

    /** The first volume among the items' volumes that still needs access, or null. */
    public static StorageVolume2 findRestrictedFolder(Context context, List<FileItem> items) {
        // Returns on the first item that needs a grant, so a caller asks for one volume at a time;
        // an empty list gives null.
        for (FileItem item : items) {
            if (needsFilePermission(context, item)) {
                return ((FileEntry) item).getBaseLocation();
            }
        }
        return null;
    }

    // ---- items

    /**
     * The item for a path. Paths below this provider's volume belong to it; for other paths the
     * volume is looked up.
     */
    public FileItem createFile(String path) {
        StorageVolume2 root = getRoot();
        // An item gets this provider's volume as its base only when the path is normalized and
        // equals or lies below the root of a local-storage volume. With root /storage/X, the path
        // /storage/X/a qualifies, while /storage/Y/a gets a null base.
        boolean onRoot = root != null && root.getPath() != null
                && StorageLocation.isLocalStorage(root.getType()) && PathUtils.isNormalized(path)
                && (path.equals(root.getPath()) || PathUtils.isSubdirectory(root.getPath(), path));
        return new FileEntry(this, new File(path), onRoot ? root : null);
    }

    @Override
    public FileItem getFileInfo(String path) {
        return createFile(path);
    }

    /** The item for a path on a known volume. */
    public FileItem getFileInfo(String path, StorageVolume2 volume) {
        return new FileEntry(this, new File(path), volume);
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        File dir = directory.toFile();
        File[] files = dir.listFiles();
        // File.listFiles returns null for a missing or unreadable folder. SAF-backed entries are
        // then listed as documents; otherwise a missing folder and an unreadable one get different
        // messages.
        if (files == null) {
            if (directory instanceof FileEntry && isSafBacked(directory)) {
                return SafUtils.listDocuments(this, (FileEntry) directory);
            }
            if (!dir.exists()) {
                throw new FileException("not found: " + dir.getAbsolutePath());
            }
            throw new FileException("cannot list " + dir.getAbsolutePath());
        }
        // Children inherit the directory's base volume, so their SAF checks still see the
        // removable volume.
        StorageVolume2 base = directory instanceof FileEntry ? ((FileEntry) directory).getBaseLocation() : null;
        List<FileItem> list = new ArrayList<>(files.length);
        // The ".hidden" file is checked once per folder, and names are looked up in it only when
        // it exists.
        boolean dotHidden = new File(dir, ".hidden").exists();
        for (File file : files) {
            FileEntry entry = new FileEntry(this, file, base);
            // a name in the folder's ".hidden" (see HideTask) lists as hidden, like a dot name
            if (dotHidden && HiddenAwareFile.isListedInDotHidden(file)) {
                entry.setVisibility(FileEntry.Visibility.HIDDEN_DOTHIDDEN);
            }
            list.add(entry);
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        File local = file.toFile();
        // SAF is used only when java.io cannot read the file; otherwise a FileInputStream is
        // skipped forward to offset.
        if (!local.canRead() && isSafBacked(file)) {
            return SafUtils.openDocumentStream(getContext(), file, offset);
        }
        try {
            InputStream in = new FileInputStream(local);
            if (offset > 0) {
                long skipped = 0;
                // skip may move less than asked, so it loops; a zero or negative result, such as
                // at end of file, stops the loop wherever skipping stopped.
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            }
            return in;
        } catch (IOException e) {
            throw new FileException(e);
        }
    }

    /** Opens the file of a path, or null when it cannot be read. */
    public InputStream openStream(String path) {
        try {
            // A missing or unreadable file gives null instead of an exception, because
            // FileNotFoundException is an IOException.
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Local thumbnails are made by the image loader from the file itself. */
    @Override
    public InputStream openStream(String scheme, String path) {
        // The scheme is not used; the path's extension and a mime type derived from the path are
        // passed to openStreamForMime, which opens the path itself here, so an override can pick a
        // stream by type.
        return openStreamForMime(path, PathUtils.getExtension(path), FileUtils.mimeFromPath(path));
    }

    /** Opens the file of a path for a thumbnail of the given type. */
    public InputStream openStreamForMime(String path, String extension, String mimeType) {
        return openStream(path);
    }

    /** 0 when a thumbnail source for the path exists, -1 otherwise. */
    public int getFileStatus(String scheme, String path) {
        return getStatusForMime(scheme, path, FileUtils.mimeFromPath(path));
    }

    public int getStatusForMime(String scheme, String path, String mimeType) {
        // Readability alone decides: 0 for a readable path, -1 otherwise; scheme and mime type are
        // not used here.
        return new File(path).canRead() ? 0 : -1;
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        File file = target.toFile();
        // Refuses an existing target unless overwrite is set. Missing parent folders are then
        // created, and a failed mkdirs only shows up when the output is opened.
        if (file.exists() && !overwrite) {
            throw new FileException("exists: " + file.getAbsolutePath());
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = input.open();
            // a granted volume's folder that java.io may not write takes the file as a document
            out = isSafBacked(target) && parent != null && !parent.canWrite()
                    ? SafUtils.createLocalOutputStream((FileEntry) target) : new FileOutputStream(file);
            // out is closed and set to null inside the try so that a close failure becomes a
            // FileException, while the finally block only closes what is still open after an
            // error.
            StreamUtils.copyWithProgress(in, out, size, cancellable, progress);
            out.close();
            out = null;
            // Set only after the stream is closed, because writing the content updates the
            // modification time.
            if (lastModified != null) {
                file.setLastModified(lastModified);
            }
        } catch (IOException e) {
            throw new FileException(e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        if (target instanceof FileEntry) {
            ((FileEntry) target).refreshExistence();
        }
    }

    public void setLastModified(FileEntry entry, Long time) {
        // A null time leaves the file's time unchanged.
        if (time != null) {
            entry.toFile().setLastModified(time);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // Folders are copied by creating the target and recursing into each child, with
        // cancellation checked between children; a cancelled copy returns quietly and leaves part
        // of the tree copied.
        if (source.isDirectory()) {
            if (!createFolder(target)) {
                throw new FileException("cannot create " + target.getPath());
            }
            for (FileItem child : listFiles(source)) {
                if (cancellable != null && cancellable.isCancelled()) {
                    return;
                }
                // Each child's target is the target folder path joined with the child's name,
                // resolved through this provider's getFileInfo.
                copyFile(child, getFileInfo(PathUtils.joinPath(target.getPath(), child.getName())), cancellable, progress);
            }
            return;
        }
        final FileItem from = source;
        // Files stream through writeFile with overwrite forced to true and the source's type, size
        // and time. The source can be reopened at any position, so it is marked seekable.
        writeFile(target, new StreamSource() {
            @Override
            public InputStream open(long position) throws FileException {
                return openInputStreamAt(from, position);
            }

            @Override
            public boolean isSeekable() {
                return true;
            }
        }, source.getMimeType(), source.getSize(), source.getLastModified(), true, cancellable, progress);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        File from = source.toFile();
        File to = target.toFile();
        // A rename is tried first; when it fails, for example across volumes or where java.io may
        // not write, one of the fallbacks below runs.
        if (!from.renameTo(to)) {
            // Only a rename within one parent folder goes through SafUtils; every other failed
            // rename falls back to copy then delete.
            if (isSafBacked(source) && !from.getParentFile().canWrite() && from.getParent().equals(to.getParent())) {
                // a granted volume's folder that java.io may not write renames the document
                SafUtils.moveBetweenVolumes(getContext(), source, target, cancellable, progress);
                return;
            }
            copyFile(source, target, cancellable, progress);
            // The source is deleted only when the copy was not cancelled, so a cancelled move
            // leaves the source whole and a partial target.
            if (cancellable == null || !cancellable.isCancelled()) {
                deleteRecursively(source);
            }
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        File local = file.toFile();
        // java.io delete is tried first, and SAF only when that fails on a SAF-backed item whose
        // parent java.io cannot write. Otherwise a failed delete that leaves the file in place
        // throws, while a file that is already gone passes silently.
        if (!local.delete() && isSafBacked(file) && local.getParentFile() != null && !local.getParentFile().canWrite()) {
            // a granted volume's folder that java.io may not write drops the document
            SafUtils.deleteDocument(this, file);
        } else if (local.exists()) {
            throw new FileException("cannot delete " + local.getAbsolutePath());
        }
    }

    @Override
    public boolean createFolder(FileItem folder) {
        File dir = folder.toFile();
        // Succeeds when the folder already exists, when mkdirs makes it, or, for SAF-backed items,
        // when SafUtils creates it; short-circuiting leaves SAF as the last attempt.
        boolean made = dir.isDirectory() || dir.mkdirs()
                || (isSafBacked(folder) && SafUtils.createLocalDirectory((FileEntry) folder));
        if (folder instanceof FileEntry) {
            ((FileEntry) folder).refreshExistence();
        }
        return made;
    }

    @Override
    public boolean canCreate(FileItem file) {
        try {
            // createNewFile returns false both for an existing file and for a refused create, and
            // an IOException also gives false.
            boolean made = file.toFile().createNewFile();
            if (file instanceof FileEntry) {
                ((FileEntry) file).refreshExistence();
            }
            return made;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean canMove(FileItem target) {
        return true;
    }

    @Override
    public boolean isSymlinkSupported() {
        return true;
    }

    @Override
    public int compareNames(String first, String second) {
        // Local names compare case-sensitively.
        return first.compareTo(second);
    }

    @Override
    public String getThumbnailPath(FileItem file) {
        FileCategory2 category = file.getCategory();
        // Locally, audio and APK files get thumbnail URIs too, besides images and videos.
        if (category == FileCategory2.IMAGE || category == FileCategory2.VIDEO
                || category == FileCategory2.AUDIO || category == FileCategory2.APK) {
            return FileUtils.buildUri(file);
        }
        return null;
    }

    public String getDisplayPath(FileItem item) {
        return item.getDisplayPath();
    }

    public String getMimeType(FileItem item) {
        return item.getMimeType();
    }

    @Override
    public FileStats getRootItem() throws FileException {
        // Without a root path the stats are null. used is the total minus the free space, while
        // freeBytes holds the usable space, which can be smaller than the free space.
        String path = getRootPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File root = new File(path);
        long total = root.getTotalSpace();
        FileStats stats = new FileStats(total, total - root.getFreeSpace());
        stats.freeBytes = root.getUsableSpace();
        return stats;
    }

    /**
     * Walks the folders below folder depth-first and hands each folder's listing to
     * deliverFiltered; the last folder is marked as the final batch.
     */
    @Override
    void scanDirectory(FileItem folder, String query, boolean showHidden, SearchCallback callback,
                       Cancellable cancellable) throws FileException {
        // pending works as a stack, so folders are walked depth-first, with the most recently
        // found folder visited first.
        ArrayList<FileItem> pending = new ArrayList<>();
        pending.add(folder);
        while (!pending.isEmpty()) {
            if (cancellable != null && cancellable.isCancelled()) {
                return;
            }
            FileItem dir = pending.remove(pending.size() - 1);
            List<FileItem> children;
            try {
                children = listFiles(dir);
            } catch (FileException e) {
                // An unlistable folder is skipped, unless it is the last one; an empty listing is
                // then still delivered so that the callback gets a final batch.
                if (!pending.isEmpty()) {
                    continue;
                }
                children = new ArrayList<>();
            }
            for (FileItem child : children) {
                // Hidden folders are descended into only when showHidden is set.
                if (child.isDirectory() && (showHidden || !child.isHidden())) {
                    pending.add(child);
                }
            }
            // last is true exactly when no folder is left to walk; a cancelled walk returns
            // without delivering a final batch.
            deliverFiltered(dir, children, pending.isEmpty(), query, showHidden, callback);
        }
    }

    /** Passes the items of one listing that match the query on to the search callback. */
    protected void deliverFiltered(FileItem dirPath, List<FileItem> fileList, boolean last, String query,
                                   boolean includeHidden, SearchCallback listener) {
        // A null result from filterEntries sends nothing for this folder, even when last is set.
        List<FileItem> results = FileUtils.filterEntries(fileList, query, includeHidden, true);
        if (results != null) {
            listener.onItemsFound(results, last);
        }
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    /**
     * Close errors are ignored here; writeFile calls this from its finally block.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- hiding folders through the parent's ".hidden" list

    public interface HideCallback {
        /**
         * Called when the ".hidden" file could not be read or written.
         */
        void onFailed();

        /**
         * hidden is the requested state: true after hiding and false after unhiding.
         */
        void onFinished(boolean hidden);
    }

    /**
     * Hides a folder by listing its name in the ".hidden" file of its parent, or unhides it by
     * removing the name again.
     */
    public static class HideTask extends PriorityAsyncTask<Void, Void, Boolean> {
        private final DocumentFileSystem fileSystem;
        private final FileItem item;
        private final boolean hide;
        private final HideCallback callback;

        public HideTask(DocumentFileSystem fileSystem, FileItem item, boolean hide, HideCallback callback) {
            super(Priority.HIGHER);
            this.fileSystem = fileSystem;
            this.item = item;
            this.hide = hide;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The list lives in the item's parent folder, one name per line.
            File dotHidden = new File(item.getParentPath(), ".hidden");
            String name = item.getName();
            try {
                List<String> names = new ArrayList<>();
                if (dotHidden.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(dotHidden));
                    try {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Every line that equals the name after trimming is dropped, so
                            // repeated hides never duplicate it and an unhide removes all copies;
                            // other lines are kept as written.
                            if (!line.trim().equals(name)) {
                                names.add(line);
                            }
                        }
                    } finally {
                        reader.close();
                    }
                }
                // Hiding appends the name once at the end. Unhiding writes the list back without
                // it, so a folder without a list still ends up with an empty ".hidden" file.
                if (hide) {
                    names.add(name);
                }
                // Rewrites the whole file, since false means truncate rather than append.
                FileWriter writer = new FileWriter(dotHidden, false);
                try {
                    for (String line : names) {
                        writer.write(line);
                        writer.write('\n');
                    }
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                return false;
            }
            // The entry's visibility and the parent's cached listing change only after the write
            // succeeded, so the next listing rereads the new ".hidden".
            if (item instanceof FileEntry) {
                ((FileEntry) item).setVisibility(hide ? FileEntry.Visibility.HIDDEN_DOTHIDDEN : FileEntry.Visibility.VISIBLE);
            }
            FileListCache.getInstance().invalidateCachedListByPath(fileSystem.getRoot(), item.getParentPath());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Without a callback the result is dropped; a null or false result reports failure.
            if (callback == null) {
                return;
            }
            if (result != null && result) {
                callback.onFinished(hide);
            } else {
                callback.onFailed();
            }
        }
    }
}

package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A reference-counted handle on one provider (file system) for one volume. FileSessionFactory
 * hands out one session per volume; users acquire it while they work with it and release it
 * afterwards. Every browsing and file job goes through here to the provider.
 */
public class FileSession {
    private final ThumbnailSource fileSystem;
    private final StorageVolume2 volume;
    private int retainCount;

    FileSession(ThumbnailSource fileSystem, StorageVolume2 volume) {
        this.fileSystem = fileSystem;
        this.volume = volume;
    }

    // ---- reference count

    public synchronized void acquire() {
        retainCount++;
    }

    public synchronized void release() {
        if (retainCount > 0) {
            retainCount--;
        }
        if (retainCount == 0) {
            fileSystem.release();
        }
    }

    public synchronized int getRetainCount() {
        return retainCount;
    }

    // ---- context

    public ThumbnailSource getFileSystem() {
        return fileSystem;
    }

    public StorageVolume2 getVolume() {
        return volume;
    }

    public StorageLocation getLocation() {
        return volume.getType();
    }

    public int getLocationKey() {
        return volume.getIndex();
    }

    public String getRootPath() {
        return fileSystem.getRootPath();
    }

    public Context getContext() {
        return fileSystem.getContext();
    }

    public String describe() {
        return volume.toString() + " retain:" + getRetainCount();
    }

    // ---- connection

    public boolean isConnected() {
        return fileSystem.isConnected();
    }

    public void disconnect() {
        fileSystem.disconnect();
    }

    /** Lets the provider connect, log in or ask for access, with the fragment as the UI. */
    public void connect(Activity activity, Fragment fragment, ItemSource.Listener listener) {
        fileSystem.connect(activity, fragment, listener);
    }

    /** Makes the provider ready without UI (saved credentials or grants). */
    public void prepare(ItemSource.Listener listener) {
        fileSystem.connect(null, null, listener);
    }

    /**
     * Cloud providers delete a folder with its content in one call, so a delete or move handles
     * the chosen items one by one instead of walking their trees file by file.
     */
    public boolean usesItemList() {
        return StorageLocation.isCloud(getLocation());
    }

    /** Remote providers are served by the local server while a browser shows them. */
    public boolean needsServer() {
        return StorageLocation.isNetwork(getLocation());
    }

    // ---- items

    public FileItem getItem(String path) throws FileException {
        return fileSystem.getFileInfo(path);
    }

    public List<FileItem> listFiles(FileItem directory) throws FileException {
        return fileSystem.listFiles(directory);
    }

    public FileStats getStats() throws FileException {
        return fileSystem.getRootItem();
    }

    public boolean supportsStorageSpace() {
        return true;
    }

    public boolean supportsDetails() {
        return true;
    }

    public boolean isCached(FileItem folder) {
        return FileListCache.getInstance().hasCachedList(folder);
    }

    /** A folder needs loading when its child count is not known yet. */
    public boolean needsLoading(FileItem folder) {
        return folder.getItemCount() == -1;
    }

    /** Reads a folder's details (its child count) from the provider. */
    public void loadDetails(FileItem folder) throws FileException {
        if (!folder.isDirectory()) {
            return;
        }
        List<FileItem> children = fileSystem.listFiles(folder);
        folder.setItemCount(children == null ? -2 : children.size());
    }

    /** Takes a folder's details from the list cache, if it holds its children. */
    public void loadCachedDetails(FileItem folder) {
        List<FileItem> children = FileListCache.getInstance().getCachedList(folder);
        if (children != null) {
            folder.setItemCount(children.size());
        }
    }

    /** Forgets what is cached about the item (and below it when recursive). */
    public void refresh(FileItem item, boolean recursive) {
        if (recursive) {
            FileListCache.getInstance().invalidateSubtree(item);
        } else {
            FileListCache.getInstance().invalidateCachedList(item);
        }
        item.setItemCount(-1);
    }

    /** Forgets every cached listing. */
    public void invalidate() {
        FileListCache.getInstance().clearLists();
        fileSystem.clearFailures();
    }

    public boolean canWrite(FileItem item) {
        return fileSystem.canWrite(item);
    }

    public boolean isMovable(FileItem target) {
        return fileSystem.canMove(target);
    }

    public boolean isDocumentBacked(FileItem item) {
        return item instanceof FolderItem
                || (item instanceof FileEntry && DocumentFileSystem.isSafBacked((FileEntry) item));
    }

    public String toUri(FileItem item) {
        return fileSystem.getThumbnailPath(item);
    }

    public void search(FileItem folder, String query, boolean showHidden, SearchCallback callback,
                       Cancellable cancellable) throws FileException {
        fileSystem.scanDirectory(folder, query, showHidden, callback, cancellable);
    }

    // ---- changes

    /** Makes the folder item; an existing folder counts as made. */
    public boolean createDirectory(FileItem folder, boolean ignoreExisting) {
        if (folder.exists()) {
            return folder.isDirectory();
        }
        boolean made = fileSystem.createFolder(folder);
        if (made) {
            FileListCache.getInstance().invalidateCachedListByPath(volume, folder.getParentPath());
        }
        return made;
    }

    public boolean createFile(FileItem file) {
        boolean made = fileSystem.canCreate(file);
        if (made) {
            FileListCache.getInstance().invalidateCachedListByPath(volume, file.getParentPath());
        }
        return made;
    }

    /**
     * The item itself when its name is free, otherwise the first free "name (n).ext" beside it.
     */
    public FileItem getUniqueFile(FileItem item, boolean isDirectory) throws FileException {
        if (!item.exists()) {
            return item;
        }
        String parent = item.getParentPath();
        String name = item.getName();
        String base = isDirectory ? name : PathUtils.getPathWithoutExtension(name);
        String extension = isDirectory ? "" : PathUtils.getExtension(name);
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + (extension.isEmpty() ? "" : "." + extension);
            FileItem next = getItem(PathUtils.joinPath(parent, candidate));
            if (!next.exists()) {
                return next;
            }
        }
    }

    /** Deletes a file, or a folder with its content. */
    public void deleteFile(FileItem item) throws FileException {
        if (item.isDirectory()) {
            fileSystem.deleteRecursively(item);
        } else {
            fileSystem.deleteFile(item);
        }
        FileListCache.getInstance().invalidateCachedListByPath(volume, item.getParentPath());
    }

    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        fileSystem.writeFile(target, input, mimeType, size, lastModified, overwrite, cancellable, progress);
        FileListCache.getInstance().invalidateCachedListByPath(volume, target.getParentPath());
    }

    public InputStream openInputStream(FileItem item, long offset) throws FileException {
        return fileSystem.openInputStreamAt(item, offset);
    }

    /**
     * The EXIF orientation of the local image behind a thumbnail URI's scheme and path (see toUri),
     * -1 when there is none. Thumbnails lose the tag; DiskPhotoCache writes it back into them.
     */
    public int getOrientation(String scheme, String path) {
        if (!(fileSystem instanceof DocumentFileSystem) || path == null) {
            return -1;
        }
        if (FileTypes.getCategory(PathUtils.getExtensionLower(path)) != FileCategory2.IMAGE) {
            return -1;
        }
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            return -1;
        }
        try {
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            return orientation == ExifInterface.ORIENTATION_UNDEFINED ? -1 : orientation;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Stops a thumbnail load of a thumbnail URI (see toUri) that is still running. */
    public void cancelLoading(String uri) {
        fileSystem.cancelLoading(Uri.parse(uri).getPath());
    }

    /** Opens the thumbnail stream of a thumbnail URI (see toUri). */
    public InputStream openStream(String scheme, String path) {
        return fileSystem.openStream(scheme, path);
    }

    /** Copies or moves source onto target in targetSession. */
    public void copy(FileItem source, FileSession targetSession, FileItem target, boolean move, boolean last,
                     Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        if (targetSession.fileSystem == fileSystem) {
            if (move) {
                fileSystem.moveFile(source, target, cancellable, progress);
            } else {
                fileSystem.copyFile(source, target, cancellable, progress);
            }
        } else {
            final FileItem from = source;
            targetSession.fileSystem.writeFile(target, new StreamSource() {
                @Override
                public InputStream open(long position) throws FileException {
                    return openInputStream(from, position);
                }

                @Override
                public boolean isSeekable() {
                    return true;
                }
            }, source.getMimeType(), source.getSize(), source.getLastModified(), true, cancellable, progress);
            if (move) {
                deleteFile(source);
            }
        }
        FileListCache.getInstance().invalidateCachedListByPath(targetSession.volume, target.getParentPath());
        if (move) {
            FileListCache.getInstance().invalidateCachedListByPath(volume, source.getParentPath());
        }
    }

    public void copy(FileItem source, FileSession targetSession, FileItem target, boolean last,
                     Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        copy(source, targetSession, target, false, last, cancellable, progress);
    }

    public void copy(FileItem source, FileSession targetSession, FileItem target,
                     Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        copy(source, targetSession, target, false, true, cancellable, progress);
    }

    public void move(FileItem source, FileSession targetSession, FileItem target, boolean last,
                     Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        copy(source, targetSession, target, true, last, cancellable, progress);
    }

    public void move(FileItem source, FileSession targetSession, FileItem target,
                     Cancellable cancellable, ProgressCallback progress) throws FileException, BareException {
        copy(source, targetSession, target, true, true, cancellable, progress);
    }

    public void move(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        copy(source, this, target, true, true, cancellable, progress);
    }

    public void rename(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        move(source, target, cancellable, progress);
    }

    /** Copies an item of this session into a local file (the item's cache file, for example). */
    public void download(FileItem item, File target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = openInputStream(item, 0);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(target);
            StreamUtils.copyWithProgress(in, out, item.getSize(), cancellable, progress);
            out.close();
            out = null;
            target.setLastModified(item.getLastModified());
        } catch (IOException e) {
            target.delete();
            throw new FileException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

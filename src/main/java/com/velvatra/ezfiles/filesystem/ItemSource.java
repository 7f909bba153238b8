package com.velvatra.ezfiles.filesystem;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;

/**
 * The contract of a file provider (local volume, SAF tree, SFTP, SMB, WebDAV, cloud, archive...).
 * ThumbnailSource is the base of every provider; a FileSession holds one provider for one volume
 * and forwards the browsing and file jobs to it. Paths are provider paths ("/" is the root).
 */
public interface ItemSource {

    /**
     * The one callback of the providers' asynchronous jobs (connect, login, permission request,
     * loading): onRetain when the job starts, then exactly one onComplete with the outcome and an
     * extra value (a path, a message or an exception).
     */
    interface Listener {
        void onRetain();

        void onComplete(boolean success, Object result);
    }

    /** Visits items of a tree; returning false stops the walk. */
    interface TraversalCallback {
        boolean onItem(FileItem item);
    }

    /**
     * Walks the tree below root (the item of path when root is null, the provider root when both
     * are null) depth-first and hands every item to the callback.
     */
    default void traverseTree(FileItem root, String path, TraversalCallback callback) {
        try {
            FileItem start = root != null ? root : getFileInfo(path != null ? path : "/");
            ArrayDeque<FileItem> pending = new ArrayDeque<>();
            pending.push(start);
            while (!pending.isEmpty()) {
                FileItem item = pending.pop();
                if (!callback.onItem(item)) {
                    return;
                }
                if (item.isDirectory()) {
                    List<FileItem> children = listFiles(item);
                    if (children != null) {
                        for (FileItem child : children) {
                            pending.push(child);
                        }
                    }
                }
            }
        } catch (FileException e) {
            e.printStackTrace();
        }
    }

    /** Builds the item for a provider path; the item may not exist. */
    FileItem getFileInfo(String path) throws FileException;

    /** The children of a directory item, unsorted. */
    List<FileItem> listFiles(FileItem directory) throws FileException;

    InputStream openInputStreamAt(FileItem file, long offset) throws FileException;

    void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                   boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException;

    void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException;

    void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException;

    /** Deletes one file or one empty directory. */
    void deleteFile(FileItem file) throws FileException;

    /**
     * Deletes a file or a directory with everything below it: the children first, then the item,
     * each through deleteFile. A provider that removes a tree at once overrides it.
     */
    default void deleteRecursively(FileItem file) throws FileException {
        if (file.isDirectory()) {
            for (FileItem child : listFiles(file)) {
                deleteRecursively(child);
            }
        }
        deleteFile(file);
    }

    int compareNames(String first, String second);

    /** The thumbnail URI of an item, or null when it has no thumbnail. */
    String getThumbnailPath(FileItem file);

    /** Opens the thumbnail stream of a thumbnail URI's scheme and path, or null. */
    default InputStream openStream(String scheme, String path) {
        return null;
    }

    default boolean isEnabled() {
        return true;
    }

    /** Creates a directory item; false when it could not be made. */
    default boolean createFolder(FileItem folder) {
        return false;
    }

    /** Creates an empty file item; false when it could not be made. */
    default boolean canCreate(FileItem file) {
        return false;
    }

    default boolean canMove(FileItem target) {
        return false;
    }

    default boolean canRead(FileItem file) {
        return file.canRead();
    }

    default boolean canWrite(FileItem file) {
        return file != null && file.canWrite();
    }

    default boolean isSupported(FileItem item) {
        return true;
    }

    default boolean isSymlinkSupported() {
        return false;
    }

    /** Providers that need no connection are always connected; a document tree is connected while granted. */
    default boolean isConnected() {
        return isGranted();
    }

    default void disconnect() {
        revokeGrant();
    }

    default void release() {
    }

    /**
     * Connects, logs in or asks for the access the provider needs. Providers without such a step
     * answer at once.
     */
    default void connect(Activity activity, Fragment fragment, Listener listener) {
        if (listener != null) {
            listener.onRetain();
            listener.onComplete(isConnected(), null);
        }
    }

    default boolean deleteQuietly(FileItem file) {
        try {
            deleteFile(file);
            return true;
        } catch (FileException e) {
            return false;
        }
    }

    default boolean isGranted() {
        return true;
    }

    default void revokeGrant() {
    }

    default boolean isDocumentPresent(FileItem file) {
        return false;
    }

    default boolean hasDocument(FileItem file) {
        return false;
    }
}

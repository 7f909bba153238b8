/*
 * Implements the file operations of a storage location over a USB mass storage device reached
 * through libaums. Each operation first resolves its path to a UsbFile from the root that
 * UsbStorageManager holds, so nothing works until a device is mounted, and an unmounted device
 * surfaces as StorageException. libaums IOExceptions become FileExceptions carrying the affected
 * path through FileExceptionMapper. Copies go through writeFile, recursive deletes walk the tree
 * children first, and search and thumbnails use helpers of ThumbnailSource.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.velvatra.ezfiles.UsbStorageManager;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The USBSTORAGE location: a USB mass storage device read directly over libaums, through the
 * device UsbStorageManager has mounted. Paths are relative to the first partition's root ("/").
 * Items are UsbFileEntry.
 */
public class UsbStorageProvider extends ThumbnailSource {

    /**
     * The libaums file at path, or null when there is none.
     */
    private UsbFile findUsbFile(String path) throws FileException {
        // The root is fetched on every lookup rather than kept, so a device unmounted between
        // calls is caught here.
        UsbFile root = UsbStorageManager.getInstance().getRootDirectory();
        if (root == null) {
            throw new StorageException("usb storage not mounted");
        }
        // Both "/" and "" reduce to an empty relative path and resolve to the root itself;
        // "/a/b.jpg" becomes "a/b.jpg" for the root's search, which yields null when nothing
        // matches.
        String relative = PathUtils.removeLeadingSeparator(path);
        if (TextUtils.isEmpty(relative)) {
            return root;
        }
        try {
            return root.search(relative);
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(path, e);
        }
    }

    /**
     * Same lookup as findUsbFile, but a missing entry is an error, for operations that need the
     * file to exist.
     */
    private UsbFile getUsbFile(FileItem item) throws FileException {
        UsbFile file = findUsbFile(item.getPath());
        if (file == null) {
            throw new StorageException("usb file not exist : " + item.getPath());
        }
        return file;
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        // For a path that does not exist the entry is built with a null file instead of throwing.
        return new UsbFileEntry(this, path, findUsbFile(path));
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        UsbFile dir = getUsbFile(directory);
        List<FileItem> list = new ArrayList<FileItem>();
        try {
            for (UsbFile child : dir.listFiles()) {
                // Child paths are built from the listed directory's path and the child's name, not
                // read back from libaums.
                list.add(new UsbFileEntry(this, PathUtils.joinPath(directory.getPath(), child.getName()), child));
            }
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(directory.getPath(), e);
        }
        return list;
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        InputStream in = new UsbFileInputStream(getUsbFile(file));
        // skip may move fewer bytes than asked, so the loop repeats with what remains: for an
        // offset of 10000, skips of 4096, 4096 and 1808 end it. A skip of zero or less ends the
        // loop early and leaves the stream where it stopped.
        if (offset > 0) {
            try {
                long skipped = 0;
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            } catch (IOException e) {
                // The stream is closed before rethrowing, since the caller never receives it.
                StreamUtils.closeQuietly(in);
                throw FileExceptionMapper.mapException(file.getPath(), e);
            }
        }
        return in;
    }

    /**
     * An existing target is refused unless overwrite is set; then its content is replaced.
     * libaums keeps no modification time of its own choosing, so lastModified is not applied.
     */
    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // The parent is resolved through getFileInfo and getUsbFile, so a missing parent folder
        // fails with StorageException before anything is created.
        UsbFile parent = getUsbFile(getFileInfo(target.getParentPath()));
        InputStream in = null;
        OutputStream out = null;
        try {
            UsbFile file = parent.search(target.getName());
            if (file != null) {
                if (!overwrite) {
                    throw new FileException("usb writefile already exists");
                }
                // Truncating the existing file first means shorter new content leaves no tail of
                // the old content.
                file.setLength(0);
            } else {
                file = parent.createFile(target.getName());
            }
            in = input.open(0);
            out = new UsbFileOutputStream(file);
            StreamUtils.copyWithProgress(in, out, size, cancellable, progress);
            // Closed inside the try so a failure while closing is mapped like any other write
            // error; clearing the reference keeps the finally block from closing it again.
            out.close();
            out = null;
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(target.getPath(), e);
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // Reads the source through createItemStream and writes without overwrite, so copying onto
        // an existing name fails with FileException.
        writeFile(target, createItemStream(source), source.getName(), source.getSize(),
                source.getLastModified(), false, cancellable, progress);
    }

    /**
     * A move inside one folder is a rename; otherwise the entry moves to the target's folder and
     * takes the target's name.
     */
    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        UsbFile file = getUsbFile(source);
        try {
            // The move to another folder comes before the rename, so "/a/x" to "/b/y" first moves
            // x into /b and then renames it to y; each step is skipped when that part of the path
            // is unchanged.
            if (!PathUtils.isSameFilePath(source.getParentPath(), target.getParentPath())) {
                file.moveTo(getUsbFile(getFileInfo(target.getParentPath())));
            }
            if (!source.getName().equals(target.getName())) {
                file.setName(target.getName());
            }
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(source.getPath(), e);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        try {
            getUsbFile(file).delete();
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(file.getPath(), e);
        }
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileException {
        try {
            // An IOException anywhere in the tree is reported against the top item's path, and
            // entries deleted before the failure stay deleted.
            deleteTree(getUsbFile(file));
        } catch (IOException e) {
            throw FileExceptionMapper.mapException(file.getPath(), e);
        }
    }

    /**
     * Post-order: a directory's children are deleted before the directory itself.
     */
    private static void deleteTree(UsbFile file) throws IOException {
        if (file.isDirectory()) {
            for (UsbFile child : file.listFiles()) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            // Any failure, including a missing parent, is printed and reported as false instead of
            // thrown.
            getUsbFile(getFileInfo(folder.getParentPath())).createDirectory(folder.getName());
            return true;
        } catch (FileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * FAT names compare without case.
     */
    @Override
    public int compareNames(String first, String second) {
        return String.CASE_INSENSITIVE_ORDER.compare(first, second);
    }

    /**
     * Images and videos get a thumbnail, read through openStream.
     */
    @Override
    public String getThumbnailPath(FileItem file) {
        if (file == null) {
            return null;
        }
        FileCategory2 category = file.getCategory();
        if (FileCategory2.IMAGE == category || FileCategory2.VIDEO == category) {
            // Only the image and video categories get a URI; every other item, and a null item,
            // get null.
            return FileUtils.buildUri(file);
        }
        return null;
    }

    @Override
    public InputStream openStream(String scheme, String path) {
        // The path is passed as both arguments of openThumbnail; the scheme is not used.
        return openThumbnail(path, path);
    }

    @Override
    public boolean isConnected() {
        return UsbStorageManager.getInstance().isMounted();
    }

    /**
     * Mounts the first attached device when nothing is mounted yet.
     */
    @Override
    public void connect(Activity activity, Fragment fragment, Listener listener) {
        // onRetain comes before any work and onComplete after it, both on the calling thread,
        // because mounting runs right here.
        if (listener != null) {
            listener.onRetain();
        }
        boolean mounted = UsbStorageManager.getInstance().isMounted();
        FileException failure = null;
        if (!mounted) {
            try {
                // mount reports success as a boolean; a FileException leaves mounted false and is
                // handed to the listener as the failure.
                mounted = UsbStorageManager.getInstance().mount(getContext());
            } catch (FileException e) {
                failure = e;
            }
        }
        if (listener != null) {
            listener.onComplete(mounted, failure);
        }
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    @Override
    void scanDirectory(FileItem dirPath, String search, boolean includeHidden, SearchCallback callback, Cancellable canceller)
            throws FileException {
        // Delegates to searchTree with the same arguments.
        searchTree(dirPath, search, includeHidden, callback, canceller);
    }
}

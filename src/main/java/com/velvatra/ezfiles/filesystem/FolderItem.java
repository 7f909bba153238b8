package com.velvatra.ezfiles.filesystem;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.velvatra.ezfiles.exception.FileException;

/**
 * A document of a SAF tree (DocumentStorage). Built from the document row of its parent's query,
 * or from the path alone when no row was found, in which case it does not exist.
 */
public class FolderItem extends FileItem {
    private final DocumentStorage storage;
    private final String path;
    private final DocumentInfo info;

    public FolderItem(DocumentStorage storage, String path) {
        super(storage);
        this.storage = storage;
        this.path = path;
        this.info = null;
    }

    public FolderItem(DocumentStorage storage, String parentPath, Cursor cursor) {
        super(storage);
        this.storage = storage;
        this.info = new DocumentInfo(cursor);
        // the granted tree's own document is the root "/" (its parent path is "/" as well)
        Uri tree = storage.getTreeUri();
        this.path = tree != null && DocumentsContract.getTreeDocumentId(tree).equals(info.documentId)
                ? "/" : PathUtils.joinPath(parentPath, info.displayName);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return info != null ? info.displayName : PathUtils.getFileName(path);
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        return "/".equals(path) || (info != null && info.isDirectory());
    }

    @Override
    public boolean exists() {
        return "/".equals(path) || info != null;
    }

    @Override
    public boolean canWrite() {
        return info != null && info.canWrite();
    }

    @Override
    public long getSize() {
        return info != null ? info.size : 0;
    }

    @Override
    public long getLastModified() {
        return info != null ? info.lastModified : 0;
    }

    @Override
    public String getMimeType() {
        if (info != null && info.hasMimeType() && !info.isDirectory()) {
            return info.mimeType;
        }
        return FileUtils.resolveMime(this, "application/octet-stream");
    }

    @Override
    public int getChildCount(boolean showHidden) {
        if (!isDirectory()) {
            return -2;
        }
        if (getItemCount() == -1) {
            try {
                setItemCount(storage.listFiles(this).size());
            } catch (FileException e) {
                setItemCount(-2);
            }
        }
        return getItemCount();
    }

    @Override
    public int compareTo(FileItem another) {
        return path.compareTo(another.getPath());
    }

    public Uri getUri() throws FileException {
        return SafUtils.buildDocumentUri(storage.getRoot(), storage.getTreeUri(), path);
    }

    public String getUriString() {
        try {
            return getUri().toString();
        } catch (FileException e) {
            return null;
        }
    }

    /**
     * Opens the document for reading. The callers handle both a null descriptor and the
     * FileException of a refused open.
     */
    public ParcelFileDescriptor getDescriptor() throws FileException {
        return SafUtils.openFileDescriptor(storage.getContext(), getUri(), "r");
    }
}

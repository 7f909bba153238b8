/*
 * Presents a Dropbox Metadata entry, or a bare path with no entry, as a FileItem for the file
 * manager. The metadata constructor takes the display path, the lower-case path and the file or
 * folder kind from the entry, while the path constructor treats only "/" as a directory. Name,
 * hash, existence, deletability, size and time come from the entry when there is one and fall back
 * to the path otherwise. The last-modified time and MIME type are worked out on first request and
 * cached.
 */
package com.velvatra.ezfiles.filesystem;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;

import java.io.File;

public class LocalFileInfo extends FileItem {
    private String path;
    private Metadata entry;
    private FileMetadata fileEntry;
    private boolean directory;
    private Long lastModified;
    private String mimeType;

    /**
     * A path-only item has no entry, so exists and isDeletable are true only for "/", and getSize
     * reports 0.
     */
    public LocalFileInfo(DropboxProvider dropboxProvider, String str) {
        super(dropboxProvider);
        this.path = str;
        if ("/".equals(str)) {
            this.directory = true;
        } else {
            this.directory = false;
        }
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(this.path);
    }

    @Override
    public int compareTo(FileItem fileItem) {
        try {
            // Items are ordered by their path strings, and comparing with any other FileItem type
            // returns -1, so this item counts as the smaller one.
            return this.path.compareTo(((LocalFileInfo) fileItem).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public String getName() {
        String str;
        Metadata rawFileEntry = this.entry;
        if (rawFileEntry != null) {
            str = rawFileEntry.getName();
        } else {
            String str2 = this.path;
            // Without an entry, the name is the text after the last separator, so "/Photos/a.jpg"
            // gives "a.jpg" where the separator is "/".
            str = str2.substring(str2.lastIndexOf(File.separator) + 1);
        }
        return str;
    }

    @Override
    public boolean exists() {
        // getFileInfo gives a path-only item for a path the server doesn't have.
        return this.entry != null || "/".equals(this.path);
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public String getPath() {
        String str = this.path;
        if (str != null) {
            return str;
        }
        // alternatePath is set only by the metadata constructor, to the entry's lower-case path,
        // and is returned only when the display path is null.
        return this.alternatePath;
    }

    @Override
    public int hashCode() {
        Metadata rawFileEntry = this.entry;
        return rawFileEntry != null ? rawFileEntry.hashCode() : this.path.hashCode();
    }

    @Override
    public boolean isDirectory() {
        return this.directory;
    }

    @Override
    public boolean isArchive() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        // The root counts as deletable. Any other item needs an entry that is not a DeletedMetadata.
        if ("/".equals(this.path)) {
            return true;
        }
        Metadata rawFileEntry = this.entry;
        if (rawFileEntry == null) {
            return false;
        }
        if (rawFileEntry instanceof DeletedMetadata) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public long getSize() {
        // Only FileMetadata entries carry a length; all others report 0.
        FileMetadata regularFileEntry = this.fileEntry;
        if (regularFileEntry != null) {
            return regularFileEntry.getSize();
        }
        return 0;
    }

    @Override
    public long getLastModified() {
        // The field is a boxed Long so that 0 and -1 are cached as well. Directories give 0, and
        // files without a FileMetadata entry give -1.
        if (this.lastModified == null) {
            if (isDirectory()) {
                this.lastModified = 0L;
            } else {
                FileMetadata regularFileEntry = this.fileEntry;
                if (regularFileEntry != null) {
                    // getServerModified gives a Date, and getTime turns it into milliseconds since
                    // the epoch.
                    this.lastModified = regularFileEntry.getServerModified().getTime();
                } else {
                    this.lastModified = -1L;
                }
            }
        }
        return this.lastModified.longValue();
    }

    @Override
    public int getChildCount(boolean z) {
        if (!this.directory) {
            // -2 marks a non-directory, so callers can tell it apart from a directory's item
            // count.
            return -2;
        }
        return getItemCount();
    }

    @Override
    public String getMimeType() {
        if (this.mimeType == null) {
            // The MIME type is resolved once, with application/octet-stream passed as the
            // fallback, and reused on later calls.
            this.mimeType = FileUtils.resolveMime(this, "application/octet-stream");
        }
        return this.mimeType;
    }

    @Override
    public String getRawPath() {
        return this.path;
    }

    private String alternatePath;

    public LocalFileInfo(DropboxProvider dropboxProvider, Metadata fileEntry) {
        super(dropboxProvider);
        this.entry = fileEntry;
        this.path = fileEntry.getPathDisplay();
        this.alternatePath = fileEntry.getPathLower();
        // FileMetadata entries are files and FolderMetadata entries are directories. Anything else is a non-directory with
        // length 0.
        if (fileEntry instanceof FileMetadata) {
            this.directory = false;
            this.fileEntry = (FileMetadata) fileEntry;
        } else if (fileEntry instanceof FolderMetadata) {
            this.directory = true;
            FolderMetadata directoryEntry = (FolderMetadata) fileEntry;
        } else {
            this.directory = false;
        }
    }
}

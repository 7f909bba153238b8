/*
 * An FTP item whose attributes all come from one optional commons-net listing entry; without an
 * entry it is a placeholder that only exists when it is the root. The path is normalised once in
 * the constructor, and the name is taken from it, so the entry's own name is never used. Size,
 * time and permissions read the entry; the mime type is resolved once and cached. Folder child
 * counts are not listed here but come from the count stored in FileItem.
 */
package com.velvatra.ezfiles.filesystem;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An FTP item built from a listing entry (commons-net FTPFile). Without an entry the item does
 * not exist on the server, except the root, which is always a folder.
 */
public class FtpFile extends FileItem {
    private final String path;
    private final String name;
    private final FTPFile entry;
    private String mimeType;

    public FtpFile(FtpProvider provider, String path, FTPFile entry) {
        super(provider);
        // Other paths go through addLeadingSeparator and then removeTrailingSeparator; the root is
        // exempt because its only character is the separator.
        this.path = "/".equals(path) ? path : PathUtils.removeTrailingSeparator(PathUtils.addLeadingSeparator(path));
        // The root gets an empty name rather than a segment of "/".
        this.name = "/".equals(this.path) ? "" : PathUtils.getFileName(this.path);
        this.entry = entry;
    }

    public FtpFile(FtpProvider provider, String path) {
        this(provider, path, null);
    }

    public FTPFile getEntry() {
        return entry;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isDirectory() {
        if ("/".equals(path)) {
            return true;
        }
        return entry != null && entry.isDirectory();
    }

    @Override
    public long getSize() {
        // Folders and unknown items report 0, and a negative size from the entry (commons-net
        // keeps -1 when the listing gave none) is clamped to 0.
        return entry != null && !entry.isDirectory() ? Math.max(entry.getSize(), 0) : 0;
    }

    @Override
    public long getLastModified() {
        // -1 when there is no entry or the listing carried no parsable timestamp.
        return entry != null && entry.getTimestamp() != null ? entry.getTimestamp().getTimeInMillis() : -1;
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            // Folders cache "", and files fall back to "" when no type resolves; the cached value
            // is never cleared.
            mimeType = isDirectory() ? "" : FileUtils.resolveMime(this, "");
        }
        return mimeType;
    }

    @Override
    public int getChildCount(boolean showHidden) {
        // -2 marks a non-folder; for a folder the stored count is returned as is, with no listing
        // done here.
        if (!isDirectory()) return -2;
        return getItemCount();
    }

    @Override
    public boolean exists() {
        return entry != null || "/".equals(path);
    }

    @Override
    public boolean hasAttributes() {
        return entry != null;
    }

    @Override
    public boolean isSymlink() {
        return entry != null && entry.isSymbolicLink();
    }

    @Override
    public boolean canRead() {
        // Precedence makes this "no entry, or neither user nor world read flag set". The result is
        // then true for no entry or an entry with no flags at all, and false only when some flag
        // is set but neither read flag.
        if (entry == null || !entry.hasPermission(FTPFile.USER_ACCESS, FTPFile.READ_PERMISSION)
                && !entry.hasPermission(FTPFile.WORLD_ACCESS, FTPFile.READ_PERMISSION)) {
            // Servers that send no permissions (Windows listings) leave every flag unset.
            return entry == null || !hasAnyPermission();
        }
        return true;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only only when the listing carried some flag and the user write flag is missing; an
        // item with no entry or no flags counts as writable.
        return entry != null && hasAnyPermission() && !entry.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION);
    }

    private boolean hasAnyPermission() {
        // Walks every access group from USER to WORLD and every permission from READ to EXECUTE,
        // relying on the commons-net constants being consecutive.
        for (int access = FTPFile.USER_ACCESS; access <= FTPFile.WORLD_ACCESS; access++) {
            for (int permission = FTPFile.READ_PERMISSION; permission <= FTPFile.EXECUTE_PERMISSION; permission++) {
                if (entry.hasPermission(access, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int compareTo(FileItem another) {
        // Orders by full path string, so items of different folders sort by their folder first.
        return path.compareTo(another.getPath());
    }
}

/*
 * Represents one remote SFTP entry as a FileItem, built only from its path string and the
 * SftpATTRS passed in. For a symlink, the constructor replaces the link's own attributes with the
 * target's, read through the channel. Size, type, time and permissions then describe the target,
 * while isSymlink still reports the link. The name and MIME key are fixed at construction. The
 * modification time is computed on first request and cached.
 */
package com.velvatra.ezfiles.filesystem;

import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

/**
 * FileItem built from SFTP attributes. With null attributes the item has size 0, modified -1, is
 * not a directory, cannot be read or written, and hasAttributes and exists are false.
 */
public class SftpFile extends FileItem {
    private SftpATTRS attrs;

    private String fullPath;
    private String name;
    private boolean resolvedLink;
    private Long modifiedMillis;
    private String thumbKey;

    /**
     * This path-only form has no channel and no attributes, so the item reports that it does not
     * exist.
     */
    public SftpFile(SftpFileHelper owner, String path) {
        this(owner, null, null, path);
    }

    public SftpFile(SftpFileHelper sftpFileHelper, SftpFileHelper.ChannelWrapper channel, SftpATTRS attrs, String path) {
        super(sftpFileHelper);
        this.attrs = attrs;
        this.fullPath = path;

        this.name = PathUtils.getFileName(path);
        computeThumbKey();
        // resolvedLink is set before the lookup. If getLinkAttributes throws, the link's own
        // attributes stay in use and the item still reports as a symlink.
        if (attrs != null && attrs.isLink()) {
            // This file is actually a link - populate attrs with target path attributes
            resolvedLink = true;

            try {
                this.attrs = channel.getLinkAttributes(path);
            } catch (SftpException e) {
            }
        }
    }

    private void computeThumbKey() {
        thumbKey = FileUtils.resolveMime(this, "");
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(fullPath);
    }

    @Override
    public String getId() {
        return fullPath;
    }

    @Override
    public String getMimeType() {
        return thumbKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return attrs != null ? attrs.getSize() : 0;
    }

    @Override
    public long getLastModified() {
        if (modifiedMillis == null) {
            if (attrs != null) {
                // SFTP mtime is in seconds. Multiplying by 1000L converts it to milliseconds in
                // long arithmetic, so 60 becomes 60000.
                modifiedMillis = attrs.getMTime() * 1000L;
            } else {
                modifiedMillis = -1L;
            }
        }
        return modifiedMillis;
    }

    @Override
    public int getChildCount(boolean filesOnly) {
        // -2 tells callers the item is not a directory, which keeps it apart from any real count.
        if (!isDirectory()) return -2;

        return getItemCount();
    }

    @Override
    public boolean isDirectory() {
        return attrs != null && attrs.isDir();
    }

    @Override
    public String getPath() {
        return fullPath;
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Items sort by full path. Comparing with a non-SFTP item throws ClassCastException,
            // which is caught and gives -1.
            return fullPath.compareTo(((SftpFile) another).fullPath);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public boolean isHidden() {
        // A leading dot marks the entry hidden, following the Unix convention.
        return name != null && name.startsWith(".");
    }

    @Override
    public boolean canRead() {
        // 0444 is octal for the read bits of owner, group and other; any one of them counts as
        // readable.
        return attrs != null && (attrs.getPermissions() & 0444) != 0;
    }

    @Override
    public boolean canWrite() {
        // any write bit: whether the logged-in user is owner, group or other only the server knows
        return attrs != null && (attrs.getPermissions() & 0222) != 0;
    }

    @Override
    public boolean exists() {
        return attrs != null;
    }

    @Override
    public boolean hasAttributes() {
        return attrs != null;
    }

    @Override
    public boolean isSymlink() {
        return resolvedLink;
    }
}

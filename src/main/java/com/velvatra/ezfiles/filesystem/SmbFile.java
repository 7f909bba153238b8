package com.velvatra.ezfiles.filesystem;

/**
 * An SMB item (SMB1 or SMB2). Paths are "/share/dir/name"; "/" lists the shares of the server.
 * An item built for a path that does not exist has no attributes.
 */
public class SmbFile extends FileItem {
    private final String path;
    private final String name;
    private final boolean exists;
    private final boolean directory;
    private final long size;
    private final long lastModified;
    private final boolean hidden;
    private final boolean readOnly;
    private String mimeType;

    public SmbFile(SmbFileHelper provider, String path, boolean exists, boolean directory, long size, long lastModified,
                   boolean hidden, boolean readOnly) {
        super(provider);
        this.path = "/".equals(path) ? path : PathUtils.removeTrailingSeparator(PathUtils.addLeadingSeparator(path));
        this.name = "/".equals(this.path) ? "" : PathUtils.getFileName(this.path);
        this.exists = exists;
        this.directory = directory || "/".equals(this.path);
        this.size = size;
        this.lastModified = lastModified;
        this.hidden = hidden;
        this.readOnly = readOnly;
    }

    /** An item for a path that does not exist (yet). */
    public SmbFile(SmbFileHelper provider, String path) {
        this(provider, path, false, false, 0, -1, false, false);
    }

    /** True when the item names a place on the server: a path below the root, or the root. */
    public boolean isValid() {
        return path != null && path.startsWith("/");
    }

    /** The share name, "" for the root. */
    public String getShareName() {
        if ("/".equals(path)) {
            return "";
        }
        int index = path.indexOf('/', 1);
        return index == -1 ? path.substring(1) : path.substring(1, index);
    }

    /** The path inside the share without a leading separator, "" for the share itself. */
    public String getPathInShare() {
        if ("/".equals(path)) {
            return "";
        }
        int index = path.indexOf('/', 1);
        return index == -1 ? "" : path.substring(index + 1);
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
        return directory;
    }

    @Override
    public long getSize() {
        return directory ? 0 : size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            mimeType = directory ? "" : FileUtils.resolveMime(this, "");
        }
        return mimeType;
    }

    @Override
    public int getChildCount(boolean showHidden) {
        if (!isDirectory()) return -2;
        return getItemCount();
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public boolean hasAttributes() {
        return exists;
    }

    @Override
    public boolean isHidden() {
        return hidden || super.isHidden();
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public int compareTo(FileItem another) {
        return path.compareTo(another.getPath());
    }
}

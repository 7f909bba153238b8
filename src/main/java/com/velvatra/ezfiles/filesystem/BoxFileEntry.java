/*
 * Presents one remote item, or the root path "/", as a FileItem by reading name, size, dates,
 * permissions and status from the wrapped BoxItem when one is present. Entries built without an
 * item take their name from the path, and only the root counts as existing without one. Size,
 * modification time and MIME type are computed on first request and kept in fields, so later reads
 * return the same values. The root reports id "0" and is a directory.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.util.AssertUtils;
import com.renranor.ggbox.content.models.BoxFile;
import com.renranor.ggbox.content.models.BoxFolder;
import com.renranor.ggbox.content.models.BoxItem;

import java.util.EnumSet;

public class BoxFileEntry extends FileItem {

    private String path;
    /**
     * Holds the parent's id when built through the parent-taking constructor; getParentId returns
     * it before consulting the item.
     */
    private String fileId;
    private BoxItem item;
    /**
     * Fixed at construction: true for the root path or a folder item, false otherwise, including
     * when no item is given.
     */
    private boolean directory;

    private String cachedMimeType;
    /**
     * Null until first computed by getSize and getLastModified.
     */
    private Long cachedSize, cachedModified;

    public BoxFileEntry(BoxProvider fileProvider, String path) {
        this(fileProvider, null, null, path);
    }

    /**
     * The parent must have an id: a non-root parent without an item yields null here after
     * reporting it.
     */
    public BoxFileEntry(BoxProvider fileProvider, BoxFileEntry parent, String path) {
        this(fileProvider, parent.getId(), null, path);
    }

    public BoxFileEntry(BoxProvider fileProvider, String fileId, BoxItem item, String path) {
        super(fileProvider);
        this.fileId = fileId;
        this.item = item;
        this.path = path;

        // The root path is a directory even when no item is supplied.
        if  ("/".equals(path)) {
            directory = true;
        }
        else {
            if (item instanceof BoxFolder) {
                directory = true;
            } else {
                directory = false;
            }
        }
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public int compareTo(FileItem item) {
        try{
            // getId reports and returns null for a non-root entry without an item. Items without
            // an id sort first.
            String id = getId();
            String otherId = item.getId();
            if (id == null || otherId == null) {
                // Example: id null and other "7" gives -1, id "7" and other null gives 1, both
                // null gives 0.
                return id == null ? (otherId == null ? 0 : -1) : 1;
            }
            return id.compareTo(otherId);
        }
        catch(Exception ignore){
            // Any exception while reading ids orders this entry first.
            return -1;
        }
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    /**
     * Prefers the stored fileId, then the item's parent; null when neither is known.
     */
    public String getParentId() {
        if(fileId != null) return fileId;

        if(item != null && item.getParent() != null)
            return item.getParent().getId();

        return null;
    }

    @Override
    public String getName() {
        return item != null ? item.getName() : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isHidden() {
        final String name = getName();
        return name != null && name.startsWith(".");
    }

    @Override
    public boolean canRead() {
        // Missing permission data is treated as allowing access; otherwise reading requires the
        // download permission.
        EnumSet<BoxItem.Permission> perm = item.getPermissions();
        if(perm != null) {
            return perm.contains(BoxItem.Permission.CAN_DOWNLOAD);
        }
        return true;
    }

    @Override
    public boolean canWrite() {
        EnumSet<BoxItem.Permission> perm = item.getPermissions();
        if(perm != null) {
            // Either the upload or the delete permission counts as writable.
            return perm.contains(BoxItem.Permission.CAN_UPLOAD) || perm.contains(BoxItem.Permission.CAN_DELETE);
        }
        return true;
    }

    @Override
    public boolean exists() {
        if (item == null) {
            if ("/".equals(path)) {
                return true;
            }
            return false;
        }
        // Only items whose status is exactly "active" exist; any other status, including null,
        // counts as absent.
        return "active".equals(item.getItemStatus());
    }

    @Override
    public long getSize() {
        if(cachedSize == null) {
            // A missing item or size is cached as 0.
            if (item == null || item.getSize() == null) {
                cachedSize = 0L;
            } else {
                cachedSize = item.getSize();
            }
        }
        return cachedSize;
    }

    @Override
    public long getLastModified() {
        if(cachedModified == null){
            // Files use the content modification time first; folders, and files lacking it, use
            // the general modification time, and -1 means unknown.
            if(item instanceof BoxFile && ((BoxFile) item).getContentModifiedAt() != null)
                cachedModified = ((BoxFile) item).getContentModifiedAt().getTime();
            else if(item != null && item.getModifiedAt() != null) {
                cachedModified = item.getModifiedAt().getTime();
            } else {
                cachedModified = -1L;
            }
        }
        return cachedModified;
    }

    @Override
    public int getChildCount(boolean includeHiddenFiles) {
        // -2 marks a non-directory.
        if(!directory) return -2;
        return getItemCount();
    }

    @Override
    public String getMimeType() {
        if(cachedMimeType == null)
            cachedMimeType = FileUtils.resolveMime(this, "application/octet-stream");

        return cachedMimeType;
    }

    @Override
    public String getId() {
        // The root is addressed by the fixed id "0".
        if("/".equals(path)) {
            return "0";
        }

        if(item != null)
            return item.getId();

        // Reports an entry that is neither the root nor backed by an item, then returns null.
        AssertUtils.reportUnreachable("getFileId called but file is not exists.");
        return null;
    }

}

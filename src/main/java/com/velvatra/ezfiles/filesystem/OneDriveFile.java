/*
 * Wraps a Microsoft Graph DriveItem from OneDrive as a FileItem, or stands for a bare path when no
 * item is known. The constructor turns the item's parent reference into a slash path and asks the
 * provider for the prefix of items on other drives. The getters read the item's facets and fall
 * back to neutral values such as 0, -1, -2 or the path when the item or a field is absent. Missing
 * sizes and unrecognised parent path forms are sent to the reporter.
 */
package com.velvatra.ezfiles.filesystem;

import android.net.Uri;

import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.ThumbnailSet;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class OneDriveFile extends FileItem {
    private DriveItem oneDriveItem;
    /**
     * Derived once in the constructor; later changes to the item are not reflected here.
     */
    private String path;

    public OneDriveFile(OneDriveProvider provider, DriveItem oneDriveItem) {
        super(provider);

        this.oneDriveItem = oneDriveItem;
        // An item with no parent path and the name "root" is the drive root and maps to "/"; any
        // other item without a parent path is placed directly under it.
        if ((this.oneDriveItem.parentReference == null || this.oneDriveItem.parentReference.path == null) && (this.oneDriveItem.name.equals("root"))) {
            this.path = "/";
        } else if (this.oneDriveItem.parentReference == null || this.oneDriveItem.parentReference.path == null) {
            this.path = "/" + this.oneDriveItem.name;
        } else {
            if (this.oneDriveItem.parentReference.path.startsWith("/drive/root:")) {
                // Strips the 12-character "/drive/root:" prefix and URI-decodes the rest. For
                // example parent "/drive/root:/My%20Docs" with name "a.txt" gives "/My
                // Docs/a.txt".
                this.path = Uri.decode(this.oneDriveItem.parentReference.path.substring(12)) + "/" + this.oneDriveItem.name;
            } else if (this.oneDriveItem.parentReference.path.startsWith("/drives")) {
                // The path is split at its first colon: the part before it is mapped to a path
                // prefix by the provider. For example "/drives/x/root:/sub" uses the key
                // "/drives/x/root" and the tail "/sub", which is not URI-decoded.
                int pos = this.oneDriveItem.parentReference.path.indexOf(":");
                String driveID = this.oneDriveItem.parentReference.path.substring(0, pos);
                this.path = provider.getDrivePath(driveID) + this.oneDriveItem.parentReference.path.substring(pos + 1) + "/" + this.oneDriveItem.name;
            } else {
                // Any other form is reported once, and the item is placed at the top level.
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("OneDrive Invalid parent path");
                report.setData(this.oneDriveItem.parentReference.path);
                report.send();
                this.path = "/" + this.oneDriveItem.name;
            }
        }
    }

    /**
     * Path-only instance: exists, hasEntry and isDirectory are false, size is 0, and the id is the
     * path.
     */
    public OneDriveFile(OneDriveProvider provider, String path) {
        super(provider);

        this.oneDriveItem = null;
        this.path = path;
    }

    private boolean hasDownloadUrl() {
        // Follows the current page's first thumbnail set down to its large thumbnail URL, checking
        // each link for null or emptiness.
        return oneDriveItem != null
                && oneDriveItem.thumbnails != null
                && oneDriveItem.thumbnails.getCurrentPage() != null
                && !oneDriveItem.thumbnails.getCurrentPage().isEmpty()
                && oneDriveItem.thumbnails.getCurrentPage().get(0).large != null
                && oneDriveItem.thumbnails.getCurrentPage().get(0).large.url != null;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(this.path);
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Ordering is by id. Any other FileItem type sorts first.
            return this.getId().compareTo(((OneDriveFile) another).getId());
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public DriveItem getOneDriveItem() {
        return oneDriveItem;
    }

    public String getDownloadUrl() {
        // Returns that large thumbnail URL, or null when any link in the chain is missing.
        if (hasDownloadUrl()) {
            return oneDriveItem.thumbnails.getCurrentPage().get(0).large.url;
        } else {
            return null;
        }
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public String getName() {
        return oneDriveItem != null ? oneDriveItem.name : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        // The hash follows the item when one is present, and otherwise the path.
        return oneDriveItem != null ? oneDriveItem.hashCode() : path.hashCode();
    }

    @Override
    public boolean isDirectory() {
        if (oneDriveItem == null) return false;
        // Folder or package facets mark a directory and a file facet marks a file; otherwise the
        // remote item's own folder or package facet decides.
        if (oneDriveItem.folder != null || oneDriveItem.packageFacet != null) {
            return true;
        }
        if (oneDriveItem.file != null) return false;
        if (oneDriveItem.remoteItem == null)
            return false;
        return !(oneDriveItem.remoteItem.folder == null && oneDriveItem.remoteItem.packageFacet == null);

    }

    @Override
    public boolean exists() {
        return oneDriveItem != null;
    }

    @Override
    public boolean hasEntry() {
        // Unlike exists, an item that carries a deleted facet counts as having no entry.
        return oneDriveItem != null && oneDriveItem.deleted == null;
    }

    @Override
    public boolean isShared() {
        return oneDriveItem != null && oneDriveItem.remoteItem != null;
    }

    @Override
    public long getSize() {
        if (oneDriveItem == null) return 0;
        if (oneDriveItem.size != null) {
            return oneDriveItem.size;
        }

        // Without a size, the flags and the raw object are reported on every call, since setOnce
        // is not used, and 0 is returned.
        String raw = "";
        if (oneDriveItem.getRawObject() != null) {
            raw = oneDriveItem.getRawObject().toString();
        }

        ReportBuilder report = Reporter.create();
        report.error("OneDriveFileInfo size == null");
        report.setData("DIR:" + isDirectory() + ":EXIST:" + hasEntry() + ":RAW:" + raw);
        report.send();

        return 0;
    }

    @Override
    public long getLastModified() {
        if (oneDriveItem == null || oneDriveItem.lastModifiedDateTime == null) return -1;
        // Converts the Calendar into milliseconds since the epoch; -1 means no timestamp is
        // available.
        return oneDriveItem.lastModifiedDateTime.getTime().getTime();
    }

    @Override
    public int getChildCount(boolean fastMode) {
        // -2 means no child count is known, either for a path-only instance or for an item with no
        // folder facet.
        if (oneDriveItem == null) return -2;
        if (oneDriveItem.folder != null) {
            return oneDriveItem.folder.childCount;
        } else if (oneDriveItem.remoteItem != null && oneDriveItem.remoteItem.folder != null) {
            return oneDriveItem.remoteItem.folder.childCount;
        } else {
            return -2;
        }
    }

    @Override
    public String getMimeType() {
        // Starting from "" means an item without a file facet returns ""; only a file facet with a
        // null MIME type falls back to FileUtils.resolveMime.
        String mime = "";
        if (oneDriveItem != null && oneDriveItem.file != null) {
            mime = oneDriveItem.file.mimeType;
        }
        return (mime == null) ? FileUtils.resolveMime(this, "") : mime;
    }

    @Override
    public String getId() {
        // Uses the Graph item id when present and otherwise the path; compareTo orders by this
        // value.
        return oneDriveItem != null ? oneDriveItem.id : path;
    }
}

package com.velvatra.ezfiles.filesystem;

import android.net.Uri;

import c.j.a.d.l3;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class OneDriveFile extends FileItem {
    private c.j.a.d.u oneDriveItem;
    private String path;

    public OneDriveFile(OneDriveProvider provider, c.j.a.d.u oneDriveItem) {
        super(provider);

        this.oneDriveItem = oneDriveItem;
        // With no e or e.c, an item whose d is "root" becomes "/"; any other such item is placed
        // directly under "/".
        if ((this.oneDriveItem.e == null || this.oneDriveItem.e.c == null) && (this.oneDriveItem.d.equals("root"))) {
            this.path = "/";
        } else if (this.oneDriveItem.e == null || this.oneDriveItem.e.c == null) {
            this.path = "/" + this.oneDriveItem.d;
        } else {
            if (this.oneDriveItem.e.c.startsWith("/drive/root:")) {
                // 12 is the length of "/drive/root:". A parent of "/drive/root:/My%20Docs" with d
                // "a.txt" gives "/My Docs/a.txt".
                this.path = Uri.decode(this.oneDriveItem.e.c.substring(12)) + "/" + this.oneDriveItem.d;
            } else if (this.oneDriveItem.e.c.startsWith("/drives")) {
                int pos = this.oneDriveItem.e.c.indexOf(":");
                // The drive id keeps everything before the first ':'. The rest of the parent path
                // is appended as is, without Uri.decode.
                String driveID = this.oneDriveItem.e.c.substring(0, pos);
                this.path = provider.getDrivePath(driveID) + this.oneDriveItem.e.c.substring(pos + 1) + "/" + this.oneDriveItem.d;
            } else {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("OneDrive Invalid parent path");
                report.setData(this.oneDriveItem.e.c);
                report.send();
                // An unrecognised parent format is reported once, and the item is placed directly
                // under "/".
                this.path = "/" + this.oneDriveItem.d;
            }
        }
    }

    /**
     * A path-only instance has no item, so exists() is false and getSize() is 0.
     */
    public OneDriveFile(OneDriveProvider provider, String path) {
        super(provider);

        this.oneDriveItem = null;
        this.path = path;
    }

    private boolean hasDownloadUrl() {
        return oneDriveItem != null
                && oneDriveItem.l != null
                && oneDriveItem.l.c() != null
                && !oneDriveItem.l.c().isEmpty()
                && ((l3) oneDriveItem.l.c().get(0)).c != null
                && ((l3) oneDriveItem.l.c().get(0)).c.a != null;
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
            // Ordering is by b. Any other FileItem type sorts first.
            return this.oneDriveItem.b.compareTo(((OneDriveFile) another).oneDriveItem.b);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public c.j.a.d.u getOneDriveItem() {
        return oneDriveItem;
    }

    public String getDownloadUrl() {
        if (hasDownloadUrl()) {
            return ((l3) oneDriveItem.l.c().get(0)).c.a;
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
        return oneDriveItem != null ? oneDriveItem.d : PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        // Falls back to the path hash when no item is held, matching getId.
        return oneDriveItem != null ? oneDriveItem.hashCode() : path.hashCode();
    }

    @Override
    public boolean isDirectory() {
        if (oneDriveItem == null) return false;
        // h or k marks a folder. Otherwise g marks a file, and an i with neither a nor d set is
        // not a folder.
        if (oneDriveItem.h != null || oneDriveItem.k != null) {
            return true;
        }
        if (oneDriveItem.g != null) return false;
        if (oneDriveItem.i == null)
            return false;
        return !(oneDriveItem.i.a == null && oneDriveItem.i.d == null);

    }

    @Override
    public boolean exists() {
        return oneDriveItem != null;
    }

    @Override
    public boolean hasEntry() {
        return oneDriveItem != null && oneDriveItem.f == null;
    }

    @Override
    public boolean isShared() {
        return oneDriveItem.i != null;
    }

    @Override
    public long getSize() {
        // A missing j is reported on every call, not once, and the size is returned as 0.
        if (oneDriveItem == null) return 0;
        if (oneDriveItem.j != null) {
            return oneDriveItem.j;
        }

        String raw = "";
        if (oneDriveItem.e() != null) {
            raw = oneDriveItem.e().toString();
        }

        ReportBuilder report = Reporter.create();
        report.error("OneDriveFileInfo size == null");
        report.setData("DIR:" + isDirectory() + ":EXIST:" + hasEntry() + ":RAW:" + raw);
        report.send();

        return 0;
    }

    @Override
    public long getLastModified() {
        // -1 means unknown.
        if (oneDriveItem == null || oneDriveItem.c == null) return -1;
        return oneDriveItem.c.getTime().getTime();
    }

    @Override
    public int getChildCount(boolean fastMode) {
        // -2 means no count is available.
        if (oneDriveItem == null) return -2;
        if (oneDriveItem.h != null) {
            return oneDriveItem.h.b;
        } else if (oneDriveItem.i != null && oneDriveItem.i.a != null) {
            return oneDriveItem.i.a.b;
        } else {
            return -2;
        }
    }

    @Override
    public String getMimeType() {
        String mime = "";
        if (oneDriveItem != null && oneDriveItem.g != null) {
            mime = oneDriveItem.g.a;
        }
        // resolveMime is used only when g exists but g.a is null. With no g, the empty string is
        // returned.
        return (mime == null) ? FileUtils.resolveMime(this, "") : mime;
    }

    @Override
    public String getId() {
        return oneDriveItem != null ? oneDriveItem.b : path;
    }
}

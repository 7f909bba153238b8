/*
 * Stands for one entry of a USB mass-storage drive read through libaums. The constructor takes
 * path, type, size and modification time from the UsbFile once, and the getters answer from those
 * fields. An entry built without a UsbFile stands for a path the drive doesn't have. Child counts
 * come from the FileItem's cached count, or else from listing the drive.
 */
package com.velvatra.ezfiles.filesystem;

import android.text.TextUtils;

import com.velvatra.ezfiles.UsbStorageManager;
import com.github.mjdev.libaums.fs.UsbFile;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;

public class UsbFileEntry extends FileItem {
    private String displayName;
    private String path;
    private long size;
    private long lastModified;
    private UsbFile usbFile;
    private boolean directory;
    private boolean readable;
    private boolean writable;

    /**
     * Size and time stay 0 when the given path is the volume root, and size also stays 0 for
     * directories; readable and writable are set true for every entry.
     */
    public UsbFileEntry(UsbStorageProvider provider, String path, UsbFile usbFile) {
        super(provider);
        this.path = normalizePath(path);
        readable = true;
        writable = true;
        initDisplayName();
        lastModified = 0;
        size = 0;
        if (usbFile != null) {
            this.usbFile = usbFile;
            directory = usbFile.isDirectory();
            if (!PathUtils.isRootPath(getStorageVolume(), path)) {
                lastModified = usbFile.lastModified();
                if (!this.usbFile.isDirectory())
                    size = usbFile.getLength();
            }
        }
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Orders by path. Any non-UsbFileEntry argument always yields -1.
            return path.compareTo(((UsbFileEntry) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Returns false for every entry, the volume root path included.
     */
    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getAbsolutePath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    /**
     * displayName holds the MIME type that getMimeType returns, not a label to show.
     */
    private void initDisplayName() {
        displayName = FileUtils.resolveMime(this, "");
    }

    /**
     * An empty path becomes the separator; otherwise everything before the first "/" is dropped,
     * so "x/dir/a" becomes "/dir/a".
     */
    private String normalizePath(String path) {
        if (TextUtils.isEmpty(path))
            return File.separator;
        final String normalized = path.substring(path.indexOf("/"));
        return PathUtils.addLeadingSeparator(normalized);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isHidden() {
        return getName().startsWith(".");
    }

    @Override
    public boolean canRead() {
        return readable;
    }

    @Override
    public boolean canWrite() {
        return writable;
    }

    @Override
    public boolean isUsbBacked() {
        return (usbFile != null);
    }

    @Override
    public boolean exists() {
        // getFileInfo gives an entry without a USB file for a path the drive doesn't have.
        return usbFile != null;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public int getChildCount(boolean showHidden) {
        // -1000: no backing USB file, -2: not a directory
        if (usbFile == null) {
            return -1000;
        }
        if (!usbFile.isDirectory()) {
            return -2;
        }

        String[] usb_lst = null;

        // A cached count other than -1 is returned as it is, without listing the drive again.
        if (getItemCount() != -1)
            return getItemCount();

        try {
            usb_lst = usbFile.list();
        } catch (IOException e) {
            // After a failed listing the mount state is refreshed, and a report is sent only if
            // the drive still counts as mounted, so pulling the drive out sends none.
            e.printStackTrace();
            if (UsbStorageManager.getInstance().isMounted()) {
                UsbStorageManager.getInstance().updateMounted(getContext());
                if (UsbStorageManager.getInstance().isMounted()) {
                    ReportBuilder _report = Reporter.create();
                    _report.addDeviceInfo();
                    _report.setName("!!USB NUM CHILDREN!!");
                    _report.setThrowable(e);
                    _report.send();
                }
            }
        }

        // -1 means the listing failed. Hidden children are counted only when showHidden is set.
        if (usb_lst == null || showHidden)
            return (usb_lst == null) ? -1 : usb_lst.length;
        // Without showHidden, names that start with "." are left out, the same rule isHidden
        // applies.
        int count = 0;
        for (String name : usb_lst)
            if (!name.startsWith("."))
                count++;
        return count;
    }

    @Override
    public String getMimeType() {
        return displayName;
    }

    @Override
    public String getPath() {
        return path;
    }
}

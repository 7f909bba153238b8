/*
 * Wraps an index file from the recycle bin and, when built as recycled, presents the item it
 * stands for instead of the index file itself. The index file's name carries the type flag,
 * modified time and length. RecycleBinProvider.readRecycleIndex supplies the original path and the
 * recycle path, and both are read once in the constructor. Each overridden getter returns those
 * parsed values in recycled mode and defers to FileEntry otherwise.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.FileException;

import java.util.logging.Logger;

public class RecycleBinFileInfo extends FileEntry {
    private static final Logger LOG = Logger.getLogger("FileManager.RecycleBinFileInfo");
    private String name;
    private String indexPath;
    private String metadata;
    private boolean directory2;
    private long lastModified;
    private long length;
    private boolean recycled = false;
    private String parentPath;

    public RecycleBinFileInfo(RecycleBinProvider provider, FileEntry fileEntry, StorageVolume2 task, boolean isRecycled) throws FileException {
        super(provider, fileEntry.getFile(), task);
        this.recycled = isRecycled;
        // parentPath keeps the index file's own parent, which getParentDirectory returns even when
        // getParentPath reports the original item's parent.
        this.parentPath = fileEntry.getParentPath();
        parseIndexFileName(fileEntry);
    }

    /**
     * For a name such as "F_1234_56_rest", this yields type F, time 1234 and length 56, so the
     * item is not a directory. A part that is not a number leaves its field at 0.
     */
    private void parseIndexFileName(FileItem fileEntry) throws FileException {
        String name = fileEntry.getName();
        // Type _ lastModified _ length _ ...

        int pos = name.indexOf("_");
        String ft = name.substring(0, pos);

        String name2 = name.substring(pos + 1);
        int pos2 = name2.indexOf("_");

        String timeString = name2.substring(0, pos2);
        name2 = name2.substring(pos2 + 1);

        pos2 = name2.indexOf("_");

        String lenString = name2.substring(0, pos2);

        try {
            this.lastModified = Long.valueOf(timeString);
        } catch (NumberFormatException e) {
        }
        try {
            this.length = Long.valueOf(lenString);
        } catch (NumberFormatException e) {
        }

        if ("D".equals(ft)) {
            this.directory2 = true;
        } else {
            this.directory2 = false;
        }



        // The index contents are read only after the name is parsed. An invalid index stops
        // construction with a FileException that names the base location, when known, and the
        // index file size.
        RecycleBinProvider.RecycleIndex index = RecycleBinProvider.readRecycleIndex(fileEntry, getBaseLocation());

        if (!index.isValid()) {
            LOG.fine("INVALID INDEX : " + index.version + "," + index.originalPath);


            String STR = getBaseLocation() != null ? getBaseLocation().toString() + "," + fileEntry.getSize() : "" + fileEntry.getSize();

            throw new FileException("Invalid RecycleBin Index File : " + STR);
        }

        this.indexPath = index.originalPath;
        this.metadata = index.recyclePath;

        if (this.indexPath != null) {
            // name stays null when the index has no original path, and getName then returns null
            // in recycled mode.
            this.name = PathUtils.getFileName(this.indexPath);
        }
    }

    @Override
    public String getParentPath() {
        if (recycled) {
            return PathUtils.getParentPath(indexPath);
        }

        return super.getParentPath();
    }

    @Override
    public String getName() {
        if (recycled) {
            return name;
        }
        return super.getName();
    }

    @Override
    public String getPath() {
        if (recycled) {
            return indexPath;
        }
        return super.getPath();
    }

    public String getParentDirectory() {
        return parentPath;
    }

    public String getIndexPath() {
        return indexPath;
    }

    @Override
    public boolean isDirectory() {
        if (recycled) {
            return this.directory2;
        }
        return super.isDirectory();
    }

    public String getMetadata() {
        return metadata;
    }

    public boolean isRecycled() {
        return this.recycled;
    }

    @Override
    public long getSize() {
        if (recycled) {
            return length;
        }
        return super.getSize();
    }

    @Override
    public long getLastModified() {
        if (recycled) {
            return lastModified;
        }
        return super.getLastModified();
    }

    @Override
    public int getChildCount(boolean reverse) {
        if (recycled) {
            // In recycled mode the count comes only from the parsed length: 1 when it is above 0,
            // otherwise -1.
            if (this.length > 0)  {
                return 1;
            }
            return -1;
        }
        return super.getChildCount(reverse);
    }
}

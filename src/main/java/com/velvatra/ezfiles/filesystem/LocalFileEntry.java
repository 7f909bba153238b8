/*
 * Presents one WebDAV resource as a FileItem, taking its path from the resource's href and its
 * flags and attributes from the resource properties. An entry built from a bare path has no
 * metadata: it exists only when it is the root, reads as visible, canWrite reports true, size is 0
 * and modification time -1. The path doubles as the id and as the sort key, and the MIME type is
 * resolved once and cached.
 */
package com.velvatra.ezfiles.filesystem;

import webdav.WebDavResource;
import com.velvatra.ezfiles.exception.FileException;

public class LocalFileEntry extends FileItem {

    String path;

    /**
     * Null for entries built from a path alone; each attribute accessor checks for this.
     */
    WebDavResource metadata;

    public LocalFileEntry(WebDavFile fileProvider, WebDavResource entry) throws FileException {
        super(fileProvider);
        this.metadata = entry;
        // Converts the resource href into the path this provider uses; this conversion is the
        // source of the declared FileException.
        this.path = fileProvider.toRemotePath(entry.getHref());
    }

    public LocalFileEntry(WebDavFile fileProvider, String path) {
        super(fileProvider);
        this.path = path;
    }

    private boolean isVisible() {
        if(metadata == null) return true;
        if(metadata.getVisible2() == null) return true;
        return parseFlag(metadata.getVisible2());
    }

    /**
     * Returns true only for a value that parses as the integer 1; "0", "2", " 1" or non-numeric
     * text give false.
     */
    private static boolean parseFlag(String flagValue) {
        boolean isVisible = false;

        try{
            int val = Integer.parseInt(flagValue);
            if (val == 1) isVisible = true;
        }
        catch (NumberFormatException ignore){}

        return isVisible;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public int compareTo(FileItem item) {
        try{
            // Orders by path string; comparing against any other FileItem type returns -1.
            return path.compareTo(((LocalFileEntry)item).path);
        }
        catch(ClassCastException e){
            return -1;
        }
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean canRead() {
        return true;
    }

    public boolean isWritable() {
        // False when metadata or the thumbnail field is missing; otherwise follows the same
        // integer-1 rule as visibility.
        if(metadata == null) return false;
        if(metadata.getHasThumbnail() == null) return false;
        return parseFlag(metadata.getHasThumbnail());
    }

    @Override
    public String getName() {
        return PathUtils.getFileName(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        if( "/".equals(path)) return true;
        return metadata != null && metadata.isDirectory();

    }

    @Override
    public boolean isHidden() {
        // Hidden if the name starts with a dot or the visibility flag is anything but 1; a missing
        // flag counts as visible.
        if(getName().startsWith("."))
            return true;

        return !isVisible();
    }

    @Override
    public boolean canWrite() {
        if(metadata == null) return true;
        if(metadata.getReadOnly() == null) return true;
        // Only a value of "true", in any letter case, makes the entry read-only; missing or other
        // values leave it writable.
        return !Boolean.parseBoolean(metadata.getReadOnly());
    }

    @Override
    public boolean exists() {
        if("/".equals(path)){
            return true;
        }
        return metadata != null;
    }

    @Override
    public long getSize() {
        return metadata == null ? 0 : metadata.getContentLength();
    }

    @Override
    public long getLastModified() {
        if(metadata == null) return -1;
        if(metadata.getLastModified() == null) return -1;
        return metadata.getLastModified().getTime();
    }

    @Override
    public int getChildCount(boolean includeHiddenFiles) {
        // -2 marks a non-directory.
        if(!isDirectory()) return -2;
        return getItemCount();
    }
    String mimeType;

    @Override
    public String getMimeType() {
        if(mimeType == null){
            mimeType = FileUtils.resolveMime(this, "application/octet-stream");
        }

		return mimeType;
    }

    @Override
    public String getId() {
        return path;
    }
}

package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.CacheDirs;

import java.io.File;
import java.util.Date;

/**
 * One file or folder of a provider. The provider (a ThumbnailSource) fixes the item's location,
 * volume and context; subclasses supply the attributes. Child counts are cached in the item:
 * -1 means not counted yet, -2 means counting failed or the item is no folder.
 */
public abstract class FileItem implements Comparable<FileItem> {
    protected final ThumbnailSource provider;
    private int itemCount = -1;

    protected FileItem(ThumbnailSource provider) {
        this.provider = provider;
    }

    public abstract String getPath();

    public abstract String getName();

    public abstract String getParentPath();

    public abstract boolean isDirectory();

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract String getMimeType();

    /**
     * Number of children, counted at most once (see getItemCount); -2 when the item is no folder or
     * could not be listed.
     */
    public abstract int getChildCount(boolean showHidden);

    public boolean isHidden() {
        String name = getName();
        return name != null && name.startsWith(".");
    }

    public boolean exists() {
        return true;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return !isReadOnly();
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isSymlink() {
        return false;
    }

    public boolean isRoot() {
        return PathUtils.isRoot(this);
    }

    public boolean isUsbBacked() {
        return false;
    }

    /** True when the item already stands for an existing entry with read attributes. */
    public boolean hasAttributes() {
        return false;
    }

    public boolean hasEntry() {
        return exists();
    }

    public boolean isEncrypted() {
        return false;
    }

    public boolean isShared() {
        return false;
    }

    public boolean isArchive() {
        return FileTypes.isArchive(this);
    }

    public boolean isDeletable() {
        return canWrite();
    }

    public boolean isShortcut() {
        return false;
    }

    public String getRawPath() {
        return getPath();
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public String getDisplayPath() {
        return getPath();
    }

    /** Identifier of the item within its provider; the path unless the provider has ids. */
    public String getId() {
        return getPath();
    }

    /** Key of the item in bookmarks and path lookups: its absolute path. */
    public String getKey() {
        return getAbsolutePath();
    }

    /**
     * Key of the item's list in FileListCache: its location URI (FileUtils.buildLocationUri), as the
     * cache's by-path lookups build it, so equal paths of different locations (library roots) differ.
     */
    public String getCacheKey() {
        StorageVolume2 volume = getStorageVolume();
        return volume == null ? null : FileUtils.buildLocationUri(volume, getPath());
    }

    public String getExtension() {
        return PathUtils.getExtension(getName());
    }

    /** The category of a file by its extension; null for folders and unknown extensions. */
    public FileCategory2 getCategory() {
        if (isDirectory()) {
            return null;
        }
        return FileTypes.getCategory(getExtension());
    }

    /**
     * The local copy of the item: the file itself for local items, otherwise the item's file in
     * the cache folder of its location.
     */
    public File toFile() {
        return new File(CacheDirs.getItemCacheDir(getContext(), this), getName());
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public ThumbnailSource getProvider() {
        return provider;
    }

    public Context getContext() {
        return provider.getContext();
    }

    public StorageLocation getLocation() {
        return provider.getRootType();
    }

    public StorageVolume2 getStorageVolume() {
        return provider.getRoot();
    }

    public int getLocationKey() {
        return provider.getRootIndex();
    }

    public FileSession getSession() {
        return FileSessionFactory.getSession(getStorageVolume());
    }

    /**
     * Folders show their child count, files their formatted size. An uncounted or failed count
     * shows nothing.
     */
    public String getSizeText(boolean showHidden) {
        if (isDirectory()) {
            int count = getChildCount(showHidden);
            return count >= 0 ? String.valueOf(count) : "";
        }
        return FileUtils.formatSize(getContext(), getSize());
    }

    public String getDefaultDetailText() {
        return getSizeText(false);
    }

    public String getDateText() {
        return DateFormat.getDateFormat(getContext()).format(new Date(getLastModified()));
    }

    public String getDateTimeText() {
        Date date = new Date(getLastModified());
        return DateFormat.getDateFormat(getContext()).format(date) + " "
                + DateFormat.getTimeFormat(getContext()).format(date);
    }

    /** Icon resource: a known folder's icon, otherwise the icon of the file's category. */
    public int getIconRes() {
        if (isDirectory()) {
            FolderIcons.IconResult known = FolderIcons.resolveIcon(this);
            if (known != null && known.icon != 0) {
                return known.icon;
            }
        }
        return FileTypes.getIconResource(getName(), false);
    }

    public Drawable getIcon(Context context) {
        return getIcon(context, false);
    }

    public Drawable getLargeIcon(Context context) {
        return getIcon(context, true);
    }

    protected Drawable getIcon(Context context, boolean large) {
        if (isDirectory()) {
            return context.getResources().getDrawable(getIconRes());
        }
        return FileTypes.getFileIcon(context, getName(), !large);
    }
}

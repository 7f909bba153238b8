package com.velvatra.ezfiles.bookmark;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A place the user can go back to: a storage volume (location and key) and a path on it. Rows of
 * BookmarkProvider and the JSON lists of BookmarkManager2 hold the same fields. Types: 2 a bookmark
 * the user added, 3 a recently opened file or folder, 4 a visited location.
 */
public class Bookmark {
    public static final int TYPE_BOOKMARK = 2;
    public static final int TYPE_RECENT = 3;
    public static final int TYPE_VISITED = 4;

    private String displayName;
    private int type;
    private StorageLocation location;
    private int locationKey;
    private String path;
    private String fileId;
    private boolean directory;
    private long timestamp;

    private Bookmark() {
    }

    Bookmark(int type, String displayName, StorageVolume2 volume, String path, String fileId,
             boolean directory, long timestamp) {
        this.type = type;
        this.displayName = displayName;
        this.location = volume.getType();
        this.locationKey = volume.getIndex();
        this.path = path;
        this.fileId = fileId;
        this.directory = directory;
        this.timestamp = timestamp;
    }

    /** A bookmark the user adds for a file or folder. */
    public static Bookmark create(String name, StorageVolume2 volume, String path, String fileId,
                                  boolean isDirectory) {
        return new Bookmark(TYPE_BOOKMARK, name, volume, path, fileId, isDirectory,
                System.currentTimeMillis());
    }

    /** A recently opened file or folder, stamped with the time it was opened. */
    public static Bookmark createRecent(StorageVolume2 volume, String path, String fileId,
                                        boolean isDirectory, long time) {
        return new Bookmark(TYPE_RECENT, path == null ? null : PathUtils.getFileName(path), volume,
                path, fileId, isDirectory, time);
    }

    /** A folder the user opened, the one last visited of its location. */
    public static Bookmark createVisited(StorageVolume2 volume, String path) {
        return new Bookmark(TYPE_VISITED, PathUtils.getFileName(path), volume, path, path, true,
                System.currentTimeMillis());
    }

    public static Bookmark create(Context context, StorageLocation location) {
        return create(context, location, 0);
    }

    public static Bookmark create(Context context, StorageLocation location, int key) {
        return createForVolume(context, StorageVolume2.getOrCreate(location, key));
    }

    /** The root of a volume. */
    public static Bookmark createForVolume(Context context, StorageVolume2 volume) {
        String root = volume.getPath();
        return new Bookmark(TYPE_VISITED, null, volume, root, root, true, System.currentTimeMillis());
    }

    /** The folder the app manager backs APK files up into. */
    public static Bookmark fromActivity(Activity activity) {
        File folder = ApkInfoReader.getInstance(activity).getBackupFolder();
        String path = folder.getAbsolutePath();
        return new Bookmark(TYPE_VISITED, folder.getName(), StorageVolume2.mainStorage, path, path,
                true, System.currentTimeMillis());
    }

    /**
     * A location URI as FileUtils.buildLocationUri makes it: scheme = location code, host = key,
     * path = the folder's path on that volume.
     */
    public static Bookmark fromUri(Context context, Uri uri) {
        FileUri fileUri = FileUri.fromUri(uri);
        String path = fileUri.getPath();
        return new Bookmark(TYPE_VISITED, path == null ? null : PathUtils.getFileName(path),
                fileUri.getLocation(), path, path, true, System.currentTimeMillis());
    }

    /** One row of BookmarkProvider (any of its PROJECTION columns may be left out). */
    public static Bookmark fromCursor(Cursor cursor) {
        StorageLocation location = StorageLocation.findByCode(getString(cursor, "location_name"));
        if (location == null) {
            location = StorageLocation.MAINSTORAGE;
        }
        StorageVolume2 volume = StorageVolume2.getOrCreate(location, (int) getLong(cursor, "location_key"));
        return new Bookmark((int) getLong(cursor, "type"), getString(cursor, "display_name"), volume,
                getString(cursor, "path"), getString(cursor, "file_id"),
                getLong(cursor, "is_directory") != 0, getLong(cursor, "timestamp"));
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** Null when the text is not a JSON list of bookmarks. */
    public static List<Bookmark> fromJson(String json) {
        try {
            List<Bookmark> list = new Gson().fromJson(json, new TypeToken<ArrayList<Bookmark>>() {
            }.getType());
            if (list != null) {
                // Entries whose location name is no longer known cannot be opened.
                List<Bookmark> result = new ArrayList<>();
                for (Bookmark b : list) {
                    if (b != null && b.location != null) {
                        result.add(b);
                    }
                }
                return result;
            }
            return null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(List<Bookmark> bookmarks) {
        return new Gson().toJson(bookmarks);
    }

    public static Bookmark copyOf(Bookmark bm) {
        return new Bookmark(bm.type, bm.displayName, bm.getVolume(), bm.path, bm.fileId,
                bm.directory, bm.timestamp);
    }

    public int getType() {
        return type;
    }

    public StorageLocation getLocation() {
        return location;
    }

    public int getLocationKey() {
        return locationKey;
    }

    public StorageVolume2 getVolume() {
        return StorageVolume2.getOrCreate(location, locationKey);
    }

    public String getFileId() {
        return fileId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path relative to the volume's root ("/" for the root itself), or null when the volume
     * has no root path or the path lies outside it.
     */
    public String getNormalizedPath() {
        if (path == null) {
            return null;
        }
        StorageVolume2 volume = getVolume();
        String root = volume.getPath();
        if (root == null || !PathUtils.isNormalized(root) || !PathUtils.isNormalized(path)) {
            return null;
        }
        if (!path.equals(root) && !PathUtils.isSubdirectory(root, path)) {
            return null;
        }
        return PathUtils.toRelativePath(volume, path, directory);
    }

    /** The path as shown to the user: relative to its volume when possible. */
    public String getDisplayPath() {
        String normalized = getNormalizedPath();
        return normalized != null ? normalized : path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** True while the bookmark's volume can be opened. */
    public boolean isAvailable() {
        return StorageLocation.isAvailable(getVolume(), false);
    }

    public Drawable getIcon(Context context) {
        if (directory || path == null) {
            return StorageIcons.getFileDrawable(context, null, true, StorageLocation.isRemovable(location));
        }
        return ContextCompat.getDrawable(context, FileTypes.getIconResource(path, true));
    }

    public boolean matchesLocation(StorageLocation loc, int key) {
        return location == loc && locationKey == key;
    }

    /** Same volume and same folder: one visited entry per place. */
    public boolean matchesVisited(Bookmark other) {
        return other != null && matchesLocation(other.location, other.locationKey)
                && equal(path, other.path);
    }

    /** Same volume and same item. */
    public boolean matchesHistory(Bookmark other) {
        return other != null && matchesLocation(other.location, other.locationKey)
                && equal(path, other.path) && equal(fileId, other.fileId);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

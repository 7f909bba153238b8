/*
 * Translates between MediaStore content URIs and file-system paths, and searches the external
 * files collection by display name. Each method queries the ContentResolver with a small
 * projection and closes its cursor in a finally block. Failures are not thrown: a missing cursor,
 * an empty result or any exception gives null, or an empty list for the search. getPathFromUri
 * reads the DATA column of the first row. getUriForPath does the reverse: it chooses the audio,
 * video or image collection from the path's extension and matches DATA exactly. searchMediaStore
 * matches display names below a folder.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velvatra.ezfiles.storage.SdkVersions;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {

    /**
     * Returns the DATA value of the first row the URI resolves to. It returns null when the query
     * gives no cursor, no rows or throws.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                String data = null;
                if (cursor.moveToFirst()) {
                    // Index 1 is DATA because the projection lists _ID first and DATA second.
                    data = cursor.getString(1);
                }

                cursor.close();
                return data;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Looks up the row id of a path in the MediaStore collection for its category and returns that
     * collection's URI with the id appended. Only audio, video and image extensions get this far.
     * Any other category, an unknown extension, no matching row or an exception yields null.
     */
    public static Uri getUriForPath(Context context, String path) {
        final FileCategory2 rootFileType = FileTypes.getCategory(PathUtils.getExtensionLower(path));
        if (rootFileType == null) {
            return null;
        }

        Uri contentUri;
        if (SdkVersions.isScopedOverrideOff()) {
            SdkVersions.ignoreSdkPair(Build.VERSION_CODES.R, Build.VERSION_CODES.Q);
        }
        switch (rootFileType) {
            case AUDIO:
                contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                break;
            case VIDEO:
                contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                break;
            case IMAGE:
                contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
                break;
            default:
                return null;
        }

        Cursor cursor = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
            // This is exact equality, so the path must match the stored absolute path character
            // for character.
            String selection = MediaStore.Files.FileColumns.DATA+" = ?";
            cursor = resolver.query(contentUri, projection, selection, new String[] { path }, null);
            // -1 means no row was found. It stays -1 when the cursor is null or empty.
            long id = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }

                cursor.close();
            }

            if (id == -1) {
                return null;
            }

            // For example, id 42 in the images collection gives that collection's URI followed by
            // "/42".
            return ContentUris.withAppendedId(contentUri, id);
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the absolute paths of entries below the item's parent folder whose display name
     * matches the search, sorted by path in ascending order. A null or empty search, or a failing
     * query, gives an empty list.
     */
    public static List<String> searchMediaStore(Context context, FileItem path, String search) {
        List<String> items = new ArrayList<>();

        if (TextUtils.isEmpty(search)) {
            return items; // Don't return every file on an empty search.
        }

        Cursor cursor = null;
        try {
            String rootPath = path.getParentPath();
            Uri fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            // ?1 and ?2 are numbered parameters, bound to args[0] (the name pattern) and args[1]
            // (the folder prefix).
            String pathSelection = MediaStore.Files.FileColumns.DATA+" LIKE ?2";
            String selection = MediaStore.Files.FileColumns.DISPLAY_NAME+" LIKE ?1 AND " + pathSelection;

            // A "*" in the search becomes the SQL wildcard, so "img*.jpg" gives the anchored
            // pattern "img%.jpg". Without a star the term is wrapped, so "cat" becomes "%cat%" and
            // matches anywhere in the name.
            search = search.contains("*") ? search.replace("*", "%") : "%" + search + "%";
            // The trailing "/%" keeps only entries inside rootPath. For example, "/sdcard/DCIM"
            // matches "/sdcard/DCIM/a.jpg" but not "/sdcard/DCIMx".
            String[] args = new String[] { search, rootPath + "/%" };

            String[] projection = { MediaStore.Files.FileColumns.DATA };
            String sortOrder = MediaStore.Files.FileColumns.DATA+" asc";

            ContentResolver resolver = context.getContentResolver();

            cursor = resolver.query(fileUri, projection, selection, args, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(0);
                    // Don't include the root path itself
                    if (filePath == null || !filePath.equals(rootPath)) {
                        items.add(filePath);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }
}

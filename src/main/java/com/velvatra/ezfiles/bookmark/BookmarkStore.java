/*
 * Writes bookmarks to BookmarkProvider through the ContentResolver and deletes them again.
 * saveBookmark upserts the row found by type, location code, location key and file id, with
 * buildContentValues mapping a Bookmark to columns. addDefaultBookmarks uses it once to add
 * bookmarks for the DCIM, Movies, Music and backups folders. Database errors are reported through
 * Reporter or ignored instead of thrown, except in removeBookmark, which catches nothing.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.user.UserSettings;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.logging.Logger;

public class BookmarkStore {
    private static final Logger LOG = FileManagerLog.getLogger(BookmarkStore.class);

    /**
     * Returns true when exactly one existing row was updated or the insert returned a URI. The
     * analytics event is sent only for type 2 bookmarks when silent is false.
     */
    public static boolean saveBookmark(Context context, Bookmark bookmark, boolean silent) {
        Cursor cursor;
        if(bookmark.getType() == 2 && !silent) {
            AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("bookmark", "boomark_add");
            builder.putString("loc", bookmark.getLocation().getCode());
            builder.send();
        }

        ContentValues values = buildContentValues(bookmark);
        cursor = null;
        try {
            // A second save with the same four keys finds the first row and updates it instead of
            // inserting.
            cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, new String[]{"_id"}, "type =?  and location_name=? and location_key=? and file_id=?", new String[]{String.valueOf(bookmark.getType()), bookmark.getLocation().getCode(), Integer.toString(bookmark.getLocationKey()), bookmark.getFileId()}, (String)null);
            if(cursor != null && cursor.moveToFirst()) {
                int updated = context.getContentResolver().update(BookmarkProvider.CONTENT_URI, values, "_id=?", new String[]{cursor.getString(0)});
                return updated == 1;
            }

            Uri uri = context.getContentResolver().insert(BookmarkProvider.CONTENT_URI, values);
            return uri != null;
        } catch(SQLiteException e) {
            ReportBuilder builder = Reporter.create();
            builder.important();
            builder.error("BOOKADD 1");
            builder.setThrowable(e);
            builder.send();
            return false;
        } catch(RuntimeException e) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.important();
            reportBuilder.error("BOOKADD 2");
            reportBuilder.setThrowable(e);
            reportBuilder.send();
            return false;
        } finally {
            // Runs on every path, including the early returns.
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    private static void addDirectoryBookmark(Context context, File path, int resId) {
        if(!path.exists()) {
            path.mkdirs();
        }

        // Checked again after mkdirs because creating the folder can fail; then nothing is saved.
        if(path.exists()) {
            FileSession fileSession = FileSessionFactory.forFile(path);
            // acquire is paired with release in finally, so the session is released when getItem
            // throws too.
            fileSession.acquire();

            try {
                FileItem rootFile = fileSession.getItem(path.getAbsolutePath());
                // The display name comes from the string resource, and silent true keeps these
                // saves out of analytics.
                Bookmark bookmark = Bookmark.create(context.getString(resId), fileSession.getVolume(), rootFile.getPath(), rootFile.getId(), rootFile.isDirectory());
                BookmarkStore.saveBookmark(context, bookmark, true);
            } catch (FileException e) {
                // Ignore
            } finally {
                fileSession.release();
            }
        }
    }

    private static void addPublicDirectoryBookmark(Context context, String type, int resId) {
        File path = Environment.getExternalStoragePublicDirectory(type);
        addDirectoryBookmark(context, path, resId);
    }

    public static void addDefaultBookmarks(Context context) {
        // The flag is set after all four attempts whatever their results, so a folder that failed
        // is not retried.
        if(!UserSettings.isBookmarkAdded()) {
            addPublicDirectoryBookmark(context, Environment.DIRECTORY_DCIM, R.string.jl);
            addPublicDirectoryBookmark(context, Environment.DIRECTORY_MOVIES, R.string.jo);
            addPublicDirectoryBookmark(context, Environment.DIRECTORY_MUSIC, R.string.jp);
            // The backups folder sits under LocalManager's main path, not in a public directory.
            addDirectoryBookmark(context, new File(LocalManager.getInstance().getMainPath() + "/backups"), R.string.jk);
            UserSettings.markBookmarkAdded();
        }

    }

    public static void deleteType3Bookmarks(Context context) {
        try {
            // Database errors are ignored; the method just returns.
            context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type=3", null);
        } catch(SQLiteException e) {
        }

    }

    public static int deleteType4Bookmarks(Context context) {
        try {
            // Returns the number of deleted rows, or 0 after a reported failure.
            return context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type = 4", null);
        } catch (SQLiteException e) {
            ReportBuilder builder = Reporter.create();
            builder.error("BOOKLVDEL-SQL:");
            builder.setThrowable(e);
            builder.send();
        } catch(IllegalArgumentException e) {
            ReportBuilder builder1 = Reporter.create();
            builder1.error("BOOKLVDEL:");
            builder1.setData(e.getMessage());
            builder1.send();
        }
        return 0;
    }

    private static ContentValues buildContentValues(Bookmark bookmark) {
        ContentValues contentValues = new ContentValues();
        // display_name is only put when not null.
        if(bookmark.getDisplayName() != null) {
            contentValues.put("display_name", bookmark.getDisplayName());
        }
        contentValues.put("type", Integer.valueOf(bookmark.getType()));
        contentValues.put("location_name", bookmark.getLocation().getCode());
        contentValues.put("location_key", Integer.valueOf(bookmark.getLocationKey()));
        contentValues.put("path", bookmark.getPath());
        contentValues.put("file_id", bookmark.getFileId());
        contentValues.put("is_directory", Boolean.valueOf(bookmark.isDirectory()));
        contentValues.put("timestamp", Long.valueOf(bookmark.getTimestamp()));
        return contentValues;
    }

    public static boolean removeBookmark(Context context, Bookmark bookmark) {
        int updated = 0;
        if(bookmark.getDisplayName() != null) {
            // With a display name it is part of the match, so only rows with that name are
            // deleted.
            updated = context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type =? and location_name=? and location_key=? and file_id=? and display_name=?", new String[]{String.valueOf(bookmark.getType()), bookmark.getLocation().getCode(), Integer.toString(bookmark.getLocationKey()), bookmark.getFileId(), bookmark.getDisplayName()});
        } else {
            updated = context.getContentResolver().delete(BookmarkProvider.CONTENT_URI, "type =? and location_name=? and location_key=? and file_id=?", new String[]{String.valueOf(bookmark.getType()), bookmark.getLocation().getCode(), Integer.toString(bookmark.getLocationKey()), bookmark.getFileId()});
        }
        // Sent whether or not any row was deleted.
        AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("bookmark", "boomark_remove");
        builder.putString("loc", bookmark.getLocation().getCode());
        builder.send();
        if(updated > 1) {
            LOG.severe("More than 1 bookmark deleted : " + updated);
        }

        // True if at least one row was deleted; more than one is logged as severe but still
        // counts.
        return updated > 0;
    }
}

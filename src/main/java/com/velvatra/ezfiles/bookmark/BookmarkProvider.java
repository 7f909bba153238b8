/*
 * A content provider over one SQLite table, "bookmarks" in "bookmarks.db". The URI matcher sorts
 * each URI into the whole table or a single row. withId turns that into the WHERE clause and
 * arguments that query, update and delete hand to the database, while insert only accepts the
 * table URI. Each write that changes at least one row notifies CONTENT_URI, and every query cursor
 * watches that same URI, so any change refreshes open cursors.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stores the bookmark rows BookmarkStore writes and BookmarkManager/BookmarkManager2 read, in one
 * SQLite table. The callers' selections are passed through as they are; a row URI adds its id as
 * a parameter.
 */
public class BookmarkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.explorer.filemanager.file.explorer.ex.bookmarks";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
    /**
     * These names match the columns created in DatabaseHelper.onCreate and the columns
     * Bookmark.fromCursor reads by name.
     */
    public static final String[] PROJECTION = new String[]{"_id", "display_name", "type",
            "location_name", "location_key", "path", "file_id", "is_directory", "timestamp"};

    private static final String TABLE = "bookmarks";
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;
    /**
     * With NO_MATCH, an unknown URI matches as -1, so withId throws for it and getType returns
     * null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        // "#" only matches a numeric segment, so a URI such as "bookmarks/abc" is unknown.
        MATCHER.addURI(AUTHORITY, "bookmarks/#", BOOKMARK_ID);
    }

    private DatabaseHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade means that raising this number alone leaves an
            // existing table as it is.
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so an old row URI
            // never reaches a newer bookmark.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, type INTEGER, location_name TEXT, location_key INTEGER,"
                    + " path TEXT, file_id TEXT, is_directory INTEGER, timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** Adds "_id = ?" for a row URI; the id goes in as a parameter. */
    private static String[] withId(Uri uri, String selection, String[] selectionArgs, String[] outSelection) {
        // The selection goes out through outSelection[0] and the arguments are the return value.
        // Example: selection "type = ?" with ["2"] on ".../bookmarks/7" gives "(type = ?) AND _id
        // = ?" with ["2", "7"]. The parentheses stop an OR in the caller's selection from
        // bypassing the id check.
        switch (MATCHER.match(uri)) {
            case BOOKMARKS:
                outSelection[0] = selection;
                return selectionArgs;
            case BOOKMARK_ID:
                outSelection[0] = TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
                String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
                }
                // The id goes last because "_id = ?" is the last placeholder. The matcher has
                // already checked that the segment is numeric.
                args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
                return args;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = new String[1];
        String[] args = withId(uri, selection, selectionArgs, where);
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where[0], args, null, null, sortOrder);
        // The table URI is used even for a row query, so a change to any bookmark refreshes this
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case BOOKMARKS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".bookmark";
            case BOOKMARK_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".bookmark";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure. No change is notified in that case and the
        // caller gets null.
        if (id < 0) {
            return null;
        }
        notifyChange(CONTENT_URI);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = new String[1];
        String[] args = withId(uri, selection, selectionArgs, where);
        int count = helper.getWritableDatabase().delete(TABLE, where[0], args);
        // If nothing matched, observers are not woken for a write that changed nothing.
        if (count > 0) {
            notifyChange(CONTENT_URI);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = new String[1];
        String[] args = withId(uri, selection, selectionArgs, where);
        int count = helper.getWritableDatabase().update(TABLE, values, where[0], args);
        if (count > 0) {
            notifyChange(CONTENT_URI);
        }
        return count;
    }
}

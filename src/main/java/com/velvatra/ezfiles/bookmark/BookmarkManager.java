/*
 * Reads and writes bookmark rows through one shared instance that holds the application context.
 * addBookmark hands the save to a background task that calls BookmarkStore. isBookmarked runs a
 * query on the calling thread. loadBookmarks queries the content provider in a background task and
 * passes the rows, newest first, to a listener through onPostExecute. A failed load still reaches
 * the listener, with an empty list.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {

    public interface OnBookmarksLoadedListener {
        void onBookmarksLoaded(List<Bookmark> bookmarkFiles);
    }

    private static BookmarkManager instance;

    private Context context;
    private BookmarkManager(Context c) {
        // Keeping the application context lets this long-lived instance outlive whichever screen
        // first asked for it.
        this.context = c.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static BookmarkManager getInstance(Context c) {
        if (instance == null) {
            instance = new BookmarkManager(c);
        }
        return instance;
    }

    public void addBookmark(Bookmark file) {
        new AddBookmarkTask(context, file).execute();
    }

    static class AddBookmarkTask extends PriorityAsyncTask<Void, Void, Boolean> {
        Bookmark bookmark;
        Context context;

        public AddBookmarkTask(Context context, Bookmark bookmark) {
            super(Priority.NORMAL);
            this.context = context;
            this.bookmark = bookmark;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                BookmarkStore.saveBookmark(context, bookmark, false);
            } catch (SQLiteFullException sqliteFull) {
                ReportBuilder report = Reporter.create();
                report.error("ADD_HISTORY_ERROR! SQLITEFULL");
                report.send();
            } catch (SQLiteException sqlite) {
                // Ignore exception
            }
            // Returns true whether or not the save succeeded.
            return true;
        }
    }

    /**
     * A row counts as a match only when type, location code, location key and file id all equal
     * those of the given bookmark. A query that throws SQLiteException is treated as not
     * bookmarked.
     */
    public boolean isBookmarked(Bookmark history) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI, new String[]{"_id"}, "type =? and location_name=? and location_key=? and file_id=?", new String[]{String.valueOf(history.getType()), history.getLocation().getCode(), Integer.toString(history.getLocationKey()), history.getFileId()}, null);
            // moveToFirst() is true only when at least one matching row exists; the cursor is
            // closed in finally on every path.
            return cursor != null && cursor.moveToFirst();
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void loadBookmarks(
            OnBookmarksLoadedListener callback) {
        // Goes through executeParallel, unlike addBookmark, which uses execute.
        new LoadBookmarksTask(callback).executeParallel();
    }

    /**
     * A non-static inner class, so it can use the manager's stored context for the query and the
     * toast.
     */
    private class LoadBookmarksTask extends PriorityAsyncTask<Void, Void, List<Bookmark>> {
        private OnBookmarksLoadedListener callback;

        LoadBookmarksTask(OnBookmarksLoadedListener callback) {
            super(Priority.NORMAL);
            this.callback = callback;
        }

        @Override
        protected List<Bookmark> doInBackground(Void... params) {
            List<Bookmark> result = new ArrayList<Bookmark>();

            Cursor bookmarks = null;
            try {
                // Selects only rows whose type column is 3, newest timestamp first.
                bookmarks = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                        BookmarkProvider.PROJECTION, "type = 3",
                        null, "timestamp desc");
            } catch (SQLiteException | IllegalMonitorStateException | SecurityException e) {
                // In a multi-catch, e has the shared supertype RuntimeException, so one variable
                // serves every branch below.
                RuntimeException runtime = e;

                // A full database may show up as the exception itself or as its cause
                if (runtime instanceof SQLiteFullException ||
                        runtime.getCause() instanceof SQLiteFullException) {

                    // Posted to the main looper so the toast is shown on the main thread whichever
                    // thread runs the query.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.ql,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("History Load Error");
                report.setData(runtime.getMessage());
                report.send();
            }

            // When the query threw, bookmarks is still null and an empty list is returned.
            if (bookmarks != null) {
                while (bookmarks.moveToNext()) {
                    result.add(Bookmark.fromCursor(bookmarks));
                }
                bookmarks.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Bookmark> files) {
            // A null listener makes the load run with its result discarded.
            if (callback != null) {
                callback.onBookmarksLoaded(files);
            }
        }
    }
}

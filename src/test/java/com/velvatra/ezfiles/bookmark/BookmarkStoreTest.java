/*
 * Saves a folder bookmark through BookmarkStore twice, then reads the rows straight from
 * BookmarkProvider with a "type = 2" filter. It expects exactly one row whose name, volume, path
 * and directory flag match what was saved. The bookmark is then removed through BookmarkStore, and
 * the same query must come back empty.
 */
package com.velvatra.ezfiles.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A folder bookmarked from the list is stored and read back through BookmarkProvider. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    @Test
    public void savedBookmarkIsReadBackFromTheProvider() {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so queries on CONTENT_URI reach it; this
        // must happen before the first save.
        Robolectric.setupContentProvider(BookmarkProvider.class, BookmarkProvider.AUTHORITY);

        StorageVolume2 volume = StorageVolume2.getOrCreate(StorageLocation.SDCARD, 0);
        Bookmark bookmark = Bookmark.create("Holiday", volume, "/sdcard/DCIM/Holiday", "/sdcard/DCIM/Holiday", true);
        assertTrue(BookmarkStore.saveBookmark(context, bookmark, true));
        // Saving the same place again updates its row instead of adding one.
        assertTrue(BookmarkStore.saveBookmark(context, bookmark, true));

        List<Bookmark> read = new ArrayList<>();
        // Only rows of type 2 are read, so the saved folder bookmark must be stored with that type
        // or the count below would be zero.
        Cursor cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                BookmarkProvider.PROJECTION, "type = 2", null, "timestamp desc");
        while (cursor.moveToNext()) {
            read.add(Bookmark.fromCursor(cursor));
        }
        cursor.close();

        // One row, not two, shows the second save updated the existing row.
        assertEquals(1, read.size());
        Bookmark back = read.get(0);
        assertEquals("Holiday", back.getDisplayName());
        // The volume read back by fromCursor compares equal to the one getOrCreate returned.
        assertEquals(volume, back.getVolume());
        assertEquals("/sdcard/DCIM/Holiday", back.getPath());
        assertTrue(back.isDirectory());

        // Removal is given the bookmark as read back from the cursor, not the object originally
        // saved.
        assertTrue(BookmarkStore.removeBookmark(context, back));
        Cursor after = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                BookmarkProvider.PROJECTION, "type = 2", null, null);
        // After removal the same type filter matches no rows.
        assertEquals(0, after.getCount());
        after.close();
    }
}

/*
 * Keeps two in-memory lists of recent places. visitedBookmarks holds one entry per place and is
 * kept in BOOKMARK_ORDER; actionHistory is a short newest-first list. Both are synchronized lists,
 * and code that walks them locks on the list itself. load fills the lists from the "last_visited"
 * preferences, moving type 4 rows out of BookmarkProvider on first use; save writes both back as
 * JSON. getRecentBookmarks merges the two into one filtered, sorted list, and changes are
 * announced to registered BookmarkListeners through notifyListeners.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BookmarkManager2 {
    // Pinned bookmarks (timestamp -5) first, then the newest first
    static Comparator<Bookmark> BOOKMARK_ORDER = new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark lhs, Bookmark rhs) {
            if(lhs.getTimestamp() == -5L && rhs.getTimestamp() != -5L) {
                return -1;
            } else if(lhs.getTimestamp() == -5L && rhs.getTimestamp() == -5L) {
                return 0;
            } else if(lhs.getTimestamp() != -5L && rhs.getTimestamp() == -5L) {
                return 1;
            } else if(lhs.getTimestamp() > rhs.getTimestamp()) {
                return -1;
            } else {
                return lhs.getTimestamp() < rhs.getTimestamp()?1:0;
            }
        }
    };
    private Context context;
    /**
     * One entry per place as judged by matchesVisited, stored as copies made in addVisitedBookmark
     * and re-sorted there and in pin and markVisited.
     */
    private final List<Bookmark> visitedBookmarks;
    /**
     * Newest first: index 0 is the latest action.
     */
    private final List<Bookmark> actionHistory;
    private final List<BookmarkManager2.BookmarkListener> listeners;
    /**
     * Bookmarks at these locations are never recorded; filled from
     * StorageLocation.getExcludedTypes in initLocations.
     */
    private Set<StorageLocation> hiddenLocations;
    /**
     * Used by addVisitedBookmark when the drawer mode is DRAWER_ALWAYS or DRAWER_ONLY_HOME, to
     * spot locations whose root is not stored.
     */
    private Set<StorageLocation> drawerLocations;
    /**
     * Used in the other drawer modes; initLocations leaves it empty and nothing here adds to it,
     * so in those modes no root is dropped.
     */
    private Set<StorageLocation> pinnedLocations;

    public BookmarkManager2(Context context) {
        this.context = context;
        this.visitedBookmarks = Collections.synchronizedList(new ArrayList());
        this.actionHistory = Collections.synchronizedList(new LinkedList());
        this.listeners = Collections.synchronizedList(new ArrayList());
        // Must run here, since addToHistory and addVisitedBookmark read the location sets
        // directly.
        this.initLocations();
    }

    private void notifyListeners() {
        // Iterating a synchronized list needs its lock; each listener runs on the calling thread
        // while the lock is held.
        synchronized (this.listeners) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                BookmarkManager2.BookmarkListener listener = (BookmarkManager2.BookmarkListener)iterator.next();
                listener.onChanged();
            }

        }
    }

    /**
     * Picks the root list by whether the location's parent is REMOTE, then returns true at the
     * first root whose location equals the bookmark's volume; an empty list gives false. Only load
     * calls this, and only for network locations.
     */
    private boolean hasMatchingStorage(Bookmark bm) {
        List storageList = null;
        if(bm.getLocation().getParent() == StorageLocation.REMOTE) {
            storageList = StorageProvider.listProtocolRoots(this.context);
        } else {
            storageList = StorageProvider.listCloudRoots(this.context);
        }

        Iterator iterator = storageList.iterator();

        HistoryEntry e;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            e = (HistoryEntry)iterator.next();
        } while(!e.getLocation().equals(bm.getVolume()));

        return true;
    }

    /**
     * Linear search for the first entry that matchesLocation accepts for loc and key, or -1;
     * removeLocation holds the same lock so the index is still valid when it removes.
     */
    private int indexOfLocation(StorageLocation loc, int key) {
        synchronized (this.visitedBookmarks) {
            for(int i = 0; i < this.visitedBookmarks.size(); ++i) {
                if(this.visitedBookmarks.get(i).matchesLocation(loc, key)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Same search using matchesVisited; addVisitedBookmark and removeFromVisited find a place's
     * existing entry this way.
     */
    private int indexOfBookmark(Bookmark searchBm) {
        synchronized (this.visitedBookmarks) {
            for(int i = 0; i < this.visitedBookmarks.size(); ++i) {
                if(this.visitedBookmarks.get(i).matchesVisited(searchBm)) {
                    return i;
                }
            }

            return -1;
        }
    }

    // Older than three days
    private static boolean isExpired(Bookmark bm) {
        // Only positive timestamps can expire, so pinned entries (-5) and entries with timestamp 0
        // never do. 259200000 ms is 3 × 24 × 3600 × 1000.
        return bm.getTimestamp() > 0L && bm.getTimestamp() < System.currentTimeMillis() - 259200000L;
    }

    private static boolean isSameBookmark(Bookmark b1, Bookmark b2) {
        // Locations are compared by reference, and a null normalized path on b1 never matches,
        // even against another null.
        return b1.getLocation() == b2.getLocation() && b1.getNormalizedPath() != null && b1.getNormalizedPath().equals(b2.getNormalizedPath());
    }

    private boolean isAccessible(Bookmark bm) {
        // Used by load, getRecentBookmarks and removeInaccessible to leave out bookmarks on
        // volumes that are not available.
        return StorageLocation.isAvailable(bm.getVolume(), false);
    }

    private void sortBookmarks() {
        synchronized (this.visitedBookmarks) {
            Collections.sort(this.visitedBookmarks, BOOKMARK_ORDER);
        }
    }

    /**
     * Moves bm to the front and drops earlier entries for the same path. When the size reaches 10
     * the last entry is removed, so at most 9 remain. Hidden locations are ignored, as in
     * addVisitedBookmark.
     */
    public synchronized void addToHistory(Bookmark bm) {
        if (this.hiddenLocations.contains(bm.getLocation())) {
            return;
        }
        // Every older entry for the same place is removed under the list lock before bm is
        // inserted, so bm appears once.
        synchronized (this.actionHistory) {
            Iterator iterator = this.actionHistory.iterator();

            while(iterator.hasNext()) {
                Bookmark bookmark = (Bookmark)iterator.next();
                if(isSameBookmark(bookmark, bm)) {
                    iterator.remove();
                }
            }
        }

        this.actionHistory.add(0, bm);
        if(this.actionHistory.size() >= 10) {
            this.actionHistory.remove(this.actionHistory.size() - 1);
        }

        this.notifyListeners();
    }

    public void addListener(BookmarkManager2.BookmarkListener listener) {
        this.listeners.add(listener);
    }

    public synchronized void addVisitedBookmark(Bookmark bm) {
        // Null bookmarks are ignored as well as hidden locations.
        if(bm != null && !this.hiddenLocations.contains(bm.getLocation())) {
            Bookmark oldBookmark = null;
            // Looked up before the drawer check so a pinned existing entry can keep both its root
            // and its pinned state.
            int index = this.indexOfBookmark(bm);
            if(index >= 0) {
                oldBookmark = this.visitedBookmarks.get(index);
            }

            // The drawer mode decides which location set marks locations whose root is not stored.
            UserSettings.DrawerMode mode = AppPrefs.getDefaultDrawerMode(this.context);
            boolean isDrawer;
            if(mode == UserSettings.DrawerMode.DRAWER_ALWAYS || mode == UserSettings.DrawerMode.DRAWER_ONLY_HOME) {
                isDrawer = this.drawerLocations.contains(bm.getLocation());
            } else {
                isDrawer = this.pinnedLocations.contains(bm.getLocation());
            }

            // The root of such a location is not kept as a visited bookmark
            if((oldBookmark == null || oldBookmark.getTimestamp() != -5L) && isDrawer) {
                // Root test: the bookmark path equals the volume's path, or both are null. Any
                // existing entry for it is removed, which notifies listeners if one was found.
                String loc = bm.getVolume().getPath();
                if(loc != null && loc.equals(bm.getPath())) {
                    this.removeFromVisited(bm);
                    return;
                }

                if(loc == null && bm.getPath() == null) {
                    this.removeFromVisited(bm);
                    return;
                }
            }

            // A copy is stored, so later changes to the caller's object do not reach the list; pin
            // and markVisited must be given the stored instance from getVisitedBookmarks.
            Bookmark copy = Bookmark.copyOf(bm);
            if(index >= 0) {
                // A pinned place visited again stays pinned; otherwise the copy keeps its own
                // timestamp.
                if(oldBookmark != null && oldBookmark.getTimestamp() == -5L) {
                    copy.setTimestamp(-5L);
                }

                this.visitedBookmarks.set(index, copy);
            } else {
                this.visitedBookmarks.add(copy);
            }

            // Re-sorted after each insert or replace so the list stays in BOOKMARK_ORDER.
            this.sortBookmarks();
            this.notifyListeners();
        }
    }

    /**
     * Up to maxTotal valid visited entries come first, then action-history entries are merged in.
     * A history entry is added only while fewer than maxPerLocation other bookmarks share its
     * location. For example, with maxPerLocation 2 and two already listed there, it is skipped.
     * Visited entries are never trimmed by this cap, and an entry that replaces an older one for
     * the same path takes its place whatever the cap.
     */
    public List<Bookmark> getRecentBookmarks(int maxTotal, int maxPerLocation, boolean mergeRoots) {
        ArrayList finalList = new ArrayList();
        Bookmark bm;
        Iterator j;
        int locationCount;
        int i;
        synchronized (this.visitedBookmarks) {
            // Only the first maxTotal visited entries are examined; an expired or unavailable one
            // is skipped, not replaced by a later entry.
            locationCount = Math.min(this.visitedBookmarks.size(), maxTotal);

            for(i = 0; i < locationCount; ++i) {
                bm = this.visitedBookmarks.get(i);
                if(!isExpired(bm) && this.isAccessible(bm)) {
                    finalList.add(bm);
                }
            }
        }

        synchronized (this.actionHistory) {
            // History is scanned the same way, and each entry is checked against everything listed
            // so far, including history entries added before it.
            locationCount = Math.min(this.actionHistory.size(), maxTotal);

            for(i = 0; i < locationCount; ++i) {
                bm = this.actionHistory.get(i);
                if(!isExpired(bm) && this.isAccessible(bm)) {
                    StorageLocation loc = bm.getLocation();
                    j = finalList.iterator();
                    int sameLocationCount = 0;
                    boolean replaced = false;

                    while(true) {
                        if(!j.hasNext()) {
                            if(replaced || sameLocationCount < maxPerLocation) {
                                finalList.add(bm);
                            }
                            break;
                        }

                        Bookmark e = (Bookmark)j.next();
                        if(e.getLocation() == loc) {
                            // With mergeRoots, a type 4 root entry ("/") at the same location is
                            // removed from the result as soon as any history entry for that
                            // location is checked, and it is not counted.
                            if(mergeRoots && e.getType() == 4 && "/".equals(e.getNormalizedPath())) {
                                j.remove();
                                continue;
                            }

                            if(isSameBookmark(e, bm)) {
                                // For the same path the newer entry wins. On a tie the history
                                // entry replaces the listed one, and is listed in its place.
                                if(e.getTimestamp() > bm.getTimestamp()) {
                                    // The listed entry is newer, so bm is dropped and nothing is
                                    // added.
                                    break;
                                }

                                j.remove();
                                replaced = true;
                            } else {
                                ++sameLocationCount;
                            }
                        }
                    }
                }
            }
        }

        // Sorting again places the history entries among the visited ones.
        Collections.sort(finalList, BOOKMARK_ORDER);

        while(finalList.size() > maxTotal) {
            finalList.remove(finalList.remove(maxTotal));
        }

        return finalList;
    }

    public int getRecentCount() {
        // Counts with both caps at 10 and without merging roots.
        return this.getRecentBookmarks(10, 10, false).size();
    }

    public List<Bookmark> getVisitedBookmarks() {
        // Returns the live synchronized list, not a copy; callers that iterate it must synchronize
        // on it.
        return this.visitedBookmarks;
    }

    void initLocations() {
        // Replaces all three sets. Drawer locations are the main storage, the SD card and system.
        this.hiddenLocations = new HashSet(StorageLocation.getExcludedTypes());
        this.drawerLocations = new HashSet();
        this.drawerLocations.add(StorageLocation.MAINSTORAGE);
        this.drawerLocations.add(StorageLocation.SDCARD);
        this.drawerLocations.add(StorageLocation.SYSTEM);
        this.pinnedLocations = new HashSet();
    }

    public boolean isPinned(Bookmark bm) {
        // Pinned means the -5 marker that pin sets; markVisited overwrites it with the current
        // time.
        return bm.getTimestamp() == -5L;
    }

    public synchronized void load() {
        SharedPreferences prefs = this.context.getSharedPreferences("last_visited", 0);
        List loadedVisited = null;
        // The flag is set after the first attempt whether or not the query worked, so this
        // migration branch does not run again for the same preferences.
        if(!prefs.getBoolean("INITIALIZED", false)) {
            // One-time migration of the visited bookmarks from the provider
            Cursor cursor = null;

            try {
                cursor = this.context.getContentResolver().query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION, "type = 4", (String[])null, "_id");
            } catch (SQLiteException e) {
                // Only a full database is shown to the user, but every SQLiteException is
                // reported, and the cursor stays null so loading falls back to the stored JSON.
                if(e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    Toast.makeText(this.context, R.string.ql, Toast.LENGTH_LONG).show();
                }

                ReportBuilder builder = Reporter.create();
                builder.important();
                builder.error("LastVisited Load Error");
                builder.setData(e.getMessage());
                builder.send();
            }

            if(cursor != null) {
                loadedVisited = new ArrayList();

                while(cursor.moveToNext()) {
                    loadedVisited.add(Bookmark.fromCursor(cursor));
                }

                cursor.close();
                // Once the rows are in memory, type 4 rows are deleted from the provider; the next
                // save writes them to preferences.
                BookmarkStore.deleteType4Bookmarks(this.context);
            }

            prefs.edit().putBoolean("INITIALIZED", true).apply();
        }

        // Without a migration result the JSON from save is used; missing or unparsable JSON ends
        // the load with both lists untouched.
        if(loadedVisited == null) {
            String visitedJson = prefs.getString("LAST_VISITED_BOOKMARKS", (String)null);
            if(visitedJson == null) {
                return;
            }

            loadedVisited = Bookmark.fromJson(visitedJson);
            if(loadedVisited == null) {
                return;
            }
        }

        // Replaces the list's contents. Entries are kept only when available, not expired and, for
        // network locations, backed by a root that hasMatchingStorage finds; they are added in
        // stored order without re-sorting.
        this.visitedBookmarks.clear();
        Iterator iterator = loadedVisited.iterator();

        while(iterator.hasNext()) {
            Bookmark bookmark = (Bookmark)iterator.next();
            if(this.isAccessible(bookmark)) {
                if(!isExpired(bookmark) && (!StorageLocation.isNetwork(bookmark.getLocation()) || this.hasMatchingStorage(bookmark))) {
                    this.visitedBookmarks.add(bookmark);
                }
            }
        }

        // History is read only when the in-memory list is empty, so entries added before load are
        // not overwritten.
        if(this.actionHistory.size() == 0) {
            String json = prefs.getString("ACTION_HISTORY_BOOKMARKS", (String)null);
            if(json == null) {
                return;
            }

            List loadedHistory = Bookmark.fromJson(json);
            if(loadedHistory == null) {
                return;
            }

            this.actionHistory.addAll(loadedHistory);
        }

        this.notifyListeners();
    }

    public void pin(Bookmark bm) {
        // Changes the passed object; the sort only moves it when bm is the instance held in
        // visitedBookmarks.
        bm.setTimestamp(-5L);
        this.sortBookmarks();
        this.notifyListeners();
    }

    /**
     * Drops unavailable bookmarks from both lists; listeners are told once, and only if something
     * was removed.
     */
    public boolean removeInaccessible() {
        boolean removed = false;
        synchronized (this.visitedBookmarks) {
            Iterator iterator = this.visitedBookmarks.iterator();

            while(iterator.hasNext()) {
                Bookmark bookmark = (Bookmark)iterator.next();
                if(!this.isAccessible(bookmark)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }

        synchronized (this.actionHistory) {
            Iterator iterator = this.actionHistory.iterator();

            while(iterator.hasNext()) {
                Bookmark bookmark = (Bookmark)iterator.next();
                if(!this.isAccessible(bookmark)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }

        if(removed) {
            this.notifyListeners();
        }

        return removed;
    }

    public void removeBookmark(Bookmark bm) {
        // Each step notifies on its own when it removes something.
        this.removeFromVisited(bm);
        this.removeFromHistory(bm);
    }

    public boolean removeFromHistory(Bookmark bm) {
        boolean removed = false;
        synchronized (this.actionHistory) {
            Iterator iterator = this.actionHistory.iterator();

            while(iterator.hasNext()) {
                Bookmark bookmark = (Bookmark)iterator.next();
                // Matching uses matchesHistory, not matchesVisited, and null entries are skipped;
                // every match is removed.
                if(bookmark != null && bookmark.matchesHistory(bm)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }

        if(removed) {
            this.notifyListeners();
        }

        return removed;
    }

    /**
     * Removes at most one entry; listeners are notified after the lock is released.
     */
    public boolean removeFromVisited(Bookmark bm) {
        int index;
        synchronized (this.visitedBookmarks) {
            index = this.indexOfBookmark(bm);
            if(index >= 0) {
                this.visitedBookmarks.remove(index);
            }
        }
        if(index >= 0) {
            this.notifyListeners();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes only the first entry that matches loc and key.
     */
    public boolean removeLocation(StorageLocation loc, int key) {
        int index;
        synchronized (this.visitedBookmarks) {
            index = this.indexOfLocation(loc, key);
            if(index >= 0) {
                this.visitedBookmarks.remove(index);
            }
        }
        if(index >= 0) {
            this.notifyListeners();
            return true;
        } else {
            return false;
        }
    }

    public void removeListener(BookmarkManager2.BookmarkListener listener) {
        this.listeners.remove(listener);
    }

    public void save() {
        try {
            String e = "";
            SharedPreferences prefs = this.context.getSharedPreferences("last_visited", 0);
            SharedPreferences.Editor editor = prefs.edit();

            // Each list is serialized while holding its own lock, so no change through the
            // synchronized list can happen during serialization.
            synchronized (this.visitedBookmarks) {
                e = Bookmark.toJson(this.getVisitedBookmarks());
            }

            editor.putString("LAST_VISITED_BOOKMARKS", e);
            synchronized (this.actionHistory) {
                e = Bookmark.toJson(this.actionHistory);
            }

            editor.putString("ACTION_HISTORY_BOOKMARKS", e);
            // Both keys go out in one edit; apply writes to storage in the background.
            editor.apply();
        } catch (NoSuchFieldError e) {
            ReportBuilder builder = Reporter.create();
            builder.important();
            builder.error("Bookmark gson error");
            builder.setThrowable(e);
            builder.send();
        }

    }

    public void markVisited(Bookmark bm) {
        // The current time also unpins a pinned bookmark; like pin, this changes the passed
        // object, so it must be the stored instance.
        bm.setTimestamp(System.currentTimeMillis());
        this.sortBookmarks();
        this.notifyListeners();
    }

    /**
     * Called on whichever thread changed the manager, while the listener list is locked.
     */
    public interface BookmarkListener {
        void onChanged();
    }
}

/*
 * Keeps bookmarks and their SelectedLocation extras in two parallel lists, where entry i of one
 * always pairs with entry i of the other. A bookmark is identified by its location plus its
 * integer location key. Adding, removing, renaming, refresh and both setters end by calling
 * notifyListeners. Adding a new bookmark caps the list at 15 by first dropping the last entry from
 * both lists.
 */
package com.velvatra.ezfiles.cache2;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bookmarks with their selected locations and notifies listeners of changes.
 */
public class BookmarkManager {

    private Context context;
    private List<Bookmark> bookmarks;
    private List<SelectedLocation> extras;
    private List<ChangeListener> listeners;

    public interface ChangeListener {
        void onChanged();
    }

    public BookmarkManager(Context context) {
        this.context = context;
        this.bookmarks = new ArrayList<>();
        this.extras = new ArrayList<>();
        this.listeners = new ArrayList<>();
    }

    //Fire the listeners
    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    /**
     * Adds a bookmark, or replaces the one for the same location. A missing label is filled in first.
     */
    public int addBookmark(Bookmark bookmark, SelectedLocation extra) {
        // The label is filled in from the volume's display name before the lookup, so a replaced
        // bookmark also gets a label.
        if (bookmark.getDisplayName() == null || bookmark.getDisplayName().length() == 0) {
            bookmark.setDisplayName(bookmark.getVolume().getDisplayName(context));
        }
        int existingIndex = indexOf(bookmark.getLocation(), bookmark.getLocationKey());
        // When a bookmark for the same location already exists, only the bookmark is replaced; the
        // extra passed in is not stored and the old extra at that index stays.
        if (existingIndex >= 0) {
            bookmarks.set(existingIndex, bookmark);
            notifyListeners();
            return existingIndex;
        }
        //size limit of 15 bookmarks, so remove the last one if reached
        if (bookmarks.size() >= 15) {
            // Both lists drop their last entry together so the indices stay paired. With 15
            // entries, entry 14 is removed and the new bookmark is appended at index 14.
            bookmarks.remove(bookmarks.size() - 1);
            extras.remove(extras.size() - 1);
        }

        bookmarks.add(bookmark);
        extras.add(extra);
        notifyListeners();
        // List.indexOf returns the first element equal to the bookmark; right after the append
        // that is normally the last index.
        return bookmarks.indexOf(bookmark);
    }

    /**
     * Finds the index of a bookmark based on storage location and volume index
     */
    public int indexOf(StorageLocation storageLocationType, int path) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            // means they are same bookmark
            if (bookmark.getLocation() == storageLocationType && bookmark.getLocationKey() == path) {
                return i;
            }
        }
        // -1 means no match; addBookmark tests for >= 0.
        return -1;
    }

    /**
     * Gets a bookmark by-list-order
     */
    public Bookmark getBookmark(int index) {
        return bookmarks.get(index);
    }

    public ArrayList<Bookmark> getBookmarks() {
        // Returns the live list, so changes made by a caller alter the manager's state without
        // notifying anyone. The cast holds because the constructor and setBookmarks only store
        // ArrayLists.
        return (ArrayList<Bookmark>) bookmarks;
    }

    /**
     * Gets a SelectedLocation extra by list order
     */
    public SelectedLocation getExtra(int index) {
        return extras.get(index);
    }

    public ArrayList<SelectedLocation> getExtras() {
        return (ArrayList<SelectedLocation>) extras;
    }

    public void removeBookmark(StorageLocation storageLocationType, int path) {
        int index = -1;
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (storageLocationType == bookmark.getLocation() && path == bookmark.getLocationKey()) {
                index = i;
                break;
            }
        }
        // When nothing matches, neither list changes and no listener is called.
        if (index >= 0) {
            bookmarks.remove(index);
            extras.remove(index);
            notifyListeners();
        }
    }

    public void setBookmarks(ArrayList<Bookmark> bookmarks) {
        // Only the bookmark list is replaced. The caller has to set matching extras so the indices
        // stay paired.
        this.bookmarks = bookmarks;
        notifyListeners();
    }

    public void setExtras(ArrayList<SelectedLocation> extras) {
        this.extras = extras;
        notifyListeners();
    }

    public void renameBookmark(StorageLocation storageLocation, int path, String name) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (storageLocation == bookmark.getLocation() && path == bookmark.getLocationKey()) {
                bookmark.setDisplayName(name);
                break;
            }
        }
        // Listeners are called even when no bookmark matched the location and key.
        notifyListeners();
    }

    public void refresh(StorageLocation storageLocation, int path) {
        // Only fires the listeners.
        notifyListeners();
    }

}

/*
 * Lists recent bookmarks for quick access, leaving out the bookmark for the folder currently shown
 * and keeping bookmarks on the same storage volume next to each other. reloadFor must be called to
 * fill the list; until then it is empty. Each row shows the bookmark's icon and path, and only the
 * first row of each volume group shows the volume name and icon. The clear button deletes a
 * bookmark from BookmarkManager2 and from this list.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilteredBookmarkAdapter extends BaseAdapter {

    private Context context;
    /**
     * Rows in display order, grouped by volume; reloadFor replaces them.
     */
    private List<Bookmark> items;
    private BookmarkManager2 store;

    public FilteredBookmarkAdapter(Context context, BookmarkManager2 store) {
        this.context = context;
        items = new ArrayList<>();
        this.store = store;
    }

    /**
     * Keeps volumes in order of first appearance and each volume's bookmarks in their original
     * order. Example: volumes A, B, A, C give A, A, B, C. Matching uses equals, so equal volume
     * objects share a group.
     */
    private List<Bookmark> groupByStorage(List<Bookmark> bookmark) {
        List<StorageVolume2> storages = new ArrayList<>();
        for(Bookmark b:bookmark) {
            StorageVolume2 s = b.getVolume();
            if(!storages.contains(s)) {
                storages.add(s);
            }
        }

        List<Bookmark> allStorages = new ArrayList<>();

        for(StorageVolume2 st:storages) {
            for(Bookmark b:bookmark) {
                if(st.equals(b.getVolume())) {
                    allStorages.add(b);
                }
            }
        }

        return allStorages;
    }

    private void removeBookmark(Bookmark remove) {
        // List.remove drops only the first bookmark equal to remove.
        items.remove(remove);
    }

    public void reloadFor(StorageVolume2 volume, String key) {
        List<Bookmark> recentBookmarks = store.getRecentBookmarks(5,3,false);
        //Filter the ones for current folder out
        Iterator<Bookmark> iterator = recentBookmarks.iterator();
        while(iterator.hasNext()) {
            Bookmark b = iterator.next();
            StorageVolume2 v = b.getVolume();
            String k = b.getFileId();
            // A bookmark with no file id is never filtered out, even on the same volume.
            if(v.equals(volume) && k != null && k.equals(key)) {
                iterator.remove();
            }
        }
        List<Bookmark> grouped = groupByStorage(recentBookmarks);
        items.clear();
        for(Bookmark b:grouped) {
            // Unavailable bookmarks are dropped after grouping, which keeps the order of those
            // that remain.
            if(b.isAvailable()){
                items.add(b);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows carry no view holder, so every child is looked up and set on each bind,
        // including the location header.
        final Bookmark bookmark = (Bookmark) getItem(i);
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_bookmark_filtered,null);
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(bookmark.getIcon(context));
        ((TextView) view.findViewById(R.id.path)).setText(bookmark.getPath());
        //Hide location information if previous bookmark has the same location
        if(i != 0 && bookmark.getVolume().equals(((Bookmark)getItem(i-1)).getVolume())) {
            // Relies on groupByStorage placing equal volumes next to each other; without that the
            // header would repeat within a volume.
            view.findViewById(R.id.location_layout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.location_layout).setVisibility(View.VISIBLE);

            String volumeName = StorageLocation.getSummary(context,bookmark.getVolume());
            String secondaryName = StorageLocation.getDisplayName(context,bookmark.getVolume());
            ((TextView) view.findViewById(R.id.location)).setText(volumeName);
            Drawable icon = StorageIcons.getLocationDrawable(context,bookmark.getLocation(),false);
            ((ImageView) view.findViewById(R.id.location_icon)).setImageDrawable(icon);
            ((ImageView) view.findViewById(R.id.location_icon)).setVisibility(View.VISIBLE);
            // Set to empty text rather than hidden so a recycled row loses the previous volume's
            // secondary name.
            if(secondaryName != null)
            {
                ((TextView) view.findViewById(R.id.secondary_name)).setText("(" + secondaryName + ")");
            } else {
                ((TextView) view.findViewById(R.id.secondary_name)).setText("");
            }
        }

        // A new listener on every bind ties the button to this row's bookmark; it removes from the
        // store first, then from the list, then refreshes.
        view.findViewById(R.id.clear_button).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                store.removeBookmark(bookmark);
                removeBookmark(bookmark);
                notifyDataSetChanged();
            }
        });
        return view;
    }
}

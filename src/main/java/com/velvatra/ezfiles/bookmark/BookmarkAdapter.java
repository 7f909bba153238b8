/*
 * Fills a list with the user's bookmarks, loaded in the background through BookmarkManager, and
 * can drop those whose isAvailable() is false. The constructor calls reload(), so the list is
 * empty at first and fills when the load callback arrives, which then calls
 * notifyDataSetChanged(). getView draws one row per bookmark. It shows a location header (summary,
 * optional location icon, bracketed display name) only on a row whose location differs from the
 * row above it, so same-location bookmarks that sit next to each other form one group.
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
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
    private Context context;
    private List<Bookmark> bookmarks;
    private boolean filterBookmarks;
    /**
     * When false, the location icon view in each header is hidden rather than filled.
     */
    private boolean showLocationIcons;

    // If filterBookmarks is false, all loaded bookmarks are shown. If it is
    // true, only the loaded bookmarks for which isAvailable() holds are kept.
    public BookmarkAdapter(Context c, boolean filterBookmarks, boolean showLocationIcons) {
        this.context = c;
        // Starts empty so getCount() is 0 until the first load callback has run.
        this.bookmarks = new ArrayList<>();
        this.filterBookmarks = filterBookmarks;
        this.showLocationIcons = showLocationIcons;

        reload();
    }

    /**
     * Asks the shared BookmarkManager for a fresh load and updates the list only inside the
     * callback, so the visible rows stay as they were until the load finishes.
     */
    public void reload() {
        BookmarkManager.getInstance(context).loadBookmarks(new BookmarkManager.OnBookmarksLoadedListener() {
            @Override
            public void onBookmarksLoaded(List<Bookmark> loadedBookmarks) {

                if (filterBookmarks) {
                    // Clears and refills the adapter's own list in place, keeping only bookmarks
                    // for which isAvailable() is true.
                    bookmarks.clear();

                    for (Bookmark b : loadedBookmarks) {
                        if (b.isAvailable()) bookmarks.add(b);
                    }

                } else {
                    // Here the adapter keeps the very list handed to the callback instead of
                    // copying it.
                    bookmarks = loadedBookmarks;
                }

                // The adapter's list has already changed by this point, so the attached view must
                // be told to redraw.
                BookmarkAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so the same bookmark can get a different id after a
        // reload.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark bookmark = (Bookmark) getItem(position);

        // A recycled row is reused as is, which is why every branch below sets each view's text
        // and visibility explicitly.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.item_bookmark_location, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
        Drawable type = bookmark.getIcon(context);

        icon.setImageDrawable(type);

        TextView path = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.path);
        path.setText(bookmark.getDisplayPath());

        // Header rule: with locations A, A, B at rows 0, 1, 2, row 0 shows a header (first row),
        // row 1 hides it (same as row 0), and row 2 shows it (B differs from A).
        if (position == 0 || bookmark.getLocation() != ((Bookmark) getItem(
                position - 1)).getLocation()) {
            convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.location_layout).setVisibility(View.VISIBLE);

            String location = StorageLocation.getSummary(context, bookmark.getVolume());
            String name = StorageLocation.getDisplayName(context, bookmark.getVolume());

            TextView path_tv = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.location);

            path_tv.setText(location);

            if (this.showLocationIcons) {
                Drawable icon_drawable = StorageIcons.getLocationDrawable(context, bookmark.getLocation(), false);

                ImageView icon_tv =
                        (ImageView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.location_icon);

                icon_tv.setImageDrawable(icon_drawable);
                icon_tv.setVisibility(View.VISIBLE);
            } else {
                ImageView icon_tv =
                        (ImageView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.location_icon);
                icon_tv.setVisibility(View.GONE);
            }
            if (name != null) {
                TextView name_tv = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.secondary_name);
                name_tv.setText("(" + name + ")");
            } else {
                TextView name_tv = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.secondary_name);
                // Cleared rather than left alone because a recycled row may still hold another
                // volume's name.
                name_tv.setText("");
            }
        } else {
            // Hidden explicitly because a recycled row may have had its header visible.
            convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.location_layout).setVisibility(View.GONE);
        }

        return convertView;
    }
}

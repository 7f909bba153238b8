/*
 * Backs a list of storage locations and bookmarked folders. Fixed storage rows come first; only
 * when custom bookmarks exist, a non-clickable header row follows, then the bookmarks that
 * BookmarkManager2 reports as visited. The constructor builds both lists and starts LoadSpaceTask,
 * which measures per-volume usage and recycle-bin sizes off the UI thread. That task then rebuilds
 * the fixed rows, prunes inaccessible bookmarks and refreshes the list. getView picks one of three
 * row layouts by position and fills storage rows from the shared usage map and size fields, while
 * bookmark changes arrive through onChanged and the per-row pin, remove and visit actions.
 */
package com.velvatra.ezfiles.bookmark;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.activity.ExplorerActivity;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.storage.DocumentResolver;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookmarkAdapter2 extends BaseAdapter implements BookmarkManager2.BookmarkListener {
    private BookmarkManager2 bookmarks;

    /**
     * Storage rows shown at the top, rebuilt wholesale by buildFixedBookmarks; its size marks the
     * position of the header row.
     */
    private List<Bookmark> fixedBookmarks;
    /**
     * Visited bookmarks shown after the header, replaced from the manager on every load.
     */
    private List<Bookmark> customBookmarks;
    private ExplorerActivity activity;

    /**
     * Used percent per volume, written by LoadSpaceTask's background thread and read by getView,
     * which is why a concurrent map is used; a volume with no entry gets no bar and no percentage.
     */
    private Map<StorageVolume2, Float> usageByStorage = new ConcurrentHashMap<>();
    /**
     * Set from getUsedBytes(null) by LoadSpaceTask; a positive value switches the recycle bin
     * icon, and it is the size text shown on that row.
     */
    private long recycleBinSize = 0;
    /**
     * Set from getRecycleSize(null); read only by isRecycleBinEmpty.
     */
    private long recycleBytes = 0;
    /**
     * When true, a HOME row is placed first among the fixed rows.
     */
    private boolean showHome;

    /**
     * Usage starts empty, so storage rows first render without bars or percentages until the task
     * started by reloadSizes posts back and refreshes the list.
     */
    public BookmarkAdapter2(ExplorerActivity activity, BookmarkManager2 bookmarks,
                            boolean showHome) {
        this.activity = activity;
        this.bookmarks = bookmarks;
        fixedBookmarks = new ArrayList<>();
        customBookmarks = new ArrayList<>();
        this.showHome = showHome;
        buildFixedBookmarks();
        loadCustomBookmarks();
        reloadSizes();
    }

    private void loadCustomBookmarks() {
        // Clearing before adding keeps repeated loads from duplicating rows.
        customBookmarks.clear();
        customBookmarks.addAll(bookmarks.getVisitedBookmarks());
    }

    /**
     * Order here is display order: optional HOME, main storage, the SD card when its recycle
     * support is available, one row per SD card volume, SYSTEM when the preference allows, and the
     * recycle bin last. Clearing first lets LoadSpaceTask call this again after volumes change.
     */
    private void buildFixedBookmarks() {
        fixedBookmarks.clear();
        if(showHome) {
            fixedBookmarks.add(Bookmark.create(activity, StorageLocation.HOME));
        }
        fixedBookmarks.add(Bookmark.create(activity, StorageLocation.MAINSTORAGE));

        if(LocalManager.getInstance().isSdcardRecycleAvailable()) {

            fixedBookmarks.add(Bookmark.create(activity,StorageLocation.SDCARD));
        }

        List<StorageVolume2> sdcardVolumes = LocalManager.getInstance().getSdcardVolumes();
        if(sdcardVolumes != null) {
            for(StorageVolume2 v:sdcardVolumes) {
                fixedBookmarks.add(Bookmark.createForVolume(activity,v));
            }
        }

        if(AppPrefs.isShowSystem(activity)) {
            fixedBookmarks.add(Bookmark.create(activity,StorageLocation.SYSTEM));
        }

        fixedBookmarks.add(Bookmark.create(activity, StorageLocation.RECYCLE_BIN_CARD));

    }

    /**
     * Called by the manager when bookmarks change; only custom rows are reloaded, while fixed rows
     * stay until the next size load.
     */
    @Override
    public void onChanged() {
        loadCustomBookmarks();
        notifyDataSetChanged();
    }

    /**
     * The extra 1 is the header row, counted only when custom bookmarks exist. Example: 4 fixed
     * and 2 custom give 7 rows; with no custom bookmarks only the 4 fixed rows are counted.
     */
    @Override
    public int getCount() {
        if(customBookmarks.size() == 0) {
            return fixedBookmarks.size();
        }
        return customBookmarks.size() + fixedBookmarks.size() + 1;
    }

    /**
     * Positions map to fixed rows, then the header (returned as null), then custom rows shifted by
     * the fixed size plus one. With 4 fixed rows, position 4 is the header and position 5 is
     * custom index 0.
     */
    @Override
    public Object getItem(int i) {
        if(i < fixedBookmarks.size()) {
            return fixedBookmarks.get(i);
        }
        if(i == fixedBookmarks.size()) {
            return null;
        }
        return customBookmarks.get(i - fixedBookmarks.size() - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Type 1 is a fixed storage row, 0 the header and 2 a custom bookmark; getView branches on
     * these values, and getViewTypeCount must stay 3 to cover them.
     */
    @Override
    public int getItemViewType(int position) {
        if(position < fixedBookmarks.size()) {
            return 1;
        }
        if(position == fixedBookmarks.size()) {
            return 0;
        }
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views are handed back matched to the view type, so the tag cast in each branch
        // fits the layout that created it.
        int type = getItemViewType(i);
        if(type == 2) {
            ItemViewHolder vh;
            if(view != null) {
                vh = (ItemViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.item_bookmark_entry,viewGroup,false);
                vh = new ItemViewHolder();
                vh.icon = (ImageView) view.findViewById(R.id.icon);
                vh.name = (TextView) view.findViewById(R.id.name);
                vh.description = (TextView) view.findViewById(R.id.description);
                vh.path = (TextView) view.findViewById(R.id.path);
                vh.button = view.findViewById(R.id.button);
                view.setTag(vh);
            }

            final Bookmark b = (Bookmark) getItem(i);
            vh.icon.setImageResource(
                    StorageIcons.getLargeIconResId(b.getLocation(),null));
            String summary = StorageLocation.getSummary(activity, b.getVolume());
            String detail = StorageLocation.getDisplayName(activity, b.getVolume());
            vh.name.setText(summary);
            // A null display name hides the description instead of showing empty brackets.
            if(detail != null) {
                vh.description.setText("("+detail+")");
                vh.description.setVisibility(View.VISIBLE);
            } else {
                vh.description.setVisibility(View.GONE);
            }
            String path = b.getPath();
            // Root or empty paths add nothing beyond the storage name, so the path line is hidden.
            if(path != null && !"".equals(path) && !"/".equals(path)) {
                vh.path.setText(b.getPath());
                vh.path.setVisibility(View.VISIBLE);
            } else {
                vh.path.setVisibility(View.GONE);
            }
            vh.button.setVisibility(View.VISIBLE);
            // The listener is set on every bind because a recycled view may still hold one for
            // another bookmark; current keeps this row's holder so the popup anchors to its
            // button.
            final ItemViewHolder current = vh;
            vh.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A pinned bookmark is handed to markVisited in one tap; an unpinned one opens
                    // the pin, remove and settings menu instead.
                    if(bookmarks.isPinned(b)) {
                        bookmarks.markVisited(b);
                        notifyDataSetChanged();
                    } else {
                        showPopupMenu(b, current.button);
                    }
                }
            });
            // Both branches set the image, so a recycled button never keeps the previous row's
            // icon.
            if(b.getTimestamp() == -5L) {
                vh.button.setImageResource(R.drawable.fv);
            } else {
                vh.button.setImageResource(R.drawable.f7);
            }
        } else if(type == 0) {
            // The header needs no binding, so a recycled view is returned as it is.
            if(view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_bookmark_header, viewGroup,false);
            }
        } else {
            // Fixed storage rows, view type 1, including the recycle bin.
            ProgressViewHolder vh;
            if(view != null) {
                vh = (ProgressViewHolder) view.getTag();
            } else {
                view = LayoutInflater.from(activity).inflate(R.layout.item_bookmark_storage, viewGroup,false);
                vh = new ProgressViewHolder();
                vh.icon = (ImageView) view.findViewById(R.id.icon);
                vh.name = (TextView) view.findViewById(R.id.name);
                vh.description = (TextView) view.findViewById(R.id.description);
                vh.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                vh.textContainer = view.findViewById(R.id.text_container);
                view.setTag(vh);
            }

            Bookmark b = (Bookmark) getItem(i);
            StorageLocation location = b.getLocation();
            // The recycle bin icon reflects whether any bytes were measured; other locations use
            // their standard large icon.
            if(location == StorageLocation.RECYCLE_BIN_CARD) {
                if(recycleBinSize > 0) {
                    vh.icon.setImageResource(R.drawable.ik);
                } else {
                    vh.icon.setImageResource(R.drawable.il);
                }
            } else {
                vh.icon.setImageResource(
                        StorageIcons.getLargeIconResId(b.getLocation(),null));
            }
            String summary = StorageLocation.getSummary(activity, b.getVolume());
            vh.name.setText(summary);

            vh.progressBar.setMax(100);
            // Lookup is by volume, so rows the task did not measure, or rows bound before it
            // finished, take the else branch.
            Float usage = usageByStorage.get(b.getVolume());
            if(usage != null) {
                // The 5dp top padding leaves room for the bar; the else branch resets it to zero
                // because the view may be recycled from a row that showed one.
                vh.textContainer.setPadding(0, AndroidUtils.dpToPx(activity, 5), 0, 0);
                tintUsageBar(activity,vh.progressBar,(float)usage);
            } else {
                vh.progressBar.setVisibility(View.GONE);
                vh.textContainer.setPadding(0,0,0,0);
            }
            // The recycle bin shows its formatted size even without a usage entry; other rows show
            // a percentage only when usage exists.
            String detail = null;
            if(b.getLocation() == StorageLocation.RECYCLE_BIN_CARD) {
                detail = FileUtils.formatSizeShort(activity,recycleBinSize);
            } else if(usage != null){
                detail = AndroidUtils.formatPercent(usage);
            }
            if(detail != null) {
                vh.description.setText(detail);
                vh.description.setVisibility(View.VISIBLE);
            } else {
                vh.description.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Progress takes the truncated whole percent, so 87.6 becomes 87, and the bar is made visible
     * because a recycled row may have hidden it. Usage at or above StorageVolumes.getCacheQuota
     * selects the first colour pair, anything lower the second.
     */
    static void tintUsageBar(Context context, ProgressBar progressBar, float usage) {
        progressBar.setProgress((int)(usage));
        progressBar.setVisibility(View.VISIBLE);
        if (usage >= StorageVolumes.getCacheQuota(context)) {
            // This path tints both progress and track through DocumentResolver; the other branch
            // only filters the progress drawable, leaving the track as it is.
            if (SdkVersions.isSdkAtLeast21Gate3()) {
                DocumentResolver.setProgressTint(progressBar, ColorStateList.valueOf(0xffd32f2f));
                DocumentResolver.setProgressBackgroundTint(progressBar, ColorStateList.valueOf(0xffffcdd2));
            } else {
                progressBar.getProgressDrawable().setColorFilter(0xffd32f2f, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (SdkVersions.isSdkAtLeast21Gate3()) {
                DocumentResolver.setProgressTint(progressBar,ColorStateList.valueOf(0xff3c87ee));
                DocumentResolver.setProgressBackgroundTint(progressBar,ColorStateList.valueOf(0xffb1d0f3));
            } else {
                progressBar.getProgressDrawable().setColorFilter(0xff3c87ee, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only the header position is disabled; with no custom bookmarks that position equals getCount
     * and is never queried.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != fixedBookmarks.size();
    }

    /**
     * Empty only when both measured values are zero; before the first load finishes both are still
     * zero, so the bin reads as empty.
     */
    public boolean isRecycleBinEmpty() {
        return recycleBinSize == 0 && recycleBytes == 0;
    }

    /**
     * Each call starts a new LoadSpaceTask through executeParallel; the list refreshes when it
     * posts back.
     */
    public void reloadSizes() {
        new LoadSpaceTask().executeParallel();
    }


    /**
     * The menu theme comes from a wrapper around the button's context. Settings is shown only for
     * locations that StorageLocation reports as USB removable.
     */
    public void showPopupMenu(final Bookmark empty, View button) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(button.getContext(), R.style.f7);
        PopupMenu popup = new PopupMenu(ctw, button);
        popup.getMenuInflater().inflate(R.menu.n, popup.getMenu());
        MenuItem it = popup.getMenu().findItem(R.id.menu_settings);

        if(StorageLocation.isUsbRemovable(empty.getLocation())) {
            it.setVisible(true);
        } else {
            it.setVisible(false);
        }

        // Pin and remove update the manager and refresh the list; settings opens the activity's
        // settings for the bookmark's volume. Every click returns true, so the menu treats it as
        // handled.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu_pin:
                        bookmarks.pin(empty);
                        notifyDataSetChanged();
                        break;
                    case R.id.menu_remove:
                        bookmarks.removeFromVisited(empty);
                        notifyDataSetChanged();
                        break;
                    case R.id.menu_settings:
                        activity.openSettings(empty.getVolume());
                        break;
                }
                return true;
            }
        });
        popup.show();

    }

    /**
     * Cached child views of a custom bookmark row, stored as the row view's tag.
     */
    public static class ItemViewHolder {
        TextView name;
        TextView description;
        TextView path;
        ImageView icon;
        ImageView button;
    }

    /**
     * Cached child views of a storage row; textContainer is the view whose top padding makes room
     * for the bar.
     */
    public static class ProgressViewHolder {
        ImageView icon;
        TextView name;
        TextView description;
        ProgressBar progressBar;
        View textContainer;

    }

    /**
     * Measures storage off the UI thread at NORMAL priority, then rebuilds the rows on the UI
     * thread.
     */
    class LoadSpaceTask extends PriorityAsyncTask<Void,Void,Void> {

        LoadSpaceTask() {
            super(Priority.NORMAL);
        }

        /**
         * The value from getUsedPercent is stored as this volume's bar value.
         */
        private void storeUsage(final StorageVolume2 volume) {
            float usage = LocalManager.getInstance().getUsedPercent(volume);
            usageByStorage.put(volume, usage);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so volumes that are gone no longer keep a value.
            usageByStorage.clear();
            storeUsage(StorageVolume2.mainStorage);
            // Mirrors the conditions in buildFixedBookmarks, so each storage row for these volumes
            // has a matching entry.
            if(LocalManager.getInstance().isSdcardRecycleAvailable()) {
                storeUsage(StorageVolume2.sdCard);
            }

            List<StorageVolume2> sdcardVolumes = LocalManager.getInstance().getSdcardVolumes();
            if(sdcardVolumes != null) {
                for(StorageVolume2 v:sdcardVolumes) {
                    storeUsage(v);
                }
            }

            recycleBinSize = LocalManager.getInstance().getUsedBytes(null);
            recycleBytes = LocalManager.getInstance().getRecycleSize(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Rebuilds fixed rows to pick up volumes that appeared or vanished, drops bookmarks
            // the manager finds inaccessible, then reloads custom rows so the refresh reflects
            // both.
            buildFixedBookmarks();
            bookmarks.removeInaccessible();
            loadCustomBookmarks();
            notifyDataSetChanged();
        }
    }

}

/*
 * An ArrayAdapter that draws file entries as list rows or grid cells in several numbered view
 * modes, picking a layout for each mode and binding recycled views through a ViewHolder. getView
 * inflates or reuses a view, then ViewHolder.bind resets the per-file state only when the entry's
 * path changes, and rebinds the details on every call: icon, size text, filter highlight, date
 * headers, badges, playback indicator and progress levels. Adapter settings such as sort mode,
 * filter text, size display and the paused flag are read during bind, so they take effect on the
 * next bind or notifyDataSetChanged. Local entries that are not yet present get a DetailLoadTask
 * that loads counts or sizes in the background. The task applies its result only if the holder
 * still shows the same path.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.filesystem.CachedFileSystem;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FolderIcons;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.network.NetworkStateManager;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.zendanex.flaform.mp3player.playback.PlaybackStatus;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FileListAdapter2 extends ArrayAdapter<FileItem> {
    /**
     * Guards the loops in the search and copy methods and the addAll and clear overrides, so a
     * scan through this adapter does not interleave with a bulk change made through it.
     */
    private Object lock = new Object();

    /**
     * Together with the two totals, this drives the two background layers in updateProgress. Each
     * total is a denominator, and a total of 0 or less leaves its layer at level 0.
     */
    private boolean progressEnabled = false;
    private long primaryTotal, secondaryTotal;
    /**
     * When true, bindDetails computes sizeBytes and directory size text appends the formatted byte
     * size.
     */
    private boolean showSizes = false;
    /**
     * Read in bindDetails and in initViews. getItemStyle switches it on as a side effect whenever
     * it picks the view mode 3 layout.
     */
    private boolean showPath =false;
    /**
     * Enables the SD card badge in updateSubIcon.
     */
    private boolean showBadges = false;
    /**
     * With a SelectionListener set, adds a checkbox in modes 0, 1, 3 and 20 when each row is
     * inflated.
     */
    private boolean selectionMode = false;

    private Context context;
    private FileSession viewModel;
    private ThumbnailLoader iconLoader;
    private SelectionListener selectionListener;

    private String filterText;
    private int sortMode, viewMode, iconPadding;
    /**
     * Captured once in the constructor. bindDetails reads viewModel.getLocation() again for its
     * thumbnail decisions, so the two can differ if the session's location changes later.
     */
    private StorageLocation fileCategory;

    /**
     * While true, bindDetails skips all thumbnail and package-badge loading.
     */
    private boolean paused, showHidden;
    /**
     * True only for main storage and SD card locations. It gates the folder badge lookups in
     * bindFileFields.
     */
    private boolean folderBadges;

    /**
     * Static, so every adapter instance shares them. They are resolved once, from the context of
     * the first adapter built.
     */
    private static ColorStateList pausedTint, playingTint;
    /**
     * True only for StorageLocation.NEW_FILES. It selects the dated layouts and turns on the
     * per-day date headers.
     */
    private boolean newFilesMode;
    /**
     * Resolved lazily on the first filter match. A value of 0 means it has not been loaded yet.
     */
    private int highlightColor;
    /**
     * Tint applied to resource-based folder badges in showFolderIconRes.
     */
    private int accentColor;

    /**
     * Resource id 0 is passed to the superclass because getView inflates its own layout from
     * getItemStyle. The location flags are set before setViewMode, because setViewMode ends with
     * notifyDataSetChanged.
     */
    public FileListAdapter2(Context context, List<FileItem> items, FileSession viewModel, ThumbnailLoader iconLoader, int viewMode, SelectionListener listener, boolean selectionMode) {
        super(context, 0, items);
        this.context = context;
        this.viewModel = viewModel;
        this.iconLoader = iconLoader;
        this.selectionListener = listener;
        this.selectionMode = selectionMode;

        fileCategory = viewModel.getLocation();
        folderBadges = StorageLocation.isMain(fileCategory)
                || StorageLocation.isSdCard(fileCategory);

        // The null check makes the tint lookup run only once per process, not once per adapter.
        if (pausedTint == null) {
            pausedTint = ContextCompat.getColorStateList(context, R.color.gh);
            playingTint = ContextCompat.getColorStateList(context, R.color.gi);
        }

        if(fileCategory == StorageLocation.NEW_FILES){
            newFilesMode = true;
        }else{
            newFilesMode = false;
        }
        accentColor=  ContextCompat.getColor(getContext(), R.color.ir);

        // Also computes iconPadding, which depends on whether the mode is a grid mode.
        setViewMode(viewMode);
    }

    /**
     * Compares year, month and day of month through the deprecated Date getters, which use the
     * default time zone. For example, 23:59 and 00:01 on the next day count as different days.
     */
    private boolean isSameDay(Date date1, Date date2) {
        return date1.getYear() == date2.getYear()
                && date1.getMonth() == date2.getMonth()
                && date1.getDate() == date2.getDate();
    }

    /**
     * With thumb true, grid modes 10, 12 and 16 get the location icon, and other modes get a type
     * placeholder whose "non-empty" flag is childCount != 0. bindFileFields passes childCount -1,
     * so directories start as non-empty. With thumb false, the mode picks a large icon (2), a
     * large icon inset 4dp (10), a large icon inset 8dp (12, 16) or the small icon.
     */
    private Drawable getItemIcon(FileItem item, boolean thumb, int childCount) {
        Drawable drawable;

        if (thumb) {
            drawable = isGridMode(viewMode)
                    ? StorageIcons.getIconDrawable(getContext(), item.getLocation())
                    : StorageIcons.getFileDrawable(getContext(), item, childCount != 0, isListMode());
        } else {
            if (viewMode == 2) {
                drawable = item.getLargeIcon(getContext());
            } else if (viewMode == 10) {
                drawable = new InsetDrawable(item.getLargeIcon(getContext()),
                        AndroidUtils.dpToPx(getContext(), 4));
            } else if (viewMode == 12 || viewMode == 16) {
                drawable = new InsetDrawable(item.getLargeIcon(getContext()),
                        AndroidUtils.dpToPx(getContext(), 8));
            } else {
                drawable = item.getIcon(getContext());
            }
        }

        return drawable;
    }

    /**
     * True only for view mode 2, whose layout is file_grid_item.
     */
    private boolean isListMode(){
        return viewMode == 2;
    }

    /**
     * Called only when a new row is inflated, so rows keep the layout of the mode that was current
     * at that moment. Modes 0, 1 and 20 share the plain or dated list layout. Any other unlisted
     * mode returns 0, which is not a layout id.
     */
    private int getItemStyle() {
        if (viewMode == 0 || viewMode == 1) {
            return newFilesMode
                    ? R.layout.file_list_item_dated
                    : R.layout.file_list_item;
        } else if (viewMode == 2) {
            return R.layout.file_grid_item;
        } else if (viewMode == 3) {
            // Side effect: choosing the path layout turns on showPath, and that stays on for this
            // adapter afterwards.
            setShowPath(true);
            return R.layout.file_list_item_path;
        } else if (viewMode == 10) {
            return R.layout.file_grid_item_compact;
        } else if (viewMode == 12 || viewMode == 16) {
            return R.layout.file_grid_item_tile;
        } else if (viewMode == 20) {
            return newFilesMode
                    ? R.layout.file_list_item_dated
                    : R.layout.file_list_item;
        }
        return 0;
    }

    /**
     * Only network locations can be inaccessible, and only while NetworkStateManager reports no
     * connection. bindDetails then shows cached thumbnails and does not load new ones.
     */
    private boolean isAccessible(FileItem item) {
        boolean accessible = true;

        if (StorageLocation.isNetwork(item.getLocation())
                && !NetworkStateManager.getInstance().isConnected()) {
            accessible = false;
        }

        return accessible;
    }

    /**
     * Mode 2 is excluded even though it uses a grid item layout. It keeps 0dp icon padding.
     */
    private boolean isGridMode(int viewMode) {
        return viewMode == 10 || viewMode == 12 || viewMode == 16;
    }

    /**
     * Turns off both progress levels and the extra size text. updateProgress then sets both layers
     * to 0 on the next bind.
     */
    public void resetProgress() {
        progressEnabled = false;
        showSizes = false;
        secondaryTotal = 0L;
        primaryTotal = 0L;
    }

    /**
     * Wrap-around search for a case-insensitive name prefix, comparing with the default locale.
     * With 5 items and after = 3, it checks positions 3 and 4, then 0, 1 and 2, and returns the
     * first match or -1. A negative start is clamped to 0, names that are null are skipped, and
     * text must not be null.
     */
    public int findPositionByName(int after, String text) {
        if (after < 0) {
            after = 0;
        }

        synchronized (lock) {
            for (int i = after; i < getCount(); i++) {
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(text.toLowerCase())) {
                    return i;
                }
            }

            for (int i = 0; i < after && i < getCount(); i++) {
                String name = getItem(i).getName();
                if (name != null && name.toLowerCase().startsWith(text.toLowerCase())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns a new list holding the same item objects, taken as one consistent pass under the
     * lock.
     */
    public ArrayList<FileItem> copyItems() {
        synchronized (lock) {
            ArrayList<FileItem> items = new ArrayList<>();

            for (int i = 0; i < getCount(); i++) {
                items.add(getItem(i));
            }

            return items;
        }
    }

    /**
     * Keeps only the entries FileTypes.isSupportedMedia accepts with its flag set to true, in
     * adapter order.
     */
    public ArrayList<FileItem> getDisplayableItems() {
        ArrayList<FileItem> items = new ArrayList<>();

        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                FileItem item = getItem(i);
                if (FileTypes.isSupportedMedia(item, true)) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Looks for a subtitle-style sibling. The item's name minus its extension, say "movie" from
     * "movie.mkv", is matched against each entry named exactly "movie." plus an extension from
     * FileTypes.getSubtitleExtensions(). The startsWith test is a cheap prefilter. The first match
     * in adapter order is returned, or null if there is none. If the given item itself has a
     * listed extension, it can be returned.
     */
    public FileItem findMatchingItem(FileItem item) {
        String name = item.getName();
        synchronized (lock) {
            String str = PathUtils.getPathWithoutExtension(name);

            for (int i = 0; i < getCount(); i++) {
                FileItem file = getItem(i);
                if (file.getName().startsWith(str)) {
                    for (String ext : FileTypes.getSubtitleExtensions()) {
                        String tmp = str + "." + ext;
                        if (file.getName().equals(tmp)) {
                            return file;
                        }
                    }
                }
            }
        }
        return null;
    }

    public ThumbnailLoader getIconLoader() {
        return iconLoader;
    }

    /**
     * Case sensitivity is decided per entry from its own location, so mixed locations are compared
     * correctly one by one.
     */
    public boolean containsName(String name) {
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                String itemName = getItem(i).getName();
                if (getItem(i).getLocation().isCaseInsensitive()) {
                    if (itemName.equalsIgnoreCase(name)) {
                        return true;
                    }
                } else {
                    if (itemName.equals(name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Turns on both progress display and size text. The stored totals become the denominators used
     * by updateProgress.
     */
    public void setProgressTotals(long primaryTotal, long secondaryTotal) {
        this.progressEnabled = true;
        showSizes = true;
        this.secondaryTotal = primaryTotal;
        this.primaryTotal = secondaryTotal;
    }
    /**
     * No refresh is triggered here. The highlight shows when rows are next bound, and null turns
     * highlighting off.
     */
    public void setFilterText(String text) {
        filterText = text;
    }

    /**
     * Holders compare this with their cachedSortMode on bind. Mode 4 selects the large icon and
     * row dimensions.
     */
    public void setSortMode(int mode) {
        sortMode = mode;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }
    /**
     * Sets 1dp padding for grid modes 10, 12 and 16 and 0 for the rest, then refreshes. Rows that
     * are already inflated are reused with their old layout, because getView inflates only when it
     * gets no convertView.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
        if (isGridMode(viewMode)) {
            iconPadding = AndroidUtils.dpToPx(getContext(), 1);
        } else {
            iconPadding = AndroidUtils.dpToPx(getContext(), 0);
        }
        notifyDataSetChanged();
    }

    /**
     * Only unpausing refreshes, so rows bound while paused go back through bindDetails and load
     * their thumbnails.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            notifyDataSetChanged();
        }
    }
    /**
     * Unlike setProgressTotals, this leaves the progress levels off.
     */
    public void enableSizeDisplay() {
        showSizes = true;
    }

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    public void setShowBadges(boolean show) {
        showBadges = show;
    }

    /**
     * Runs the superclass's add under the same lock as the scanning methods.
     */
    @Override
    public void addAll(Collection<? extends FileItem> items) {
        synchronized (lock) {
            super.addAll(items);
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            super.clear();
        }
    }

    /**
     * Standard holder recycling: the holder is created once per inflated view and kept in its tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    getItemStyle(), parent, false);
            holder = new ViewHolder(convertView, parent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An IndexOutOfBoundsException from getItem or bind is reported as a non-fatal event and
        // swallowed. The view is returned with whatever it showed before.
        try {
            holder.bind(getItem(position), position);
        }
        catch (IndexOutOfBoundsException ignored) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.nonFatal();
            reportBuilder.setName("!! INDEX OUT OF BOUND !!");
            reportBuilder.setThrowable(ignored);
            reportBuilder.send();

        }

        return convertView;
    }

    /**
     * Receives the adapter position stored in the holder when the click happens, not when the
     * listener was created.
     */
    public interface SelectionListener {

        void onSelect(int position);

    }

    /**
     * Caches one row's views and remembers which path it last bound, so a repeated bind of the
     * same entry skips the reset work.
     */
    public class ViewHolder {
        private View itemView;
        private View backgroundLayer;

        private View selectedDescription;

        private TextView dateLabel;
        private View dateLabelLayout;
        private TextView fileDate;
        private TextView fileDetails;
        private TextView fileSize;
        private TextView filePath;
        private TextView fileName;

        private View iconContainer;
        private ImageView icon;
        private ImageView mask;
        private ImageView folderIcon;
        private ImageView shortcutIcon;
        private ImageView subIcon;

        /**
         * Path of the entry whose per-file state was last reset. bind compares it to decide on a
         * full reset, and DetailLoadTask compares it to drop stale results.
         */
        private String fileKey;
        /**
         * Cancelled and cleared whenever the holder is reset for a different path.
         */
        private DetailLoadTask loadTask;
        /**
         * Package badge candidates that no cached bitmap could show yet. bindDetails retries them
         * with a full load when not paused.
         */
        private FolderIcons.IconResult pendingIcon;

        /**
         * -1 never matches a real sort mode, so the first bind applies the sizes.
         */
        private int cachedSortMode = -1;
        /**
         * Lets bindFileFields hide the badge and cancel its load only when a badge was actually
         * shown.
         */
        private boolean folderIconShown;
        private boolean isMusic;

        /**
         * Updated on every bind. The click listeners made once in initViews read it, so they
         * report the row's current position.
         */
        private int position;
        /**
         * -1 means the count is unknown. Size text then shows blank and labels fall back to the
         * plain name.
         */
        private int childCount;
        private long sizeBytes;

        public ViewHolder(View convertView, ViewGroup parent) {
            initViews(convertView, parent);
        }

        /**
         * Shows an app icon as the folder badge only if the app is known and the icon loader
         * already holds its bitmap. It clears the tint and background so the icon keeps its own
         * colours. Returning false lets the caller try the next package.
         */
        private boolean tryShowIcon(String tempQuery) {
            ApkInfoReader APP_INSTANCE = ApkInfoReader.getInstance(context);

            AppItem tempAppItem = APP_INSTANCE.findApp(tempQuery);

            if (tempAppItem != null && getIconLoader().loadCachedBitmap(tempAppItem, folderIcon)) {

                ImageViewCompat.setImageTintList(folderIcon, null);

                folderIcon.setBackgroundDrawable(null);
                folderIcon.setPadding(
                        iconPadding, iconPadding, iconPadding, iconPadding);
                folderIcon.setVisibility(View.VISIBLE);

                folderIconShown = true;
                return true;
            }

            return false;
        }

        /**
         * Sizes are recomputed only when sortMode differs from the last one applied.
         * cachedSortMode starts at -1, so the first bind always applies them. Sort mode 4 (Large
         * icons) selects the larger dimensions.
         */
        private void applyLayoutSizes() {
            if (cachedSortMode != sortMode) {
                Resources res = itemView.getResources();
                cachedSortMode = sortMode;
                // Mode 2 scales its icon and badge. Modes 0 and 1 also set the row minimum height,
                // and mode 10 only the icon. Other modes are left unchanged.
                if (viewMode == 2) {
                    if (iconContainer != null) {
                        setIconSize(res, iconContainer, R.dimen.grid_icon_size, R.dimen.grid_icon_size_large);
                    }
                    if (folderIcon != null) {
                        setIconSize(res, folderIcon, R.dimen.grid_folder_badge_size, R.dimen.grid_folder_badge_size_large);
                        setIconMargin(res, folderIcon, R.dimen.grid_folder_badge_margin, R.dimen.grid_folder_badge_margin_large);
                    }
                } else if (viewMode == 1 || viewMode == 0) {
                    if (iconContainer != null) {
                        setIconSize(res, iconContainer, R.dimen.list_icon_size, R.dimen.list_icon_size_large);

                        int itemMinSize;
                        if (cachedSortMode == 4) {
                            itemMinSize = res.getDimensionPixelSize(R.dimen.list_item_min_height_large);
                        } else {
                            itemMinSize = res.getDimensionPixelSize(R.dimen.list_item_min_height);
                        }
                        itemView.setMinimumHeight(itemMinSize);
                    }

                    if (folderIcon != null) {
                        setIconSize(res, folderIcon, R.dimen.list_folder_badge_size, R.dimen.list_folder_badge_size_large);
                        setIconMargin(res, folderIcon, R.dimen.list_folder_badge_margin, R.dimen.list_folder_badge_margin_large);
                    }
                } else if (viewMode == 10) {
                    if (iconContainer != null) {
                        setIconSize(res, iconContainer, R.dimen.compact_grid_icon_size, R.dimen.compact_grid_icon_size_large);
                    }
                }
            }
        }

        /**
         * The row background must be a LayerDrawable with at least two layers, whose levels run
         * from 0 to 10000. For example, 250 MB against a total of 1000 MB gives 250 * 10000 / 1000
         * = 2500, a quarter filled. The multiplication stays inside a long for sizes below about
         * 9.2e14 bytes.
         */
        private void updateProgress(long sizeBytes) {
            if (backgroundLayer != null) {
                // mutate() keeps the level changes from reaching other rows that share the same
                // background drawable state.
                LayerDrawable layers = (LayerDrawable) backgroundLayer.getBackground().mutate();
                if (progressEnabled) {
                    if (primaryTotal > 0) {
                        layers.getDrawable(0).mutate().setLevel(
                                (int) (sizeBytes * 10000 / primaryTotal));
                    } else {
                        layers.getDrawable(0).setLevel(0);
                    }

                    if (secondaryTotal > 0) {
                        layers.getDrawable(1).setLevel(
                                (int) (sizeBytes * 10000 / secondaryTotal));
                    } else {
                        layers.getDrawable(1).setLevel(0);
                    }
                } else {
                    layers.getDrawable(0).setLevel(0);
                    layers.getDrawable(1).setLevel(0);
                }
            }
        }

        /**
         * Only directories are handled. It refreshes childCount and swaps in a placeholder only
         * while the icon has no tag, so an icon carrying a tag is left alone.
         */
        private void bindIcon(FileItem item) {
            if (item.isDirectory()) {
                childCount = item.getChildCount(showHidden);

                if (icon.getTag() == null) {
                    // A local empty directory that has hidden children is drawn with count 1, so
                    // it shows as non-empty instead of empty.
                    if (childCount == 0 && FileUtils.isLocalFile(item)
                            && ((FileEntry) item).hasHiddenChildren()) {
                        icon.setImageDrawable(getItemIcon(item, true, 1));
                    } else {
                        icon.setImageDrawable(getItemIcon(item, true, childCount));
                    }
                }
            }

        }

        /**
         * In mode 12 the count is part of the name label, so only the name is refreshed. In mode
         * 10 a directory shows "(7)" for 7 children and blank for -1. Elsewhere, with showSizes,
         * the byte size is appended in parentheses after the entry's own size text. fileSize is
         * null in modes 12 and 16.
         */
        private void bindSizeText(FileItem item) {
            if (viewMode == 12) {
                if (item.isDirectory()) {
                    fileName.setText(getHighlightedName(item));
                }
            }

            else if (fileSize != null) {
                if (item.isDirectory()) {
                    if (viewMode == 10) {
                        if (childCount >= 0) {
                            SpannableString text = new SpannableString("(" + childCount + ")");
                            fileSize.setText(text);
                        } else {
                            fileSize.setText("");
                        }
                    } else if (showSizes) {
                        fileSize.setText(item.getSizeText(showHidden)
                                + String.format(" (%s)", FileUtils.formatSize(getContext(), sizeBytes)));
                    } else {
                        fileSize.setText(item.getSizeText(showHidden));
                    }
                } else {
                    fileSize.setText(item.getSizeText(showHidden));
                }
            }
        }

        /**
         * Runs only when the holder moves to a new path. The isFile argument is
         * item.isDirectory(), so the first branch below handles non-directories. Clearing the
         * mask, pending badge, loads, task and tag makes bindDetails start this entry from
         * scratch.
         */
        private void bindFileFields(FileItem item, boolean isFile) {
            fileKey = item.getPath();
            isMusic = FileTypes.isAudioFile(item);

            mask.setVisibility(View.GONE);
            pendingIcon = null;

            if (folderIconShown && folderIcon != null) {
                folderIcon.setVisibility(View.GONE);
                getIconLoader().cancelDisplay(folderIcon);
                folderIconShown = false;
            }

            getIconLoader().cancelDisplay(icon);
            if (loadTask != null) {
                loadTask.cancel();
                loadTask = null;
            }
            icon.setTag(null);

            sizeBytes = 0L;
            boolean thumb = false;
            // Non-directories take a memory-only thumbnail. Directories do so only in file
            // categories, where they also get a deep badge lookup, or in app caches if cached. In
            // any other location they get only a shallow badge.
            if (!isFile) {
                thumb = getIconLoader().displayFromMemory(item, icon, mask);
            } else if (StorageLocation.isFileCategory(fileCategory)) {
                thumb = getIconLoader().displayFromMemory(item, icon, mask);

                if (folderIcon != null && folderBadges) {
                    loadFolderBadge(item, true);
                }
            } else if (fileCategory == StorageLocation.APP_CACHES) {
                if (CachedFileSystem.isCached(item)) {
                    thumb = getIconLoader().displayFromMemory(item, icon, mask);
                }
            } else if (folderIcon != null && folderBadges) {
                loadFolderBadge(item, false);
            }

            // Set after the badge lookup and before the placeholder, so getItemIcon sees -1 and
            // draws a directory as non-empty.
            childCount = -1;

            if (!thumb) {
                icon.setImageDrawable(getItemIcon(item, isFile, -1));
            }

            if (item.isShortcut()) {
                shortcutIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
                // shift between entries.
                shortcutIcon.setVisibility(View.INVISIBLE);
            }

            // Hidden entries are drawn at half opacity.
            setDimmed(icon, item.isHidden());
        }

        /**
         * Runs on every bind. isFile is item.isDirectory(). With showSizes, directories take their
         * recycle-bin size or a StorageAnalysis directory size, and other entries take getSize.
         * Without it, sizeBytes keeps the 0 set on a path change, or the previous value for the
         * same path.
         */
        private void bindDetails(FileItem item, int position, boolean isFile) {
            if (showSizes) {
                if (isFile) {
                    if (RecycleBinProvider.isRecycledItem(item)) {
                        sizeBytes = item.getSize();
                    } else {
                        sizeBytes = StorageAnalysis.forFileInfo(item).getDirectorySize(item);
                    }
                } else {
                    sizeBytes = item.getSize();
                }
            }

            updateProgress(sizeBytes);

            if (subIcon != null) {
                updateSubIcon(item, isFile);
            }

            // This local variable, not the adapter field, marks a local entry that is not yet
            // present. Such an entry skips the synchronous counts and gets a DetailLoadTask at the
            // end.
            boolean paused = false;

            if (FileUtils.isLocalFile(item)
                    && !((FileEntry) item).isPresent()) {
                paused = true;
            } else if (isFile) {
                childCount = item.getChildCount(showHidden);
            }

            // Sized app-cache and recycle-bin rows show only the formatted byte size. They clear
            // paused, so no background task starts and the icon and size text are not rebound.
            if (showSizes
                    && item.getLocation() == StorageLocation.APP_CACHES) {
                if (fileSize != null) {
                    fileSize.setText(FileUtils.formatSize(
                            getContext(), sizeBytes));
                }
                paused = false;
            } else if (showSizes
                    && RecycleBinProvider.isRecycledItem(item)) {
                if (fileSize != null) {
                    fileSize.setText(FileUtils.formatSize(
                            getContext(), sizeBytes));
                }
                paused = false;
            } else if (!paused) {
                bindIcon(item);
                bindSizeText(item);
            }

            // Set after childCount is known, so the mode 12 label can include the count.
            fileName.setText(getHighlightedName(item));

            // A header shows on the first row and wherever the day differs from the previous
            // adapter item. For example, items from Monday, Monday and Tuesday show headers on
            // rows 0 and 2.
            if(newFilesMode && dateLabelLayout != null) {
                if (position == 0 || !(isSameDay(new Date(item.getLastModified()), new Date(FileListAdapter2.this.getItem(position - 1).getLastModified())))) {
                    dateLabelLayout.setVisibility(View.VISIBLE);
                    dateLabel.setText(item.getDateText());
                } else {
                    dateLabelLayout.setVisibility(View.GONE);
                }
            }

            if (showPath) {
                setPathText(getPathText(item));
            }

            // Only these modes have the views used here. Modes 12 and 16 need no extra step.
            switch (viewMode) {
                case 10:
                    if (isFile) {
                        fileSize.setVisibility(View.VISIBLE);
                    } else {
                        fileSize.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20:
                    fileDate.setVisibility(View.GONE);
                    break;
                case 3:
                    fileDate.setText(item.getDateTimeText());
                    setPathText(getPathText(item));
                    break;
                case 1:
                    fileDate.setText(item.getDateText());
                    fileDetails.setText("");
                    break;
                case 0:
                    fileDate.setText("");
                    break;
            }

            // A thumbnail is requested when the icon's tag is not the current path. Offline
            // network entries use only the cache, app-cache entries load only if cached, and other
            // directories outside file categories load nothing here.
            if (!isPaused()) {
                if (icon.getTag() == null
                        || !icon.getTag().equals(item.getPath())) {
                    if (!isFile || StorageLocation.isFileCategory(viewModel.getLocation())) {
                        if (isAccessible(item)) {
                            getIconLoader().displayThumbnail(item, icon, mask);
                        } else {
                            getIconLoader().displayIfCached(item, icon, mask);
                        }
                    } else if (viewModel.getLocation() == StorageLocation.APP_CACHES) {
                        if (CachedFileSystem.isCached(item)) {
                            getIconLoader().displayThumbnail(item, icon, mask);
                        }
                    }
                }

                // Non-local directories that are still untagged get a placeholder based on their
                // child count.
                if (icon.getTag() == null && isFile
                        && !FileUtils.isLocalFile(item)) {
                    icon.setImageDrawable(getItemIcon(item, true, childCount));
                }

                // Each package that resolves to a known app is loaded into the same badge view in
                // turn.
                if (pendingIcon != null && pendingIcon.packageNames != null) {
                    if (folderIcon != null) {
                        for (String packageName : pendingIcon.packageNames) {
                            loadFolderIconByName(packageName);
                        }
                        pendingIcon = null;
                    }
                }
            }

            // Reached only for local entries, because paused is set only after
            // FileUtils.isLocalFile, which makes the FileEntry cast hold. The task loads counts or
            // sizes only, with needName false and needIcon true.
            if (paused) {
                StorageLocation fileCategory = viewModel.getLocation();

                loadTask = new DetailLoadTask(this, fileCategory, (FileEntry) item,
                        showHidden, false, paused);
                loadTask.executeParallel(new Void[0]);
            }
        }

        /**
         * Mode 20 directories whose relative path ApkInfoReader treats as cached show the app's
         * label, or its package name if the app is unknown. Mode 12 directories with a known count
         * use the R.string.m7 format with the name and the count. Everything else shows the plain
         * name.
         */
        private String getLabelText(FileItem item) {
            String fileLabel;

            if (viewMode == 20 && item.isDirectory()) {
                String relPath = PathUtils.toRelativePath(
                        StorageAnalysis.locationFromKey(
                                item.getLocationKey()), item.getName(), true);

                if (ApkInfoReader.isCachedPath(relPath)) {
                    String packageName = ApkInfoReader.extractPackageName(relPath);
                    AppItem app = ApkInfoReader.getInstance(getContext()).findApp(packageName);
                    if (app == null) {
                        fileLabel = packageName;
                    } else {
                        fileLabel = app.getLabel();
                    }
                } else {
                    fileLabel = item.getName();
                }
            } else if (viewMode == 12 && item.isDirectory()) {
                if (childCount >= 0) {
                    fileLabel = getContext().getString(R.string.m7,
                            item.getName(), childCount);
                } else {
                    fileLabel = item.getName();
                }
            } else {
                fileLabel = item.getName();
            }

            return fileLabel;
        }

        /**
         * Highlights the first case-insensitive occurrence of the filter. For example,
         * "Report.pdf" with filter "port" gives index 2 and end 6, covering "port". With no match,
         * or no filter, the plain label is returned.
         */
        private CharSequence getHighlightedName(FileItem item) {
            String name = getLabelText(item);

            if (filterText != null && name != null) {
                int index = name.toLowerCase().indexOf(filterText.toLowerCase());
                if (index < 0) {
                    return name;
                }

                if (highlightColor == 0) {
                    highlightColor = ContextCompat.getColor(getContext(), R.color.i1);
                }

                SpannableString text = new SpannableString(name);
                BackgroundColorSpan highlight = new BackgroundColorSpan(highlightColor);

                int end = index + filterText.length();

                text.setSpan(highlight, index, end, 0);
                return text;
            }

            return name;
        }

        /**
         * Runs once per inflated view. The views found depend on the layout chosen at inflation,
         * and any id the layout lacks stays null, which is why later code checks for null.
         */
        private void initViews(View convertView, ViewGroup parent) {

            if (newFilesMode) {
                dateLabelLayout = convertView.findViewById(R.id.date_label_layout);
                dateLabel = convertView.findViewById(R.id.date_label);
            }

            itemView = convertView;
            selectedDescription = convertView.findViewById(R.id.selected_description);

            fileName = convertView.findViewById(R.id.filename);

            iconContainer = convertView.findViewById(R.id.icon_container);
            icon = convertView.findViewById(R.id.icon);
            mask = convertView.findViewById(R.id.mask);
            folderIcon = convertView.findViewById(R.id.folder_icon);
            shortcutIcon = convertView.findViewById(R.id.shortcut);
            subIcon = convertView.findViewById(R.id.subicon);

            // Shows the selected-description view only while the row is activated.
            if (itemView instanceof ActivatableLinearLayout) {
                ((ActivatableLinearLayout) itemView).setOnActivatedListener(new ActivatableLinearLayout.OnActivatedListener() {
                    @Override
                    public void onActivated(boolean activated) {
                        if (selectedDescription != null) {
                            if (activated) {
                                selectedDescription.setVisibility(View.VISIBLE);
                            } else {
                                selectedDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }

            // The selection hooks are built once per row. Their listeners read the holder's
            // position field, so they stay correct after the row is reused.
            if (selectionListener != null) {
                boolean withCheckboxes = selectionMode && (viewMode == 0 || viewMode == 1 || viewMode == 20 || viewMode == 3);

                if (withCheckboxes) {
                    ViewStub stub = convertView.findViewById(R.id.stub_checkbox);
                    if (stub != null) {
                        // The stub can be inflated only once, which is fine because this runs only
                        // for a newly inflated row.
                        stub.inflate().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectionListener.onSelect(position);
                            }
                        });
                    }

                    View paddingView = convertView.findViewById(R.id.end_padding);
                    if (paddingView != null) {
                        paddingView.setVisibility(View.GONE);
                    }
                }

                if (UserSettings.isNotSupported() && viewMode != 10) {
                    icon.setContentDescription(context.getString(R.string.nn));
                    icon.setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            selectionListener.onSelect(position);
                        }
                    });

                    icon.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press on the icon first puts a FileListView parent into
                            // selection mode, then selects this row.
                            if (parent instanceof FileListView) {
                                ((FileListView) parent).startSelection();
                            }

                            selectionListener.onSelect(position);
                            return true;
                        }
                    });
                }
            }

            // Modes 12 and 16 look up none of the detail views, so fileSize, fileDate and filePath
            // stay null for them. Only the line count of the name changes.
            switch (viewMode) {
                case 0:
                case 1:
                case 3:
                case 20:
                    backgroundLayer = convertView.findViewById(R.id.background_layer);
                    fileDate = convertView.findViewById(R.id.file_date);
                    fileDetails = convertView.findViewById(R.id.file_details);
                    fileSize = convertView.findViewById(R.id.file_size);
                    filePath = convertView.findViewById(R.id.file_path);
                    break;
                case 10:
                    backgroundLayer = convertView.findViewById(R.id.background_layer);
                    fileSize = convertView.findViewById(R.id.file_size);
                    break;
                case 12: {
                    fileName.setMinLines(1);
                    fileName.setMaxLines(1);
                    break;
                }
                case 16: {
                    fileName.setMinLines(2);
                    fileName.setMaxLines(2);
                    break;
                }
            }

            // Visibility is fixed from showPath as it stands when the row is inflated. Later
            // changes affect only the text.
            if (filePath != null) {
                if (showPath) {
                    filePath.setVisibility(View.VISIBLE);
                } else {
                    filePath.setVisibility(View.GONE);
                }
            }
            // Details text is shown only in mode 1.
            if (fileDetails != null) {
                if (viewMode == 1) {
                    fileDetails.setVisibility(View.VISIBLE);
                } else {
                    fileDetails.setVisibility(View.GONE);
                }
            }
        }

        private void setPathText(String path) {
            if (filePath != null) {
                filePath.setText(path);
            }
        }

        /**
         * 0.5 matches the half-opacity used for hidden entries.
         */
        private void setDimmed(ImageView view, boolean dimmed) {
            view.setAlpha(dimmed ? 0.5f : 1.0f);
        }

        /**
         * Sort mode 4 (Large icons) picks the second, larger dimension; every other mode the first.
         * Width and height are set to the same value.
         */
        private void setIconSize(Resources res, View view, int normal, int large) {
            int size;
            if (cachedSortMode == 4) {
                size = res.getDimensionPixelSize(large);
            } else {
                size = res.getDimensionPixelSize(normal);
            }

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = size;
            params.width = size;
            view.setLayoutParams(params);
        }

        /**
         * Sets only the top margin. The view's layout params must be MarginLayoutParams, or the
         * cast fails.
         */
        private void setIconMargin(Resources res, View view, int normal, int large) {
            int size;
            if (cachedSortMode == 4) {
                size = res.getDimensionPixelSize(large);
            } else {
                size = res.getDimensionPixelSize(normal);
            }

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.topMargin = size;
            view.setLayoutParams(params);
        }

        /**
         * A resource badge is shown tinted. Otherwise each package name is tried against cached
         * app icons, and the first hit clears pendingIcon. If none hits, pendingIcon stays set for
         * the full load in bindDetails. The local variable icon hides the field of the same name.
         */
        private void loadFolderBadge(FileItem item, boolean recursive) {
            FolderIcons.IconResult icon;

            if (recursive) {
                icon = FolderIcons.resolveIconDeep(item);
            } else {
                icon = FolderIcons.resolveIcon(item);
            }

            if (icon != null) {
                if (icon.icon != 0) {
                    showFolderIconRes(icon.icon);
                } else if (icon.packageNames != null) {
                    pendingIcon = icon;

                    for (String packageName : icon.packageNames) {
                        if (tryShowIcon(packageName)) {
                            pendingIcon = null;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Order matters. The SD card badge comes first, then the cache badge for non-local
         * non-directories, which can hide an SD badge set just before. Last comes the playback
         * indicator, which overrides both. showFlag keeps an earlier badge visible when no track
         * state applies. showBadges requires the item to be a FileEntry.
         */
        private void updateSubIcon(FileItem item, boolean isFile) {
            boolean showFlag = false;
            if (showBadges) {
                if (((FileEntry) item).isSdcardStorage()) {
                    subIcon.setImageResource(R.drawable.g8);
                    subIcon.setVisibility(View.VISIBLE);
                    showFlag = true;
                } else {
                    subIcon.setVisibility(View.GONE);
                }
            } else {
                subIcon.setVisibility(View.GONE);
            }

            if (!isFile && !FileUtils.isLocalFile(item)) {
                if (FileUtils.isCacheValid(item.toFile(), item)) {
                    subIcon.setImageResource(R.drawable.g7);
                    subIcon.setVisibility(View.VISIBLE);
                    showFlag = true;
                } else {
                    subIcon.setVisibility(View.GONE);
                }
            }

            if (isMusic) {
                // The playing indicator is an animation that is started here with its tint. The
                // paused indicator is static, and NONE hides the view only if no badge claimed it.
                switch (PlaybackStatus.getState(getContext(), item.getPath())) {
                    case PLAYING: {
                        AnimationDrawable anim = (AnimationDrawable) ContextCompat.getDrawable(
                                getContext(), R.drawable.eq);
                        Drawable drawable = DrawableCompat.wrap(anim);
                        DrawableCompat.setTintList(drawable, playingTint);
                        anim.start();
                        subIcon.setVisibility(View.VISIBLE);
                        subIcon.setImageDrawable(drawable);
                        break;
                    }
                    case PAUSED: {
                        Drawable drawable = DrawableCompat.wrap(
                                ContextCompat.getDrawable(getContext(), R.drawable.p3));
                        DrawableCompat.setTintList(drawable, pausedTint);
                        subIcon.setVisibility(View.VISIBLE);
                        subIcon.setImageDrawable(drawable);
                        break;
                    }
                    case NONE: {
                        if (!showFlag) {
                            subIcon.setVisibility(View.GONE);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Resource badges use the adapter's accent tint, unlike app-icon badges, which clear the
         * tint.
         */
        private void showFolderIconRes(int iconRes) {

            folderIcon.setImageResource(iconRes);

            ImageViewCompat.setImageTintList(folderIcon,
                    ColorStateList.valueOf(accentColor));

            folderIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            folderIcon.setVisibility(View.VISIBLE);
            folderIconShown = true;
        }
        /**
         * Does a full load through displayMedia instead of cache-only. Clearing the drawable first
         * stops the previous entry's badge from showing while the load runs.
         */
        private void loadFolderIconByName(String packageName) {
            ApkInfoReader register = ApkInfoReader.getInstance(context);

            AppItem appItem = register.findApp(packageName);

            if (appItem != null) {

                folderIcon.setImageDrawable(null);
                getIconLoader().displayMedia(appItem, folderIcon);
                ImageViewCompat.setImageTintList(folderIcon, null);

                folderIcon.setVisibility(View.VISIBLE);
                folderIcon.setBackgroundDrawable(null);
                folderIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

                folderIconShown = true;
            }
        }
        /**
         * Forces the next bind to run the full per-file reset even for the same path.
         */
        public void resetKey() {
            fileKey = null;
        }

        /**
         * Adds a trailing slash to the parent path but leaves the root as "/". A parent of
         * "/sdcard/Music" becomes "/sdcard/Music/".
         */
        String getPathText(FileItem item) {
            String path = PathUtils.getParentPath(item.getPath());
            if ("/".equals(path)) {
                return path;
            }

            return path + "/";
        }
        /**
         * The position is stored before the null check, so click listeners stay current even for a
         * null item. Sizes are applied first, the per-file reset runs only on a path change, and
         * the details run every time.
         */
        public void bind(FileItem item, int position) {
            this.position = position;

            if (item == null) {
                return;
            }

            applyLayoutSizes();

            // Holds whether the entry is a directory. Every method this flag is passed to takes it
            // in that sense.
            boolean isFile = item.isDirectory();

            if (fileKey == null || !fileKey.equals(item.getPath())) {
                bindFileFields(item, isFile);
            }

            bindDetails(item, position, isFile);
        }

        public String getFileKey() {
            return fileKey;
        }
    }

    /**
     * Static, so it keeps only the holder and entry it is given, not the adapter. It runs with
     * HIGH priority.
     */
    static class DetailLoadTask extends PriorityAsyncTask<Void, Void, Void> {
        String loadedName;

          ViewHolder holder;
          FileEntry file;
        boolean showHiddenFlag;

        boolean needName, needIcon;

        DetailLoadTask(  ViewHolder holder,   StorageLocation category,
                         FileEntry file, boolean showHiddenFlag,
                              boolean needName, boolean needIcon) {
            super(PriorityAsyncTask.Priority.HIGH);

            this.holder = holder;
            this.file = file;
            this.showHiddenFlag = showHiddenFlag;
            this.needName = needName;
            this.needIcon = needIcon;
        }

        /**
         * The return values of countChildren and getSize are discarded. onPostExecute reads the
         * count and size from the entry again through bindIcon and bindSizeText.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (needName) {
                loadedName = file.getDetailText();
            }
            if (needIcon) {
                if (file.isDirectory()) {
                    file.countChildren(showHiddenFlag);
                } else {
                    file.getSize();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Results are applied only if the holder still shows this path. A holder reused for
            // another entry, or reset with resetKey, ignores them.
            if (file.getPath().equals(holder.getFileKey())) {
                if (needName) {
                    holder.fileDetails.setText(loadedName);
                }
                if (needIcon) {
                    holder.bindIcon(file);
                    holder.bindSizeText(file);
                }
            }
        }
    }

}

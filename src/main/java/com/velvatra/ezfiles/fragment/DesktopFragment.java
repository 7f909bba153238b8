/*
 * Runs the desktop home screen: a storage carousel above three swipeable tile grids for local
 * locations, library categories and network entries. Each enabled storage location gets its own
 * loader, keyed by its index in the StorageLocationList, and id 10000 loads the new files entry.
 * Together, pendingLoaderIds and isLoadingStorage decide when the progress display ends, which
 * needs both the loaders and the HiddenPathConfig library scan to finish. Loader and scan results
 * are written into the shared storageModel, and the grid adapters and carousel are then redrawn
 * from it. Pull-to-refresh, local broadcasts and configuration changes all lead into
 * setSearchVisible, reloadStorages or the layout helpers. In onViewCreated, bookmarkManager and
 * storageModel are set before the tab pager and carousel are built, because their adapters read
 * them.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.es.explorer.utils.Action;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.activity.PaymentESFileActivity;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkManager2;
import com.velvatra.ezfiles.cache2.CacheDirs;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.dialog.PurgeItemsDialog;
import com.velvatra.ezfiles.dialog.RenameDialog;
import com.velvatra.ezfiles.dialog.RestoreItemsDialog;
import com.velvatra.ezfiles.dialog.ServerEditDialog;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.HiddenPathConfig;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.NetworkListener;
import com.velvatra.ezfiles.listener.ItemSelectionListener;
import com.velvatra.ezfiles.listener.LocationListener;
import com.velvatra.ezfiles.listener.ResultCallback;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.user.UserTrialState;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.widget.BookmarkAdapter;
import com.velvatra.ezfiles.widget.ContextMenuPopup;
import com.velvatra.ezfiles.widget.DualToolbar;
import com.velvatra.ezfiles.widget.FileListAdapter;
import com.velvatra.ezfiles.widget.LocationHolder;
import com.velvatra.ezfiles.widget.StorageListAdapter;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Needs a MainESFileActivity host, because onAttach, onDetach and onViewCreated cast the activity
 * to it. It also needs a BrowserCallback host, because setLoadingState casts the activity to that.
 */
public class DesktopFragment extends BaseFileFragment2 implements
        LoaderManager.LoaderCallbacks<Void>, ItemSelectionListener,
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, MainESFileActivity.AppListener, LocationListener, NetworkListener,
        LocationHolder.OnAnalyzeListener, ResultCallback {
    /**
     * Shared model of the desktop tiles. The local and library adapters and the carousel holders
     * read from it, while loaders, the library scan and refreshAppItem write counts and sizes into
     * it.
     */
    private StorageLocationList storageModel;
    private View carouselContainer;
    private View carouselContent;
    private ViewPager carouselPager;
    private TabLayout carouselIndicator;
    private ViewPager tabViewPager;
    private GridView localGrid;
    private GridView libraryGrid;
    private GridView networkGrid;
    private TabLayout pagerTabs;
    private FileListAdapter localAdapter;
    private FileListAdapter libraryAdapter;
    private StorageListAdapter networkAdapter;
    private CarouselAdapter carouselAdapter;
    private BookmarkManager2 bookmarkManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The running or most recent library scan task, kept so reloadStorages can check its status
     * before starting another one.
     */
    private HiddenPathConfig storageLoader;
    /**
     * Ids of loaders that were created but have not yet delivered: storage indexes from
     * storageModel, plus 10000 for new files. Loading is treated as finished only when this set is
     * empty.
     */
    private Set<Integer> pendingLoaderIds = new HashSet<>();
    /**
     * True while the HiddenPathConfig scan runs. While it is set, onLoadFinished leaves ending the
     * loading state to the scan's callback.
     */
    private boolean isLoadingStorage;
    private BroadcastReceiver storageReceiver;
    /**
     * Cleared at every reloadStorages, and set when a main storage result reports low space while
     * the fragment is shown.
     */
    private boolean mainStorageLoaded;
    /**
     * Time in milliseconds of the last cache cleanup. It starts at 0, so the first finished scan
     * always runs a cleanup.
     */
    private long lastRefreshTime;

    static {
        FileManagerLog.getLogger(DesktopFragment.class);
    }

    /**
     * Returns false when the fragment is detached or when populateContextMenu leaves no visible
     * item, so the long press is not consumed. The popup is anchored at half the tile width and
     * raised by half the tile height.
     */
    private boolean showItemMenu(View anchor, StorageVolume2 location) {
        if (getActivity() == null) {
            return false;
        }
        Context context = getContext();
        ContextMenuPopup menu = new ContextMenuPopup(new ContextThemeWrapper(context,
                R.style.f7));
        populateContextMenu(menu, location);
        if (menu.hasVisibleItems()) {
            menu.showPopup(anchor, anchor.getWidth() /2,
                    -1 * anchor.getHeight() /2);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Cloud locations get a PurgeItemsDialog and all others get a RestoreItemsDialog. Both dialogs
     * target this fragment with request code 0 and share the "delete" tag.
     */
    private void deleteItem(StorageVolume2 location) {
        ArrayList<StorageVolume2> locations = new ArrayList<>();
        locations.add(location);
        if (StorageLocation.isCloud(location.getType())) {
            PurgeItemsDialog dialog = PurgeItemsDialog.newInstance(locations);
            dialog.setTargetFragment(this, 0);
            showDialog(dialog, "delete", true);
        } else {
            RestoreItemsDialog dialog = RestoreItemsDialog.newInstance(locations);
            dialog.setTargetFragment(this, 0);
            showDialog(dialog, "delete", true);
        }
    }

    private void editItem(StorageVolume2 location) {
        // Editing is refused with a long toast while CommandESFileService reports a running
        // operation on this location.
        if (CommandESFileService.hasRunningOperation(location)) {
            Toast.makeText(getAppContext(), R.string.hl,
                    Toast.LENGTH_LONG).show();
        } else {
            ServerEditDialog dialog = ServerEditDialog.newInstance(location);
            dialog.setTargetFragment(this, 0);
            showDialog(dialog, "edit", true);
        }
    }

    private void renameItem(StorageVolume2 location) {
        // Like the other tile dialogs, this one targets this fragment with request code 0.
        RenameDialog dialog = RenameDialog.newInstance(location);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, "rename", true);
    }

    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {
        // The id is recorded as soon as the loader is created, so onLoadFinished can tell when the
        // last one has delivered.
        pendingLoaderIds.add(id);
        // Id 10000 loads the new files entry
        if (id == 10000) {
            return new DesktopInfoLoader(getActivity(),
                    storageModel, StorageVolume2.getOrCreate(StorageLocation.NEW_FILES, 0));
        } else {
            // Any other id is an index into storageModel, as passed by reloadStorages and
            // handleStorageChanged.
            return new DesktopInfoLoader(getActivity(),
                    storageModel, storageModel.getLocation(id));
        }
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {
        // The id is removed first, so this loader no longer counts as pending in the check below.
        pendingLoaderIds.remove(loader.getId());
        // Loading ends here only if the library scan has also finished. Otherwise the scan
        // callback makes the same check when it completes.
        if (pendingLoaderIds.size() == 0 && !isLoadingStorage) {
            setLoaded(false);
            setLoadingState(false);
            onDesktopInfoLoaded();
        }
        DesktopInfoLoader itemsLoader = (DesktopInfoLoader) loader;
        // Copies the loader's count, total space, used percent and texts into the shared model,
        // and the grids then redraw from it.
        storageModel.updateLocationInfo(itemsLoader.getLocation(), itemsLoader.getItemCount(), itemsLoader.getTotalSpace(),
                itemsLoader.getUsedPercent(), itemsLoader.getSizeText(), itemsLoader.getDetailText());
        notifyAdapters();
        // Storage tiles with enough space refresh the carousel so its storage pages show the new
        // figures. With low space, only mainStorageLoaded may change.
        if (itemsLoader.getCategory() == StorageLocation.MAINSTORAGE || itemsLoader.getCategory() == StorageLocation.SDCARD) {
            if (itemsLoader.isLowSpace()) {
                if (isAdded() && !isHidden()) {
                    if (itemsLoader.getCategory() != StorageLocation.SDCARD || !mainStorageLoaded) {
                        if (itemsLoader.getCategory() == StorageLocation.MAINSTORAGE) {
                            mainStorageLoaded = true;
                        }
                    }
                }
            } else {
                refreshCarousel();
            }
        } else if (itemsLoader.getCategory() == StorageLocation.RECYCLE_BIN_CARD) {
            if (isAdded() && !isHidden()) {
                // A full recycle bin takes precedence. The low space snackbar for the size delta
                // from LocalManager appears only when the full check fails, and neither appears
                // while the fragment is hidden or detached.
                long clearTime = LocalManager.getInstance().getRecycleSizeDelta();
                if (StorageVolumes.isLargeEnough(itemsLoader.getTotalSpace(),
                        itemsLoader.getUsableSpace2())) {
                    showRecycleBinFullSnackbar(itemsLoader.getTotalSpace());
                } else if (StorageVolumes.isLargerThanThreshold(clearTime)) {
                    showLowSpaceSnackbar(clearTime);
                }
            }
        }
    }

    /**
     * Nothing is held to release, because results are copied into storageModel when they arrive.
     */
    @Override
    public void onLoaderReset(Loader<Void> loader) {
    }

    /**
     * Rebuilds the page list first, so that notifyDataSetChanged drops pages whose section has
     * left the list and adds pages for new sections.
     */
    private void refreshCarousel() {
        carouselAdapter.refreshPages();
        carouselAdapter.notifyDataSetChanged();
    }

    @Override
    public void onReload() {
        networkAdapter.reload();
    }

    @Override
    public void setSearchQuery(String query) {
        // Only the "/moveToHome" query is acted on, and only after onViewCreated has built the
        // carousel. Any other query is ignored.
        if ("/moveToHome".equals(query) && carouselAdapter != null && carouselPager != null) {
            refreshCarousel();
            // When no bookmark has been visited, the last visited page is absent and
            // getItemPosition returns POSITION_NONE, a negative value, so the jump is skipped.
            int lastVisitedPos = carouselAdapter.getItemPosition(CarouselSection.LASTVISITED);
            if (lastVisitedPos >= 0) {
                carouselPager.setCurrentItem(lastVisitedPos, true);
            }
        }
    }

    private void saveStartPage(int pos) {
        // Stored so that getStartPage reopens the same tab the next time the view is built.
        UserSettings.setLastDesktop2TabIndex(getContext(), pos);
    }

    /**
     * Sizes the carousel from the screen size in dp, and the branches are tested in order. Under
     * 332 high, a 12dp strip remains. Under 460 high and under 400 wide, the height is screen
     * height minus 320, so 450 gives 130dp. Under 400 high (and therefore at least 400 wide), it
     * is height minus 230. Under 620 high, it is a fixed 192dp. The pager content is hidden in
     * every branch except the last two.
     */
    private void adjustCarouselLayout() {
        ViewGroup.LayoutParams containerParams = carouselContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) carouselContent.getLayoutParams();
        ViewGroup.LayoutParams pagerParams = carouselPager.getLayoutParams();
        int height = getResources().getConfiguration().screenHeightDp;
        int width = getResources().getConfiguration().screenWidthDp;
        int smallestDp = getResources().getConfiguration().smallestScreenWidthDp;
        if (height < 332) {
            containerParams.height = AndroidUtils.dpToPx(getContext(), 12);
            contentParams.topMargin = 0;
            carouselContent.setVisibility(View.GONE);
        } else if (height < 460 && width < 400) {
            containerParams.height = AndroidUtils.dpToPx(getContext(), height - 320);
            contentParams.topMargin = 0;
            carouselContent.setVisibility(View.GONE);
        } else if (height < 400) {
            containerParams.height = AndroidUtils.dpToPx(getContext(), height - 230);
            contentParams.topMargin = 0;
            carouselContent.setVisibility(View.GONE);
        } else if (height < 620) {
            containerParams.height = AndroidUtils.dpToPx(getContext(), 192);
            contentParams.topMargin = 0;
            carouselContent.setVisibility(View.VISIBLE);
        } else {
            // Tablet-sized screens use a larger base height before extra space is added
            int r = (smallestDp >= 600 && width <= 1000) ? 768 : 620;
            // Extra height above the base, with 80 percent of it split between the top margin and
            // the space below. Example: height 700, width 500 and smallest width 500 give r 620,
            // diff 80, marginTop 32, pagerHeight 196, a 272dp container and a 156dp pager.
            int diff = Math.max(height - r, 0);
            int marginTop = Math.max(diff * 8 / 10 / 2, 0);
            int pagerHeight = Math.max(180 + diff - marginTop * 2, 180);
            containerParams.height = AndroidUtils.dpToPx(getContext(), 192 + diff);
            contentParams.topMargin = AndroidUtils.dpToPx(getContext(), marginTop);
            contentParams.height = AndroidUtils.dpToPx(getContext(), pagerHeight);
            // The pager is 40dp shorter than the content block that holds it.
            pagerParams.height = AndroidUtils.dpToPx(getContext(), pagerHeight - 40);
            carouselContent.setVisibility(View.VISIBLE);
        }
        // The edited params are set again so the new sizes take effect on the next layout pass.
        carouselContainer.setLayoutParams(containerParams);
        carouselContent.setLayoutParams(contentParams);
    }

    /**
     * All three grids share one column width dimension, read again on each call so it follows the
     * current configuration. The adapters are then reloaded.
     */
    private void updateColumnWidths() {
        localGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.desktop_grid_column_width));
        libraryGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.desktop_grid_column_width));
        networkGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.desktop_grid_column_width));
        localAdapter.reload();
        libraryAdapter.reload();
        networkAdapter.reload();
    }

    /**
     * initLoader would keep an existing loader and its last result, so existing ids are restarted
     * to force a fresh load. Both paths create the new loader through onCreateLoader, which
     * records the id.
     */
    private void initOrRestartLoader(int id) {
        if (getLoaderManager().getLoader(id) == null) {
            getLoaderManager().initLoader(id, null, this);
        } else {
            getLoaderManager().restartLoader(id, null, this);
        }
    }

    @Override
    public void setSearchVisible(boolean reloadSize) {
        if (reloadSize) {
            LocalManager.getInstance().refreshAll();
        }
        storageModel.initLocations();
        notifyAdapters();
        // The cached listing of each volume root is invalidated, so the next listing of that root
        // is read again.
        for (StorageVolume2 location : StorageVolume2.getAll()) {
            FileListCache.getInstance().invalidateCachedListByPath(location,
                    location.getPath());
        }
        StorageVolume2 recentLocation = StorageVolume2.getOrCreate(StorageLocation.NEW_FILES, 0);
        FileListCache.getInstance().invalidateCachedListByPath(recentLocation,
                recentLocation.getPath());
        if (getContext() != null && reloadSize) {
            HiddenPathConfig.invalidate(getContext());
        }
        reloadStorages(true);
    }

    /**
     * Redraws all three grids from the current storageModel. The carousel is refreshed separately
     * through refreshCarousel.
     */
    protected void notifyAdapters() {
        localAdapter.notifyDataSetChanged();
        libraryAdapter.notifyDataSetChanged();
        networkAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the three tab grids (local at page 0, library at 1, network at 2), wires their click
     * and long-click handlers, attaches the adapters and restores the last selected tab. It needs
     * storageModel and the grid views set in onViewCreated.
     */
    private void setupTabPager(ViewPager pager) {
        GridPagerAdapter gridPagerAdapter = new GridPagerAdapter(getContext());
        // The limit equals the page count, so all three grids stay instantiated and none of them
        // is passed to destroyItem.
        pager.setOffscreenPageLimit(gridPagerAdapter.getCount());
        pager.setAdapter(gridPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is disabled while the pager is being dragged or is settling, so
                // a sideways swipe does not start a refresh.
                if (swipeRefresh != null) {
                    swipeRefresh.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onPageSelected(int position) {
                saveStartPage(position);
            }
        });
        pagerTabs.setupWithViewPager(pager, true);

        localAdapter = new FileListAdapter(getActivity(),
                storageModel, FileListAdapter.FileListSource.LOCAL);
        localGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StorageVolume2 location = localAdapter.getItem(position);
                // A USB storage tile is first offered to handleUsbDevice, and a true result means
                // the tap has been fully handled.
                if (location.getType() == StorageLocation.USBSTORAGE
                        && handleUsbDevice(location)) {
                    return;
                }
                // Every other tile, and any USB tile that handleUsbDevice did not take, is passed
                // to notifySelected.
                notifySelected(location);
            }
        });
        localGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return false;
                }
                StorageVolume2 location = localAdapter.getItem(position);
                return showItemMenu(view, location);
            }
        });

        libraryAdapter = new FileListAdapter(getActivity(),
                storageModel, FileListAdapter.FileListSource.LIBRARY);
        libraryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StorageVolume2 location = libraryAdapter.getItem(position);
                notifySelected(location);
            }
        });
        libraryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return false;
                }
                StorageVolume2 location = libraryAdapter.getItem(position);
                return showItemMenu(view, location);
            }
        });

        networkAdapter = new StorageListAdapter(getActivity());
        networkGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryEntry entry = networkAdapter.getItem(position);
                StorageVolume2 location = entry.getLocation();
                // Server and add-network tiles go through notifySelected like the other grids. Any
                // other entry is opened from history by the home navigator, but only with a
                // MainESFileActivity host.
                if (location.getType() == StorageLocation.SERVER
                        || location.getType() == StorageLocation.ADD_NETWORK) {
                    notifySelected(location);
                } else if (getActivity() instanceof MainESFileActivity) {
                    ((MainESFileActivity) getActivity()).getNavigator("home").openHistoryEntry(entry);
                }
            }
        });
        networkGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() == null) {
                    return false;
                }
                ContextThemeWrapper contextMenu = new ContextThemeWrapper(getContext(),
                        R.style.f7);
                ContextMenuPopup popup = new ContextMenuPopup(contextMenu);
                HistoryEntry entry = networkAdapter.getItem(position);
                popup.setTitleText(entry.getName());
                StorageVolume2 node = entry.getLocation();
                StorageLocation type = node.getType();
                // The add-network tile has no menu, so its long press is left unconsumed.
                if (type == StorageLocation.ADD_NETWORK) {
                    return false;
                }
                // Every entry except the server and cloud lists gets edit, rename and delete actions
                boolean editable = type != StorageLocation.SERVER && type != StorageLocation.CLOUD;

                if (editable) {
                    getActivity().getMenuInflater()
                            .inflate(R.menu.m, popup);
                } else {
                    getActivity().getMenuInflater()
                            .inflate(R.menu.k, popup);
                }
                if (editable) {
                    // Cloud entries that reach this branch keep rename and delete but lose edit.
                    if (StorageLocation.isCloud(type)) {
                        popup.findItem(R.id.menu_edit).setVisible(false);
                    }

                    popup.findItem(R.id.menu_edit).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    editItem(node);
                                    return true;
                                }
                            });

                    popup.findItem(R.id.menu_rename).setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    renameItem(node);
                                    return true;
                                }
                            });

                    popup.findItem(R.id.menu_delete).setOnMenuItemClickListener(new MenuItem
                            .OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            deleteItem(node);
                            return true;
                        }
                    });

                }
                // The home-screen shortcut item stays hidden unless AppPrefs allows adding to
                // home. When allowed, it works for editable and non-editable entries alike.
                if (AppPrefs.isAddToHome(getAppContext())) {
                    MenuItem menuItem = popup.findItem(R.id.menu_shortcut);
                    menuItem.setVisible(true);
                    menuItem.setOnMenuItemClickListener(new MenuItem
                            .OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            createFolderShortcut(node, entry, true);
                            return true;
                        }
                    });
                }
                // The long press counts as handled only when the popup actually opens.
                if (popup.hasVisibleItems()) {
                    popup.showPopup(view, view.getWidth() / 2,
                            -1 * view.getHeight() / 2);
                } else {
                    return false;
                }
                return true;

            }
        });

        // The adapters are attached only after all three exist, and the saved tab index is
        // selected last.
        setupGridAdapters();
        int startPage = getStartPage();
        pager.setCurrentItem(startPage);
    }

    /**
     * Each changed mount point is parsed into a location, and unparsable ones are skipped. The
     * location is reset in storageModel and, if it is still enabled, its loader is restarted under
     * its index. A null list or a detached fragment leaves everything unchanged.
     */
    private void handleStorageChanged(ArrayList<String> mountpoints) {
        if (mountpoints == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        for (String mountpoint : mountpoints) {
            StorageVolume2 location = StorageVolume2.parse(mountpoint);
            if (location == null) {
                continue;
            }
            storageModel.resetLocation(location);
            int pos = storageModel.indexOfLocation(location);
            if (pos >= 0 && storageModel.isLocationEnabled(pos)) {
                initOrRestartLoader(pos);
            }
        }
        notifyAdapters();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustCarouselLayout();
        setupGridAdapters();
    }

    private void setupGridAdapters() {
        updateColumnWidths();
        localGrid.setAdapter(localAdapter);
        libraryGrid.setAdapter(libraryAdapter);
        networkGrid.setAdapter(networkAdapter);
    }

    @Override
    public void refreshAppItem(String pkg) {
        // The guards make this a no-op before onViewCreated and setupTabPager have built the model
        // and the local adapter. Only the app tile's count changes, with the sizes zeroed and the
        // texts null.
        if (getActivity() != null && storageModel != null && localAdapter != null) {
            boolean showHidden = ViewPrefs.isShowHidden(getActivity(),
                    StorageLocation.APP, 0, null, false);
            storageModel.updateLocationInfo(StorageVolume2.getOrCreate(StorageLocation.APP, 0),
                    ApkInfoReader.getInstance(getActivity()).getAppCount(showHidden),
                    0, 0, null, null);
            localAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshContent() {
        // Moves focus to the tab pager. A RuntimeException from requestFocus is swallowed, so this
        // call never throws.
        if (tabViewPager != null) {
            try {
                tabViewPager.requestFocus();
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public void onLocationSelected(StorageLocation location, int type) {
        // Only a MainESFileActivity host can open the location, and with any other host nothing
        // happens.
        if (getActivity() instanceof MainESFileActivity) {
            ((MainESFileActivity) getActivity()).getNavigator("home").openLocation(location, type);
        }
    }

    @Override
    public void onLocationChanged(StorageLocation location, int type) {
        // Only the network grid is reloaded, and the local and library grids are left as they are.
        networkAdapter.reload();
    }

    /**
     * A saved location was edited or renamed through the tiles' menu.
     */
    @Override
    public void onLocationRefreshed(StorageLocation location, int key) {
        onLocationChanged(location, key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bookmarkManager and storageModel must be set before setupTabPager and setupCarousel,
        // because their adapters read them and the CarouselAdapter constructor checks
        // bookmarkManager.
        bookmarkManager = ((MainESFileActivity) getActivity()
        ).getBookmarkManager();
        storageModel = new StorageLocationList(getActivity());
        carouselContainer = view.findViewById(R.id.carousel_container);
        carouselContent = view.findViewById(R.id.carousel_content);
        carouselPager = (ViewPager) view.findViewById(R.id.carousel_viewpager);
        carouselIndicator = (TabLayout) view.findViewById(R.id.carousel_indicator);
        pagerTabs = (TabLayout) view.findViewById(R.id.tab_layout);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.gridview_swipe_refresh_layout);
        localGrid = (GridView) view.findViewById(R.id.grid1);
        libraryGrid = (GridView) view.findViewById(R.id.grid2);
        networkGrid = (GridView) view.findViewById(R.id.grid3);
        tabViewPager = (ViewPager) view.findViewById(R.id.tab_view_pager);

        // Pull-to-refresh runs the full refresh with cached sizes dropped.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setSearchVisible(true);
            }
        });

        setHasOptionsMenu(true);
        if (!UserSettings.isSupported() || areAdsEnabled()) {
            requestStoragePermission();
        }
        setupTabPager(tabViewPager);
        setupCarousel();
        adjustCarouselLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Column widths are read again on every resume, which also reloads all three adapters.
        updateColumnWidths();
    }

    @Override
    public void onDestroyView() {
        // The bookmark manager outlives this view, so the last visited adapter is unregistered
        // here, as destroyItem does, to stop updates to a grid that is gone.
        if (carouselAdapter != null && carouselAdapter.lastVisitedAdapter != null
                && bookmarkManager != null) {
            bookmarkManager.removeListener(carouselAdapter.lastVisitedAdapter);
            carouselAdapter.lastVisitedAdapter = null;
        }
        super.onDestroyView();
    }

    private int getStartPage() {
        return UserSettings.getLastDesktop2TabIndex(getContext());
    }

    private void setupCarousel() {
        // The limit is above the three pages that refreshPages can add, so every carousel page
        // stays instantiated.
        carouselPager.setOffscreenPageLimit(5);
        // With autoRefresh true, the indicator repopulates its tabs whenever the adapter set later
        // changes.
        carouselIndicator.setupWithViewPager(carouselPager, true);
        carouselAdapter = new CarouselAdapter(getContext());
        carouselPager.setAdapter(carouselAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first load of all tiles starts once both the activity and the view are ready, with
        // progress shown.
        super.onActivityCreated(savedInstanceState);
        reloadStorages(true);
    }

    @Override
    protected DualToolbar.ToolbarStyle getBarTheme() {
        return DualToolbar.ToolbarStyle.DARK;
    }

    @Override
    public void onProcessingFinished(int criteria) {
        // Shows a plural toast for the count. A count above zero also reloads the network tiles
        // and refreshes the desktop while keeping cached sizes, while zero only shows the toast.
        String message = getActivity().getResources().getQuantityString(
                R.plurals.e, criteria, criteria);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        if (criteria > 0) {
            networkAdapter.reload();
            setSearchVisible(false);
        }
    }

    @Override
    protected int getDefaultIcon() {
        return androidx.core.content.ContextCompat.getColor(getActivity(), R.color.cu);
    }

    @Override
    protected int getStatusBarColor() {
        return androidx.core.content.ContextCompat.getColor(getActivity(), R.color.cy);
    }

    @Override
    public void onAttach(Activity activity) {
        // Each registration made here (the app listener, the local broadcast receiver and the
        // AppInitializer listener) is undone in onDetach.
        super.onAttach(activity);
        ((MainESFileActivity) activity).addAppListener(this);
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                // USB detection start and end only toggle the progress display, and only while the
                // fragment is attached.
                if ("local.intent.action.USB_DETECTING_STARTED"
                        .equals(intent.getAction())) {
                    if (isAdded()) {
                        setLoadingState(true);
                    }
                } else if ("local.intent.action.USB_DETECTING_ENDED"
                        .equals(intent.getAction())) {
                    if (isAdded()) {
                        setLoadingState(false);
                    }
                } else if ("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED"
                        .equals(intent.getAction())) {
                    // A storage status change refreshes column widths, then reloads only the tiles
                    // named in the CHANGED_STORAGES extra.
                    if (isAdded()) {
                        updateColumnWidths();
                        handleStorageChanged(
                                intent.getStringArrayListExtra("CHANGED_STORAGES"));
                    }
                } else if ("local.intent.action.LICENSE_STATUS_CHANGED"
                        .equals(intent.getAction())) {
                    // A license change checks for an ad refresh only when no trial is active.
                    if (!UserTrialState.isTrialActive()) {
                        checkAdRefresh();
                    }
                } else if ("local.intent.action.FILE_SIZE_UNIT_CHANGED"
                        .equals(intent.getAction())) {
                    // A size unit change reformats the texts through a refresh that keeps cached
                    // sizes.
                    if (isAdded()) {
                        setSearchVisible(false);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.LICENSE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_STARTED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_ENDED");
        intentFilter.addAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");
        LocalBroadcastHelper.getInstance().register(intentFilter, storageReceiver);
        AppInitializer.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainESFileActivity) getActivity()).removeAppListener(this);
        // The field is cleared after unregistering, so a later detach does not unregister the
        // receiver a second time.
        if (storageReceiver != null) {
            LocalBroadcastHelper.getInstance().unregister(storageReceiver);
            storageReceiver = null;
        }
        AppInitializer.getInstance().removeListener(this);
    }

    @Override
    protected void reloadStorages(boolean forceReload) {
        mainStorageLoaded = false;
        if (!isAdded()) {
            return;
        }

        // Ids from an earlier round are dropped, and each loader started below records itself
        // again in onCreateLoader.
        pendingLoaderIds.clear();
        setLoaded(true);
        setLoadingState(forceReload);
        // Enabled states are refreshed first, so the loop starts loaders only for tiles that are
        // enabled now.
        storageModel.updateEnabledStates();
        int total = storageModel.getLocationCount();
        for (int i = 0; i < total; i++) {
            if (storageModel.isLocationEnabled(i)) {
                initOrRestartLoader(i);
            }
        }
        // Only one library size scan runs at a time
        if (storageLoader == null || storageLoader.getStatus() == PriorityAsyncTask.Status2.FINISHED) {
            isLoadingStorage = true;
            storageLoader = HiddenPathConfig.load(getActivity(),
                    new HiddenPathConfig.Callback() {
                        @Override
                        public void onLoaded(HashMap<StorageLocation, HiddenPathConfig.Entry> map) {
                            // This flag is cleared before anything else, so the loading checks
                            // here and in onLoadFinished see the scan as done.
                            isLoadingStorage = false;
                            Context context = DesktopFragment.this.getContext();
                            // The fragment may have been detached while the scan ran, and in that
                            // case nothing is updated.
                            if (context == null) {
                                return;
                            }
                            if (map != null) {
                                int count = libraryAdapter.getCount();
                                for (int i = 0; i < count; i++) {
                                    StorageVolume2 location = libraryAdapter.getItem(i);
                                    StorageLocation type = location.getType();
                                    // Only archive-type library tiles take their figures from the
                                    // scan. Both texts are built from the byte size, one in medium
                                    // form and one in short form.
                                    if (StorageLocation.isArchiveType(type)) {
                                        HiddenPathConfig.Entry fileSize = map.get(type);
                                        String formatedSize = FileUtils.formatSizeMedium(context, fileSize.size);
                                        String formatedCount = FileUtils.formatSizeShort(context, fileSize.size);
                                        storageModel.updateLocationInfo(location, fileSize.count,
                                                fileSize.size, 0, formatedSize, formatedCount);
                                        storageModel.putLibraryBase(type, fileSize.libraryTotal, fileSize.libraryUsed);
                                    }
                                }
                                // onCreateLoader records id 10000 immediately, so when the map is
                                // present the check below finds it pending and onLoadFinished ends
                                // the loading instead.
                                initOrRestartLoader(10000);
                                libraryAdapter.notifyDataSetChanged();
                            }
                            if (pendingLoaderIds.size() == 0) {
                                setLoaded(false);
                                setLoadingState(false);
                                onDesktopInfoLoaded();
                            }
                            // The carousel is refreshed even when the map is null.
                            refreshCarousel();
                            // Clean up cache folders at most once per hour
                            long now = System.currentTimeMillis();
                            if (now - lastRefreshTime > 3600 * 1000) {
                                lastRefreshTime = now;
                                new CacheDirs.CleanupTask(getContext()).executeParallel();
                            }
                        }
                    }
            );
            // load may return no task. In that case the flag is cleared so onLoadFinished can
            // still end the loading.
            if (storageLoader == null) {
                isLoadingStorage = false;
            }
        }
    }

    private void setLoadingState(boolean forceLoading) {
        // Does nothing without an activity. runOnUiThread runs showProgress at once when already
        // on the UI thread and posts it otherwise.
        final BrowserCallback activity = (BrowserCallback) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(forceLoading);
            }
        });
        // The pull-to-refresh spinner is stopped only when loading ends and it is still spinning,
        // through a post on its own view.
        if (!forceLoading && swipeRefresh.isRefreshing()) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onShown runs only when the fragment becomes visible, not when it is hidden. The network
        // tiles are read again: a screen shown meanwhile may have signed in or changed an account.
        if (!hidden) {
            networkAdapter.reload();
            onShown();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The analyze item is always hidden in this menu, so analysis from this screen starts from
        // the carousel tiles through onAnalyze.
        inflateMenu(inflater, menu, R.menu.y);

        MenuItem analyze = menu.findItem(R.id.menu_analyze);
        if (analyze != null) {
            analyze.setVisible(false);
        }
        // [settings] The developer settings are offered once the user switched on debug mode (about screen).
        MenuItem devSettings = menu.findItem(R.id.menu_dev_settings);
        if (devSettings != null && getContext() != null) {
            devSettings.setVisible(AppPrefs.isDebugMode(getContext()));
        }

        menu.findItem(R.id.menu_premium);
        if (RemoteConfig.getInstance().isRewardedAdsEnabled() && RemoteConfig.getInstance().isRewardedToolbarTimeReached()) {
            menu.findItem(R.id.menu_reward);
        } else {
            menu.findItem(R.id.menu_premium);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_desktop, null);
        Action.showBannerDL(v);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each handled item first sends an analytics event where one applies, then starts its
        // screen or the analysis.
        if (itemId == R.id.menu_analyze) {
            AnalyticsTracker.EventBuilder s = AnalyticsTracker.getInstance().createEvent("menu_desktop", "analyze");
            s.putString("by", "desktop_menu");
            s.send();
            startAnalysis(null, "desktop_menu");
        } else if (itemId == R.id.menu_premium) {
            AnalyticsTracker.EventBuilder drawer = AnalyticsTracker.getInstance().createEvent("menu_desktop", "go_premium");
            drawer.putString("from", "desktop_menu");
            drawer.send();
            startActivity(new Intent(getContext(), PaymentESFileActivity.class));
        } else if (itemId == R.id.menu_settings) {
            startActivity(new Intent(getContext(), com.velvatra.ezfiles.activity.SettingsESFileActivity.class));
        } else if (itemId == R.id.menu_dev_settings) {
            startActivity(new Intent(getContext(), com.velvatra.ezfiles.activity.DevSettingsESFileActivity.class));
        }
        // Every item, handled or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAnalyze(StorageVolume2 location) {
        // Analysis started from a carousel storage page is tagged with the source
        // "carousel_analysis".
        startAnalysis(location, "carousel_analysis");
    }

    /**
     * Page kinds of the carousel. refreshPages never adds NOTIFICATION, so at most three pages
     * appear.
     */
    enum CarouselSection {
        NOTIFICATION, MAINSTORAGE, SDCARD, LASTVISITED;
    }

    /**
     * Identifies pages by their CarouselSection value instead of a view. instantiateItem returns
     * the section and tags the page view with it, and isViewFromObject compares that tag with the
     * section. pageViews maps each live section to its view so destroyItem can remove it.
     */
    class CarouselAdapter extends PagerAdapter {
        List<CarouselSection> pages = new ArrayList<>();
        Map<CarouselSection, View> pageViews = new HashMap<>();
        BookmarkAdapter lastVisitedAdapter;
        LocationHolder mainStorageView;
        LocationHolder sdCardView;

        CarouselAdapter(Context context) {
            // The context is not kept. The page list is built here, which needs bookmarkManager to
            // be set beforehand.
            refreshPages();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(object));
            pageViews.remove(object);
            // The last visited adapter was registered with the bookmark manager when its page was
            // created, so it is unregistered here.
            if (object == CarouselSection.LASTVISITED) {
                bookmarkManager.removeListener(lastVisitedAdapter);
                lastVisitedAdapter = null;
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A section missing from the current list yields POSITION_NONE, which tells the
            // ViewPager to destroy that page on the next notifyDataSetChanged.
            int pos = pages.indexOf(object);
            if (pos == -1) {
                pos = POSITION_NONE;
            }
            return pos;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View view = null;
            // Both storage pages use the same layout, bound by a LocationHolder with this fragment
            // as its analyze listener.
            CarouselSection section = pages.get(position);
            switch (section) {
                case MAINSTORAGE:
                    view = inflater.inflate(R.layout.carousel_page_storage,
                            container, false);
                    // The holders are kept so refreshPages can update the storage pages in place
                    // without recreating them.
                    mainStorageView = new LocationHolder(view, storageModel,
                            StorageVolume2.mainStorage, DesktopFragment.this);
                    break;
                case SDCARD:
                    view = inflater.inflate(R.layout.carousel_page_storage,
                            container, false);
                    sdCardView = new LocationHolder(view, storageModel, StorageVolume2.sdCard,
                            DesktopFragment.this);
                    break;
                case LASTVISITED:
                    view = inflater.inflate(R.layout.carousel_page_recent, container, false);
                    GridView grid = (GridView) view.findViewById(R.id.grid);
                    lastVisitedAdapter = new BookmarkAdapter(
                            container.getContext(), bookmarkManager);
                    // Registering with the bookmark manager keeps the grid current, and both
                    // destroyItem and onDestroyView unregister it.
                    bookmarkManager.addListener(lastVisitedAdapter);
                    grid.setAdapter(lastVisitedAdapter);
                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, final long id) {
                            final Bookmark bookmark = lastVisitedAdapter.getItem(position);
                            // A missing bookmark or a detached fragment makes the tap do nothing.
                            if (bookmark ==
                                    null) {
                                return;
                            } else if (null == getActivity()) {
                                return;
                            }
                            ((MainESFileActivity) getActivity()).openBookmark(bookmark,
                                    "carousel", null, null, null);
                        }
                    });

                    grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                final int position, final long id) {
                            if (getActivity() == null) {
                                return false;
                            }
                            ContextThemeWrapper contextMenu = new ContextThemeWrapper(getContext(),
                                    R.style.f7);
                            ContextMenuPopup popup = new ContextMenuPopup(contextMenu);
                            MenuInflater inflater = getActivity().getMenuInflater();
                            inflater.inflate(R.menu.l, popup);
                            final Bookmark bookmark = lastVisitedAdapter.getItem(position);
                            if (bookmark ==
                                    null) {
                                // A missing bookmark on long press is reported as non-fatal with
                                // its position, and the press is left unconsumed.
                                ReportBuilder builder = Reporter.create();
                                builder.nonFatal();
                                builder.setName("Desktop2LastVisited context bookmark null");
                                builder.setData("position:" + position);
                                builder.send();
                                return false;
                            }
                            popup.setTitleText(bookmark.getDisplayName());
                            popup.findItem(R.id.menu_remove).setOnMenuItemClickListener(
                                    new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Removes the bookmark from both the visited list and
                                            // the history, then redraws the grid unless its page
                                            // has been destroyed in the meantime.
                                            bookmarkManager.removeFromVisited(bookmark);
                                            bookmarkManager.removeFromHistory(bookmark);
                                            if (lastVisitedAdapter != null) {
                                                lastVisitedAdapter.notifyDataSetChanged();
                                            }
                                            return true;
                                        }
                                    });
                            if (popup.hasVisibleItems()) {
                                popup.showPopup(view, view.getWidth() / 2,
                                        -1 * view.getHeight() / 2);
                            } else {
                                return false;
                            }
                            return true;
                        }
                    });
                    break;
            }
            container.addView(view);
            // The tag is the link that isViewFromObject uses to match this view to the returned
            // section.
            view.setTag(section);
            pageViews.put(section, view);
            return section;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Sections are enum constants, so an identity comparison with the tag is enough.
            return view.getTag() == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Empty titles leave the indicator tabs without text.
            return "";
        }

        /**
         * Main storage always comes first, then the SD card page when LocalManager reports SD card
         * recycle support, then last visited when at least one bookmark has been visited. Existing
         * storage holders are refreshed in place.
         */
        public void refreshPages() {
            pages.clear();
            pages.add(CarouselSection.MAINSTORAGE);
            if (LocalManager.getInstance().isSdcardRecycleAvailable()) {
                pages.add(CarouselSection.SDCARD);
            }
            if (bookmarkManager != null && bookmarkManager.getVisitedBookmarks().size() > 0) {
                pages.add(CarouselSection.LASTVISITED);
            }
            if (mainStorageView != null) {
                mainStorageView.refresh();
            }
            if (sdCardView != null) {
                sdCardView.refresh();
            }
        }
    }

    /**
     * Wraps the three grids that already exist in the fragment layout instead of inflating pages.
     * instantiateItem looks them up inside the pager and returns the grid itself as the page
     * object, which isViewFromObject compares by identity.
     */
    public static class GridPagerAdapter extends PagerAdapter {
        Context context;

        GridPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three grid ids and titles below.
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return this.context.getString(R.string.li);
                case 1:
                    return this.context.getString(R.string.lh);
                case 2:
                    return this.context.getString(R.string.ll);
                default:
                    return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position outside 0 to 2 returns null, but getCount keeps the pager's positions
            // within that range.
            Object view = null;
            switch (position) {
                case 0:
                    view = container.findViewById(R.id.grid1);
                    break;
                case 1:
                    view = container.findViewById(R.id.grid2);
                    break;
                case 2:
                    view = container.findViewById(R.id.grid3);
                    break;
            }
            return view;
        }
    }
}

/*
 * Shows storage locations and library categories as a grid and fills each cell with counts, sizes
 * and usage gathered by background loaders. reloadStorages starts one DesktopInfoLoader per
 * enabled location, using the location index as the loader id, and also starts a hidden-path scan.
 * onCreateLoader records each loader id in pendingLoaders and onLoadFinished removes it. The
 * progress indicator is cleared and onDesktopInfoLoaded called only when that set is empty and the
 * scan has finished. Local broadcasts registered in onAttach and removed in onDetach drive
 * progress, column updates and per-storage reloads, and low-space results raise snackbars.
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

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.activity.PaymentESFileActivity;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache2.CacheDirs;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.HiddenPathConfig;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ItemSelectionListener;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.user.UserTrialState;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.widget.CategoryAdapter;
import com.velvatra.ezfiles.widget.ContextMenuPopup;
import com.velvatra.ezfiles.widget.RefreshProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own LoaderCallbacks for Void loaders: results are not passed as values but read back
 * from the DesktopInfoLoader object in onLoadFinished.
 */
public class FileGridFragment extends BaseFileFragment2 implements LoaderManager.LoaderCallbacks<Void>, ItemSelectionListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {

    static {
        FileManagerLog.getLogger(FileGridFragment.class);
    }

    private CategoryAdapter adapter;
    private BroadcastReceiver statusReceiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RefreshProgressBar progressBar;
    private GridView gridView;
    /**
     * Backing list of locations shared by the adapter and every loader; a loader id below 10000 is
     * an index into this list.
     */
    private StorageLocationList dataSet;
    /**
     * True while the hidden-path scan started by reloadStorages is running; it keeps
     * onLoadFinished from declaring the load complete before the scan's results are in.
     */
    private boolean loading;
    /**
     * The running scan task, kept so reloadStorages starts a new one only when none exists or the
     * previous one has finished.
     */
    private HiddenPathConfig scanTask;
    /**
     * Time of the last cache cleanup in milliseconds, compared against a one-hour interval in the
     * scan callback.
     */
    private long lastScanTime;
    /**
     * Set once a main-storage low-space snackbar has been shown in the current reload, so an SD
     * card result does not stack a second one; reset by reloadStorages.
     */
    private boolean mainStorageShown;
    /**
     * Ids of loaders created but not yet finished, including 10000 for the new-files entry.
     */
    private Set<Integer> pendingLoaders = new HashSet<>();

    /**
     * Reapplied on resume, on configuration change and on storage-status broadcasts, because the
     * column width comes from a dimension resource that can differ per configuration.
     */
    private void updateColumns() {
        UserSettings.getNavigationType();
        this.gridView.setColumnWidth(getResources().getDimensionPixelSize(com.explorer.filemanager.file.explorer.ex.R.dimen.desktop_grid_column_width));
        this.adapter.setMode(2);
    }

    /**
     * Reloads only the storages named in a status broadcast rather than the whole grid. Strings
     * that StorageVolume2.parse rejects are skipped, and a storage that is no longer in the list
     * or is disabled is reset but not reloaded. The adapter is refreshed once after the loop, even
     * when no loader was restarted.
     */
    private void handleChangedStorages(ArrayList<String> changedStorages) {
        if (changedStorages == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        for (String storage : changedStorages) {
            StorageVolume2 volume = StorageVolume2.parse(storage);
            if (volume != null) {
                this.dataSet.resetLocation(volume);
                int index = this.dataSet.indexOfLocation(volume);
                if (index >= 0 && this.dataSet.isLocationEnabled(index)) {
                    startOrRestartLoader(index);
                }
            }
        }
        refreshAdapter();
    }

    /**
     * Setting the adapter again after updating the column width makes the grid rebuild its cells
     * with the new layout.
     */
    private void applyGridLayout() {
        updateColumns();
        this.gridView.setAdapter(this.adapter);
    }

    /**
     * The visibility change is posted because this can be reached from a broadcast receiver and
     * from loader callbacks. 0 and 8 are View.VISIBLE and View.GONE.
     */
    private void showProgress(final boolean visible) {
        this.progressBar.post(new Runnable() {
            @Override
            public void run() {
                FileGridFragment.this.progressBar.setVisibility(visible ? 0 : 8);
            }
        });
        // Stopping the swipe spinner happens only when hiding and a pull-to-refresh is in
        // progress, so showing progress never starts the swipe animation.
        if (visible || !this.swipeRefreshLayout.isRefreshing()) {
            return;
        }
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                FileGridFragment.this.swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * initLoader would hand back a cached result for an existing loader, so an existing id is
     * restarted to force a fresh load. Both paths go through onCreateLoader, which records the id
     * as pending.
     */
    private void startOrRestartLoader(int id) {
        if (getLoaderManager().getLoader(id) == null) {
            getLoaderManager().initLoader(id, null, this);
        } else {
            getLoaderManager().restartLoader(id, null, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The data set and adapter are created here, so reloadStorages, which first runs from
        // onActivityCreated, relies on this having run.
        this.dataSet = new StorageLocationList(getActivity());
        this.progressBar = (RefreshProgressBar) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.progressbar);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.gridview_swipe_refresh_layout);
        this.swipeRefreshLayout = swipeRefreshLayout;
        GridView gridView = (GridView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.grid);
        this.gridView = gridView;
        this.adapter = new CategoryAdapter(getActivity(), this.dataSet);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View itemView, int position, long id) {
                StorageVolume2 item = FileGridFragment.this.adapter.getItem(position);
                // USB storage items are first offered to handleUsbDevice; the item is passed on to
                // notifySelected only when the item is not USB or handleUsbDevice returns false.
                if (item.getType() != StorageLocation.USBSTORAGE || !FileGridFragment.this.handleUsbDevice(item)) {
                    FileGridFragment.this.notifySelected(item);
                }
            }
        });
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View itemView, int position, long id) {
                if (FileGridFragment.this.getActivity() == null) {
                    return false;
                }
                ContextThemeWrapper themedContext = new ContextThemeWrapper(FileGridFragment.this.getContext(),
                        com.explorer.filemanager.file.explorer.ex.R.style.f7);
                ContextMenuPopup contextMenuPopup = new ContextMenuPopup(themedContext);
                StorageVolume2 item = FileGridFragment.this.adapter.getItem(position);
                FileGridFragment.this.populateContextMenu(contextMenuPopup, item);
                if (contextMenuPopup.hasVisibleItems()) {
                    // The popup is offset from the pressed cell by half its width and minus half
                    // its height; a 200×120 px cell gives (100, -60).
                    contextMenuPopup.showPopup(itemView, itemView.getWidth() / 2, (itemView.getHeight() * (-1)) / 2);
                    return true;
                }
                // Returning false when no menu entries are visible lets the long press fall
                // through as unhandled.
                return false;
            }
        });
        applyGridLayout();
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileGridFragment.this.setSearchVisible(true);
            }
        });
        setHasOptionsMenu(true);
        if (!UserSettings.isSupported() || areAdsEnabled()) {
            requestStoragePermission();
        }
    }

    protected void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void result) {
        // Completion is declared only when this was the last pending loader and the hidden-path
        // scan is done. For example, with pending {0, 2, 10000} and loading false, finishing 2
        // leaves {0, 10000} and nothing happens yet.
        this.pendingLoaders.remove(Integer.valueOf(loader.getId()));
        if (this.pendingLoaders.size() == 0 && !this.loading) {
            setLoaded(false);
            showProgress(false);
            onDesktopInfoLoaded();
        }
        DesktopInfoLoader fileListLoader = (DesktopInfoLoader) loader;
        // Copies the loader's computed counts, sizes and texts into the shared data set entry for
        // its location, then redraws the grid.
        this.dataSet.updateLocationInfo(fileListLoader.getLocation(), fileListLoader.getItemCount(), fileListLoader.getTotalSpace(), fileListLoader.getUsedPercent(), fileListLoader.getSizeText(), fileListLoader.getDetailText());
        this.adapter.notifyDataSetChanged();
        // Main storage or SD card reporting low space goes to the disk-full branch below; every
        // other result can only produce a snackbar when it is the recycle-bin card. Snackbars are
        // skipped while the fragment is detached or hidden.
        if ((fileListLoader.getCategory() != StorageLocation.MAINSTORAGE && fileListLoader.getCategory() != StorageLocation.SDCARD) || !fileListLoader.isLowSpace()) {
            if (fileListLoader.getCategory() != StorageLocation.RECYCLE_BIN_CARD || !isAdded() || isHidden()) {
                return;
            }
            long recycleDelta = LocalManager.getInstance().getRecycleSizeDelta();
            // For the recycle bin, the full-bin snackbar takes precedence; the low-space snackbar
            // with the recycle size delta is shown only when the first check fails and the delta
            // passes its threshold.
            if (StorageVolumes.isLargeEnough(fileListLoader.getTotalSpace(), fileListLoader.getUsableSpace2())) {
                showRecycleBinFullSnackbar(fileListLoader.getTotalSpace());
                return;
            } else {
                if (StorageVolumes.isLargerThanThreshold(recycleDelta)) {
                    showLowSpaceSnackbar(recycleDelta);
                    return;
                }
                return;
            }
        }
        if (!isAdded() || isHidden()) {
            return;
        }
        boolean showLabel = false;
        // The first low-space storage reported in a reload always gets a snackbar. An SD card
        // result is suppressed only if main storage already showed one. For example, main then SD
        // shows one snackbar, while SD then main shows two.
        if (fileListLoader.getCategory() != StorageLocation.SDCARD || !this.mainStorageShown) {
            if (fileListLoader.getCategory() == StorageLocation.MAINSTORAGE) {
                this.mainStorageShown = true;
            }
            showLabel = true;
        }
        if (showLabel) {
            showDiskFullSnackbar(fileListLoader.getLocation(), fileListLoader.getUsedPercent());
        }
    }

    @Override
    public Loader<Void> onCreateLoader(int id, Bundle bundle) {
        // Every loader passes through here, whether created by initLoader or restartLoader, so
        // this is the single place where ids become pending.
        this.pendingLoaders.add(Integer.valueOf(id));
        // Id 10000 is the loader for the "new files" entry.
        if (id != 10000) {
            return new DesktopInfoLoader(getActivity(), this.dataSet, this.dataSet.getLocation(id));
        }
        return new DesktopInfoLoader(getActivity(), this.dataSet, StorageVolume2.getOrCreate(StorageLocation.NEW_FILES, 0));
    }

    @Override
    public void refreshContent() {
        // Focus is requested only when the view exists, and any RuntimeException from the grid is
        // ignored.
        GridView gridView = this.gridView;
        if (gridView != null) {
            try {
                gridView.requestFocus();
            } catch (RuntimeException unused) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The first full load happens here, after onViewCreated has built the data set and
        // adapter.
        reloadStorages(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every action except the license change is ignored while the fragment is not added, since
        // those handlers touch views and loaders.
        this.statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if ("local.intent.action.USB_DETECTING_STARTED".equals(intent.getAction())) {
                    if (FileGridFragment.this.isAdded()) {
                        FileGridFragment.this.showProgress(true);
                        return;
                    }
                    return;
                }
                if ("local.intent.action.USB_DETECTING_ENDED".equals(intent.getAction())) {
                    if (FileGridFragment.this.isAdded()) {
                        FileGridFragment.this.showProgress(false);
                        return;
                    }
                    return;
                }
                if ("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED".equals(intent.getAction())) {
                    if (FileGridFragment.this.isAdded()) {
                        FileGridFragment.this.updateColumns();
                        FileGridFragment.this.handleChangedStorages(intent.getStringArrayListExtra("CHANGED_STORAGES"));
                        return;
                    }
                    return;
                }
                if ("local.intent.action.LICENSE_STATUS_CHANGED".equals(intent.getAction())) {
                    if (!UserTrialState.isTrialActive()) {
                        FileGridFragment.this.removeAdView();
                        return;
                    }
                    return;
                }
                if ("local.intent.action.FILE_SIZE_UNIT_CHANGED".equals(intent.getAction()) && FileGridFragment.this.isAdded()) {
                    // A size-unit change re-initialises locations and reloads without the forced
                    // global refresh, so the size texts are regenerated in the new unit.
                    FileGridFragment.this.setSearchVisible(false);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_STARTED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_ENDED");
        intentFilter.addAction("local.intent.action.LICENSE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");
        // Registered in onAttach and unregistered in onDetach, so broadcasts arrive for the whole
        // time the fragment is attached, even while its view is gone.
        LocalBroadcastHelper.getInstance().register(intentFilter, this.statusReceiver);
        AppInitializer.getInstance().addListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        inflateMenu(menuInflater, menu, com.explorer.filemanager.file.explorer.ex.R.menu.y);
        MenuItem itemFindItem = menu.findItem(com.explorer.filemanager.file.explorer.ex.R.id.menu_analyze);
        // setShowAsAction(1) is MenuItem.SHOW_AS_ACTION_IF_ROOM, which moves the item from the
        // overflow onto the toolbar when space allows.
        if (itemFindItem != null && RemoteConfig.getInstance().getUiAnalysisMenu() == 1) {
            itemFindItem.setShowAsAction(1);
        }
        MenuItem itemFindItem2 = menu.findItem(com.explorer.filemanager.file.explorer.ex.R.id.menu_premium);
        if (itemFindItem2 != null && !UserTrialState.isTrialActive()) {
            itemFindItem2.setVisible(true);
        }
        // When the rewarded toolbar entry is enabled and due, the method returns early. The
        // premium-as-action and rewarded-style branches below then never run.
        if (RemoteConfig.getInstance().isRewardedAdsEnabled() && RemoteConfig.getInstance().isRewardedToolbarTimeReached()) {
            MenuItem itemFindItem3 = menu.findItem(com.explorer.filemanager.file.explorer.ex.R.id.menu_reward);
            if (itemFindItem3 != null && !UserTrialState.isTrialActive()) {
                itemFindItem3.setVisible(true);
                itemFindItem3.setShowAsAction(1);
                return;
            }
            return;
        }
        MenuItem itemFindItem4 = menu.findItem(com.explorer.filemanager.file.explorer.ex.R.id.menu_premium);
        if (itemFindItem4 != null && !UserTrialState.isTrialActive() && RemoteConfig.getInstance().getUiUpgradeButton() == 2) {
            itemFindItem4.setShowAsAction(1);
        }
        if (isMainScreen() && RemoteConfig.getInstance().getAdsRewardedStyle() == 2) {
            MenuItem itemFindItem5 = menu.findItem(com.explorer.filemanager.file.explorer.ex.R.id.menu_reward);
            if (itemFindItem5 == null || UserTrialState.isTrialActive()) {
                return;
            }
            itemFindItem5.setVisible(true);
            itemFindItem5.setShowAsAction(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(com.explorer.filemanager.file.explorer.ex.R.layout.fragment_file_grid, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.statusReceiver != null) {
            // Nulling the receiver lets a later onAttach register a fresh one and keeps a second
            // onDetach from unregistering twice.
            LocalBroadcastHelper.getInstance().unregister(this.statusReceiver);
            this.statusReceiver = null;
        }
        AppInitializer.getInstance().removeListener(this);
    }

    @Override
    protected void reloadStorages(boolean showProgressBar) {
        // Reset before the isAdded check so a fresh reload can show the main-storage snackbar
        // again.
        this.mainStorageShown = false;
        if (!isAdded()) {
            return;
        }
        // Clearing the pending set discards ids from any earlier reload still in flight. Restarted
        // loaders re-add their ids through onCreateLoader.
        this.pendingLoaders.clear();
        setLoaded(true);
        showProgress(showProgressBar);
        this.dataSet.updateEnabledStates();
        int locationCount = this.dataSet.getLocationCount();
        for (int i = 0; i < locationCount; i++) {
            if (this.dataSet.isLocationEnabled(i)) {
                startOrRestartLoader(i);
            }
        }
        PriorityAsyncTask currentTask = this.scanTask;
        // Only one scan runs at a time; while one is still running, loading keeps its true value
        // and that scan's callback completes the reload.
        if (currentTask == null || currentTask.getStatus() == PriorityAsyncTask.Status2.FINISHED) {
            this.loading = true;
            if ((this.scanTask = HiddenPathConfig.load(getActivity(), new HiddenPathConfig.Callback() {
                @Override
                public void onLoaded(HashMap<StorageLocation, HiddenPathConfig.Entry> map) {
                    // Cleared first so that onLoadFinished can also complete the reload if the
                    // context check below returns early.
                    FileGridFragment.this.loading = false;
                    Context context = FileGridFragment.this.getContext();
                    if (context == null) {
                        return;
                    }
                    if (map != null) {
                        // Only archive-type cells take their count and size from the scan map. The
                        // same entry also supplies the library totals stored with putLibraryBase.
                        for (int i = 0; i < FileGridFragment.this.adapter.getCount(); i++) {
                            StorageVolume2 storageVolume2 = FileGridFragment.this.adapter.getItem(i);
                            StorageLocation location = storageVolume2.getType();
                            if (StorageLocation.isArchiveType(location)) {
                                HiddenPathConfig.Entry entry = map.get(location);
                                String strFormatSizeMedium = FileUtils.formatSizeMedium(context, entry.size);
                                String strFormatSizeShort = FileUtils.formatSizeShort(context, entry.size);
                                FileGridFragment.this.dataSet.updateLocationInfo(storageVolume2, entry.count, entry.size, 0.0f, strFormatSizeMedium, strFormatSizeShort);
                                FileGridFragment.this.dataSet.putLibraryBase(location, entry.libraryTotal, entry.libraryUsed);
                            }
                        }
                        // The new-files loader is started only after the scan delivered a map. It
                        // is started before the pending check, so once onCreateLoader registers
                        // it, that check waits for it.
                        FileGridFragment.this.startOrRestartLoader(10000);
                        FileGridFragment.this.adapter.notifyDataSetChanged();
                    }
                    if (FileGridFragment.this.pendingLoaders.size() == 0) {
                        FileGridFragment.this.setLoaded(false);
                        FileGridFragment.this.showProgress(false);
                        FileGridFragment.this.onDesktopInfoLoaded();
                    }
                    // Run the cleanup task at most once per hour.
                    long currentTimeMillis = System.currentTimeMillis();
                    // 3600000 ms is one hour, so the cleanup task runs at most once per hour per
                    // fragment instance, and only when a scan callback arrives.
                    if (currentTimeMillis - FileGridFragment.this.lastScanTime > 3600000) {
                        FileGridFragment.this.lastScanTime = currentTimeMillis;
                        new CacheDirs.CleanupTask(FileGridFragment.this.getContext()).execute(new Void[0]);
                    }
                }
            })) == null) {
                // A null task means no scan started and no callback will come, so the flag is
                // cleared here to let onLoadFinished finish the reload.
                this.loading = false;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        }
        // onShown runs only when the fragment becomes visible, not when it is hidden.
        onShown();
    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {
    }

    @Override
    public void refreshAppItem(String str) {
        // Can be called before the view is built or after detach, so it bails out unless the
        // activity, data set and adapter all exist.
        if (getActivity() == null || this.dataSet == null || this.adapter == null) {
            return;
        }
        boolean zIsShowHidden = ViewPrefs.isShowHidden(getActivity(), StorageLocation.APP, 0, null, false);
        StorageLocationList storageLocationList = this.dataSet;
        StorageVolume2 orCreate = StorageVolume2.getOrCreate(StorageLocation.APP, 0);
        int count = ApkInfoReader.getInstance(getActivity()).getAppCount(zIsShowHidden);
        // The app entry gets only a count; size and usage are zero and both texts null.
        storageLocationList.updateLocationInfo(orCreate, count, 0L, 0.0f, null, null);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyGridLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int iItemId = menuItem.getItemId();
        // The analyze item is handled in the else branch below. Every branch still passes the item
        // to super.onOptionsItemSelected.
        if (iItemId != com.explorer.filemanager.file.explorer.ex.R.id.menu_analyze) {
            if (iItemId == com.explorer.filemanager.file.explorer.ex.R.id.menu_premium) {
                AnalyticsTracker.EventBuilder eventBuilderCreateEvent = AnalyticsTracker.getInstance().createEvent("menu_desktop", "go_premium");
                eventBuilderCreateEvent.putString("from", "desktop_menu");
                eventBuilderCreateEvent.send();
                startActivity(new Intent(getContext(), PaymentESFileActivity.class));
            } else if (iItemId == com.explorer.filemanager.file.explorer.ex.R.id.menu_reward) {
                AnalyticsTracker.EventBuilder eventBuilderCreateEvent2 = AnalyticsTracker.getInstance().createEvent("menu_desktop", "rewarded_ad");
                eventBuilderCreateEvent2.putString("from", "desktop_menu");
                eventBuilderCreateEvent2.send();
                if (getActivity() != null) {
                    setBottomAdVisible(true, "toolbar");
                }
            }
        } else {
            AnalyticsTracker.EventBuilder eventBuilderCreateEvent3 = AnalyticsTracker.getInstance().createEvent("menu_desktop", "analyze");
            eventBuilderCreateEvent3.putString("by", "desktop_menu");
            eventBuilderCreateEvent3.send();
            startAnalysis(null, "desktop_menu");
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateColumns();
    }

    @Override
    public void setSearchVisible(boolean forceRefresh) {
        // forceRefresh true comes from pull-to-refresh; false comes from the size-unit broadcast,
        // which skips the global refresh and the config and app-list invalidation.
        if (forceRefresh) {
            LocalManager.getInstance().refreshAll();
        }
        this.dataSet.initLocations();
        this.adapter.notifyDataSetChanged();
        // Cached listings for every volume, plus the new-files volume that getAll may not include,
        // are dropped so the following reload recomputes them instead of reusing stale lists.
        for (StorageVolume2 storageVolume2 : StorageVolume2.getAll()) {
            FileListCache.getInstance().invalidateCachedListByPath(storageVolume2, storageVolume2.getPath());
        }
        StorageVolume2 newFilesVolume = StorageVolume2.getOrCreate(StorageLocation.NEW_FILES, 0);
        FileListCache.getInstance().invalidateCachedListByPath(newFilesVolume, newFilesVolume.getPath());
        if (getContext() != null && forceRefresh) {
            HiddenPathConfig.invalidate(getContext());
            ApkInfoReader.getInstance(getContext()).refresh();
        }
        reloadStorages(true);
    }
}

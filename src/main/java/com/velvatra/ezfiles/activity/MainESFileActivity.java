package com.velvatra.ezfiles.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.es.explorer.dialog.BackDialog;
import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.Action;
import com.es.explorer.utils.PreferUtils;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.ads.AdManager;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkAdapter2;
import com.velvatra.ezfiles.bookmark.BookmarkManager2;
import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.dialog.LocationChoiceDialog;
import com.velvatra.ezfiles.dialog.ServerEditDialog;
import com.velvatra.ezfiles.dialog.SmbHostChooserDialog;
import com.velvatra.ezfiles.filesystem.ArchiveSource;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.listener.LocationListener;
import com.velvatra.ezfiles.listener.NetworkListener;
import com.velvatra.ezfiles.listener.SelectionListener;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.UiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen. It starts on home (the desktop: storage cards, library categories, network and
 * cloud entries) and opens every location on top of it. It handles the app's intents:
 * OPEN_FILE and VIEW (a location uri or a local file), SAVE_FILE (shared content waiting in
 * TransferClipboard), OPEN_ANALYSIS, and GET_CONTENT / OPEN_DOCUMENT, which put the screen in pick
 * mode until the picked files are handed back.
 */
public class MainESFileActivity extends ExplorerActivity implements SelectionListener {

    public static final String ACTION_OPEN_FILE = "com.velvatra.ezfiles.OPEN_FILE";
    public static final String ACTION_SAVE_FILE = "com.velvatra.ezfiles.SAVE_FILE";
    public static final String ACTION_OPEN_ANALYSIS = "com.velvatra.ezfiles.OPEN_ANALYSIS";
    public static final String ACTION_OPEN_MUSIC_UI = "com.zendanex.flaform.mp3player.open_ui";
    public static final String EXTRA_CALLING_PACKAGE = "com.velvatra.plugin.extra.CALLING_PACKAGE";

    /** Told when the fragment that shows an opened bookmark is in place. */
    public interface OnFragmentOpenedListener {
        void onFragmentOpened(BaseFileFragment fragment);
    }

    /** The lists of saved remote and cloud locations: a location changed (renamed, signed in). */
    public interface MainFragmentListener {
        void onLocationRefreshed(StorageLocation location, int key);

        /** The whole list is read again (RemoteFragment, CloudFragment). */
        void onRefresh();
    }

    /** Home: the network entries must be shown again. */
    public interface AppListener extends NetworkListener {
    }

    /** A service type was chosen to add a location of (ChooseDestinationDialog). */
    public interface ServiceSelectionListener {
        void onServiceSelected(StorageLocation type, Object extra);
    }

    /** A server location was saved (ServerEditDialog). */
    public interface LocationManager {
        void onLocationAdded(StorageLocation type, int key);
    }

    /**
     * Opens locations for one part of the screen; via names it in the analytics.
     */
    public class Navigator implements LocationListener {
        private final String via;

        Navigator(String via) {
            this.via = via;
        }

        public void openLocation(StorageLocation location, int key) {
            openLocationFrom(StorageVolume2.getOrCreate(location, key), via);
        }

        /**
         * A service type from the add-location lists: a new location of that type is set up.
         */
        public void openLocation(StorageLocation type, Object extra) {
            addService(type, extra, via);
        }

        public void openHistoryEntry(HistoryEntry entry) {
            MainESFileActivity.this.openHistoryEntry(entry, null, via);
        }

        @Override
        public void onLocationSelected(StorageLocation location, int key) {
            openLocation(location, key);
        }

        @Override
        public void onProcessingFinished(int count) {
        }
    }

    private static WeakReference<MainESFileActivity> instance = new WeakReference<>(null);

    private BookmarkManager2 bookmarkManager;
    private DrawerLayout drawerLayout;
    private final List<MainFragmentListener> fragmentListeners = new ArrayList<>();
    private final List<AppListener> appListeners = new ArrayList<>();
    private CoordinatorLayout adLayout;
    private View bottomAdContainer;
    private View nativeAdView;
    private AdManager.AdLoadState adState = AdManager.AdLoadState.NOT_LOADED;
    private long adRequestTime;

    public static Activity getInstance() {
        return instance.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyActivityTheme(this);
        instance = new WeakReference<>(this);
        setContentView(R.layout.activity_main);
        adLayout = (CoordinatorLayout) findViewById(R.id.main_ad_layout);
        bottomAdContainer = findViewById(R.id.ads_banner);
        Action.loadNativeBackApp(this); // [ui-tests] loads the exit dialog's (BackDialog) ad; nothing started it
        setupBrowser((ViewGroup) findViewById(R.id.toolbar_container), findViewById(R.id.main_bottom_bar),
                R.id.fragment_container, savedInstanceState);
        setupDrawer();
        if (savedInstanceState == null || getCurrentFragment() == null) {
            fragmentStack.clear();
            showLocation(StorageLocation.HOME, 0, null, null, null, false);
            handleIntent(getIntent());
        }
    }

    /**
     * The side menu: the fixed locations, then the visited and pinned bookmarks; a row opens its
     * bookmark.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        final BookmarkAdapter2 drawerAdapter = new BookmarkAdapter2(this, getBookmarkManager(), false);
        getBookmarkManager().addListener(drawerAdapter);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                openBookmark((Bookmark) drawerAdapter.getItem(position), "drawer", null, null, null);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bookmarkManager != null) {
            bookmarkManager.save();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance.get() == this) {
            instance.clear();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------- intents

    void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null || Intent.ACTION_MAIN.equals(action)) {
            return;
        }
        switch (action) {
            case ACTION_OPEN_FILE:
                if (intent.getData() != null) {
                    openUri(intent.getData(), "open_file");
                }
                break;
            case Intent.ACTION_VIEW:
            case ACTION_OPEN_MUSIC_UI:
                if (intent.getData() != null) {
                    openUri(intent.getData(), "view");
                }
                break;
            case ACTION_SAVE_FILE:
                startSave();
                break;
            case ACTION_OPEN_ANALYSIS: {
                StorageLocation location = StorageLocation.findByCode(intent.getStringExtra("LOCATION_NAME"));
                if (location == null) {
                    location = StorageLocation.MAINSTORAGE;
                }
                StorageVolume2 volume = StorageVolume2.getOrCreate(location, intent.getIntExtra("LOCATION_KEY", 0));
                showLocation(StorageLocation.STORAGE_ANALYSIS, StorageAnalysis.locationToKey(volume), null, null, null, false);
                break;
            }
            case Intent.ACTION_GET_CONTENT:
            case Intent.ACTION_OPEN_DOCUMENT:
                startPick(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Pick mode: files chosen in any location go back to the caller (the result is forwarded to
     * the app that asked the picker activity).
     */
    private void startPick(Intent intent) {
        pickerState.reset();
        pickerState.setAction(intent.getAction());
        pickerState.setUri(intent.getStringExtra(EXTRA_CALLING_PACKAGE));
        pickerState.setAllowMultiple(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        pickerState.setActive(true);
        pickerState.setReady(true);
        BaseFileFragment current = getCurrentFragment();
        if (current != null) {
            onCurrentFragmentChanged(current);
        }
    }

    /**
     * Shared content waits in TransferClipboard: the save button of the bottom bar writes it into
     * the folder shown; from home, main storage is opened to choose one.
     */
    private void startSave() {
        if (!TransferClipboard.getInstance().canPaste()) {
            return;
        }
        if (isMainScreen()) {
            showLocation(StorageLocation.MAINSTORAGE, 0, null, null, null, false);
        } else {
            BaseFileFragment current = getCurrentFragment();
            if (current != null) {
                onCurrentFragmentChanged(current);
            }
        }
    }

    /**
     * A location uri (scheme = location key, host = volume index) or a local file: its location
     * opens at the path, a file is opened in it; so is a document of main storage or the SD card
     * the system's storage provider names. A ZIP another app's provider serves opens in the archive viewer.
     */
    void openUri(Uri uri, String via) {
        String localPath = "content".equals(uri.getScheme()) ? SafUtils.getLocalPath(this, uri) : null;
        if (localPath != null) {
            uri = Uri.fromFile(new File(localPath));
        }
        if (FileUri.isValidUri(uri)) {
            FileUri fileUri = FileUri.fromUri(uri);
            StorageVolume2 volume = fileUri.getLocation();
            // an item of an archive viewer: the viewer open on that archive (type 4, by its volume index)
            showLocation(volume.getType(), volume.getIndex(), null, volume.getType() == StorageLocation.ARCHIVE_VIEWER
                    ? archiveArguments(uri, 4, null) : null, fileUri.getPath(), false);
            return;
        }
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            String path = uri.getPath();
            if ("zip".equals(PathUtils.getExtensionLowerCase(path))) {
                // a ZIP file is browsed in the archive viewer (type 1, a local file)
                showLocation(StorageLocation.ARCHIVE_VIEWER, ArchiveSource.detectType(uri), null,
                        archiveArguments(uri, 1, PathUtils.getFileName(path)), null, false);
                return;
            }
            StorageVolume2 volume = StorageVolume2.system;
            for (StorageVolume2 candidate : new StorageVolume2[]{StorageVolume2.mainStorage, StorageVolume2.sdCard}) {
                String root = candidate.getPath();
                if (root != null && (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/"))) {
                    volume = candidate;
                    break;
                }
            }
            showLocation(volume.getType(), volume.getIndex(), null, null, path, false);
            return;
        }
        if ("content".equals(uri.getScheme()) && "application/zip".equals(getContentResolver().getType(uri))) {
            // a ZIP another app serves is browsed through its file descriptor (type 3, read-only)
            try {
                Bundle args = archiveArguments(uri, 3, FileUtils.queryFileInfo(this, uri, null).name);
                args.putInt("file_descriptor", getContentResolver().openFileDescriptor(uri, "r").detachFd());
                showLocation(StorageLocation.ARCHIVE_VIEWER, ArchiveSource.detectType(uri), null, args, null, false);
                return;
            } catch (FileNotFoundException e) {
                // unreadable: the error toast below
            }
        }
        Toast.makeText(this, R.string.h4, Toast.LENGTH_LONG).show();
    }

    /** The arguments ArchiveViewerFragment reads: the archive's uri, its kind and its name. */
    private static Bundle archiveArguments(Uri uri, int fileType, String name) {
        Bundle args = new Bundle();
        args.putParcelable("archive_uri", uri);
        args.putInt("archive_file_type", fileType);
        args.putString("archive_name", name);
        return args;
    }

    // ---------------------------------------------------------------- navigation

    public boolean isMainScreen() {
        return fragmentStack.size() <= 1
                && (fragmentStack.isEmpty() || fragmentStack.get(0).equals(tagOf(StorageLocation.HOME, 0)));
    }

    /**
     * A home entry was chosen (BaseFileFragment2's host callback).
     */
    @Override
    public void onItemSelected(StorageVolume2 volume) {
        openLocationFrom(volume, "home");
    }

    /**
     * Opens a volume from home or a snackbar; the add-network entry asks which server to add.
     */
    public void openLocationFrom(StorageVolume2 volume, String via) {
        if (volume.getType() == StorageLocation.ADD_NETWORK) {
            showAddRemoteDialog();
            return;
        }
        track("open_location", volume.getType(), via);
        showLocation(volume.getType(), volume.getIndex(), null, null, null, false);
    }

    /**
     * Opens a bookmark (a folder, or a file opened in its folder).
     */
    public void openBookmark(Bookmark bookmark, String via, StorageLocation parentLocation, String focusPath,
                             OnFragmentOpenedListener listener) {
        StorageVolume2 volume = bookmark.getVolume();
        track("open_bookmark", volume.getType(), via);
        BaseFileFragment fragment = showLocation(volume.getType(), volume.getIndex(), parentLocation, null,
                focusPath != null ? focusPath : bookmark.getPath(), false);
        if (listener != null && fragment != null) {
            listener.onFragmentOpened(fragment);
        }
    }

    /**
     * Opens a bookmark from a location screen (analysis, recycle bin card); with fromParent the
     * new screen keeps the location it came from, shown first in its path bar.
     */
    public void openBookmark(StorageVolume2 from, boolean fromParent, Bookmark bookmark, String via) {
        openBookmark(bookmark, via, fromParent && from != null ? from.getType() : null, null, null);
    }

    public void openSearch(StorageVolume2 folder, Bundle args) {
        track("open_search", folder.getType(), "search");
        showLocation(StorageLocation.SEARCH_RESULT, 0, null, args, null, true);
    }

    public void openRecycleBin(StorageVolume2 volume, String via) {
        track("open_location", StorageLocation.RECYCLE_BIN, via);
        showLocation(StorageLocation.RECYCLE_BIN, StorageAnalysis.locationToKey(volume), null, null, null, false);
    }

    public void openRecycleBin(String via) {
        track("open_location", StorageLocation.RECYCLE_BIN, via);
        showLocation(StorageLocation.RECYCLE_BIN, 0, null, null, null, false);
    }

    /**
     * Opens a saved remote or cloud location, at path when one is given.
     */
    public void openHistoryEntry(HistoryEntry entry, String path, String via) {
        StorageVolume2 volume = entry.getLocation();
        track("open_location", volume.getType(), via);
        showLocation(volume.getType(), volume.getIndex(), null, null, path, false);
    }

    /**
     * The screen of folder (the Wi-Fi server list) gives way to the device opened from it.
     */
    public void replaceWithFragment(HistoryEntry entry, StorageVolume2 folder, String via) {
        openHistoryEntry(entry, null, via);
        String tag = tagOf(folder.getType(), folder.getIndex());
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null && fragmentStack.size() > 1) {
            fragmentStack.remove(tag);
            getSupportFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
    }

    /**
     * The name of a location changed (account signed in): its lists and home show it again.
     */
    public void refreshLocation(StorageLocation location, int key) {
        for (MainFragmentListener listener : new ArrayList<>(fragmentListeners)) {
            listener.onLocationRefreshed(location, key);
        }
        for (AppListener listener : new ArrayList<>(appListeners)) {
            listener.onLocationChanged(location, key);
        }
    }

    public Navigator getNavigator() {
        return new Navigator("add_location");
    }

    public Navigator getNavigator(String via) {
        return new Navigator(via);
    }

    public LocationListener findLocationListener(String via) {
        return new Navigator(via);
    }

    public ServiceSelectionListener getServiceSelectionListener() {
        return new ServiceSelectionListener() {
            @Override
            public void onServiceSelected(StorageLocation type, Object extra) {
                addService(type, extra, "choose_destination");
            }
        };
    }

    public SmbHostChooserDialog.OnSmbHostSelectedListener getSmbHostSelectedListener() {
        return new SmbHostChooserDialog.OnSmbHostSelectedListener() {
            @Override
            public void onHostSelected(SmbHostChooserDialog.SmbHostEntry host) {
                showServerEditor(StorageLocation.SMB, host != null ? host.host : null);
            }
        };
    }

    public LocationManager getLocationManager() {
        return new LocationManager() {
            @Override
            public void onLocationAdded(StorageLocation type, int key) {
                refreshLocation(type, key);
                for (AppListener listener : new ArrayList<>(appListeners)) {
                    listener.onReload();
                }
            }
        };
    }

    /**
     * Sets up a new location of a service type: a server is entered in the server editor (the
     * local network is scanned for SMB hosts first); a cloud drive opens its screen with a new
     * account key, where it signs in.
     */
    void addService(StorageLocation type, Object extra, String via) {
        track("add_location", type, via);
        switch (type) {
            case LOCAL_NETWORK:
                new SmbHostChooserDialog().show(getSupportFragmentManager(), "chooseSmb");
                break;
            case FTP:
            case SFTP:
            case SMB:
            case WEBDAV:
                showServerEditor(type, null);
                break;
            case SERVER:
                showLocation(StorageLocation.SERVER, 0, null, null, null, false);
                break;
            default:
                if (StorageLocation.isCloud(type)) {
                    showLocation(type, nextCloudKey(type), null, null, null, false);
                }
                break;
        }
    }

    /**
     * The first account key of the cloud type that no saved account and no open screen uses.
     */
    private int nextCloudKey(StorageLocation type) {
        int key = 0;
        for (HistoryEntry entry : com.velvatra.ezfiles.filesystem.StorageProvider.listCloudRoots(this)) {
            StorageVolume2 volume = entry.getLocation();
            if (volume.getType() == type && volume.getIndex() >= key) {
                key = volume.getIndex() + 1;
            }
        }
        while (findLocationFragment(type, key) != null) {
            key++;
        }
        return key;
    }

    private void showServerEditor(StorageLocation type, String host) {
        ServerEditDialog dialog = new ServerEditDialog();
        Bundle args = new Bundle();
        args.putInt("action", 1);
        args.putSerializable("location", type);
        if (host != null) {
            args.putString("host", host);
        }
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "server_edit");
    }

    public void showAddRemoteDialog() {
        LocationChoiceDialog.newRemoteInstance().show(getSupportFragmentManager(), "add_remote");
    }

    public void openAddCloudDialog() {
        LocationChoiceDialog.newCloudInstance().show(getSupportFragmentManager(), "add_cloud");
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void setToolbarTitle(String title, String subtitle) {
        if (toolbar != null) {
            toolbar.setTitleText(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    // ---------------------------------------------------------------- listeners

    public void registerListener(MainFragmentListener listener) {
        if (!fragmentListeners.contains(listener)) {
            fragmentListeners.add(listener);
        }
    }

    public void unregisterListener(MainFragmentListener listener) {
        fragmentListeners.remove(listener);
    }

    public void addAppListener(AppListener listener) {
        if (!appListeners.contains(listener)) {
            appListeners.add(listener);
        }
    }

    public void removeAppListener(AppListener listener) {
        appListeners.remove(listener);
    }

    @Override
    public BookmarkManager2 getBookmarkManager() {
        if (bookmarkManager == null) {
            bookmarkManager = new BookmarkManager2(getApplicationContext());
            bookmarkManager.load();
        }
        return bookmarkManager;
    }

    // ---------------------------------------------------------------- ads

    public CoordinatorLayout getAdLayout() {
        return adLayout;
    }

    public AdManager.AdLoadState getAdState() {
        return adState;
    }

    public void setAdState(AdManager.AdLoadState state) {
        this.adState = state;
    }

    public long getAdRequestTime() {
        return adRequestTime;
    }

    public void setAdRequestTime(long time) {
        this.adRequestTime = time;
    }

    /**
     * The banner strip at the bottom; it is filled only when the ad setup ran and nothing was
     * bought.
     */
    public void setBottomAdVisible(boolean visible, String via) {
        if (bottomAdContainer == null) {
            return;
        }
        boolean show = visible && EsLoad.bannerAds != null
                && !PreferUtils.isPurchaseRemoveAds(this) && !PreferUtils.isPurchaseApp(this);
        bottomAdContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            Action.showBanner(this);
        }
    }

    /**
     * The native ad shown on the exit dialog, once one was loaded for this screen.
     */
    public View getNativeAdView() {
        return nativeAdView;
    }

    // ---------------------------------------------------------------- keys

    /**
     * On home the toolbar's navigation button opens the side menu; elsewhere it goes up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (getSupportActionBar() != null) {
            // explicit up arrow: a toolbar set up again keeps the icon it had as its default
            getSupportActionBar().setHomeAsUpIndicator(
                    isMainScreen() ? R.drawable.ic_drawer : R.drawable.abc_ic_ab_back_material);
            getSupportActionBar().setHomeActionContentDescription(
                    isMainScreen() ? R.string.drawer_open : R.string.abc_action_bar_up_description);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isMainScreen()) {
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            }
            BaseFileFragment current = getCurrentFragment();
            if (current instanceof FileListFragment) {
                ((FileListFragment) current).onUpPressed("toolbar_back");
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFileFragment current = getCurrentFragment();
        if (current != null && keyCode != KeyEvent.KEYCODE_BACK && current.handleKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the side menu, ends the selection or walks back the folders of the screen shown,
     * then leaves the screen; on home it ends a pick request, or asks before leaving the app.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        BaseFileFragment current = getCurrentFragment();
        if (current != null && current.canSelect()) {
            return;
        }
        if (fragmentStack.size() > 1 && current != null) {
            finishFragment(current.getFileLocation(), current.getLocationType(), "back");
            return;
        }
        if (pickerState.isActive()) {
            pickerState.reset();
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // [settings] The rate dialog, when due, decides the leaving (its buttons finish); exit ads
        // come only where back finishes the app.
        if (com.velvatra.ezfiles.rating.RatingDialogHelper.showRatingDialog(this)) {
            return;
        }
        if (AppPrefs.isFinishOnBackKey(this)) {
            if (com.velvatra.ezfiles.user.AdsPolicy.shouldShowExitAppAds(this)) {
                com.velvatra.ezfiles.util.AndroidUtils.showFragmentDialog(getSupportFragmentManager(),
                        new com.velvatra.ezfiles.dialog.ExitAdDialogFragment(), "exit_ads", true);
            } else {
                finish();
            }
        } else {
            new BackDialog(this).show();
        }
    }

    private void track(String action, StorageLocation location, String via) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("navigation", action);
        event.putString("loc", location.getCode());
        if (via != null) {
            event.putString("by", via);
        }
        event.send();
    }
}

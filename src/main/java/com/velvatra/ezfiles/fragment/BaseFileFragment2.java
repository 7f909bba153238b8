/*
 * Drives the home screen that lists storage locations: it asks for storage permission, resets and
 * refreshes storage caches once permission is granted, works through the GDPR consent check, and
 * then refreshes storage data in the background before telling the subclass to rebuild its list
 * through reloadStorages. The usual order is onCreate requesting permission with code 11, then
 * onRequestPermissionsResult calling initStorage and checkConsentAndContinue, then
 * onConsentResolved starting InfoRefreshTask. DesktopInfoLoader computes the item count, size
 * texts and low-space flag for one location off the main thread, and callers read them through its
 * getters. The fragment also handles USB access through a single broadcast receiver, builds the
 * context menu for each location, and shows snackbars for permission, full disk and a full recycle
 * bin.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.UsbStorageManager;
import com.velvatra.ezfiles.ads.ConsentDialog;
import com.velvatra.ezfiles.ads.GdprConsentHelper;
import com.velvatra.ezfiles.activity.ExplorerActivity;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.SelectionListener;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.musicplayer.PlaybackResumer;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.user.UserTrialState;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.PermissionUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.widget.ContextMenuPopup;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.logging.Logger;

public abstract class BaseFileFragment2 extends BaseFileFragment implements ConsentDialog.ConsentResultListener {
    private static final Logger logger2 = Logger.getLogger("FileManager.DesktopParentFragment");

    /**
     * Refreshes all LocalManager data on a high-priority background thread and then reloads the
     * list on the main thread.
     */
    private class InfoRefreshTask extends PriorityAsyncTask<Void, Void, Void> {
        InfoRefreshTask() {
            super(Priority.HIGH);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LocalManager.getInstance().refreshAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reload runs only while the fragment is still attached and has not yet been
            // marked loaded through setLoaded. A late refresh therefore never rebuilds a list that
            // is already loaded, and never touches a detached fragment.
            if (BaseFileFragment2.this.isAdded() && !BaseFileFragment2.this.isLoaded()) {
                BaseFileFragment2.this.reloadStorages(false);
            }
        }
    }

    /**
     * Loader for the figures of one storage location. It delivers Void, so callers must read the
     * results from the loader's fields through its getters once loading ends.
     */
    public static class DesktopInfoLoader extends androidx.loader.content.AsyncTaskLoader<Void> {
        /**
         * Each field below is written by loadInBackground or one of the bind helpers. Fields that
         * a given location type does not set keep their previous values; itemCount, sizeText and
         * detailText are reset at the start of every load.
         */
        private int itemCount;
        private StorageVolume2 location;
        private String sizeText;
        private String detailText;
        private boolean lowSpace;
        private float usedPercent;
        private long totalSpace;
        private long usableSpace;

        public DesktopInfoLoader(Context appContext, StorageLocationList activeLocations, StorageVolume2 location) {
            super(appContext);
            this.location = location;
        }

        @Override
        protected void onStartLoading() {
            // Every start triggers a fresh load, so no cached result is delivered.
            forceLoad();
        }

        /**
         * Takes the item count from fileCount, cast down to int. totalSpace is set to the used
         * size, and both texts format that same used size in the medium and short styles.
         */
        void bindDeviceInfo(Context context, FileStats device){
            this.itemCount = (int) device.fileCount;
            this.totalSpace = device.usedSize;
            this.sizeText = FileUtils.formatSizeMedium(context, this.totalSpace);
            this.detailText = FileUtils.formatSizeShort(context, device.usedSize);
        }

        /**
         * Holds the session only for the duration of this call. The finally block releases it even
         * when prepare or getStats throws an unchecked exception. Returns null if the session is
         * still not connected or if reading the stats fails.
         */
        FileStats loadFileInfo(StorageVolume2 volume, boolean useCache) {
            FileStats deviceStats = null;
            FileSession session = FileSessionFactory.getSession(volume);
            session.acquire();
            try {
                // Only when useCache is true is a disconnected session prepared with a null
                // argument; otherwise a disconnected session just yields null.
                if (useCache && !session.isConnected()) {
                    session.prepare(null);
                }
                if (session.isConnected()) {
                    try {
                        deviceStats = session.getStats();
                    } catch (FileException e) {
                    }
                }
                return deviceStats;
            } finally {
                session.release();
            }
        }

        /**
         * Sets the count to 0 and totalSpace to the used size. The texts show a used/total ratio
         * only when totalSize is non-zero. For example, totalSize 0 leaves sizeText and detailText
         * as they were, which is null right after loadInBackground resets them.
         */
        void bindRecycleInfo(Context context, FileStats stats) {
            this.itemCount = 0;
            this.totalSpace = stats.usedSize;
            if (stats.totalSize != 0) {
                this.sizeText = FileUtils.formatSizeRatio(context, stats.totalSize, stats.usedSize, FileUtils.SizeFormat.MEDIUM);
                this.detailText = FileUtils.formatSizeRatio(context, stats.totalSize, stats.usedSize, FileUtils.SizeFormat.SHORT);
            }
        }

        @Override
        public Void loadInBackground() {
            // Without a context there is nothing to load, so every field keeps its old value.
            if (getContext() == null) {
                return null;
            }
            Context appContext = getContext().getApplicationContext();
            this.itemCount = 0;
            this.detailText = null;
            this.sizeText = null;
            boolean showHidden = ViewPrefs.isShowHidden(getContext(), StorageLocation.APP, 0, null, false);
            // For an unavailable location both texts are set to the same message and the load
            // stops. The message depends on whether this is the SD card and whether LocalManager
            // allows an SD-card recycle bin.
            if (!StorageLocation.isAvailable(this.location, true)) {
                if (this.location == StorageVolume2.sdCard && LocalManager.getInstance().canUseSdcardRecycle()) {
                    this.sizeText = this.detailText = getContext().getString(R.string.nr);
                } else {
                    this.sizeText = this.detailText = getContext().getString(R.string.u3);
                }
                return null;
            }
            switch (this.location.getType()) {
                case CAMERA:
                case DOWNLOAD:
                case NEW_FILES:
                    // Only for these types are the file count and used size shown, through
                    // bindDeviceInfo. A null result leaves the reset values in place.
                    FileStats stats = loadFileInfo(this.location, true);
                    if (stats != null) {
                        bindDeviceInfo(appContext, stats);
                    }
                    return null;
                case USBSTORAGE:
                    // Reads the stats straight from the session, without the acquire and prepare
                    // steps of loadFileInfo. A FileException leaves the count and texts at their
                    // reset values.
                    FileSession session = FileSessionFactory.getSession(this.location);
                    try {
                        bindRecycleInfo(appContext, session.getStats());
                    } catch (FileException e) {
                    }
                    return null;
                case REMOTE:
                    // For remote and cloud locations only the number of configured roots is filled
                    // in; both texts stay null.
                    this.itemCount = StorageProvider.listProtocolRoots(appContext).size();
                    return null;
                case CLOUD:
                    this.itemCount = StorageProvider.listCloudRoots(appContext).size();
                    return null;
                case APP:
                    // Count and size honour the show-hidden preference read above. If the reader
                    // reports a pending scan, a new ScanTask is started, and this load still
                    // returns the figures as they are now.
                    this.itemCount = ApkInfoReader.getInstance(appContext).getAppCount(showHidden);
                    this.totalSpace = ApkInfoReader.getInstance(appContext).getAppSize(showHidden);
                    this.sizeText = FileUtils.formatSizeMedium(appContext, this.totalSpace);
                    this.detailText = FileUtils.formatSizeShort(appContext, this.totalSpace);
                    if (ApkInfoReader.getInstance(getContext()).hasPendingScan()) {
                        new ApkInfoReader.ScanTask(getContext()).execute(new Void[0]);
                    }
                    return null;
                case SYSTEM:
                    // Empty strings, unlike the null left by other paths, give the system entry
                    // blank texts.
                    this.detailText = "";
                    this.sizeText = "";
                    return null;
                case RECYCLE_BIN_CARD:
                    // usableSpace is filled only here, taken from the file system that holds the
                    // main storage path. String.format with "%s" returns the formatted size
                    // unchanged.
                    this.totalSpace = LocalManager.getInstance().getUsedBytes(null);
                    this.usableSpace = new File(StorageVolume2.mainStorage.getPath()).getUsableSpace();
                    this.itemCount = 0;
                    this.sizeText = String.format("%s", FileUtils.formatSizeMedium(appContext, this.totalSpace));
                    this.detailText = String.format("%s", FileUtils.formatSizeShort(appContext, this.totalSpace));
                    return null;
                case USBMOUNT:
                case USBVOLUME:
                case USBDOCUMENT:
                case SDCARD_VOLUME:
                case SDCARD_DOCUMENT:
                case ODD_DOCUMENT:
                case CHROME_DOCUMENT:
                case UNKNOWN_DOCUMENT:
                    // These document and volume types share the ratio display of bindRecycleInfo,
                    // but skip the low-space check done for SDCARD and MAINSTORAGE.
                    FileStats stats3 = loadFileInfo(this.location, true);
                    if (stats3 != null) {
                        bindRecycleInfo(appContext, stats3);
                    }
                    return null;
                case SDCARD:
                case MAINSTORAGE:
                    FileStats stats2 = loadFileInfo(this.location, true);
                    if (stats2 != null) {
                        bindRecycleInfo(appContext, stats2);
                        // Flag the volume when its used percentage reaches the configured threshold
                        if (stats2.totalSize != 0 && (this.usedPercent = (float) (stats2.usedSize * 100.0 / stats2.totalSize)) >= StorageVolumes.getCacheQuota(appContext)) {
                            // Worked example: usedSize 45 and totalSize 50 give usedPercent 90.0.
                            // The flag is set when getCacheQuota returns 90 or less. When
                            // totalSize is 0, the short-circuit skips both the division and the
                            // assignment to usedPercent.
                            this.lowSpace = true;
                        }
                    }
                    return null;
                default:
                    return null;
            }
        }

        public int getItemCount() {
            return this.itemCount;
        }

        /**
         * Non-zero only after a RECYCLE_BIN_CARD load; for other types it stays 0.
         */
        public long getUsableSpace2() {
            return this.usableSpace;
        }

        public String getSizeText() {
            return this.sizeText;
        }

        public StorageLocation getCategory() {
            return this.location.getType();
        }

        public StorageVolume2 getLocation() {
            return this.location;
        }

        public String getDetailText() {
            return this.detailText;
        }

        public long getTotalSpace() {
            return this.totalSpace;
        }

        public float getUsedPercent() {
            return this.usedPercent;
        }

        public boolean isLowSpace() {
            return this.lowSpace;
        }

    }

    /**
     * Read by InfoRefreshTask to skip a reload and changed only through setLoaded.
     */
    private boolean loaded;
    /**
     * At most one USB permission receiver is registered at a time. requestUsbPermission replaces
     * any earlier one, and the receiver or onDestroy unregisters it.
     */
    private BroadcastReceiver usbPermissionReceiver;
    private SelectionListener listener;
    /**
     * Sent with each storage permission analytics event and then incremented, so the first event
     * reports 0.
     */
    private int permissionRequestCount;
    /**
     * References kept so that dismissSnackbars can close whichever snackbars are showing.
     */
    private Snackbar recycleBinSnackbar;
    private Snackbar diskFullSnackbar;
    private Snackbar permissionSnackbar;

    /**
     * Does nothing once permission is held. Otherwise the request is posted to the main looper,
     * and getActivity is checked again when the post runs because the fragment may have detached
     * meanwhile. Request code 11 is the one onRequestPermissionsResult handles.
     */
    protected void requestStoragePermission() {
        if (!PermissionUtils.hasStoragePermission(getActivity())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        PermissionUtils.requestStoragePermission(BaseFileFragment2.this, 11);
                    }
                }
            });
        }
    }

    /**
     * Clears the write cache and forces a storage rescan before resetting and refreshing
     * LocalManager, so the sizes are rebuilt from the new volume list. An empty main storage path
     * skips the reload entirely.
     */
    private void initStorage() {
        FileUtils.clearWriteCache();
        StorageVolumes.forceRefreshStorage();
        LocalManager.getInstance().resetSizeCache();
        LocalManager.getInstance().refreshAll();
        String storagePath = StorageVolume2.mainStorage.getPath();
        if (!TextUtils.isEmpty(storagePath)) {
            File storageRoot = new File(storagePath);
            // A root that does not exist still leads to a normal reload. Only a root that exists
            // but lacks read or write access takes the relaunch path.
            if (!storageRoot.exists() || (storageRoot.canRead() && storageRoot.canWrite())) {
                reloadStorages(true);
            } else {
                // Storage root is not accessible yet: schedule a relaunch and exit the process
                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(),
                        0,
                        getActivity().getIntent(),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).set(
                        AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                // Exits the whole process; the alarm set just above starts the activity again from
                // its own intent after one second.
                System.exit(0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fixed answers for the home location: ads allowed, no selection, search, paste or title,
     * location HOME, and type 0.
     */
    @Override
    protected boolean isAdEligible() {
        return true;
    }

    /**
     * Implemented by the subclass to rebuild the location list. InfoRefreshTask and onShown pass
     * false, while initStorage passes true.
     */
    protected abstract void reloadStorages(boolean z);

    @Override
    public boolean canSelect() {
        return false;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void performPaste() {
    }

    @Override
    public void setSearchQuery(String query) {
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    /**
     * Called with the consent dialog's result. Both answers continue the same way, into
     * onConsentResolved.
     */
    @Override
    public void onResult(boolean consent) {
        onConsentResolved();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 33 comes from PermissionUtils.openAppSettings in showPermissionSnackbar. On return,
        // permission is checked again; if it is still missing, the snackbar again points to the
        // settings.
        if (requestCode == 33) {
            String event;
            if (PermissionUtils.hasStoragePermission(getActivity())) {
                initStorage();
                event = "details_granted";
            } else {
                showPermissionSnackbar(true);
                event = "details_denied";
            }
            AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("permission", "storage_permission_app_details");
            builder.putString("result", event);
            builder.send();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // SelectionListener. Both notifySelected and handleUsbDevice depend on this listener.
        this.listener = (SelectionListener) activity;
    }

    /**
     * At most one item is made visible, chosen in this order: settings for USB-removable types,
     * eject for USBSTORAGE, otherwise the shortcut item when the add-to-home preference is on.
     */
    protected void populateContextMenu(ContextMenuPopup menu, final StorageVolume2 location) {
        final StorageLocation type = location.getType();
        getActivity().getMenuInflater().inflate(R.menu.k, menu);
        menu.setTitleText(location.getDisplayName(getActivity()));
        MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A detached fragment still reports the click as handled but does nothing.
                if (getActivity() == null) {
                    return true;
                }
                switch (item.getItemId()) {
                    case R.id.menu_eject:
                        // While CommandESFileService is busy with this location type, only a toast
                        // is shown and the LocalManager call is skipped.
                        if (CommandESFileService.isBusy(type)) {
                            Toast.makeText(getActivity(), R.string.gs, Toast.LENGTH_LONG).show();
                            break;
                        }
                        LocalManager.getInstance().onUsbAttached();
                        break;
                    case R.id.menu_shortcut:
                        createFolderShortcut(location, null, false);
                        break;
                    case R.id.menu_settings:
                        ((ExplorerActivity) getActivity()).openSettings(location);
                        break;
                }
                return true;
            }
        };
        if (StorageLocation.isUsbRemovable(type)) {
            MenuItem settingsItem = menu.findItem(R.id.menu_settings);
            settingsItem.setVisible(true);
            settingsItem.setOnMenuItemClickListener(clickListener);
        } else if (type == StorageLocation.USBSTORAGE) {
            MenuItem ejectItem = menu.findItem(R.id.menu_eject);
            ejectItem.setVisible(true);
            ejectItem.setOnMenuItemClickListener(clickListener);
        } else if (AppPrefs.isAddToHome(getAppContext())) {
            MenuItem shortcutItem = menu.findItem(R.id.menu_shortcut);
            shortcutItem.setVisible(true);
            shortcutItem.setOnMenuItemClickListener(clickListener);
        }
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.HOME;
    }

    @Override
    public int getLocationType() {
        return 0;
    }

    /**
     * Returns false when no USB device is found or permission is already held, so the caller can
     * open the location directly. Returns true when a permission request is in flight; the volume
     * is then selected from the receiver once access is granted.
     */
    protected boolean handleUsbDevice(StorageVolume2 location) {
        UsbDevice usbDevice = UsbStorageManager.getInstance().findUsbDevice(getActivity());
        if (usbDevice == null || UsbStorageManager.getInstance().hasPermission2(getActivity(), usbDevice)) {
            return false;
        }
        requestUsbPermission(usbDevice, location, this.listener);
        return true;
    }

    protected void onDesktopInfoLoaded() {
        logger2.fine("desktop info load finished");
        // 3600000 ms is one hour, the staleness limit passed to PlaybackResumer.
        PlaybackResumer.resumeIfStale(this, 3600000L);
    }

    /**
     * Each reference is cleared after dismissal, so a repeated call dismisses nothing twice.
     */
    protected void dismissSnackbars() {
        if (this.diskFullSnackbar != null) {
            this.diskFullSnackbar.dismiss();
            this.diskFullSnackbar = null;
        }
        if (this.recycleBinSnackbar != null) {
            this.recycleBinSnackbar.dismiss();
            this.recycleBinSnackbar = null;
        }
        if (this.permissionSnackbar != null) {
            this.permissionSnackbar.dismiss();
            this.permissionSnackbar = null;
        }
    }

    @Override
    public String getCurrentTitle() {
        return null;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Uses the listener stored in onAttach; calling this before attach throws a
     * NullPointerException.
     */
    void notifySelected(StorageVolume2 volume) {
        this.listener.onItemSelected(volume);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a receiver that never answered, since the receiver otherwise removes itself
        // only when a response arrives.
        if (this.usbPermissionReceiver != null) {
            getContext().unregisterReceiver(this.usbPermissionReceiver);
            this.usbPermissionReceiver = null;
        }
    }

    /**
     * Runs InfoRefreshTask on the parallel executor, so it is not queued behind other serial
     * tasks.
     */
    protected void onConsentResolved() {
        new InfoRefreshTask().executeParallel(new Void[0]);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment closes its snackbars. Showing it again repeats the permission check,
        // which does nothing once permission is granted.
        if (hidden) {
            dismissSnackbars();
        } else {
            requestStoragePermission();
        }
    }

    protected void requestUsbPermission(final UsbDevice device, final StorageVolume2 volume, final SelectionListener selectionListener) {
        // Drops any earlier receiver first, so only the latest device and volume get a response.
        if (this.usbPermissionReceiver != null) {
            getActivity().unregisterReceiver(this.usbPermissionReceiver);
            this.usbPermissionReceiver = null;
        }
        this.usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.velvatra.action.USB_PERMISSION".equals(intent.getAction())) {
                    // The volume is selected only when permission was granted and the fragment is
                    // still attached. In every case the receiver then unregisters itself, so it
                    // handles a single response.
                    if (intent.getBooleanExtra("permission", false) && isAdded()) {
                        selectionListener.onItemSelected(volume);
                    }
                    if (usbPermissionReceiver != null) {
                        getActivity().unregisterReceiver(usbPermissionReceiver);
                        usbPermissionReceiver = null;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvatra.action.USB_PERMISSION");
        getActivity().registerReceiver(this.usbPermissionReceiver, filter);
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        // The broadcast PendingIntent carries the action that the filter registered above listens
        // for.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.velvatra.action.USB_PERMISSION"), 0);
        try {
            usbManager.requestPermission(device, pendingIntent);
        } catch (SecurityException e) {
            // On a SecurityException the error is reported and a toast is shown. The receiver
            // stays registered until the next request or onDestroy removes it.
            ReportBuilder reporter = Reporter.create();
            reporter.error("USB permission error");
            reporter.setThrowable(e);
            reporter.send();
            Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Shows the volume name and the used percentage, in red, through HTML. The duration -2 is
     * Snackbar.LENGTH_INDEFINITE, so the snackbar stays until dismissed or its action is tapped.
     * The action logs an analytics event and opens the volume.
     */
    protected void showDiskFullSnackbar(final StorageVolume2 volume, float used) {
        Spanned message = Html.fromHtml(getString(R.string.u2, new Object[]{volume.getDisplayName(getContext()), "<font color='red'>" + AndroidUtils.formatPercent(used) + "</font>"}));
        this.diskFullSnackbar = AndroidUtils.makeActionSnackbar(getView().findViewById(R.id.snackbar_container), message, -2, R.string.aj, new ViewClickListener() {
            @Override
            public void onViewClick(View button) {
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_desktop", "analyze");
                event.putString("by", "disk_full_snackbar");
                event.send();
                openLocation(volume, "disk_full_snackbar");
            }
        });
        this.diskFullSnackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String result = null;
        // The three outcomes store 1, 3 or 2 in UserSettings. A grant starts initStorage. When
        // fragmentHasStoragePermission returns false, the snackbar points to the settings.
        // Otherwise the snackbar asks again with code 11.
        if (requestCode == 11) {
            if (PermissionUtils.allGranted(grantResults)) {
                result = "granted";
                UserSettings.setStoragePermissionResult(getContext(), 1);
                initStorage();
            } else if (!PermissionUtils.fragmentHasStoragePermission(this)) {
                // The blocked result is stored and logged only the first time. Repeated blocked
                // answers still show the snackbar but send no event, because result stays null.
                if (UserSettings.getStoragePermissionResult(getContext()) != 3) {
                    UserSettings.setStoragePermissionResult(getContext(), 3);
                    result = "blocked";
                }
                showPermissionSnackbar(true);
            } else {
                UserSettings.setStoragePermissionResult(getContext(), 2);
                result = "denied";
                showPermissionSnackbar(false);
            }
            if (result != null) {
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("permission", "storage_permission");
                event.putString("result", result);
                event.putLong("count", this.permissionRequestCount++);
                event.send();
            }
            // Runs whatever the outcome, so a denial still reaches the consent check and the
            // refresh.
            checkConsentAndContinue();
        }
    }

    protected void checkConsentAndContinue() {
        // Runs one second later on the main thread. It does nothing if the fragment has lost its
        // context or a trial is already active; in that case no refresh is started from here.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null && !UserTrialState.isTrialActive()) {
                    UserTrialState.ensureStarted(getContext());
                    // Each branch ends in onConsentResolved, except the one that shows the dialog.
                    // There, onResult continues once the dialog answers.
                    if (!UserSettings.isFirstLaunch()) {
                        onConsentResolved();
                    } else if (!RemoteConfig.getInstance().isGdprConsentEnabled()) {
                        onConsentResolved();
                    } else if (!GdprConsentHelper.getInstance().isConsentUndetermined()) {
                        logger2.fine("Consent is loaded. Non Personal = " + GdprConsentHelper.getInstance().isOptOutRequired());
                        onConsentResolved();
                    } else {
                        GdprConsentHelper.getInstance().requestConsentUpdate(new ConsentInfoUpdateListener() {
                            @Override
                            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                                logger2.fine("Consent Info Updated : " + consentStatus.name());
                                // Consent status is checked again after the update, because remote
                                // config or the helper may now report that no dialog is needed.
                                if (!RemoteConfig.getInstance().isGdprConsentEnabled() || !GdprConsentHelper.getInstance().isConsentNeeded()) {
                                    onConsentResolved();
                                    return;
                                }
                                // setCancelable(false) stops the dialog from being dismissed by
                                // the back key or an outside touch. The fragment becomes the
                                // target with code 44.
                                ConsentDialog consentDialog = new ConsentDialog();
                                consentDialog.setCancelable(false);
                                showDialog(consentDialog, "GDPR", true);
                                consentDialog.setTargetFragment(BaseFileFragment2.this, 44);
                            }

                            @Override
                            public void onFailedToUpdateConsentInfo(String errorDescription) {
                                // A failed consent update does not block startup; the refresh goes
                                // ahead.
                                onConsentResolved();
                            }
                        });
                    }
                }
            }
        }, 1000);
    }

    /**
     * With gotoSettings true the action opens the app settings with code 33, handled in
     * onActivityResult. With false it asks for permission again with code 11, handled in
     * onRequestPermissionsResult.
     */
    protected void showPermissionSnackbar(final boolean gotoSettings) {
        this.permissionSnackbar = PermissionUtils.showSnackbar(getActivity().findViewById(android.R.id.content), R.string.sa, new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (gotoSettings) {
                    PermissionUtils.openAppSettings(BaseFileFragment2.this, 33);
                } else {
                    PermissionUtils.requestStoragePermission(BaseFileFragment2.this, 11);
                }
            }
        });
    }

    /**
     * Shows the size in red for LENGTH_LONG. Like showRecycleBinFullSnackbar, it goes through
     * showSnackbar, whose action opens the recycle bin.
     */
    protected void showLowSpaceSnackbar(long itemSize) {
        CharSequence htmlText = Html.fromHtml(getString(R.string.ot, new Object[]{"<font color='red'>" + FileUtils.formatSizeShort(getContext(), itemSize) + "</font>"}));
        showSnackbar(htmlText, Snackbar.LENGTH_LONG);
    }

    protected void showRecycleBinFullSnackbar(long itemSize) {
        CharSequence message = Html.fromHtml(getString(R.string.ou, new Object[]{"<font color='red'>" + FileUtils.formatSizeShort(getContext(), itemSize) + "</font>"}));
        showSnackbar(message, Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * Does nothing without a context. Each call overwrites recycleBinSnackbar, so dismissSnackbars
     * only reaches the latest one.
     */
    protected void showSnackbar(CharSequence message, int duration) {
        if (getContext() != null) {
            this.recycleBinSnackbar = AndroidUtils.makeActionSnackbar(getView().findViewById(R.id.snackbar_container), message, duration, R.string.n8, new ViewClickListener() {
                @Override
                public void onViewClick(View button) {
                    AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_desktop", "open_recycle_bin");
                    event.putString("by", "recycle_bin_full_snackbar");
                    event.send();
                    ((MainESFileActivity) getActivity()).openRecycleBin("recycle_bin_full_snackbar");
                }
            });
            this.recycleBinSnackbar.show();
        }
    }

    /**
     * Assumes the host is a MainESFileActivity.
     */
    public void openLocation(StorageVolume2 volume, String openLocationFrom) {
        ((MainESFileActivity) getActivity()).openLocationFrom(volume, openLocationFrom);
    }

    /**
     * Opens the storage analysis of a volume; null (the home menu) gives the analysis of main
     * storage, as StorageAnalysis.locationToKey maps it.
     */
    protected void startAnalysis(StorageVolume2 volume, String via) {
        openLocation(StorageAnalysis.toStorageAnalysisKey(volume), via);
    }

    /**
     * The home screen is shown again (back from a location): its figures are loaded again
     * without the progress bar, since files may have changed meanwhile.
     */
    protected void onShown() {
        reloadStorages(false);
    }
}

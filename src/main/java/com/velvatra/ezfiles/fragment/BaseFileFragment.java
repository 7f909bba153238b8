/*
 * Shared base for file-browsing screens. It drives the activity's shared bottom bar (picker select
 * or clipboard paste/save), toolbar and status-bar styling, file commands run through a bound
 * service, sharing, pinned shortcuts, and a native ad slot in the host activity. onViewCreated and
 * onHiddenChanged rebind the bottom-menu listeners, refresh the bar and recheck ads. Ad state and
 * request time are kept in the host activity, so every fragment of that activity sees the same
 * values. An ad request first runs startInitTask (WebViewInitTask) and only then starts a
 * DesktopAdTask; items that are not local go through executeCommand before a share or picker
 * result completes.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.google.android.material.snackbar.Snackbar;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AnalyticsTracker.EventBuilder;
import com.velvatra.ezfiles.PickerState;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.activity.ResultESFileActivity;
import com.velvatra.ezfiles.ads.AdManager;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.cache2.SelectedLocation;
import com.velvatra.ezfiles.storage.DeviceQuirks;
import com.velvatra.ezfiles.storage.DocumentResolver;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.dialog.FileInfoDialog;
import com.velvatra.ezfiles.dialog.MessageDialog;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.FolderItem;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.operation.TaskBuilder;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.user.AdsPolicy;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.RemoteConfig;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.UiHelper;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.BottomMenuHelper;
import com.velvatra.ezfiles.widget.DualToolbar;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public abstract class BaseFileFragment extends Fragment implements ListCallback {

    /**
     * Used only for fine or severe messages about ad requests that are skipped or disabled.
     */
    private static final Logger logger = Logger.getLogger("FileManager.BaseFileFragment");

    /**
     * Static, so it is shared by every instance. It is set true in loadDesktopAd once the policy
     * allows native ads, and nothing here resets it. areAdsEnabled reads it.
     */
    private static boolean desktopAdsEnabled;

    /**
     * executeCommand calls this only when the command reports SUCCESS. On FAILURE or CANCELLED it
     * shows the result message instead and does not call it.
     */
    public interface ContinueCallback {
        void onGranted();
    }

    /**
     * Receives whether ad preparation succeeded. startInitTask calls it at once when the WebView
     * is already warmed up; otherwise WebViewInitTask.onPostExecute calls it.
     */
    private interface InitCallback {
        void onResult(boolean sdkReady);
    }

    /**
     * The flags are written in doInBackground and read in onPostExecute on the main thread. If the
     * background work returns early, all three stay false and the callback gets false.
     */
    private class WebViewInitTask extends PriorityAsyncTask<Void, Void, Object> {
        private InitCallback callback;
        private boolean showInterstitial;
        private boolean lowMemory;
        private boolean adAvailable;
        WebViewInitTask(InitCallback callback) {
            super(PriorityAsyncTask.Priority.HIGH);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // When the fragment is detached, no context exists. All flags stay false, so
            // onPostExecute reports false if an activity is present again.
            Context context = getContext();
            if (context == null) return null;

            // prepare ads sdk
            adAvailable = UiHelper.waitForWebViewUnlock(context);
            // Low memory alone is enough for onPostExecute to report false, whatever adAvailable
            // is.
            lowMemory = UiHelper.isLowMemory(context);
            // showInterstitial is only computed when the WebView is not yet warmed up, memory is
            // fine and adAvailable is true. Otherwise it stays false, and onPostExecute warms up
            // the WebView instead of applying the activity theme.
            if (!UiHelper.isWebViewWarmedUp() && !lowMemory && adAvailable) {
                // True when AppPrefs.isDisabled or night mode holds. In that case the user agent
                // is set up here on the background thread.
                showInterstitial = AppPrefs.isDisabled(context) || UiHelper.isNightMode(context);
                if (showInterstitial) {
                    UiHelper.initUserAgent(context);
                }
            }

            // Sent as a non-fatal report that includes the current shared ad state. No ad follows,
            // because onPostExecute reports false when lowMemory is set.
            if (lowMemory) {
                ReportBuilder builder = Reporter.create();
                builder.nonFatal();
                builder.info("LOW MEMORY NO ADS");
                builder.setData("bottomadstatus:" + getAdState());
                builder.send();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // With no activity, the callback is never invoked and initTask is not cleared here.
            if (getActivity() == null) return;
            if (!adAvailable || lowMemory) {
                callback.onResult(false);
            } else {
                if (showInterstitial) {
                    // applyActivityTheme takes an AppCompatActivity, so the host is cast. A host
                    // of another type would throw here.
                    UiHelper.applyActivityTheme((AppCompatActivity) getActivity());
                } else {
                    UiHelper.warmUpWebView(getActivity());
                }
                callback.onResult(true);
            }
            // Clearing the reference lets the next startInitTask create a fresh task.
            initTask = null;
        }
    }

    /**
     * Runs with HIGHER priority than WebViewInitTask. It either records FAILED on low memory, or
     * preloads ads and then asks for the bottom ad. Its reference is kept so that loadDesktopAd
     * does not start a second one while it runs.
     */
    private class DesktopAdTask extends PriorityAsyncTask<Void, Void, Object> {
        DesktopAdTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            Context context = getContext();
            if (context == null) return null;

            if (UiHelper.isLowMemory(context)) {
                // FAILED makes checkAdRefresh retry about one second later.
                notifyAdState(AdManager.AdLoadState.FAILED);
            } else {
                AdManager.preloadAds(context);
                // false means loadBottomAd may take the random showAd path rather than always
                // refreshing.
                loadBottomAd(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // loadDesktopAd also accepts a task whose status is FINISHED, so clearing here is not
            // the only way a new task can start.
            desktopAdTask = null;
        }
    }


    /**
     * Used by loadBottomAd to post showAd to the main thread when it is called from the background
     * task.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context appContext;
    /**
     * Survives recreation through onSaveInstanceState/onCreate under the key "extrainfo".
     */
    private SelectedLocation extraInfo;
    /**
     * Built lazily by getFolderInfo and then kept for the life of the fragment.
     */
    private StorageVolume2 folderInfo;
    /**
     * Set by prepareActionMode and cleared by clearActionMode. While it is non-null,
     * isActionModeActive is true, which can hide the ad layout on short screens.
     */
    private ActionMode actionMode;
    private DesktopAdTask desktopAdTask;
    private WebViewInitTask initTask;
    /**
     * True from onStart to onStop, not from onResume to onPause.
     */
    private boolean resumed;
    /**
     * Reset on every attach; it only becomes true when a subclass calls markInitialized.
     */
    private boolean initialized;
    /**
     * Set on start and on pause, and set to 0 on stop. isRecentlyResumed measures from the latest
     * of these.
     */
    private long resumeMillis;
    /**
     * Together with lastCancelMillis, this suppresses the PASTE error report for taps within one
     * second of a paste or a cancel.
     */
    private long lastPasteMillis;
    private long lastCancelMillis;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Content is loaded once the activity exists. onHiddenChanged loads it again each time the
        // fragment is shown.
        refreshContent();
    }

    @Override
    public void onAttach(Context context) {
        // Cleared before super.onAttach, so a re-attached fragment must call markInitialized
        // again.
        initialized = false;
        // The application context is kept so that toasts, shortcuts and the result activity still
        // work after the fragment detaches.
        appContext = context.getApplicationContext();
        super.onAttach(context);
        // A hidden fragment does not restyle the shared bars; onHiddenChanged styles them when it
        // becomes visible.
        if (!isHidden()) {
            applyBarStyle();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Any exception while unparceling is ignored and leaves extraInfo null.
            try {
                extraInfo = savedInstanceState.getParcelable("extrainfo");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean showDialog(DialogFragment dialog, String tag, boolean withState) {
        // Returns false without showing anything when the fragment is not attached, so callers can
        // tell the dialog did not appear.
        if (!isAttached()) return false;
        AndroidUtils.showFragmentDialog(getParentFragmentManager(), dialog, tag, withState);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("extrainfo", extraInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause also stamps the time, so isRecentlyResumed counts from the pause as well.
        resumeMillis = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
        // Ads are rechecked on every start. The time stamp is written after the check.
        checkAdRefresh();
        resumeMillis = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume logs the screen under the location code.
        AnalyticsTracker.getInstance().logScreen(getFileLocation().getCode());
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        // A zero value makes isRecentlyResumed return false until the next start or pause.
        resumeMillis = 0;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The bottom menu and ad layout belong to the activity and are shared. The fragment that
        // becomes visible must rebind its own listeners, redraw the bar and restyle before it
        // reloads its content.
        if (!hidden) {
            bindBottomMenuListeners();
            refreshBottomBar(true);
            applyBarStyle();
            checkAdRefresh();
            refreshContent();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are bound before refreshBottomBar so that the visible buttons act for this
        // fragment.
        bindBottomMenuListeners();
        refreshBottomBar(true);
        checkAdRefresh();
    }

    /**
     * Decides from the shared ad state and the time since the last request whether to request a
     * new desktop ad. For example, in REQUESTED with the request made 45 s ago, 45000 > 30000, so
     * it reloads; at 20 s it does nothing. It runs on start, on view creation and when the
     * fragment is shown.
     */
    protected void checkAdRefresh() {
        if (!isAdEligible()) return;
        if (isHidden()) return;
        ViewGroup layout = getAdLayout();
        if (layout == null) return;
        // If the policy turns native ads off after one was shown, the existing view is removed and
        // no request is made.
        if (!AdsPolicy.shouldShowDesktopNativeAds()) {
            // ads not enabled, check if ad need to be removed
            if (layout.getChildCount() > 0) {
                removeAdView();
            }
            return;
        }
        // ad layout is hidden
        if (layout.getVisibility() != View.VISIBLE) return;

        switch (getAdState()) {
            // NOT_LOADED leads to no request in this method.
            case NOT_LOADED:
                break;
            case SKIPPED:
                // loadDesktopAd records SKIPPED when the height is below the threshold but the
                // width is not. Retrying at once means that after the dimensions change, for
                // example on rotation, the request can go through.
                loadDesktopAd();
                break;
            case REQUESTED:
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 1000) {
                    loadDesktopAd();
                }
                break;
            case LOADED:
            case AD_ERROR_NO_FILL:
            case REMOVED:
                // The refresh interval comes from AdsPolicy, so loaded, no-fill and removed ads
                // all wait the same configured time.
                if (System.currentTimeMillis() - getAdLoadTime() > AdsPolicy.getNativeRefreshMillis()) {
                    loadDesktopAd();
                }
                break;
            case SWIPED:
                // 30 * 60 * 1000 = 1,800,000 ms, so a swiped ad waits 30 minutes.
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 60 * 1000) {
                    loadDesktopAd();
                }
                break;
            case AD_ERROR:
                // try load again after 30s
                if (System.currentTimeMillis() - getAdLoadTime() > 30 * 1000) {
                    loadDesktopAd();
                }
                break;
            case FAILED:
                // wait 1 second before the next retry
                if (System.currentTimeMillis() - getAdLoadTime() > 1000) {
                    loadDesktopAd();
                }
                break;
            // DISABLED and any other state never trigger a request here.
            default:
                break;
        }

    }

    /**
     * Passes the first child, if there is one, to AdManager.attachAd before all views are removed.
     * It then clears the background and records REMOVED, which checkAdRefresh reloads after the
     * refresh interval.
     */
    protected void removeAdView() {
        ViewGroup layout = getAdLayout();
        if (layout != null) {
            View child = layout.getChildAt(0);
            if (child != null) {
                AdManager.attachAd(child, getContext());
            }
            layout.removeAllViews();
            layout.setBackgroundResource(0);
            notifyAdState(AdManager.AdLoadState.REMOVED);
        }
        // additionally, refresh menu item state
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }


    public void refreshBottomBar(boolean force) {
        // Only the fragment the activity reports as current changes the shared bar. Any other
        // fragment returns before touching it.
        if (getActivity() == null) return;
        BrowserCallback activity = getMainActivity();
        BottomMenuHelper bottomMenu = activity.getBottomMenu();
        if (activity.getCurrentFragment() != this) return;

        // Picker mode takes priority over a pending paste. If neither applies, the bar is hidden.
        // force also resets the menu before the buttons are chosen.
        if (getMainActivity().getPickerState().isActive()) { // picker / save-as
            bottomMenu.setVisibility(View.VISIBLE);
            if (force) {
                bottomMenu.resetMenu();
            }
            bottomMenu.showSelect(false);
        } else if (TransferClipboard.getInstance().canPaste()) {
            bottomMenu.setVisibility(View.VISIBLE);
            if (force) {
                bottomMenu.resetMenu();
            }
            // The save flag from the clipboard chooses between the save and paste variants, and
            // isTitleVisible is passed along.
            bottomMenu.showSaveOrPaste(TransferClipboard.getInstance().isSave(), isTitleVisible());
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
        // Ad visibility depends on whether a paste is pending, so it is recomputed after every bar
        // change.
        updateAdLayoutVisibility(false);
    }

    /**
     * The cancel button id is used in both modes, so the listener bound to it must match the
     * current mode. In picker mode it cancels the selection; otherwise it clears the clipboard.
     */
    public void bindBottomMenuListeners() {
        if (getActivity() == null) return;
        BottomMenu menu = getMainActivity().getBottomMenu();
        if (getMainActivity().getPickerState().isActive()) {
            menu.setItemClickListener(R.id.bottom_menu_cancel, selectClickListener);
            menu.setItemClickListener(R.id.bottom_menu_select, selectClickListener);
        } else {
            menu.setItemClickListener(R.id.bottom_menu_cancel, pasteClickListener);
            menu.setItemClickListener(R.id.bottom_menu_paste, pasteClickListener);
            menu.setItemClickListener(R.id.bottom_menu_save, pasteClickListener);
        }
    }

    /**
     * Cancel counts as a manual cancel in analytics. Paste and save both go through
     * onPasteClicked, and the subclass's performPaste handles the difference.
     */
    View.OnClickListener pasteClickListener = new ViewClickListener() {

        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.bottom_menu_cancel:
                    cancelPaste(true);
                    break;
                case R.id.bottom_menu_paste:
                case R.id.bottom_menu_save:
                    onPasteClicked();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Used only in picker mode: cancel finishes the activity with RESULT_CANCELED, and select
     * calls the subclass hook.
     */
    View.OnClickListener selectClickListener = new ViewClickListener() {

        @Override
        public void onViewClick(View v) {
            switch (v.getId()) {
                case R.id.bottom_menu_cancel:
                    cancelSelect();
                    break;
                case R.id.bottom_menu_select:
                    onSelectClicked();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Applies, in this order: the toolbar style from the theme, the window status-bar color with
     * its light-icon flag, and the activity's own status-bar color, taken from the
     * status_bar_color resource.
     */
    void applyBarStyle() {
        setBottomBarTheme(getBarTheme());
        setStatusBarAppearance(getStatusBarColor());
        setStatusBarColor(getDefaultIcon());
    }

    public abstract boolean isTitleVisible();

    public BrowserCallback getMainActivity() {
        // An unchecked cast of the host; it returns null when detached, so callers check
        // getActivity() first.
        return (BrowserCallback) getActivity();
    }

    public abstract void refreshContent();

    public abstract StorageLocation getFileLocation();

    public abstract int getLocationType();

    public SelectedLocation getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(SelectedLocation extraInfo) {
        this.extraInfo = extraInfo;
    }


    public StorageVolume2 getFolderInfo() {
        // Created on the first call from the subclass's location and type. Later calls return the
        // cached instance even if those values change.
        if (folderInfo == null) {
            folderInfo = StorageVolume2.getOrCreate(getFileLocation(), getLocationType());
        }
        return folderInfo;
    }

    protected int getDefaultIcon() {
        // Returns 0 when detached; otherwise a color int from resources, which applyBarStyle
        // passes to setStatusBarColor.
        if (getContext() == null) return 0;
        return ContextCompat.getColor(getContext(), R.color.status_bar_color);
    }

    public abstract String getCurrentTitle();

    public abstract boolean canSelect();

    /**
     * Subclasses that support picking override this; the base version ignores the select button.
     */
    public void onSelectClicked() {
        // do nothing
    }

    /**
     * Picker mode only: logs the cancel with the location code, then ends the host activity with
     * RESULT_CANCELED.
     */
    public void cancelSelect() {
        Activity activity = getActivity();
        if (activity == null) return;
        EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "cancel_select");
        builder.putString("loc", getFileLocation().getCode());
        builder.send();

        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    public void cancelPaste(boolean manual) {
        // The clipboard is cleared and the time recorded even when detached, before the activity
        // check, so onPasteClicked still sees the cancel time.
        TransferClipboard.getInstance().clear();
        lastCancelMillis = System.currentTimeMillis();
        if (getActivity() == null) return;
        getActivity().supportInvalidateOptionsMenu();
        refreshBottomBar(true);

        String info;
        // manual separates a tap on the cancel button from a cancel triggered by the app in the
        // analytics event.
        if (manual) {
            info = "manual";
        } else {
            info = "byapp";
        }
        EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "cancel_paste");
        builder.putString("loc", getFileLocation().getCode());
        builder.putString("info", info);
        builder.send();
    }

    /**
     * With no activity, it sends a non-fatal report with the fragment's detached, added and
     * removing flags and returns instead of crashing. Otherwise it asks the activity to close the
     * fragment for this location and type.
     */
    protected void finishSelf(String via) {
        if (getActivity() == null) {
            ReportBuilder builder = Reporter.create();
            builder.nonFatal();
            builder.warning("FINISH SELF NULL ACTIVITY");
            builder.withStackTrace();
            builder.setData("Detached:" + isDetached() + ",Added:" + isAdded() + ",Removing:" + isRemoving());
            builder.send();
            return; // prevent crash
        }
        getMainActivity().finishFragment(getFileLocation(), getLocationType(), via);
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        // By default no key is consumed; subclasses override it to handle keys.
        return false;
    }

    public abstract void onSearchStart();

    public abstract void setSearchVisible(boolean toVisible);

    public abstract void setSearchQuery(String query);

    protected boolean isDarkTheme() {
        if (getActivity() == null) return false;
        return UiHelper.isNightUiMode(getActivity());
    }

    protected DualToolbar.ToolbarStyle getBarTheme() {
        if (isDarkTheme()) {
            return DualToolbar.ToolbarStyle.DARK;
        } else {
            return DualToolbar.ToolbarStyle.LIGHT;
        }
    }

    protected int getStatusBarColor() {
        // Returns transparent when detached. Below API 23 it uses one color resource and from 23
        // on another; setStatusBarAppearance only toggles the light-icon flag from API 23 on.
        if (getContext() == null) return Color.TRANSPARENT;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ContextCompat.getColor(getContext(), R.color.jc);
        } else {
            return ContextCompat.getColor(getContext(), R.color.jb);
        }
    }

    /**
     * Used when action mode starts: the toolbar turns dark and the status bar gets a matching
     * color.
     */
    protected void applyDarkBar() {
        if (getActivity() == null) return;
        getMainActivity().applyDarkToolbar();
        setStatusBarAppearance(ContextCompat.getColor(getActivity(), R.color.ia));
    }

    /**
     * Reverses applyDarkBar once action mode ends, restoring the toolbar and the default
     * status-bar color.
     */
    protected void resetBottomBar() {
        if (getActivity() == null) return;
        getMainActivity().resetToolbar();
        setStatusBarAppearance(getStatusBarColor());
    }

    /**
     * Shows or hides the shared paste bar (the activity's bottom menu while the clipboard holds a
     * transfer); a selection hides it so it does not show together with the selection bars.
     */
    protected void setPasteVisible(boolean visible) {
        if (getActivity() == null) return;
        getMainActivity().getBottomMenu().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Subclasses call these two hooks around an action mode so that the bar colors follow its
     * lifecycle.
     */
    protected void onActionModeStarted() {
        applyDarkBar();
    }

    protected void onActionModeFinished() {
        // The stored mode is dropped first, so isActionModeActive is already false while the bars
        // are restored.
        clearActionMode();
        resetBottomBar();
    }

    public void onSelectionSettingsChanged() {
    }

    /**
     * The window color is set only when SdkVersions.isSdkAtLeast21Gate9 allows it. From API 23 a
     * luminance above 0.4 sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the system draws dark icons;
     * anything lower clears it. OR-ing or AND-ing with the complement changes only that bit and
     * keeps the other visibility flags.
     */
    protected void setStatusBarAppearance(int statusBarColor) {
        if (getActivity() == null) return;
        if (SdkVersions.isSdkAtLeast21Gate9()) {
            DocumentResolver.setStatusBarColor(getActivity().getWindow(), statusBarColor);
            if (SdkVersions.isSdkAtLeast23()) {
                View decor = getActivity().getWindow().getDecorView();
                int ui = decor.getSystemUiVisibility();
                final boolean light = UiHelper.relativeLuminance(statusBarColor) > .4f;
                if (light) {
                    ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decor.setSystemUiVisibility(ui);
            }
        }
    }

    protected void setBottomBarTheme(DualToolbar.ToolbarStyle theme) {
        if (getActivity() == null) return;
        getMainActivity().setToolbarStyle(theme);
    }

    /**
     * Despite the parameter name, callers pass a color int, such as getDefaultIcon().
     */
    protected void setStatusBarColor(int icon) {
        if (getActivity() != null) {
            getMainActivity().setStatusBarColor(icon);
        }
    }

    protected void setBottomTitle(String title) {
        if (getActivity() == null) return;
        getMainActivity().setToolbarTitle(title);
    }

    protected void setBottomAdVisible(boolean visible, String via) {
        // The cast requires the host to be MainESFileActivity; any other host would throw.
        if (getActivity() == null) return;
        ((MainESFileActivity) getActivity()).setBottomAdVisible(visible, via);
    }

    public abstract void performPaste();

    public void onPasteClicked() {
        // The clipboard is empty, so the button was stale. The error is reported only if both the
        // last cancel and the last paste were more than one second ago. For example, a tap 500 ms
        // after a cancel is not reported. The bar is then refreshed so the stale button
        // disappears.
        if (!TransferClipboard.getInstance().canPaste()) {
            if (System.currentTimeMillis() - lastCancelMillis > 1000 && System.currentTimeMillis() - lastPasteMillis > 1000) {
                ReportBuilder builder = Reporter.create();
                builder.error("PASTE");
                builder.setData(System.currentTimeMillis() - lastCancelMillis + "," + (System.currentTimeMillis() - lastPasteMillis));
                builder.send();
            }
            refreshBottomBar(true);
            return;
        }
        // The time is recorded before performPaste so that a quick second tap after the paste
        // empties the clipboard is not reported.
        lastPasteMillis = System.currentTimeMillis();
        performPaste();
        EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "paste");
        builder.putString("loc", getFileLocation().getCode());
        builder.send();
    }

    @Override
    public void startCommand(Command task, final boolean popup) {
        final Activity activity = getActivity();
        if (activity == null) return;
        // info detection
        if (task.getState() != Command.CommandState.FILLED) {
            ReportBuilder builder = Reporter.create();
            builder.error("INFO NOT FILLED!!!");
            builder.withStackTrace();
            builder.setData(task.getClass().getName() + " : " + task.getState().name());
            builder.send();
        }

        // The task has to be created before task.clear() resets the command.
        final CommandTask task1 = task.createTask();
        task.clear();
        Intent intent = new Intent(activity, CommandESFileService.class);

        // Starting the service as well as binding keeps it running after the immediate unbind
        // below.
        AndroidUtils.startServiceSafely(activity, intent);
        activity.bindService(intent, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                CommandESFileService.CommandServiceBinder binder = (CommandESFileService.CommandServiceBinder) service;
                CommandESFileService manager = binder.getService();
                manager.runCommand(getActivity(), BaseFileFragment.this, task1, popup);
                activity.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    void showResultMessage(Command.CommandResult result, String summary, String message, ArrayList<String> failedList) {
        // An empty summary shows nothing, whatever the result. On success or cancel, an attached
        // fragment shows a snackbar and a detached one a toast through the application context. On
        // failure, an attached fragment shows a MessageDialog with the full list, and a detached
        // one launches ResultESFileActivity.
        if (TextUtils.isEmpty(summary)) return;
        switch (result) {
            case SUCCESS:
            case CANCELLED:
                if (!isAttached()) {
                    Toast.makeText(getAppContext(), summary, Toast.LENGTH_LONG).show();
                    break;
                }
                AndroidUtils.makeSnackbar(getView().findViewById(R.id.snackbar_container), summary, Snackbar.LENGTH_LONG).show();
                break;
            case FAILURE: {
                if (!isAttached()) {
                    Intent intent = new Intent(getAppContext(), ResultESFileActivity.class);
                    intent.putExtra(ResultESFileActivity.EXTRA_RESULT, result);
                    intent.putExtra(ResultESFileActivity.EXTRA_SUMMARY, summary);
                    intent.putExtra(ResultESFileActivity.EXTRA_MESSAGE, message);
                    // pass at most 1000 failed paths
                    if (failedList.size() > 1000) {
                        ArrayList<String> limitedList = new ArrayList<>(failedList.subList(0, 1000));
                        intent.putExtra(ResultESFileActivity.EXTRA_FAILED_LIST, limitedList);
                    } else {
                        intent.putExtra(ResultESFileActivity.EXTRA_FAILED_LIST, failedList);
                    }
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getAppContext().startActivity(intent);
                    break;
                }
                showDialog(MessageDialog.newInstance(R.string.fv, summary, message, failedList), "result", false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The action opens the recycle bin for this fragment's folder and logs where the tap came
     * from. paths is not read here.
     */
    protected void showRecycleBinSnackbar(CharSequence text, List<String> paths) {
        if (getContext() == null) return;
        AndroidUtils.makeActionSnackbar(getView().findViewById(R.id.snackbar_container), text, 0,
                R.string.n8, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "open_recycle_bin");
                builder.putString("by", "command_result_snackbar");
                builder.putString("loc", getFileLocation().getCode());
                builder.send();
                ((MainESFileActivity) getActivity()).openRecycleBin(getFolderInfo(), "command_result_snackbar");
            }
        }).show();
    }

    /**
     * Returns true only for an SD card location that DocumentFileSystem says still needs access.
     * In that case it has already asked the activity to open the location, so the caller should
     * stop its own action.
     */
    protected boolean requestSdcardAccess(StorageVolume2 location) {
        if (location.getType() == StorageLocation.SDCARD && DocumentFileSystem.needsSdcardAccess(getContext(), location)) {
            getMainActivity().openLocation(3, location, false, true);
            return true;
        }
        return false;
    }

    /**
     * Pins a shortcut whose id is the file path, so pinning the same file again reuses that id.
     * When DeviceQuirks.isPieOrAndroid10 holds and the icon drawable loads, the drawable is drawn
     * onto a bitmap at its intrinsic size. Otherwise the icon falls back to the resource itself.
     */
    protected void createShortcut(FileItem file) {
        Context context = getAppContext();
        Intent intent = FileIntents.createShortcutIntent(context, file);
        Bitmap adaptiveBitmap = null;
        if (DeviceQuirks.isPieOrAndroid10()) {
            Drawable d2 = AppCompatResources.getDrawable(context, file.getIconRes());
            if (d2 != null) {
                adaptiveBitmap = Bitmap.createBitmap(d2.getIntrinsicWidth(), d2.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(adaptiveBitmap);
                d2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d2.draw(canvas);
            }
        }
        IconCompat icon = adaptiveBitmap == null ? null : IconCompat.createWithBitmap(adaptiveBitmap);
        if (icon == null) {
            icon = IconCompat.createWithResource(context, file.getIconRes());
        }

        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, file.getPath());
        builder.setIntent(intent);
        builder.setIcon(icon);
        builder.setShortLabel(file.getName());
        ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
    }

    /**
     * The shortcut id is the location id plus the folder path, so each folder gets its own id. An
     * entry with an empty path falls back to the location root with a null path.
     */
    protected void createFolderShortcut(
            StorageVolume2 location,
            HistoryEntry entry,
            boolean opaque) {
        Context context = getAppContext();
        Intent intent;
        if (entry != null && !TextUtils.isEmpty(entry.getPath())) {
            intent = FileIntents.createDirectoryShortcutIntent(context, location, entry.getPath());
        } else {
            intent = FileIntents.createDirectoryShortcutIntent(context, location, null);
        }
        IconCompat icon;
        // opaque selects the shaped badge drawable instead of the plain one. Either way it becomes
        // a bitmap icon.
        Drawable drawable = opaque ? StorageIcons.getShapedBadgeDrawable(context, location.getType(), null) : StorageIcons.getBadgeDrawable(context, location.getType(), null);
        Bitmap bitmap = UiHelper.drawableToBitmap(drawable);
        icon = IconCompat.createWithBitmap(bitmap);
        // With no entry, the title is the location's display name. An entry with an empty path
        // still uses its own name, but with the root intent and id.
        String title = entry == null ? location.getDisplayName(context) : entry.getName();
        String shortcutId = entry != null && !TextUtils.isEmpty(entry.getPath()) ? location.getKey() + entry.getPath() : location.getKey();
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, shortcutId);
        builder.setIntent(intent);
        builder.setIcon(icon);
        builder.setShortLabel(title);
        ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
    }

    /**
     * Requires a host activity, the ads-to-all policy, and a screen height in dp of at least the
     * remote-config threshold. Every ad check and visibility change starts from this.
     */
    protected boolean isAdEligible() {
        if (getActivity() == null) return false;
        if (!AdsPolicy.isDesktopAdsToAll()) return false;
        return AndroidUtils.getScreenHeightDp(getActivity()) >= RemoteConfig.getInstance().getAdsToAllScreenHeight();
    }

    protected boolean isMainScreen() {
        if (getActivity() == null) return false;
        return ((MainESFileActivity) getActivity()).isMainScreen();
    }

    /**
     * Only MainESFileActivity has an ad layout. For other hosts it is null, and the ad methods
     * return early.
     */
    private CoordinatorLayout getAdLayout() {
        if (getActivity() instanceof MainESFileActivity) {
            return ((MainESFileActivity) getActivity()).getAdLayout();
        } else {
            return null;
        }
    }

    protected boolean areAdsEnabled() {
        return desktopAdsEnabled;
    }

    /**
     * State and request time live in the activity, so every fragment of one activity sees the same
     * values. Other hosts report NOT_LOADED and a time of 0.
     */
    private AdManager.AdLoadState getAdState() {
        if (getActivity() instanceof MainESFileActivity) {
            return ((MainESFileActivity) getActivity()).getAdState();
        } else {
            return AdManager.AdLoadState.NOT_LOADED;
        }
    }

    private void notifyAdState(AdManager.AdLoadState state) {
        if (getActivity() instanceof MainESFileActivity) {
            ((MainESFileActivity) getActivity()).setAdState(state);
        }
    }

    private long getAdLoadTime() {
        if (getActivity() instanceof MainESFileActivity) {
            return ((MainESFileActivity) getActivity()).getAdRequestTime();
        }
        return 0L;
    }

    /**
     * A screen shorter than the desktop-height threshold gets no request. If the state is still
     * NOT_LOADED, it is set to SKIPPED when the width meets that same threshold, or to DISABLED
     * otherwise. For example, with a threshold of 500, a 400×700 dp screen (height × width) gives
     * SKIPPED and 400×450 gives DISABLED. Taller screens prepare the WebView first and then start
     * a DesktopAdTask.
     */
    protected void loadDesktopAd() {
        if (getActivity() == null) return;

        if (AdsPolicy.shouldShowDesktopNativeAds()) {
            // Set before the height check, so it stays true even when the request is skipped.
            desktopAdsEnabled = true;
            int screenHeightDp = AndroidUtils.getScreenHeightDp(getActivity());
            if (screenHeightDp < RemoteConfig.getInstance().getAppDesktopHeight()) {
                if (getAdState() == AdManager.AdLoadState.NOT_LOADED) {
                    int screenWidthDp = AndroidUtils.getScreenWidthDp(getActivity());
                    if (screenWidthDp >= RemoteConfig.getInstance().getAppDesktopHeight()) {
                        notifyAdState(AdManager.AdLoadState.SKIPPED);
                    } else {
                        notifyAdState(AdManager.AdLoadState.DISABLED);
                    }
                }
                return;
            }
            startInitTask(new InitCallback() {
                @Override
                public void onResult(boolean sdkReady) {
                    if (sdkReady) {
                        // Only one DesktopAdTask runs at a time. The request time and REQUESTED
                        // are recorded before it starts, and checkAdRefresh measures its 30 s
                        // retry from that time.
                        if (desktopAdTask == null || desktopAdTask.getStatus() == PriorityAsyncTask.Status2.FINISHED) {
                            recordAdRequest(System.currentTimeMillis());
                            notifyAdState(AdManager.AdLoadState.REQUESTED);
                            desktopAdTask = new DesktopAdTask();
                            desktopAdTask.executeParallel();
                        } else {
                            logger.fine("request desktop ads skipped : already running");
                        }
                    } else {
                        // FAILED lets checkAdRefresh retry after one second.
                        notifyAdState(AdManager.AdLoadState.FAILED);
                    }
                }
            });
        } else {
            logger.severe("DESKTOP ADS NOT ENABLED");
        }
    }

    /**
     * DesktopAdTask calls this from its background thread. The random showAd path is posted to the
     * main thread and checks the activity again there, while refreshAd runs on the calling thread.
     * Both listeners leave every callback empty.
     */
    private void loadBottomAd(boolean useDefaultAd) {
        if (!isAdded()) return;
        if (getActivity() == null) return;
        if (!useDefaultAd && AdsPolicy.shouldShowAdsRandomly()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    AdManager.showAd(getActivity(), new AdManager.AdListener2() {});
                }
            });
        } else {
            AdManager.refreshAd(getActivity(), new AdManager.AdListener2() {});
        }
    }

    /**
     * The time is stored in the activity so that the intervals in checkAdRefresh still hold when
     * the user switches fragments.
     */
    private void recordAdRequest(long millis) {
        if (getActivity() instanceof MainESFileActivity) {
            ((MainESFileActivity) getActivity()).setAdRequestTime(millis);
        }
    }

    /**
     * Completes a picker request. An empty list does nothing. Local items are returned at once;
     * other items first run through executeCommand and are returned only on SUCCESS. The action
     * flag and URI are read before the command runs, and the picker state is reset after the
     * activity finishes.
     */
    protected void finishWithResult(
            final FileSession callbackSession,
            final List<FileItem> items) {
        if (items.size() == 0) return;
        final BrowserCallback activity = getMainActivity();

        if (activity == null) return;

        final PickerState state = activity.getPickerState();
        if (state == null) return;

        final boolean openDocumentAction = state.isOpenDocumentAction();
        final String uriString = state.getUri();

        if (FileUtils.isAllLocal(items)) {
            activity.setResult(Activity.RESULT_OK, FileIntents.createMultiUriIntent(activity, openDocumentAction, uriString, items));
            activity.finish();
            state.reset();
        } else {
            executeCommand(callbackSession, items, new ContinueCallback() {

                @Override
                public void onGranted() {
                    Activity activity = getActivity();
                    if (activity == null) return;
                    activity.setResult(Activity.RESULT_OK, FileIntents.createMultiUriIntent(activity, openDocumentAction, uriString, items));
                    activity.finish();
                    state.reset();
                }
            });
        }
    }


    /**
     * Logs the event with a summary of the file types, then shows the info dialog built with the
     * application context.
     */
    protected void showProperties(final FileSession session, List<FileItem> list) {
        String type = AnalyticsTracker.FileTypeSummary.summarize(list);
        EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "properties");
        builder.putString("loc", getFileLocation().getCode());
        builder.putString("type", type);
        builder.send();
        FileInfoDialog dialog = new FileInfoDialog();
        dialog.setup(getAppContext(), session, list);
        showDialog(dialog, "properties", false);
    }

    /**
     * An empty list still logs the share event but shares nothing. One item and several items take
     * different paths.
     */
    protected void shareItems(final FileSession session, final List<FileItem> list) {
        // detect event type and location
        String type = AnalyticsTracker.FileTypeSummary.summarize(list);

        EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "share");
        builder.putString("loc", getFileLocation().getCode());
        builder.putString("type", type);
        builder.send();
        // do action
        if (list.size() > 1) {
            shareMultipleFiles(session, list);
        } else if (list.size() == 1) {
            shareSingleFile(session, list.get(0));
        }
    }

    /**
     * Local files and folder items are shared directly. Anything else is first run through a
     * command on a one-item list and shared only on success.
     */
    private void shareSingleFile(FileSession session, final FileItem item) {
        if (item == null) return;
        if (FileUtils.isLocalFile(item)) {
            FileIntents.shareEntry(getActivity(), item);
        } else if (FileUtils.isFolderItem(item)) {
            FileIntents.shareNode(getActivity(), (FolderItem) item);
        } else {
            ArrayList<FileItem> list = new ArrayList<>();
            list.add(item);
            executeCommand(session, list, new ContinueCallback() {
                @Override
                public void onGranted() {
                    if (getActivity() == null) return;
                    FileIntents.shareEntry(getActivity(), item);
                }
            });
        }
    }

    /**
     * After the command succeeds, each path is looked up again through a session from
     * FileSessionFactory. An item whose lookup throws is skipped, so fewer files than requested
     * may be shared.
     */
    private void shareMultipleFiles(FileSession session, final List<FileItem> items) {
        if (FileUtils.isAllLocal(items)) {
            FileIntents.shareFiles(getActivity(), items);
        } else {
            executeCommand(session, items, new ContinueCallback() {
                @Override
                public void onGranted() {
                    if (getActivity() == null) return;
                    // look each file up again by its path before sharing
                    ArrayList<FileItem> list = new ArrayList<>();
                    for (FileItem item : items) {
                        File file = item.toFile();
                        FileSession fileSession = FileSessionFactory.forFile(file);
                        try {
                            list.add(fileSession.getItem(file.getAbsolutePath()));
                        } catch (FileException e) {
                            e.printStackTrace();
                        }
                    }
                    FileIntents.shareFiles(getActivity(), list);
                }
            });
        }
    }

    protected ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Scans the action-mode menu from the last item back and returns the id of the first item
     * whose view is found in the root view and shown. It returns -1 when there is no mode, view or
     * menu, or when no such view exists. For example, with items A, B and C where C has no shown
     * view, it returns B's id.
     */
    protected int findActionBarViewId() {
        if (getActionMode() == null) {
            return -1;
        }
        if (getView() == null) {
            return -1;
        }
        ActionMode mode = getActionMode();
        if (mode.getMenu() == null) {
            return -1;
        }
        Menu menu = mode.getMenu();
        int size = menu.size();
        for (int i = size - 1; i >= 0; i--) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            View view = getView().getRootView().findViewById(itemId);
            if (view != null && view.isShown()) {
                return view.getId();
            }
        }
        return -1;
    }

    /**
     * The stored reference is only dropped by clearActionMode, through onActionModeFinished.
     */
    public void finishActionMode() {
        if (actionMode == null) return;
        actionMode.finish();
        updateAdLayoutVisibility(false);
    }

    public void clearActionMode() {
        actionMode = null;
    }

    /**
     * Stores the mode and rebuilds its menu. A resId of 0 leaves the menu empty. Ad visibility is
     * then updated, because an active action mode can hide the ad layout.
     */
    protected void prepareActionMode(ActionMode mode, Menu menu, int resId) {
        actionMode = mode;
        menu.clear();
        if (resId != 0) getActivity().getMenuInflater().inflate(resId, menu);
        updateAdLayoutVisibility(false);
    }

    /**
     * After inflating, icons are removed from submenu items.
     */
    protected void inflateMenu(MenuInflater inflater, Menu menu, int resId) {
        inflater.inflate(resId, menu);
        clearSubMenuIcons(menu);
    }

    /**
     * Only one level deep: icons of top-level items and of items in nested submenus are left
     * alone.
     */
    private void clearSubMenuIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.getSubMenu() != null) {
                SubMenu subMenu = item.getSubMenu();
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subItem = subMenu.getItem(j);
                    if (subItem != null) {
                        subItem.setIcon(0);
                    }
                }
            }
        }
    }

    /**
     * force = true always hides the layout. Otherwise it shows only when the screen meets the
     * desktop height, and then either meets the bottom-menu height or has neither action mode nor
     * a pending paste (&& binds before ||). For example, with thresholds of 500 and 700, a 600 dp
     * screen hides the ad while a paste is pending and shows it otherwise, and an 800 dp screen
     * always shows it.
     */
    private void updateAdLayoutVisibility(boolean force) {
        ViewGroup layout = getAdLayout();
        if (layout == null || getActivity() == null) return;
        int visibility;
        if (isAdEligible() && !force && AdsPolicy.shouldShowDesktopNativeAds()) {
            int screenHeightDp = AndroidUtils.getScreenHeightDp(getActivity());
            if (screenHeightDp >= RemoteConfig.getInstance().getAppDesktopHeight()) {
                if (screenHeightDp >= RemoteConfig.getInstance().getBottomMenuHeight()
                        || !isActionModeActive() && !TransferClipboard.getInstance().canPaste()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            } else {
                visibility = View.GONE;
            }
        } else {
            visibility = View.GONE;
        }
        layout.setVisibility(visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change such as rotation changes the screen height in dp, which the
        // thresholds depend on.
        updateAdLayoutVisibility(false);
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    public void invalidateActionMode() {
        if (actionMode == null) return;
        actionMode.invalidate();
    }

    /**
     * An already warmed-up WebView skips the task, and the callback gets true at once. If a task
     * is still running, the new callback is dropped and never invoked.
     */
    private void startInitTask(final InitCallback callback) {
        if (UiHelper.isWebViewWarmedUp()) {
            callback.onResult(true);
        } else if (initTask == null || initTask.getStatus() == PriorityAsyncTask.Status2.FINISHED) {
            initTask = new WebViewInitTask(callback);
            initTask.execute();
        } else {
            logger.fine("init webview task skipped : already running");
        }
    }

    /**
     * popup = true is passed to startCommand. The result decides the path: SUCCESS continues
     * through the listener, FAILURE and CANCELLED show the result message, and other results do
     * nothing.
     */
    protected void executeCommand(final FileSession session, final List<FileItem> list, final ContinueCallback listener) {
        TaskBuilder builder = TaskBuilder.create();
        builder.setup(session, list, new Command.CommandListener() {

            @Override
            public void onResult(Command.CommandResult result, String summary, String message, ArrayList<String> failedList) {
                switch (result) {
                    case SUCCESS:
                        listener.onGranted();
                        break;
                    case FAILURE:
                    case CANCELLED:
                        showResultMessage(result, summary, message, failedList);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLaunched() {
                // do nothing here
            }
        }

        );
        startCommand(builder, true);
    }

    public void markInitialized() {
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isPageResumed() {
        return resumed;
    }

    /**
     * True only when more than 4000 ms have passed since the last start or pause. For example, a
     * start 5 s ago gives true, 2 s ago gives false, and after onStop it gives false.
     */
    protected boolean isRecentlyResumed() {
        if (resumeMillis == 0) return false;
        return System.currentTimeMillis() - resumeMillis > 4000;
    }

    /**
     * showDialog and showResultMessage choose between fragment UI and application-context
     * fallbacks based on this.
     */
    public boolean isAttached() {
        return AndroidUtils.isFragmentReady(this, true);
    }

    Context getAppContext() {
        return appContext;
    }

    /**
     * Tracks the positions the user checks so that everything between the two latest can be
     * checked. While it checks items itself, the busy field hasRangeSelected makes recordPosition
     * ignore the callbacks those checks cause, so they do not feed back into positions.
     */
    static class CheckedItemTracker {
        private LinkedList<Integer> positions = new LinkedList<>();
        private boolean hasRangeSelected = false;
        /**
         * false during a bulk check. It flips to true just before the last item is checked, so a
         * listener that reads isReady sees true only on the final setItemChecked. For example,
         * with 3 items it is false for i = 0 and 1 and true for i = 2.
         */
        private boolean ready = true;

        public boolean isReady() {
            return ready;
        }

        public boolean hasRangeSelected() {
            // Unlike the field of the same name, this reports whether at least two positions are
            // recorded.
            return positions.size() >= 2;
        }

        /**
         * Resets positions and the busy flag but leaves ready unchanged.
         */
        public void clear() {
            positions.clear();
            hasRangeSelected = false;
        }

        public void checkAll(AbsListView l) {
            hasRangeSelected = true;
            ready = false;
            int totalItemCount = l.getCount();
            for (int i = 0; i < totalItemCount; ++i) {
                if (i == totalItemCount - 1) {
                    ready = true;
                }
                l.setItemChecked(i, true);
            }
            hasRangeSelected = false;
            ready = true;
        }

        /**
         * positions is newest first, so only the two latest entries are used, swapped into
         * ascending order. For example, checking 7 and then 3 gives [3, 7], and positions 3, 4, 5
         * and 6 are checked; 7 is already checked. If t is not below the item count, nothing is
         * checked, but positions is still cleared.
         */
        public void checkRange(AbsListView l) {
            if (hasRangeSelected()) {
                int f = positions.get(0);
                int t = positions.get(1);
                if (f > t) {
                    int temp = f;
                    f = t;
                    t = temp;
                }
                hasRangeSelected = true;
                ready = false;
                if (t < l.getCount()) {
                    for (int i = f; i < t; ++i) {
                        if (i == t - 1) {
                            ready = true;
                        }
                        l.setItemChecked(i, true);
                    }
                }
                hasRangeSelected = false;
                ready = true;
                positions.clear();
            }
        }

        /**
         * Ignored during a bulk check. A checked position is pushed to the front. Unchecking
         * removes that value (the Integer cast removes by value, not by index); unchecking a
         * position that was not recorded clears them all.
         */
        public void recordPosition(int position, boolean checked) {
            if (!hasRangeSelected) {
                if (checked) { // for checked only
                    positions.addFirst(position);
                } else {
                    if (positions.contains(position)) {
                        positions.remove((Integer) position);
                    } else {
                        positions.clear();
                    }
                }
            }
        }
    }

}

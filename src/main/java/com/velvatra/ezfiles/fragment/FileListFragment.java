/*
 * Browses one folder of a storage location through a FileSession, showing its entries in a list or
 * grid and acting on the checked entries. Navigation sets currentPath, and startScan runs
 * DirectoryScanTask, which resolves, lists, filters and sorts the folder off the main thread and
 * fills both adapters. For supported remote locations whose listing holds folders, MoreScanTask
 * then loads folder details and rebinds visible rows. When the session is not connected, connect()
 * runs first and loadAfterConnect replays a path queued by setSearchQuery. Opening a file picks an
 * internal viewer, player or editor, the extract dialog, an HTTP-served URI or intent resolution,
 * and then tracks that file so later changes can be detected.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.activity.OpenAsESFileActivity;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkStore;
import com.velvatra.ezfiles.bookmark.HistoryManager;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.data.SharedFile;
import com.velvatra.ezfiles.dialog.ChoosePathDialog;
import com.velvatra.ezfiles.dialog.CompressNameDialog;
import com.velvatra.ezfiles.dialog.CreateItemDialog;
import com.velvatra.ezfiles.dialog.ExtractOptionDialogFragment;
import com.velvatra.ezfiles.dialog.FileTypeChooserFragment;
import com.velvatra.ezfiles.dialog.IntentResolverFragment;
import com.velvatra.ezfiles.dialog.RenameDialogFragment;
import com.velvatra.ezfiles.dialog.RenameFileDialog;
import com.velvatra.ezfiles.dialog.PlaceholderDialog;
import com.velvatra.ezfiles.dialog.OptionSheetFragment;
import com.velvatra.ezfiles.exception.ExpiredTimeoutException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.filesystem.FolderIcons;
import com.velvatra.ezfiles.filesystem.FolderItem;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.IntentLauncher;
import com.velvatra.ezfiles.filesystem.ItemSource;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.OpenAsType;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.GoogleDriveFile;
import com.velvatra.ezfiles.listener.ConnectionListener;
import com.velvatra.ezfiles.listener.ItemClickListener;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.ArchiveTask;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.CommandTask;
import com.velvatra.ezfiles.operation.CreateFileBuilder;
import com.velvatra.ezfiles.operation.DeleteRequest;
import com.velvatra.ezfiles.operation.FileSelectionCommand;
import com.velvatra.ezfiles.operation.MoveTask;
import com.velvatra.ezfiles.operation.RenameTask;
import com.velvatra.ezfiles.operation.RestoreTask;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.service.FileHttpServer;
import com.velvatra.ezfiles.service.FileObserverESFileService;
import com.velvatra.ezfiles.service.HttpESFileServerService;
import com.velvatra.ezfiles.service.ServiceLocator;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.UiHelper;
import com.velvatra.ezfiles.viewer.PendingUriHolder;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.FileListAdapter2;
import com.velvatra.ezfiles.widget.ListSelectionUtils;
import com.velvatra.ezfiles.widget.PathBar;
import com.velvatra.ezfiles.widget.SelectionBottomBar;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import com.norvoro.sodex.gms.common.internal.Preconditions;

/**
 * Subclasses must supply getRootLabel and can change behaviour through the overridable hooks near
 * the end, such as shouldOpenParent, supportsRecent, supportsBookmark, supportsShortcut,
 * allowsMultiSelect, useExtraInfo, highlightItems, keepInstanceOnRemove, onListLoaded and
 * onConnectionChanged. As a ConnectionListener it receives onComplete from the operator's connect
 * call. As a resolver listener it receives onResolved, onNotResolved and onCancelled from
 * IntentResolverFragment.
 */
public abstract class FileListFragment extends BaseFileFragment
        implements ItemSource.Listener,
        ConnectionListener,
        IntentResolverFragment.ResolverListener {
    /**
     * Shared logger; getOperator writes severe lines to it when the session's retain count has
     * dropped to zero or below, and the lifecycle methods write fine-level traces.
     */
    private static final Logger LOG = FileManagerLog.getLogger(FileListFragment.class);
    /**
     * Path of a file that was open in another app when state was saved, restored in onViewCreated.
     * After the next successful scan that lists an entry with this path, that entry becomes the
     * tracked open file with pendingOpenModified, and both fields are then cleared.
     */
    private String pendingOpenPath;
    private long pendingOpenModified;
    /**
     * Path of the folder being shown, null until initPath or a restored state sets it. Assigning
     * it alone does not reload anything; loadPath and navigateTo also reset isLoaded and start a
     * scan.
     */
    private String currentPath;
    /**
     * Set true in DirectoryScanTask.onPostExecute, even when the listing failed, and set false
     * whenever the path changes. It decides whether saveScrollPosition records anything, whether
     * refreshList keeps the current rows, and whether the image viewer gets the whole list.
     */
    private boolean isLoaded;
    /**
     * Path queued by setSearchQuery while the fragment is not resumed or the session is not
     * connected. loadAfterConnect opens it only while hasPendingOpen is true.
     */
    private String pendingPath;
    /**
     * Archive picked by showExtractDialog. onExtractOptionSelected reads it and sets it back to
     * null before extracting, so a second answer from the dialog finds null and is reported and
     * dropped.
     */
    private FileItem extractSource;
    /**
     * When true, navigateUp always goes to "/" instead of the parent of currentPath; setTwoDepth
     * also tells the path bar.
     */
    private boolean isTwoDepth;
    /**
     * File whose type the open-as chooser asks for; openAs reads it when the user answers.
     */
    private FileItem openAsFile;
    /**
     * Running listing task; replaced on each startScan after the old one is cancelled.
     */
    private DirectoryScanTask scanTask;
    /**
     * Folder-detail task started after a successful listing; cancelled by cancelScanTasks and by
     * the next DirectoryScanTask's onPreExecute.
     */
    private MoreScanTask moreScanTask;
    /**
     * Running path-resolving task; startOpenTask cancels the previous one so only the latest
     * request activates an item.
     */
    private OpenFileTask openTask;
    private MenuItem searchMenuItem;
    /**
     * Shared click handler of the bottom menu items, created in setupBottomMenu; it routes the
     * item id into performAction.
     */
    protected View.OnClickListener bottomMenuClickListener;
    /**
     * Location of an enclosing view, read from the "parent_location" argument in onAttach or set
     * by setParentLocation. The path bar receives it through updateParentLocation, and
     * toggleAnalysis turns analysis off only while it is null.
     */
    private StorageLocation parentLocation;
    private SwipeRefreshLayout messageSwipeLayout;
    private SwipeRefreshLayout listSwipeLayout;
    private SwipeRefreshLayout gridSwipeLayout;
    /**
     * Time of the last type-ahead keystroke. jumpToTypedChar restarts the prefix from the top
     * after 3000 ms without typing and falls back to a single character after 1500 ms.
     */
    private long lastTypeTime;
    /**
     * The list or grid swipe layout that matches the applied view type; applyViewType switches it
     * and showMessage hides or shows it against the message layout.
     */
    private SwipeRefreshLayout currentSwipeLayout;
    private ListView listView;
    private GridView gridView;
    private MediaControllerCompat.Callback mediaCallback;
    private View fullProgressView;
    /**
     * Last scroll state of the list, read by the delayed runnable that turns fast scroll off again
     * once the list is at rest.
     */
    private int listScrollState;
    private int gridScrollState;
    /**
     * Either listView or gridView, whichever applyViewType made current. Every selection count,
     * checked position and scroll restore in this class reads this view.
     */
    private AbsListView currentAbsListView;
    /**
     * View type code last applied; startScan compares it with getViewType and calls applyViewType
     * again only when they differ.
     */
    private int viewType;
    /**
     * Sort rule name stored as a side effect of getSortRule during each scan. onSearchStart
     * compares the saved sort preference with it to decide whether archive thumbnails must be
     * dropped.
     */
    private String sortRule;
    private View messageView;
    private TextView mainMessage;
    private TextView subMessage;
    protected PathBar pathBar;
    private EditText searchEdit;
    private BottomMenu bottomMenu;
    private PopupMenu popupMenu;
    /**
     * Alias of listAdapter or gridAdapter, set by applyViewType; item lookups by position must go
     * through it so they match currentAbsListView.
     */
    protected FileListAdapter2 currentAdapter;
    /**
     * Both adapters receive the same items in setItems and clearItems, so switching between list
     * and grid needs no rescan. They are created once in onViewCreated and kept when the view is
     * recreated.
     */
    protected FileListAdapter2 listAdapter;
    protected FileListAdapter2 gridAdapter;
    /**
     * History of visited folders with their scroll positions, taken from HistoryManager for this
     * folder root. saveScrollPosition pushes onto it, goBackInHistory pops, and onDetach clears
     * it.
     */
    private HistoryManager bookmarkManager;
    private ThumbnailLoader thumbnailManager;
    /**
     * Session for this fragment's location. onAttach acquires it, the scan and open tasks acquire
     * and release it around their work, and onDetach releases the fragment's own hold.
     */
    private FileSession operator;
    /**
     * Item for currentPath. It is null until a scan resolves the path, and DirectoryScanTask sets
     * it back to null when the path no longer exists or is not a folder.
     */
    private FileItem currentFileInfo;
    /**
     * File handed to another app, and its last-modified time at hand-off. A time of 0 means
     * unknown, and checkOpenedFileChanged then does nothing.
     */
    private FileItem openFileInfo;
    private long openFileModified;
    /**
     * Records checked positions during selection modes so select-range and select-all can be
     * applied; cleared whenever a selection mode starts or ends.
     */
    private BaseFileFragment.CheckedItemTracker checkedItemTracker = new BaseFileFragment.CheckedItemTracker();
    /**
     * Last-modified value for which a write-back task has already been started, so the same change
     * is not sent twice; -1 means none. The task's callback resets it to -1.
     */
    private long lastScanModified = -1L;
    /**
     * Set with pendingPath when a path must wait for a connection or a resume; loadAfterConnect
     * clears it after starting the open.
     */
    private boolean hasPendingOpen = false;
    /**
     * Set by ConnectTask before it reconnects; while set, onRemoteConnectResult does not load the
     * path the connection reports and uses loadAfterConnect instead. loadAfterConnect clears it.
     */
    private boolean isConnecting = false;
    /**
     * Cached location key; -1 means not yet read from the arguments by getLocationType.
     */
    private int locationKey = -1;
    /**
     * Storage analysis mode. setAnalysisMode acquires or releases the StorageAnalysis instance
     * only on a change of value, and onDetach releases it if the mode is still on.
     */
    private boolean isAnalysisMode = false;
    /**
     * Lets getOperator report an invalid retain count only the first time it happens in this
     * fragment.
     */
    private boolean reportRetainError = true;
    /**
     * True after launchIntent managed to start another activity for a file; checkOpenedFile acts
     * only while it is set, and onSaveInstanceState saves the open file only while it is set.
     */
    private boolean openFileRequested = false;
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    /**
     * Set before another activity is launched. onPause turns it into refreshOnResume, so the
     * reload happens on the resume that follows that pause and not on an earlier one.
     */
    private boolean hasPendingRefresh = false;
    private boolean refreshOnResume = false;
    /**
     * Position chosen by the last type-ahead jump; the list's selection counts as a type-ahead
     * start only while it still equals this value.
     */
    private int lastTypedPosition = -1;
    /**
     * Characters typed so far for type-ahead; emptied by resetTypeAhead whenever the adapters get
     * new items.
     */
    private StringBuffer typedPrefix = new StringBuffer();
    /**
     * Registered in onStart for the local media controller action and unregistered in onStop; its
     * "CONNECTED" extra, false when absent, decides whether the media controller callback is
     * registered.
     */
    private final BroadcastReceiver mediaControllerReceiver;
    /**
     * Selection-mode callbacks for normal browsing; setupListeners installs them when the activity
     * is not in pick mode.
     */
    AbsListView.MultiChoiceModeListener multiChoiceListener;
    /**
     * Selection-mode callbacks used while the activity is in pick mode.
     */
    AbsListView.MultiChoiceModeListener pickerChoiceListener;
    AdapterView.OnItemClickListener singleClickListener;
    AdapterView.OnItemClickListener listClickListener;
    AdapterView.OnItemClickListener gridClickListener;
    BroadcastReceiver fileCheckReceiver;

    /**
     * All listeners are built here, before any view exists; each reaches the fragment's fields
     * only when called, so they must not fire before onViewCreated has set the views.
     */
    public FileListFragment() {
        new Handler(Looper.getMainLooper());
        mediaControllerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = intent.getBooleanExtra("CONNECTED", false);
                FileListFragment.this.onNetworkChanged(connected);
            }
        };
        multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
            private AccessibilityManager accessibilityManager;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return FileListFragment.this.performAction(item.getItemId(), false, false);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The manager is kept only while touch exploration is on, so the count
                // announcements below are sent only then.
                if (!(accessibilityManager = (AccessibilityManager) FileListFragment.this.getContext()
                        .getSystemService("accessibility")).isTouchExplorationEnabled()) {
                    accessibilityManager = null;
                }
                // While the clipboard holds something pasteable, setPasteVisible(false) is called
                // before the selection menu is prepared.
                if (TransferClipboard.getInstance().canPaste()) {
                    FileListFragment.this.setPasteVisible(false);
                }
                FileListFragment.this.prepareActionMode(mode, menu, R.menu.b);
                FileListFragment.this.updateBottomMenu();
                // Pull-to-refresh is turned off for the whole selection, since a clearing rescan
                // would empty the adapters under the checked items; onActionModeFinished turns it
                // back on.
                FileListFragment.this.listSwipeLayout.setEnabled(false);
                FileListFragment.this.gridSwipeLayout.setEnabled(false);
                FileListFragment.this.messageSwipeLayout.setEnabled(false);
                // Clearing the tracker makes a new selection start without range anchors left from
                // the previous one.
                FileListFragment.this.checkedItemTracker.clear();
                FileListFragment.this.onActionModeStarted();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                FileListFragment.this.clearActionMode();
                FileListFragment.this.checkedItemTracker.clear();
                FileListFragment.this.onActionModeFinished();
                accessibilityManager = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                FileListFragment.this.checkedItemTracker.recordPosition(position, checked);
                // Title and announcement are updated only once the tracker reports ready, so
                // intermediate changes from bulk checks are not announced one by one.
                if (FileListFragment.this.checkedItemTracker.isReady()) {
                    AccessibilityManager manager = accessibilityManager;
                    if (manager != null && manager.isTouchExplorationEnabled()) {
                        int checkedItemCount = FileListFragment.this.currentAbsListView.getCheckedItemCount();
                        String quantityString = FileListFragment.this.getAppContext().getResources()
                                .getQuantityString(R.plurals.l, checkedItemCount, Integer.valueOf(checkedItemCount));
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(16384);
                        event.getText().add(quantityString);
                        accessibilityManager.sendAccessibilityEvent(event);
                    }
                    // The title shows checked over total; for example 3 checked rows in a 40-row
                    // folder read "3/40". Invalidating the mode makes onPrepareActionMode rebuild
                    // the menus for the new count.
                    mode.setTitle(FileListFragment.this.currentAbsListView.getCheckedItemCount() + "/"
                            + FileListFragment.this.currentAbsListView.getCount());
                    mode.invalidate();
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // A selection mode over an empty adapter is reported when a folder is known, then
                // the menu is left as it was.
                if (FileListFragment.this.currentAdapter.getCount() == 0) {
                    if (FileListFragment.this.currentFileInfo != null) {
                        ReportBuilder report = Reporter.create();
                        report.warning("AMO STATE");
                        report.withStackTrace();
                        report.setData("LOADED:" + FileListFragment.this.isLoaded + ":"
                                + FileListFragment.this.currentAbsListView.getCheckedItemCount() + ":"
                                + FileListFragment.this.currentAbsListView.getCount());
                        report.send();
                    }
                    return false;
                }
                MenuItem item = menu.findItem(R.id.menu_select_range);
                if (item != null) {
                    UiHelper.tintMenuIcon(FileListFragment.this.getAppContext(), item,
                            R.color.menu_icon_tint);
                    // Select-range is enabled only when the tracker holds a range to fill.
                    if (FileListFragment.this.checkedItemTracker.hasRangeSelected()) {
                        item.setEnabled(true);
                    } else {
                        item.setEnabled(false);
                    }
                }
                if (FileListFragment.this.currentAbsListView.getCheckedItemCount() == 0) {
                    return false;
                }
                // One checked item gets the single-item menu, which can offer rename, open-with or
                // extract; more than one gets the reduced multi-item menu.
                if (FileListFragment.this.currentAbsListView.getCheckedItemCount() == 1) {
                    List<FileItem> selected = FileListFragment.this.getSelectedItems(false);
                    if (selected.size() > 0) {
                        FileListFragment.this.updateSingleSelectMenu(selected.get(0));
                    }
                } else {
                    FileListFragment fragment = FileListFragment.this;
                    fragment.updateMultiSelectMenu(fragment.getSelectedItems(false));
                }
                FileListFragment.this.bottomMenu.updateMoreVisibility();
                return false;
            }
        };
        pickerChoiceListener = new AbsListView.MultiChoiceModeListener() {
            private AccessibilityManager accessibilityManager;
            private boolean allowMultiple;

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return FileListFragment.this.performAction(item.getItemId(), false, false);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (!(accessibilityManager = (AccessibilityManager) FileListFragment.this.getContext()
                        .getSystemService("accessibility")).isTouchExplorationEnabled()) {
                    accessibilityManager = null;
                }
                // Whether several items may be picked is read once when the mode starts; without
                // it the mode has no menu and the title updates on every change.
                if (allowMultiple = FileListFragment.this.getMainActivity().getPickerState().allowsMultiple()) {
                    FileListFragment.this.prepareActionMode(mode, menu, R.menu.c);
                } else {
                    FileListFragment.this.prepareActionMode(mode, menu, 0);
                }
                FileListFragment.this.listSwipeLayout.setEnabled(false);
                FileListFragment.this.gridSwipeLayout.setEnabled(false);
                FileListFragment.this.messageSwipeLayout.setEnabled(false);
                FileListFragment.this.checkedItemTracker.clear();
                FileListFragment.this.onActionModeStarted();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (FileListFragment.this.getActivity() == null) {
                    return;
                }
                // Leaving the mode disables the confirm button of the picker bar; it returns early
                // when the fragment is already detached.
                FileListFragment.this.getMainActivity().getBottomBar().setConfirmEnabled(false);
                FileListFragment.this.clearActionMode();
                FileListFragment.this.checkedItemTracker.clear();
                FileListFragment.this.onActionModeFinished();
                accessibilityManager = null;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                boolean updateTitle;
                // With multiple picking the tracker gates the title as in normal browsing; a
                // single pick updates it on every change.
                if (allowMultiple) {
                    FileListFragment.this.checkedItemTracker.recordPosition(position, checked);
                    updateTitle = FileListFragment.this.checkedItemTracker.isReady();
                } else {
                    updateTitle = true;
                }
                if (updateTitle) {
                    AccessibilityManager manager = accessibilityManager;
                    if (manager != null && manager.isTouchExplorationEnabled()) {
                        int checkedItemCount = FileListFragment.this.currentAbsListView.getCheckedItemCount();
                        String quantityString = FileListFragment.this.getAppContext().getResources()
                                .getQuantityString(R.plurals.l, checkedItemCount, Integer.valueOf(checkedItemCount));
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(16384);
                        event.getText().add(quantityString);
                        accessibilityManager.sendAccessibilityEvent(event);
                    }
                    mode.setTitle(FileListFragment.this.currentAbsListView.getCheckedItemCount() + "/"
                            + FileListFragment.this.currentAbsListView.getCount());
                    mode.invalidate();
                }
                // Folders cannot be picked
                if (FileListFragment.this.currentAdapter.getItem(position).isDirectory() && checked) {
                    FileListFragment.this.currentAbsListView.setItemChecked(position, false);
                    return;
                }
                // Single pick: uncheck the previously checked item
                if (!allowMultiple && FileListFragment.this.currentAbsListView.getCheckedItemCount() > 1) {
                    SparseBooleanArray checkedItemPositions = FileListFragment.this.currentAbsListView
                            .getCheckedItemPositions();
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        if (checkedItemPositions.valueAt(i) && position != checkedItemPositions.keyAt(i)) {
                            FileListFragment.this.currentAbsListView.setItemChecked(checkedItemPositions.keyAt(i), false);
                            return;
                        }
                    }
                    return;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (FileListFragment.this.currentAdapter.getCount() == 0) {
                    return false;
                }
                MenuItem item = menu.findItem(R.id.menu_select_range);
                if (item != null) {
                    UiHelper.tintMenuIcon(FileListFragment.this.getAppContext(), item,
                            R.color.menu_icon_tint);
                    if (FileListFragment.this.checkedItemTracker.hasRangeSelected()) {
                        item.setEnabled(true);
                    } else {
                        item.setEnabled(false);
                    }
                }
                SelectionBottomBar bottomBar = FileListFragment.this.getMainActivity().getBottomBar();
                // Confirm is enabled only when multi-select is allowed and at least one item is
                // checked; when allowsMultiSelect returns false it stays disabled here.
                if (FileListFragment.this.allowsMultiSelect()) {
                    if (FileListFragment.this.currentAbsListView.getCheckedItemCount() <= 0) {
                        bottomBar.setConfirmEnabled(false);
                    } else {
                        bottomBar.setConfirmEnabled(true);
                    }
                } else {
                    bottomBar.setConfirmEnabled(false);
                }
                return false;
            }
        };
        // Toggles the tapped row's checked state instead of opening it.
        singleClickListener = new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                FileListFragment.this.getCurrentAbsListView().setItemChecked(position,
                        !FileListFragment.this.getCurrentAbsListView().isItemChecked(position));
            }
        };
        // Opens folders and files through activateItem. A top-level folder on local storage whose
        // name FolderIcons does not know is also sent to analytics with that name.
        listClickListener = new ItemClickListener(400L) {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = FileListFragment.this.currentAdapter.getItem(position);
                FileListFragment.this.activateItem(item);
                if (item.isDirectory() && FileUtils.getPathDepth(item) == 0
                        && StorageLocation.isLocalStorage(FileListFragment.this.getFileLocation())) {
                    String name = PathUtils.getFileName(item.getPath());
                    if (!FolderIcons.isKnownFolder(name)) {
                        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                                .createEvent("general", "first_dir");
                        event.putString("info", name);
                        event.send();
                    }
                }
            }
        };
        // setupListeners installs this on both views in pick mode: files get checked so they can
        // be picked, folders are opened.
        gridClickListener = new ItemClickListener(400L) {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = FileListFragment.this.currentAdapter.getItem(position);
                if (!item.isDirectory()) {
                    FileListFragment.this.currentAbsListView.setItemChecked(position, true);
                } else {
                    FileListFragment.this.activateItem(item);
                }
            }
        };
        // Registered in onAttach for "check_file_update". When the broadcast names the tracked
        // open file by absolute path, location and location key, checkOpenedFile(false) checks it
        // for changes.
        fileCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String filePath = intent.getStringExtra("filepath");
                StorageLocation location = (StorageLocation) intent.getSerializableExtra("location");
                int key = intent.getIntExtra("location_key", 0);
                if (FileListFragment.this.openFileInfo != null
                        && FileListFragment.this.openFileInfo.toFile().getAbsolutePath().equals(filePath)
                        && FileListFragment.this.openFileInfo.getLocation() == location
                        && FileListFragment.this.openFileInfo.getLocationKey() == key) {
                    FileListFragment.this.checkOpenedFile(false);
                }
            }
        };
    }

    /**
     * Resolves a path into an item in the background and then activates it. Paths that are not
     * normalized are reported and normalized first, so the session never receives them raw.
     */
    private void startOpenTask(String path) {
        if (!PathUtils.isNormalized(path)) {
            ReportBuilder report = Reporter.create();
            report.error("Open Not Normalized Path");
            report.withStackTrace();
            report.setData(path);
            report.send();
            path = PathUtils.normalizePath(path);
        }
        PriorityAsyncTask task = openTask;
        // The previous open request is cancelled so only the latest path is activated.
        if (task != null && !task.isCancelled()) {
            openTask.cancel();
        }
        // Opening on an unconnected network location is only reported; the task still runs and
        // returns null when it sees no connection.
        if (!isOperatorReady() && !StorageLocation.isNotNetwork(getFileLocation())) {
            ReportBuilder report = Reporter.create();
            report.critical("!! NOT CONNECT EXECUTE OPEN TASK !!");
            report.withStackTrace();
            report.setData("location: " + getFileLocation() + "," + isResumed() + "," + isPageResumed());
            report.send();
        }
        (openTask = new OpenFileTask(path)).execute(new String[0]);
    }

    /**
     * Both adapters receive the same list. Pending thumbnail loads belong to the old rows and are
     * cancelled, and type-ahead restarts because positions changed.
     */
    private void setItems(List<FileItem> list) {
        FileListAdapter2 listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.clear();
            this.listAdapter.addAll(list);
        }
        FileListAdapter2 gridAdapter = this.gridAdapter;
        if (gridAdapter != null) {
            gridAdapter.clear();
            this.gridAdapter.addAll(list);
        }
        thumbnailManager.cancelPendingLoads();
        resetTypeAhead();
        notifyAdapters();
    }

    /**
     * Only the first selected item is used. showOption is 2 when the current folder is not
     * writable, otherwise 0 for a local file and 1 for any other file.
     */
    private void showExtractDialog(List<FileItem> sel) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "extract");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        ExtractOptionDialogFragment dialog = new ExtractOptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("fileName", (extractSource = sel.get(0)).getName());
        args.putInt("showOption", !isWritable() ? 2 : FileUtils.isLocalFile(extractSource) ? 0 : 1);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, "extract", true);
    }

    /**
     * Opens a file reachable through the document framework. Tracking starts with time 0, so
     * change detection does not run for it. Without a forced type the order is image viewer,
     * external video intent, music player, text editor, extract dialog for archives, then the
     * resolver.
     */
    private void openDocumentFile(FolderItem file, OpenAsType type, boolean chooser) {
        if (isAdded() && !isRemoving() && !isHidden()) {
            setOpenFile(file, 0L);
            Intent intent = null;
            boolean imageViewer = AppPrefs.isInternalImageViewer(getAppContext());
            int requestCode = 0;
            if (imageViewer && FileTypes.isSupportedMedia(file, true) && type == null) {
                intent = createViewerIntentForList(file);
            } else if (AppPrefs.isInternalVideoPlayer(getAppContext()) && FileTypes.isSupportedVideoFile(file) && type == null
                    && !IntentResolverFragment.canOpenFile(getAppContext(), file, false)) {
                intent = createExternalIntent(file);
            } else if (AppPrefs.isInternalMusicPlayer(getAppContext()) && FileTypes.isAudioFile(file) && type == null) {
                openMusic(file);
            } else if (AppPrefs.isInternalTextEditor(getAppContext())
                    && (FileTypes.isPlainText(file) && type == null || type == OpenAsType.TEXT)) {
                intent = IntentLauncher.createTextEditorIntent(getAppContext(), file);
                chooser = false;
                requestCode = 1002;
            } else {
                // Archives without a forced type go to the extract dialog; everything else goes to
                // the resolver with the forced type's MIME type, if any, as the title.
                if (!FileTypes.isArchive(file) || type != null) {
                    String mimeType = file.getMimeType();
                    openWithIntent(file, file, mimeType, type != null ? type.getMimeType() : mimeType, chooser, true);
                    return;
                }
                showExtractDialog(Collections.singletonList(file));
            }
            if (intent != null) {
                launchIntent(intent, requestCode, chooser, file.getExtension());
            }
            return;
        }
    }

    /**
     * Open-with for a document-framework file: the resolver with a chooser when some app can view
     * the MIME type, otherwise the open-as dialog.
     */
    private void openDocumentFileWith(FolderItem file) {
        if (isAdded() && !isRemoving()) {
            String mimeType = file.getMimeType();
            setOpenFile(file, 0L);
            if (IntentLauncher.canBeViewed(getAppContext(), file, mimeType)) {
                openWithIntent(file, file, mimeType, mimeType, true, true);
            } else {
                showOpenAsDialog(file, true);
            }
        }
    }

    /**
     * Opens a non-folder item. Both the current folder and the file are saved as recents, the file
     * with a timestamp one millisecond later. Earlier tracking is cleared, which stops the
     * observer service, before the new file is tracked.
     */
    private void openFile(FileItem file) {
        long currentTimeMillis = System.currentTimeMillis();
        saveRecent(currentFileInfo, currentTimeMillis);
        saveRecent(file, currentTimeMillis + 1L);
        clearOpenState();
        setOpenFile(file, 0L);
        Intent intent = createDefaultIntent(file);
        GoogleDriveFile link;
        // Files for which isGoogleAppsFile returns true are opened through their web link instead
        // of their content.
        if (file instanceof GoogleDriveFile && (link = (GoogleDriveFile) file).isGoogleAppsFile()) {
            openWebLink(link);
        } else if (intent != null) {
            // A default intent is launched directly for local files; other files go through
            // openWithFallback, which runs executeCommand and launches once onGranted is called.
            if (FileUtils.isLocalFile(file)) {
                setOpenFile(file, 0L);
                launchIntent(intent, 0, false, file.getExtension());
            } else {
                openWithFallback(file, false, intent);
            }
        } else if (isUnsupportedFile(getAppContext(), file)) {
            // For an unsupported file in the ARCHIVE category only a toast is shown. Any other
            // unsupported file shows the toast when it has an extension and then opens the open-as
            // dialog.
            if (FileCategory2.ARCHIVE == file.getCategory()) {
                Toast.makeText(getAppContext(), R.string.qc, Toast.LENGTH_LONG).show();
            } else {
                if (!TextUtils.isEmpty(file.getExtension())) {
                    Toast.makeText(getAppContext(), R.string.qc, Toast.LENGTH_LONG).show();
                }
                showOpenAsDialog(file, true);
            }
        } else if (FileUtils.isLocalFile(file)) {
            openLocalFile(file, null, false);
        } else if (DocumentFileSystem.isSafBacked(file)) {
            openDocumentFile((FolderItem) file, null, false);
        } else if (FileTypes.isSupportedMedia(file, false) && AppPrefs.isInternalImageViewer(getAppContext())) {
            openImageViewer(file);
        } else if (AppPrefs.isInternalMusicPlayer(getAppContext()) && FileTypes.isAudioFile(file)) {
            openMusic(file);
        } else if (FileTypes.isAudioOrVideo(file)) {
            openMediaServer(file, false);
        } else {
            openWithFallback(file, false, null);
        }
        // The activity is told about the file's own path, not the folder's, as the new location.
        if (getActivity() != null) {
            getMainActivity().onPathChanged(getFileLocation(), getLocationType(), file.getPath(), false);
        }
    }

    /**
     * Cut needs a writable folder; copy does not. The clipboard keeps the session, the source
     * folder and the selection, and the options menu and bottom bar are refreshed afterwards.
     */
    private void copyToClipboard(List<FileItem> sel, boolean move) {
        if (move && !isWritable()) {
            return;
        }
        saveRecent(currentFileInfo, System.currentTimeMillis());
        String fileType = AnalyticsTracker.FileTypeSummary.summarize(sel);
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                .createEvent("menu_folder", move ? "cut" : "copy");
        event.putString("loc", getFileLocation().getCode());
        event.putString("type", fileType);
        event.send();
        TransferClipboard.getInstance().setMoveSources(getOperator(), currentFileInfo, sel, move);
        getActivity().supportInvalidateOptionsMenu();
        refreshBottomBar(true);
    }

    /**
     * The source argument is not passed on; only file's URI reaches the resolver.
     */
    private void openWithIntent(FileItem file, FileItem source, String mimeType, String title, boolean chooser,
            boolean dialog) {
        resolveIntent(IntentResolverFragment.getUriForFileInfo(file), mimeType, title, chooser, dialog);
    }

    /**
     * -1 without an activity; updateBottomMenu also uses -1 for "no focus target".
     */
    private int getBottomMenuFocusId() {
        if (getMainActivity() == null) {
            return -1;
        }
        return getMainActivity().getBottomBar().getFocusId();
    }

    /**
     * Like openWithIntent, but the URI is built from a plain File.
     */
    private void openFileWithIntent(File file, String mimeType, String title, boolean chooser, boolean dialog) {
        resolveIntent(FileIntents.fromFile(file), mimeType, title, chooser, dialog);
    }

    /**
     * A missing URL shows an error toast and nothing is launched. The link's extension is passed
     * only for the analytics event.
     */
    private void openWebLink(GoogleDriveFile link) {
        String url = link.getUrl();
        if (url == null) {
            Toast.makeText(getActivity(), R.string.go, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        intent.setFlags(268435456);
        launchIntent(intent, 0, false, link.getExtension());
    }

    private void openImageViewer(FileItem file) {
        if (isAdded() && !isRemoving() && !isHidden()) {
            launchIntent(createViewerIntentForList(file), 0, false, file.getExtension());
        }
    }

    /**
     * The branches are checked in order, so the first match picks the sub message. An empty SD
     * card root right after a scan gets its own text before any error type is checked, and debug
     * mode adds the raw exception messages.
     */
    private void showErrorMessage(Throwable error, boolean afterScan) {
        showMessage(true);
        mainMessage.setText(R.string.h4);
        if (afterScan && getFileLocation() == StorageLocation.SDCARD && currentPath == null) {
            subMessage.setText(R.string.qe);
        } else if (error instanceof PermissionDeniedException) {
            if (AppPrefs.isDebugMode(getAppContext())) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("Debug Mode : Loading Error : Access Denied");
                report.setThrowable(error);
                report.send();
                subMessage.setText(getString(R.string.gp) + " : " + error.getMessage());
            } else {
                subMessage.setText(R.string.gp);
            }
        } else if (error instanceof StorageException) {
            if (UserSettings.isNotSupported()) {
                subMessage.setText(R.string.gp);
            } else {
                subMessage.setText(R.string.gz);
            }
        } else if (error instanceof ExpiredTimeoutException) {
            subMessage.setText(R.string.j_);
        } else if (StorageLocation.isNetwork(getFileLocation())) {
            if (error != null && AppPrefs.isDebugMode(getAppContext())) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("Debug Mode : Loading Error : Check network");
                report.setThrowable(error);
                report.send();
                // In debug mode the message gains the error text and, when present, the text of
                // its cause on a new line.
                String detail = getString(R.string.gr) + ":\n" + error.getMessage();
                String text = error.getCause() != null ? detail + "\n" + error.getCause().getMessage() : detail;
                subMessage.setText(text);
            } else {
                subMessage.setText(R.string.gr);
            }
        } else if (error != null && AppPrefs.isDebugMode(getAppContext())) {
            String detail = "Cause:" + error.getMessage();
            String text = error.getCause() != null ? detail + "\n" + error.getCause().getMessage() : detail;
            subMessage.setText(text);
        } else {
            subMessage.setText("");
        }
    }

    /**
     * Starts an activity for a file and records whether it worked. Nothing happens while the
     * fragment is detached or hidden.
     */
    private void launchIntent(Intent intent, int requestCode, boolean chooser, String extension) {
        if (isAdded() && !isHidden()) {
            // The extension is only for analytics: the explicit argument, else the file name in
            // the data URI, else the plugin extra parsed as a URI.
            String ext = "";
            if (extension != null) {
                ext = extension;
            } else if (intent.getData() != null) {
                ext = PathUtils.getExtension(PathUtils.getFileName(intent.getData().getPath()));
            } else if ("com.velvatra.plugin.action.LAUNCH_FILE_URI".equals(intent.getAction())
                    && intent.hasExtra("com.velvatra.plugin.extra.DATA")) {
                String data = intent.getStringExtra("com.velvatra.plugin.extra.DATA");
                if (data != null) {
                    ext = PathUtils.getExtension(PathUtils.getFileName(Uri.parse(data).getPath()));
                }
            } else {
                AssertUtils.debugLog("What case is this?" + intent);
            }
            // For a view intent on a served extension whose path matches a file shared by
            // FileHttpServer, the HTTP server is started for the shared file's location. Outside
            // standard library locations, when that file is the tracked open file, the intent data
            // becomes the server URI for it.
            if (FileIntents.isServedExtension(ext) && FileIntents.isViewIntent(intent) && intent.getData() != null
                    && intent.getData().getPath() != null) {
                SharedFile shared = FileHttpServer.findShared(intent.getData().getPath());
                if (shared != null) {
                    if (!StorageLocation.isStandardLibrary(getFileLocation())) {
                        FileItem openFileInfo = this.openFileInfo;
                        if (openFileInfo != null && openFileInfo.toFile().getPath().equals(shared.getPath())) {
                            intent.setData(HttpESFileServerService.buildUri(ServiceLocator.getInstance(getContext()).getPort(),
                                    this.openFileInfo));
                            HttpESFileServerService.start(getAppContext(), getFileLocation(), getLocationType(), false,
                                    false, true, null);
                        } else {
                            HttpESFileServerService.start(getAppContext(), shared.getLocation(),
                                    shared.getLocationKey(), false, false, true, null);
                        }
                    } else {
                        HttpESFileServerService.start(getAppContext(), shared.getLocation(), shared.getLocationKey(),
                                false, false, true, null);
                    }
                }
            }
            // The app's own "open as" row answers with a result (request code 1003, which
            // onActivityResult hands to onResolved); a new task would cancel that result.
            if (intent.getComponent() != null
                    && OpenAsESFileActivity.class.getName().equals(intent.getComponent().getClassName())) {
                intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                requestCode = 1003;
            }
            // The refresh request is set before the launch, so the resume after returning reloads
            // the folder.
            requestRefreshOnResume();
            String result;
            // openFileRequested records whether an activity was started; on failure tracking is
            // dropped at once.
            if (openFileRequested = IntentLauncher.startFragmentWithChooser(this, intent, requestCode, chooser)) {
                result = "success";
            } else {
                clearOpenState();
                result = "failure";
            }
            AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("command", "file_open");
            event.putString("loc", getFileLocation().getCode());
            event.putString("ext", ext);
            event.putString("result", result);
            event.send();
        }
    }

    /**
     * Every resolve request uses the GENERAL action type.
     */
    private void resolveIntent(Uri uri, String mimeType, String title, boolean chooser, boolean dialog) {
        IntentResolverFragment.resolve(this, ActionRecord.ActionType.GENERAL, uri, mimeType, title, chooser, dialog);
    }

    /**
     * focusedOnly is passed on to ListSelectionUtils; performAction sets it for keyboard actions
     * on a focused row.
     */
    private List<FileItem> getSelectedItems(boolean focusedOnly) {
        return ListSelectionUtils.getSelectedItems(currentAbsListView, currentAdapter, focusedOnly);
    }

    /**
     * Folders: the scroll position is pushed to history when a folder is shown, then the folder is
     * opened at the top. Files: when shouldOpenParent is true, the parent folder is shown first,
     * then the file opens.
     */
    private void activateItem(FileItem file) {
        if (getActivity() == null) {
            return;
        }
        if (isAdded() && !isRemoving()) {
            if (file.isDirectory()) {
                if (currentFileInfo != null) {
                    saveScrollPosition();
                }
                navigateTo(file, 0, 0);
            } else {
                if (shouldOpenParent()) {
                    String parentPath = file.getParentPath();
                    if (!PathUtils.isNormalized(parentPath)) {
                        ReportBuilder report = Reporter.create();
                        report.setOnce();
                        report.critical("INVALID PARENT PATH");
                        report.setData("loc:" + getFileLocation() + ",path:" + parentPath);
                        report.send();
                        // Only a trailing slash is repaired; a parent path that is invalid in
                        // another way is reported and used as it is.
                        if (parentPath != null && parentPath.endsWith("/")) {
                            parentPath = PathUtils.normalizePath(parentPath);
                        }
                    }
                    // Example: a search result /a/b/c.txt opened while /x is shown loads /a/b
                    // before opening. When /a/b is already the path but not loaded, it is loaded
                    // again only if no scan is running.
                    if (!PathUtils.isSameFilePath(currentPath, parentPath)) {
                        saveScrollPosition();
                        loadPath(parentPath, 0, 0);
                    } else if (!isLoaded) {
                        PriorityAsyncTask task = scanTask;
                        if (task == null || task.getStatus() != PriorityAsyncTask.Status2.RUNNING) {
                            loadPath(parentPath, 0, 0);
                        }
                    }
                }
                openFile(file);
            }
        }
    }

    /**
     * The MIME type falls back to application/octet-stream. Remote audio and video get null so
     * openFile can stream them; other remote files use the URI of their toFile() path.
     */
    private Intent createDefaultIntent(FileItem file) {
        String mimeType = FileUtils.resolveMime(file, "application/octet-stream");
        Uri uri;
        if (FileUtils.isLocalFile(file)) {
            uri = IntentResolverFragment.getUriForFileInfo(file);
        } else {
            if (FileTypes.isAudioOrVideo(file)) {
                return null;
            }
            uri = FileIntents.fromFile(file.toFile());
        }
        return IntentResolverFragment.resolveIntent(getAppContext(), ActionRecord.ActionType.GENERAL, uri, mimeType,
                true);
    }

    /**
     * Opens a file whose content is reachable as a local File. With no forced type the order is:
     * image viewer, external video player when no internal player fits, music player, text editor,
     * extract dialog for archives, then the intent resolver. A type forced outside the chooser
     * opens in the app's own viewer, player or editor for that type.
     */
    private void openLocalFile(FileItem file, OpenAsType type, boolean chooser) {
        if (isAdded() && !isRemoving() && !isHidden()) {
            FileEntry local;
            // A non-local file is resolved through its toFile() copy, and that copy's
            // last-modified time is recorded so later edits by the other app can be detected.
            if (FileUtils.isLocalFile(file)) {
                local = (FileEntry) file;
            } else {
                File temp = file.toFile();
                setOpenFile(file, temp.lastModified());
                FileSession session = FileSessionFactory.forFile(temp);
                try {
                    local = (FileEntry) session.getItem(temp.getAbsolutePath());
                } catch (FileException error) {
                    // When the copy cannot be resolved as an item, a toast is shown and nothing
                    // opens.
                    Toast.makeText(getActivity(), R.string.gu, Toast.LENGTH_LONG).show();
                    error.printStackTrace();
                    return;
                }
            }
            Intent intent = null;
            boolean imageViewer = AppPrefs.isInternalImageViewer(getAppContext());
            int requestCode = 0;
            // A forced IMAGE, VIDEO, AUDIO or TEXT type picks the matching internal handler only
            // when no chooser was requested; with a chooser the forced type falls through to the
            // resolver.
            if (imageViewer && (FileTypes.isSupportedMedia(local, true) && type == null
                    || type == OpenAsType.IMAGE && !chooser)) {
                intent = createViewerIntentForList(file);
            } else if (AppPrefs.isInternalVideoPlayer(getAppContext()) && (FileTypes.isSupportedVideoFile(local) && type == null
                    && !IntentResolverFragment.canOpenFile(getAppContext(), local, false) || type == OpenAsType.VIDEO && !chooser)) {
                intent = createExternalIntent(file);
            } else if (AppPrefs.isInternalMusicPlayer(getAppContext())
                    && (FileTypes.isAudioFile(local) && type == null || type == OpenAsType.AUDIO && !chooser)) {
                openMusic(local);
            } else if (AppPrefs.isInternalTextEditor(getAppContext())
                    && (FileTypes.isPlainText(local) && type == null || type == OpenAsType.TEXT && !chooser)) {
                intent = IntentLauncher.createTextEditorIntentForItem(getAppContext(), local);
                chooser = false;
                requestCode = 1002;
            } else {
                if (!FileTypes.isArchive(file) || type != null) {
                    String mimeType = local.getMimeType();
                    String title = type != null ? type.getMimeType() : mimeType;
                    // For document files on network locations an observer service is started with
                    // the location, location key and local path, the same extras that
                    // fileCheckReceiver compares.
                    if (StorageLocation.isNetwork(file.getLocation()) && FileTypes.isDocumentFile(file)) {
                        Intent observer = new Intent(getContext(), FileObserverESFileService.class);
                        observer.putExtra("location", file.getLocation());
                        observer.putExtra("location_key", file.getLocationKey());
                        observer.putExtra("filepath", local.getPath());
                        getContext().startService(observer);
                    }
                    openWithIntent(local, file, mimeType, title, chooser, true);
                    return;
                }
                showExtractDialog(Collections.singletonList(file));
            }
            if (intent != null) {
                launchIntent(intent, requestCode, chooser, file.getExtension());
            }
            return;
        }
    }

    /**
     * Returns true after asking the activity to open the access flow (type 3) for the volume;
     * callers must stop their operation in that case.
     */
    private boolean requestAccessIfNeeded(StorageVolume2 folder) {
        if (DocumentFileSystem.needsSdcardAccess(getActivity(), folder)) {
            runOperation(3, folder, false);
            return true;
        }
        return false;
    }

    /**
     * Open-with for a local file: tracks it with its last-modified time, then uses the resolver
     * with a chooser when some app can view its MIME type, otherwise the open-as dialog.
     */
    private void openLocalFileWith(FileItem file) {
        if (isAdded() && !isRemoving()) {
            String mimeType = file.getMimeType();
            File local = file.toFile();
            setOpenFile(file, local.lastModified());
            if (IntentLauncher.canBeViewed(getAppContext(), file, mimeType)) {
                openFileWithIntent(local, mimeType, mimeType, true, true);
            } else {
                showOpenAsDialog(file, true);
            }
        }
    }

    /**
     * The dialog's answer reaches openAs, which reads openAsFile.
     */
    private void showOpenAsDialog(FileItem file, boolean showChooser) {
        openAsFile = file;
        FileTypeChooserFragment dialog = new FileTypeChooserFragment();
        Bundle args = new Bundle();
        args.putBoolean("SHOW_CHOOSER", showChooser);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, "open_as", true);
    }

    /**
     * Locations that are not searchable use the fixed size 2; others read the saved icon size for
     * this path and analysis state.
     */
    private int getSavedItemSize() {
        if (!getFileLocation().isSearchable()) {
            return 2;
        }
        return ViewPrefs.getIconSize(getAppContext(), getFileLocation(), getLocationType(), currentPath,
                isAnalysisMode);
    }

    /**
     * With no chooser, the internal video player on, a video MIME type and no other app found by
     * canOpenFile, the external video intent is used. Otherwise the item gets a server URI and,
     * when an app can view it, the server is started and the resolver runs.
     */
    private void openMediaServer(FileItem item, boolean chooser) {
        if (isAdded() && !isRemoving()) {
            if (!chooser && AppPrefs.isInternalVideoPlayer(getAppContext()) && FileTypes.isVideoMime(item.getMimeType())
                    && !IntentResolverFragment.canOpenFile(getAppContext(), item, true)) {
                Intent intent = createExternalIntent(item);
                if (intent != null) {
                    launchIntent(intent, 0, false, item.getExtension());
                }
            } else {
                Uri uri = HttpESFileServerService.buildUri(ServiceLocator.getInstance(getContext()).getPort(), item);
                Intent intent = FileIntents.createViewIntent(uri, item.getMimeType(), false);
                if (AndroidUtils.canResolveIntent(getAppContext(), intent)) {
                    HttpESFileServerService.start(getAppContext(), getFileLocation(), getLocationType(), false, true,
                            true, intent);
                    resolveIntent(uri, item.getMimeType(), item.getMimeType(), chooser, false);
                } else {
                    openWithFallback(item, chooser, null);
                }
            }
        }
    }

    /**
     * Only a single non-folder FileEntry is handled; its parent folder is opened through a
     * location bookmark URI built from the entry's base location.
     */
    private void openParentFolder(List<FileItem> sel) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "open_parent");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        if (sel.size() <= 0) {
            return;
        }
        FileItem entry = sel.get(0);
        if (entry.isDirectory()) {
            return;
        }
        if (!(entry instanceof FileEntry)) {
            AssertUtils.failUnreachable();
            return;
        }
        FileEntry local = (FileEntry) entry;
        openBookmarkUri(Uri.parse(FileUtils.buildLocationUri(local.getBaseLocation(), local.getParentPath())));
    }

    /**
     * The snackbar's action unhides the same file again through setHidden.
     */
    private void showHiddenSnackbar(FileItem file) {
        if (getContext() == null) {
            return;
        }
        String message = getString(R.string.om, file.getName());
        AndroidUtils.makeActionSnackbar(getView().findViewById(R.id.snackbar_container), message, 0, R.string.nw,
                new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                FileListFragment.this.setHidden(file, false);
            }
        }).show();
    }

    /**
     * History holds the parent when it was visited on the way down, so its scroll position comes
     * back; otherwise the parent is opened by path through setSearchQuery.
     */
    private void navigateUp() {
        String parent;
        if (isTwoDepth) {
            parent = "/";
        } else {
            parent = PathUtils.getParentPath(currentPath);
        }
        // The current position is pushed only when the parent is found in history, so going up by
        // path leaves the history unchanged.
        HistoryManager.HistoryEntry entry = bookmarkManager.findEntryForPath(parent);
        if (entry != null) {
            saveScrollPosition();
            navigateTo(entry.getFile(), entry.getPosition(), entry.getOffset());
        } else {
            setSearchQuery(parent);
        }
    }

    /**
     * INVISIBLE keeps both layouts measured, so they can be swapped without a relayout of the
     * other.
     */
    private void showMessage(boolean show) {
        if (show) {
            currentSwipeLayout.setVisibility(View.INVISIBLE);
            messageSwipeLayout.setVisibility(View.VISIBLE);
        } else {
            currentSwipeLayout.setVisibility(View.VISIBLE);
            messageSwipeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An empty or null query is ignored. Any selection mode is finished before the activity opens
     * the search view with the root, location, key and scroll position in the arguments.
     */
    private void startSearch(String dir, String query, int position, int offset) {
        if (getActivity() == null) {
            return;
        }
        if (query != null && !query.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("query", query);
            args.putString("ROOT", dir);
            args.putSerializable("LOCATION", getFileLocation());
            args.putInt("LOCATION_KEY", getLocationType());
            args.putInt("INDEX", position);
            args.putInt("TOP", offset);
            finishActionMode();
            ((MainESFileActivity) getActivity()).openSearch(getFolderInfo(), args);
        }
    }

    /**
     * View codes 0, 1 and 10 use the list and 2, 12 and 16 use the grid, each also set as the
     * adapter's view mode. APP_CACHES always uses the list with mode 20. Any other code keeps the
     * current view and adapter but is still stored in viewType.
     */
    private void applyViewType(int viewType) {
        listSwipeLayout.setVisibility(View.GONE);
        gridSwipeLayout.setVisibility(View.GONE);
        if (getFileLocation() == StorageLocation.APP_CACHES) {
            currentAbsListView = listView;
            currentSwipeLayout = listSwipeLayout;
            (currentAdapter = listAdapter).setViewMode(20);
        } else if (viewType == 0) {
            currentAbsListView = listView;
            currentSwipeLayout = listSwipeLayout;
            (currentAdapter = listAdapter).setViewMode(0);
        } else if (viewType == 1) {
            currentAbsListView = listView;
            currentSwipeLayout = listSwipeLayout;
            (currentAdapter = listAdapter).setViewMode(1);
        } else if (viewType == 10) {
            currentAbsListView = listView;
            currentSwipeLayout = listSwipeLayout;
            (currentAdapter = listAdapter).setViewMode(10);
        } else if (viewType == 2) {
            currentAbsListView = gridView;
            currentSwipeLayout = gridSwipeLayout;
            (currentAdapter = gridAdapter).setViewMode(2);
        } else if (viewType == 12) {
            currentAbsListView = gridView;
            currentSwipeLayout = gridSwipeLayout;
            (currentAdapter = gridAdapter).setViewMode(12);
        } else if (viewType == 16) {
            currentAbsListView = gridView;
            currentSwipeLayout = gridSwipeLayout;
            (currentAdapter = gridAdapter).setViewMode(16);
        }
        // Both swipe layouts were hidden first, so only the chosen one is visible afterwards.
        currentSwipeLayout.setVisibility(View.VISIBLE);
        currentAbsListView.setAdapter(currentAdapter);
        this.viewType = viewType;
        updateColumns();
    }

    /**
     * Only the first selected item is used, and its hidden state is flipped.
     */
    private void toggleHidden(List<FileItem> sel) {
        if (sel.size() < 1) {
            return;
        }
        FileItem file = sel.get(0);
        setHidden(file, !file.isHidden());
    }

    /**
     * In analysis mode the size sorts become recursive sorts: a saved "SizeDown" returns
     * "RecursiveDown" and "SizeUp" returns "RecursiveUp"; other rules pass through unchanged.
     */
    public static String getSortRuleName(Context context, StorageLocation location, int locationKey, String path,
            boolean analysis) {
        String rule = ViewPrefs.getSortType(context, location, locationKey, path, analysis);
        if (analysis) {
            if ("SizeUp".equals(rule)) {
                rule = "RecursiveUp";
            } else if ("SizeDown".equals(rule)) {
                rule = "RecursiveDown";
            }
        }
        return rule;
    }

    /**
     * Does nothing when the fragment has no activity; the opened listener is empty.
     */
    private void openBookmarkUri(Uri uri) {
        Bookmark bookmark = Bookmark.fromUri(getAppContext(), uri);
        MainESFileActivity activity = (MainESFileActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.openBookmark(bookmark, null, null, null, new MainESFileActivity.OnFragmentOpenedListener() {
            @Override
            public void onFragmentOpened(BaseFileFragment fragment) {}
        });
    }

    /**
     * The callback reference is dropped only when it was unregistered from a controller, so
     * registerMediaCallback does not add a second one.
     */
    private void unregisterMediaCallback() {
        if (mediaCallback == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(mediaCallback);
            mediaCallback = null;
        }
    }

    /**
     * Builds server URIs, on the current server port, for every VIDEO-category item in adapter
     * order; the result is empty when the folder has no videos.
     */
    private Uri[] getVideoUris() {
        int port = ServiceLocator.getInstance(getContext()).getPort();
        ArrayList<FileItem> items = currentAdapter.copyItems();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (item.getCategory() == FileCategory2.VIDEO) {
                uris.add(HttpESFileServerService.buildUri(port, item));
            }
        }
        return uris.toArray(new Uri[0]);
    }

    /**
     * Folders are ignored. Local, document-framework and audio or video files each have their own
     * path; any other remote file runs executeCommand first and opens with a chooser once
     * onGranted is called.
     */
    private void openWith(List<FileItem> sel) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "open_with");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        FileItem file = sel.get(0);
        if (file.isDirectory()) {
            return;
        }
        if (FileUtils.isLocalFile(file)) {
            openLocalFileWith(file);
        } else if (DocumentFileSystem.isSafBacked(file)) {
            openDocumentFileWith((FolderItem) file);
        } else if (FileTypes.isAudioOrVideo(file)) {
            openMediaServer(file, true);
        } else {
            ArrayList<FileItem> files = new ArrayList<>();
            files.add(file);
            executeCommand(getOperator(), files, new BaseFileFragment.ContinueCallback() {
                @Override
                public void onGranted() {
                    FileListFragment.this.openLocalFileWith(file);
                }
            });
        }
    }

    /**
     * Checks whether the tracked non-local file was changed after hand-off. It needs a non-zero
     * recorded time and an existing local copy.
     */
    private void checkOpenedFileChanged() {
        FileItem openFileInfo = this.openFileInfo;
        if (openFileInfo == null) {
            return;
        }
        File file = openFileInfo.toFile();
        if (this.openFileModified != 0L && file.exists()) {
            long lastModified = file.lastModified();
            long openFileModified = this.openFileModified;
            long currentTimeMillis = System.currentTimeMillis();
            // When the recorded time lies in the future relative to now, any difference counts as
            // a change; otherwise only a newer time counts. Example: recorded 1000, now 5000, file
            // 2000 counts as changed; recorded 9000, now 5000, file 8000 counts as well.
            boolean changed = openFileModified > currentTimeMillis ? lastModified != this.openFileModified
                    : lastModified > this.openFileModified;
            // scanned is true when a task for this exact timestamp was already started, so the
            // same edit is sent at most once.
            boolean scanned = lastScanModified == lastModified;
            if (changed) {
                if (!scanned) {
                    lastScanModified = lastModified;
                    this.openFileInfo.getName();
                    FileSession session = FileSessionFactory.forFile(file);
                    // A MoveTask goes from the local copy's session to the fragment's session. Its
                    // callback records the copy's new time, clears lastScanModified and refreshes
                    // the list.
                    MoveTask task = MoveTask.create();
                    task.init(session, file, getOperator(), this.openFileInfo, new Command.CommandListener() {
                        @Override
                        public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                                ArrayList<String> failedFiles) {
                            FileListFragment.this.openFileModified = file.lastModified();
                            FileListFragment.this.lastScanModified = -1L;
                            FileListFragment.this.refreshList();
                            FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
                        }

                        @Override
                        public void onLaunched() {}
                    });
                    startCommand(task, true);
                } else {
                    // When the change was already handled, the command service's tasks of kind 5
                    // for this folder are shown instead of starting another.
                    CommandESFileService service = CommandESFileService.getInstance();
                    if (service != null) {
                        for (CommandTask task : service.getTasks(getFolderInfo(), 5)) {
                            service.showTask(getMainActivity(), task);
                        }
                    }
                }
            }
        }
    }

    /**
     * Local items get a content URI and others a server URI on the given port. next is the item's
     * subtitle (findMatchingItem), null when the adapter lists none.
     */
    private PendingUriHolder.UriPair createUriPair(int port, FileItem item) {
        Uri current = FileUtils.isLocalFile(item) ? FileIntents.getItemUri(item)
                : HttpESFileServerService.buildUri(port, item);
        FileItem nextItem = currentAdapter.findMatchingItem(item);
        Uri next = nextItem != null
                ? FileUtils.isLocalFile(nextItem) ? FileIntents.getItemUri(nextItem)
                : HttpESFileServerService.buildUri(port, nextItem) : null;
        return new PendingUriHolder.UriPair(current, next);
    }

    /**
     * Only sets the flag; onPause turns it into refreshOnResume.
     */
    private void requestRefreshOnResume() {
        hasPendingRefresh = true;
    }

    private void setRingtone(List<FileItem> sel) {
        FileItem file = sel.get(0);
    }

    /**
     * Moves the selection to the next entry whose name matches what was typed; returns true when a
     * match was found and selected.
     */
    private boolean jumpToTypedChar(int unicodeChar) {
        char typed = (char) unicodeChar;
        long currentTimeMillis = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        int selectedItemPosition = this.currentAbsListView.getSelectedItemPosition();
        int found = -1;
        // The list's selection counts as a starting point only when type-ahead put it there; any
        // other selection restarts from the top.
        if (selectedItemPosition < 0 || lastTypedPosition != selectedItemPosition) {
            selectedItemPosition = -1;
        }
        // Typing the same single character again cycles through matches
        if (typedPrefix.length() == 1 && typedPrefix.charAt(0) == typed && selectedItemPosition >= 0) {
            // Example: prefix "d", selection on the first "d" match, "d" pressed again: the search
            // starts one row later. On a match the prefix is emptied, then refilled with "d"
            // below, so later presses keep cycling.
            found = currentAdapter.findPositionByName(selectedItemPosition + 1, String.valueOf(typed));
            if (found >= 0) {
                typedPrefix.setLength(0);
            }
        }
        if (found < 0) {
            if (selectedItemPosition < 0) {
                selectedItemPosition = 0;
            }
            // After 3 seconds without typing the prefix is dropped and the search restarts at row
            // 0.
            if (lastTypeTime < currentTimeMillis - 3000L) {
                typedPrefix.setLength(0);
                selectedItemPosition = 0;
            }
            StringBuilder prefix = builder.append(typedPrefix).append(typed);
            found = currentAdapter.findPositionByName(selectedItemPosition, prefix.toString());
            // When prefix plus character matches nothing and 1.5 seconds have passed, the
            // character alone is searched from the top. Example: "do" with no match 2 seconds
            // after "d" searches "o" from row 0.
            if (found < 0 && typedPrefix.length() != 0 && lastTypeTime < currentTimeMillis - 1500L) {
                typedPrefix.setLength(0);
                found = currentAdapter.findPositionByName(0, String.valueOf(typed));
            }
        }
        lastTypeTime = System.currentTimeMillis();
        if (found >= 0) {
            if (SdkVersions.isSdkAtLeast21()) {
                AbsListView view = this.currentAbsListView;
                // The match is placed half a view height from the top, so it appears near the
                // middle. Before API 21 a grid can only use setSelection.
                view.setSelectionFromTop(found, view.getHeight() / 2);
            } else {
                AbsListView view = this.currentAbsListView;
                if (view instanceof ListView) {
                    ((ListView) view).setSelectionFromTop(found, view.getHeight() / 2);
                } else {
                    view.setSelection(found);
                }
            }
            typedPrefix.append(typed);
            lastTypedPosition = found;
            return true;
        }
        return false;
    }

    /**
     * The session's file system must be a DocumentFileSystem here; the cast throws otherwise. On
     * success the list is reloaded, and a newly hidden file gets a snackbar to undo.
     */
    private void setHidden(FileItem file, boolean hide) {
        DocumentFileSystem fileSystem = (DocumentFileSystem) getOperator().getFileSystem();
        new DocumentFileSystem.HideTask(fileSystem, file, hide, new DocumentFileSystem.HideCallback() {
            @Override
            public void onFailed() {
                Toast.makeText(FileListFragment.this.getAppContext(), R.string.go, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinished(boolean hidden) {
                if (FileListFragment.this.isAttached()) {
                    FileListFragment.this.setSearchVisible(false);
                    if (hidden) {
                        FileListFragment.this.showHiddenSnackbar(file);
                    }
                }
            }
        }).execute(new Void[0]);
    }

    /**
     * Returns false when the history is empty, so the caller can handle back itself. An entry with
     * search data first reopens that search, then the folder it was started from.
     */
    private boolean goBackInHistory() {
        HistoryManager bookmarkManager = this.bookmarkManager;
        HistoryManager.HistoryEntry entry;
        if (bookmarkManager != null) {
            entry = bookmarkManager.pop();
        } else {
            entry = null;
        }
        if (entry != null) {
            AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                    .createEvent("navigation", "open_folder_back");
            event.putString("loc", getFileLocation().getCode());
            event.putString("by", "hw_back");
            event.send();
            if (!entry.hasSearchData()) {
                navigateTo(entry.getFile(), entry.getPosition(), entry.getOffset());
            } else {
                startSearch(entry.getSearchName(), entry.getSearchPath(), entry.getSearchPosition(), entry.getSearchOffset());
                navigateTo(entry.getFile(), entry.getPosition(), entry.getOffset());
            }
            return true;
        }
        return false;
    }

    /**
     * Skipped until the folder has loaded, since positions of an unfinished list would be wrong.
     * The offset is the first visible row's top minus the padding, zero or below when that row is
     * partly scrolled off.
     */
    private void saveScrollPosition() {
        if (isLoaded) {
            int firstVisiblePosition = currentAbsListView.getFirstVisiblePosition();
            View first = currentAbsListView.getChildAt(0);
            int offset = first != null ? first.getTop() - currentAbsListView.getPaddingTop() : 0;
            bookmarkManager.push(currentFileInfo, firstVisiblePosition, offset);
        }
    }

    /**
     * Bookmarks only the first selected item; the activity pins it only when saveBookmark reports
     * success.
     */
    private void addBookmark(List<FileItem> sel) {
        String fileType = AnalyticsTracker.FileTypeSummary.summarize(sel);
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "bookmark");
        event.putString("loc", getFileLocation().getCode());
        event.putString("type", fileType);
        event.send();
        FileItem file = sel.get(0);
        Bookmark bookmark = Bookmark.create(file.getName(), getFolderInfo(), file.getPath(), file.getKey(),
                file.isDirectory());
        if (BookmarkStore.saveBookmark(getActivity(), bookmark, false)) {
            getMainActivity().pinBookmark(bookmark);
            Toast.makeText(getActivity(), R.string.o1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs lazily from onAttach and setSearchQuery; an existing path, such as one restored from
     * saved state, is kept.
     */
    private void initPath() {
        if (bookmarkManager == null) {
            bookmarkManager = getHistoryManager();
        }
        if (currentPath == null) {
            currentPath = getFolderInfo().getPath();
            isLoaded = false;
        }
    }

    /**
     * Ignores a null file, a detached fragment and subclasses whose supportsRecent returns false.
     */
    private void saveRecent(FileItem file, long time) {
        if (file != null && getActivity() != null && supportsRecent()) {
            Bookmark bookmark = Bookmark.createRecent(getFolderInfo(), file.getPath(), file.getKey(),
                    file.isDirectory(), time);
            getMainActivity().addRecent(bookmark);
        }
    }

    /**
     * Shows or hides the selection bottom menu and sets directional focus so keys can move between
     * the list and the menus.
     */
    private void updateBottomMenu() {
        refreshBottomBar(true);
        if (isActionModeActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.animateIn();
            // Posted so the action bar and bottom menu are laid out before their ids are read; the
            // check repeats because the mode may have ended meanwhile. Negative ids become -1.
            currentAbsListView.post(new Runnable() {
                @Override
                public void run() {
                    if (FileListFragment.this.isActionModeActive()) {
                        int left = FileListFragment.this.findActionBarViewId();
                        int right = FileListFragment.this.bottomMenu.getFirstItemId();
                        if (left < 0) {
                            left = -1;
                        }
                        if (right < 0) {
                            right = -1;
                        }
                        FileListFragment.this.listView.setNextFocusLeftId(left);
                        FileListFragment.this.gridView.setNextFocusLeftId(left);
                        FileListFragment.this.listView.setNextFocusRightId(right);
                        FileListFragment.this.gridView.setNextFocusRightId(right);
                    }
                }
            });
        } else {
            int right;
            // Outside selection, right focus goes to the activity's bottom bar only when it is
            // visible and has a focusable id.
            if (!isBottomMenuVisible() || (right = getBottomMenuFocusId()) < 0) {
                right = -1;
            }
            listView.setNextFocusLeftId(-1);
            gridView.setNextFocusLeftId(-1);
            listView.setNextFocusRightId(right);
            gridView.setNextFocusRightId(right);
            bottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the external video intent with a playlist of every video in the current list, each
     * paired with its subtitle file. If the list holds no video, the file alone forms the
     * playlist. Non-local files are served through the internal HTTP server, which is started
     * here.
     */
    private Intent createExternalIntent(FileItem file) {
        // Returns null before the view, and so the adapter, exists.
        if (currentAdapter == null) {
            return null;
        }
        boolean local = FileUtils.isLocalFile(file);
        int port = ServiceLocator.getInstance(getContext()).getPort();
        ArrayList<FileItem> items = currentAdapter.copyItems();
        ArrayList<PendingUriHolder.UriPair> pendingFiles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            FileItem item = items.get(i);
            if (FileTypes.isSupportedVideoFile(item)) {
                pendingFiles.add(createUriPair(port, item));
            }
        }
        if (pendingFiles.size() == 0) {
            pendingFiles.add(createUriPair(port, file));
        }
        Uri uri = local ? FileIntents.getItemUri(file) : HttpESFileServerService.buildUri(port, file);
        boolean mediaLibrary = StorageLocation.isImageVideoAudio(getFileLocation());
        Intent intent = IntentLauncher.createVideoPlaylistIntent(getAppContext(), uri, pendingFiles, mediaLibrary);
        if (!local) {
            HttpESFileServerService.start(getAppContext(), getFileLocation(), getLocationType(), false, true, false,
                    intent);
        }
        return intent;
    }

    /**
     * Registers once per start; the callback redraws all rows on metadata or playback changes.
     * Without a media controller nothing is registered and a later call tries again.
     */
    private void registerMediaCallback() {
        if (mediaCallback != null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.registerCallback(mediaCallback = new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    FileListFragment.this.notifyAdapters();
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    FileListFragment.this.notifyAdapters();
                }
            });
        }
    }

    /**
     * Cancels the listing, folder-detail and open tasks; each task releases its session hold in
     * onCancelledCleanup.
     */
    private void cancelAllTasks() {
        cancelScanTasks();
        PriorityAsyncTask task = openTask;
        if (task != null) {
            task.cancel();
        }
    }

    private void cancelScanTasks() {
        PriorityAsyncTask scan = scanTask;
        if (scan != null) {
            scan.cancel();
        }
        PriorityAsyncTask moreScan = moreScanTask;
        if (moreScan != null) {
            moreScan.cancel();
        }
    }

    private boolean hasMultipleChecked() {
        return currentAbsListView.getCheckedItemCount() > 1;
    }

    /**
     * Called with false from onStart, onResume and fileCheckReceiver, and with true when the text
     * editor returns. Tracking ends once currentPath is no longer a parent of the file, or when
     * finished is true.
     */
    private void checkOpenedFile(boolean finished) {
        if (openFileRequested) {
            FileItem openFileInfo = this.openFileInfo;
            if (openFileInfo != null) {
                String path = currentPath;
                if (path != null && !PathUtils.isSubdirectory(path, openFileInfo.getPath())) {
                    openFileRequested = false;
                    clearOpenState();
                    return;
                }
                // Local files are opened in place, so only non-local copies need the change check.
                if (!FileUtils.isLocalFile(this.openFileInfo)) {
                    checkOpenedFileChanged();
                }
            }
            if (finished) {
                openFileRequested = false;
                clearOpenState();
            }
        }
    }

    /**
     * True only when the activity's bottom bar exists and its visibility value is 0.
     */
    private boolean isBottomMenuVisible() {
        BrowserCallback callback = getMainActivity();
        boolean visible = false;
        if (callback == null) {
            return false;
        }
        BottomMenu menu = callback.getBottomBar();
        return menu != null && menu.getVisibility() == 0 ? true : visible;
    }

    /**
     * Drops the cached listing of the current folder, so the next scan asks the session again.
     */
    private void clearCache() {
        if (currentFileInfo != null) {
            FileListCache.getInstance().invalidateCachedList(currentFileInfo);
        }
    }

    /**
     * Only reports a call made while detached; execution continues either way.
     */
    private void checkState() {
        if (!isAttached()) {
            ReportBuilder report = Reporter.create();
            report.error("STATCHK");
            report.withStackTrace();
            report.setData("RESUMED:" + isResumed());
            report.send();
        }
    }

    /**
     * Needs a writable folder. One item gets the single rename dialog, several get the batch
     * dialog; each dialog starts the task itself after its validator accepts.
     */
    private void rename(List<FileItem> sel) {
        if (sel.size() <= 0) {
            return;
        }
        if (!isWritable()) {
            return;
        }
        String fileType = AnalyticsTracker.FileTypeSummary.summarize(sel);
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "rename");
        event.putString("loc", getFileLocation().getCode());
        event.putString("type", fileType);
        event.send();
        RenameTask task = RenameTask.create();
        RenameTask.RenameMode mode;
        if (sel.size() == 1) {
            mode = RenameTask.RenameMode.SINGLE;
        } else {
            mode = RenameTask.RenameMode.BATCH;
        }
        task.init(getOperator(), sel, mode, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                    ArrayList<String> failedFiles) {
                FileListFragment.this.refreshList();
                FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
            }

            @Override
            public void onLaunched() {}
        });
        if (mode == RenameTask.RenameMode.SINGLE) {
            showRenameDialog(task, sel);
        } else {
            showBatchRenameDialog(task, sel);
        }
    }

    /**
     * Same clean-up as setItems but with no new rows; used before a clearing scan.
     */
    private void clearItems() {
        FileListAdapter2 listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.clear();
        }
        FileListAdapter2 gridAdapter = this.gridAdapter;
        if (gridAdapter != null) {
            gridAdapter.clear();
        }
        thumbnailManager.cancelPendingLoads();
        resetTypeAhead();
        notifyAdapters();
    }

    /**
     * Decides whether a file has no handler at all. Files without an extension are unsupported.
     * Internal viewers and archives make a file supported before any MIME check.
     */
    public static boolean isUnsupportedFile(Context context, FileItem file) {
        if (TextUtils.isEmpty(file.getExtension())) {
            return true;
        }
        if (AppPrefs.isInternalImageViewer(context) && FileTypes.isSupportedMedia(file, true)) {
            return false;
        }
        if (AppPrefs.isInternalMusicPlayer(context) && FileTypes.isAudioFile(file)) {
            return false;
        }
        if (AppPrefs.isInternalTextEditor(context) && FileTypes.isPlainText(file)) {
            return false;
        }
        if (AppPrefs.isInternalVideoPlayer(context) && FileTypes.isSupportedVideoFile(file)) {
            return false;
        }
        if (FileTypes.isArchive(file)) {
            return false;
        }
        String mimeType = file.getMimeType();
        boolean guessed;
        // The stored MIME type is used unless it is empty or generic; then a type resolved from
        // the file is used and marked as guessed.
        if (!"application/octet-stream".equals(mimeType) && !TextUtils.isEmpty(mimeType)) {
            guessed = false;
        } else {
            mimeType = FileUtils.resolveMime(file, "application/octet-stream");
            guessed = true;
        }
        // A generic type with no viewer app is unsupported. Otherwise a viewable type is
        // supported, and a stored type that fails gets a second chance with the guessed type when
        // that differs.
        if ("application/octet-stream".equals(mimeType) && !FileUtils.hasViewerApp(context, file)) {
            return true;
        }
        if (IntentLauncher.canBeViewed(context, file, mimeType)) {
            return false;
        }
        if (!guessed) {
            String guessedType = FileUtils.resolveMime(file, "application/octet-stream");
            if (mimeType != null && !mimeType.equals(guessedType)
                    && IntentLauncher.canBeViewed(context, file, guessedType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every new name is checked against the names in the shown list. A clash rejects the whole
     * batch unless it is only a case change of the item's own name.
     */
    private void showBatchRenameDialog(RenameTask task, List<FileItem> sources) {
        RenameDialogFragment dialog = RenameDialogFragment.newInstance(getOperator().getLocation(), sources);
        dialog.setValidator(new RenameDialogFragment.NameValidator() {
            @Override
            public boolean validate(List<String> newNames) {
                if (sources.size() != newNames.size()) {
                    AssertUtils.failUnreachable();
                }
                for (int i = 0; i < sources.size(); i++) {
                    FileItem info = sources.get(i);
                    String newName = newNames.get(i);
                    String currentName = info.getName();
                    String newPath = PathUtils.joinPath(info.getParentPath(), newName);
                    if (FileListFragment.this.currentPath != null
                            && FileListFragment.this.currentAdapter.containsName(newName)
                            && !PathUtils.isSameIgnoreCase(currentName, newName)) {
                        return false;
                    }
                }
                // Accepted names start the task with a progress display and close the dialog by
                // returning true.
                task.setNewNames(newNames);
                FileListFragment.this.startCommand(task, true);
                return true;
            }
        });
        showDialog(dialog, "rename", true);
    }

    /**
     * Long press on a folder of the path bar: a popup to bookmark that folder or, where shortcuts
     * are supported, to pin it to the home screen.
     */
    private void showPathMenu(final String path) {
        if (getActivity() == null || TextUtils.isEmpty(path)) {
            return;
        }
        PopupMenu menu = new PopupMenu(getActivity(), pathBar);
        if (supportsBookmark()) {
            menu.getMenu().add(0, R.id.menu_bookmark, 0, R.string.menu_bookmark);
        }
        if (supportsShortcut()) {
            menu.getMenu().add(0, R.id.menu_shortcut, 1, R.string.menu_shortcut);
        }
        if (!menu.getMenu().hasVisibleItems()) {
            return;
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getActivity() == null) {
                    return false;
                }
                // The root has an empty file name, so the folder's display name is used as the
                // label.
                String name = PathUtils.getFileName(path);
                if (TextUtils.isEmpty(name)) {
                    name = getFolderInfo().getDisplayName(getActivity());
                }
                if (item.getItemId() == R.id.menu_bookmark) {
                    Bookmark bookmark = Bookmark.create(name, getFolderInfo(), path, path, true);
                    if (BookmarkStore.saveBookmark(getActivity(), bookmark, false)) {
                        getMainActivity().pinBookmark(bookmark);
                        Toast.makeText(getActivity(), R.string.o1, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (item.getItemId() == R.id.menu_shortcut) {
                    createFolderShortcut(getFolderInfo(), new HistoryEntry(getFileLocation(), getLocationType(), name, path,
                            null, System.currentTimeMillis()), false);
                    return true;
                }
                return false;
            }
        });
        menu.show();
    }

    /**
     * Resets type-ahead so the next key starts a fresh search from the top.
     */
    private void resetTypeAhead() {
        lastTypedPosition = -1;
        lastTypeTime = 0L;
        typedPrefix.setLength(0);
    }

    /**
     * An unchanged name closes the dialog without running the task. A clash with another name in
     * the list keeps the dialog open, unless only the case differs. The task runs without a
     * progress display.
     */
    private void showRenameDialog(RenameTask task, List<FileItem> sources) {
        FileItem source = sources.get(0);
        RenameFileDialog dialog = RenameFileDialog.newInstance(getOperator().getLocation(), source);
        dialog.setListener(new RenameFileDialog.OnNameConfirmedListener() {
            @Override
            public boolean onNameConfirmed(String newName) {
                Preconditions.checkArgument(!TextUtils.isEmpty(newName));
                String currentName = source.getName();
                String newPath = PathUtils.joinPath(source.getParentPath(), newName);
                if (currentName.equals(newName)) {
                    return true;
                }
                if (FileListFragment.this.currentPath != null
                        && FileListFragment.this.currentAdapter.containsName(newName)
                        && !PathUtils.isSameIgnoreCase(currentName, newName)) {
                    return false;
                }
                task.setNewNames(Collections.singletonList(newName));
                FileListFragment.this.startCommand(task, false);
                return true;
            }
        });
        showDialog(dialog, "rename", true);
    }

    /**
     * Returns early when nothing is tracked, so stopService is sent only once per tracked file.
     * openFileRequested is left as it is.
     */
    private void clearOpenState() {
        if (openFileInfo == null) {
            return;
        }
        openFileInfo = null;
        openFileModified = 0L;
        lastScanModified = -1L;
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), FileObserverESFileService.class);
            getContext().stopService(intent);
        }
    }

    /**
     * Asks for volume access first and stops if needed. The dialog suggests the task's own name,
     * and an empty answer starts nothing.
     */
    private void compress(List<FileItem> sel) {
        if (requestAccessIfNeeded(getFolderInfo())) {
            return;
        }
        String fileType = AnalyticsTracker.FileTypeSummary.summarize(sel);
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "compress");
        event.putString("loc", getFileLocation().getCode());
        event.putString("type", fileType);
        event.send();
        FileSelectionCommand task = FileSelectionCommand.create();
        task.load(getOperator(), sel, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                    ArrayList<String> failedFiles) {
                FileListFragment.this.refreshList();
                FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
            }

            @Override
            public void onLaunched() {}
        });
        CompressNameDialog dialog = CompressNameDialog.newInstance(task.getName());
        dialog.setListener(new CompressNameDialog.NameListener() {
            @Override
            public void onNameEntered(String name) {
                if (!TextUtils.isEmpty(name)) {
                    task.setName(name);
                    FileListFragment.this.startCommand(task, true);
                }
            }
        });
        showDialog(dialog, "compressFileName", true);
    }

    /**
     * Redraws both adapters, whether or not they are on screen, so switching views shows current
     * data.
     */
    private void notifyAdapters() {
        ArrayAdapter listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        ArrayAdapter gridAdapter = this.gridAdapter;
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Connected sessions load straight away; others connect first, and loadAfterConnect runs from
     * the connect result.
     */
    private void connectOrLoad() {
        if (isOperatorReady()) {
            loadAfterConnect();
        } else {
            connect();
        }
    }

    /**
     * Restores the selection through a RestoreTask with progress; the list is refreshed when it
     * finishes.
     */
    private void restore(List<FileItem> sel) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "restore");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        RestoreTask task = RestoreTask.create();
        task.init(getOperator(), sel, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                    ArrayList<String> failedFiles) {
                FileListFragment.this.refreshList();
                FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
            }

            @Override
            public void onLaunched() {}
        });
        startCommand(task, true);
    }

    /**
     * When the folder is loaded, the viewer gets the whole list and the file's index; the last
     * entry with an equal path wins, and 0 is used when none matches. Otherwise it gets a one-item
     * list and the file's own path.
     */
    private Intent createViewerIntentForList(FileItem file) {
        boolean loaded = isLoaded;
        int index = 0;
        List<FileItem> items;
        String path;
        if (loaded) {
            items = currentAdapter.copyItems();
            int position = 0;
            for (; index < items.size(); index++) {
                FileItem item = items.get(index);
                if (file.getPath().equals(item.getPath())) {
                    position = index;
                }
            }
            path = currentPath;
            index = position;
        } else {
            items = new ArrayList<>();
            items.add(file);
            path = file.getPath();
        }
        return IntentLauncher.createImageViewerIntent(getActivity(), getFolderInfo(), path, items, index);
    }

    /**
     * type comes from dispatchMenuAction: 0 for delete, 1 for permanent delete, 2 for recycle.
     * Analysis mode adds "-analysis" to the location code sent to analytics.
     */
    private void delete(List<FileItem> sel, int type) {
        if (!isWritable()) {
            return;
        }
        String fileType = AnalyticsTracker.FileTypeSummary.summarize(sel);
        String loc = isAnalysisMode ? getFileLocation().getCode() + "-analysis" : getFileLocation().getCode();
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", "delete");
        event.putString("loc", loc);
        event.putString("type", fileType);
        event.send();
        runDelete(sel, type);
    }

    /**
     * Sets the grid's columns for the grid view codes; list codes change nothing.
     */
    private void updateColumns() {
        if (getActivity() == null) {
            return;
        }
        int viewType = getViewType();
        int itemSize = getSavedItemSize();
        if (viewType != 2) {
            if (viewType == 12 || viewType == 16) {
                int orientation = getResources().getConfiguration().orientation;
                int screenWidth = AndroidUtils.getScreenWidthDp(getActivity());
                int columns;
                // Example for code 12 at orientation value 1 and 720 dp width: above 600, so 720 /
                // 150 = 4 columns, and item size 4 makes it 3. Code 16 adds one, giving 4. At
                // another orientation and 1000 dp: 1000 / 145 = 6.
                if (orientation == 1) {
                    if (screenWidth <= 480) {
                        columns = 3;
                    } else if (screenWidth <= 600) {
                        columns = 4;
                    } else {
                        columns = screenWidth / 150;
                    }
                } else if (screenWidth <= 640) {
                    columns = 5;
                } else if (screenWidth <= 960) {
                    columns = 6;
                } else {
                    columns = screenWidth / 145;
                }
                if (itemSize == 4) {
                    columns--;
                }
                if (viewType == 12) {
                    gridView.setNumColumns(columns);
                } else if (viewType == 16) {
                    gridView.setNumColumns(columns + 1);
                }
            }
        } else {
            // Code 2 sets a fixed column width, larger for item size 4, and passes -1 as the
            // column count.
            int columnWidth = itemSize == 4 ? getResources().getDimensionPixelSize(R.dimen.grid_column_width_large)
                    : getResources().getDimensionPixelSize(R.dimen.grid_column_width);
            gridView.setColumnWidth(columnWidth);
            gridView.setNumColumns(-1);
        }
    }

    /**
     * Only assigns the fields; clearOpenState is the counterpart that also stops the observer
     * service.
     */
    private void setOpenFile(FileItem file, long lastModified) {
        this.openFileInfo = file;
        this.openFileModified = lastModified;
    }

    /**
     * Runs executeCommand for the one file before opening it. On grant, a given intent is launched
     * with the local copy's last-modified time recorded; without one, openLocalFile picks the
     * handler.
     */
    private void openWithFallback(FileItem file, boolean chooser, Intent intent) {
        ArrayList<FileItem> files = new ArrayList<>();
        files.add(file);
        executeCommand(getOperator(), files, new BaseFileFragment.ContinueCallback() {
            @Override
            public void onGranted() {
                if (intent != null) {
                    FileListFragment fragment = FileListFragment.this;
                    FileItem item = file;
                    fragment.setOpenFile(item, item.toFile().lastModified());
                    FileListFragment.this.launchIntent(intent, 0, false, file.getExtension());
                } else {
                    FileListFragment.this.openLocalFile(file, null, chooser);
                }
            }
        });
    }

    /**
     * The parent location goes to the path bar only when there is no extra info or the extra info
     * is pinned.
     */
    private void updateParentLocation() {
        if (getExtraInfo() == null || getExtraInfo().pinned) {
            pathBar.setParentLocation(parentLocation);
        }
    }

    /**
     * Opens a folder whose item is already known, so the scan skips resolving the path. Tracking
     * of any open file ends here.
     */
    private void navigateTo(FileItem file, int targetPos, int targetOffset) {
        this.currentFileInfo = file;
        currentPath = file.getPath();
        isLoaded = false;
        reloadPath(targetPos, targetOffset);
        refreshBottomBar(false);
        refreshPlayer();
        clearOpenState();
    }

    /**
     * Binds the views and installs the path bar, bottom menu, scroll, key, selection and refresh
     * listeners. The order matters: setupListeners and applyViewType must run before
     * currentAdapter is used.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        gridSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.gridview_swipe_refresh_layout);
        messageSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_swipe_refresh_layout);
        listView = (ListView) view.findViewById(R.id.list);
        gridView = (GridView) view.findViewById(R.id.grid);
        messageView = view.findViewById(R.id.message);
        mainMessage = (TextView) view.findViewById(R.id.main_message);
        subMessage = (TextView) view.findViewById(R.id.sub_message);
        pathBar = (PathBar) view.findViewById(R.id.pathbar);
        updateParentLocation();
        pathBar.setLocationUnit(getFolderInfo());
        pathBar.setRootInfo(getRootLabel());
        // Each path bar action finishes any selection mode first, so the selection never refers to
        // a folder no longer shown.
        pathBar.setPathBarListener(new PathBar.Listener() {
            @Override
            public void onExitRequested(String path) {
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                FileListFragment.this.finishSelf(path);
            }

            @Override
            public void onPathClicked(String path) {
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                // A path click is ignored while the location is neither connected nor marked
                // CONNECTED.
                if (!FileListFragment.this.isPathReachable()) {
                    return;
                }
                FileListFragment.this.setSearchQuery(path);
            }

            @Override
            public void onAnalysisClicked() {
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                        .createEvent("menu_folder", "analyze");
                event.putString("loc", FileListFragment.this.getFileLocation().getCode());
                event.putString("by", "pathbar_analysis");
                event.send();
                FileListFragment.this.openAnalysis();
            }

            @Override
            public void onPathLongClicked(String path) {
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                FileListFragment.this.showPathMenu(path);
            }

            @Override
            public void onUpClicked(String path) {
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                FileListFragment.this.navigateUp();
            }
        });
        bottomMenu = new BottomMenu(getMainActivity(), view.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();
        listView.setChoiceMode(3);
        gridView.setChoiceMode(3);
        ArrayList<FileItem> emptyList = new ArrayList<>();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Runnable clearFastScroll = new Runnable() {
                    @Override
                    public void run() {
                        if (FileListFragment.this.listScrollState == 0) {
                            FileListFragment.this.listView.setFastScrollEnabled(false);
                        }
                    }
                };
                // Row binding is paused while the scroll state is 2 and resumes on any other
                // state.
                FileListFragment.this.listAdapter.setPaused(scrollState == 2);
                if (scrollState != 0) {
                    int visibleCount = FileListFragment.this.listView.getChildCount();
                    int totalCount = FileListFragment.this.listAdapter.getCount();
                    // Fast scroll is turned on only for lists at least four screens long. Example:
                    // 200 rows with 12 visible gives 16, so it is on; 30 rows give 2, so it is
                    // not.
                    if (visibleCount > 0 && totalCount / visibleCount >= 4) {
                        FileListFragment.this.listView.setFastScrollEnabled(true);
                    }
                    FileListFragment.this.listView.removeCallbacks(clearFastScroll);
                } else {
                    // Once scrolling stops, fast scroll is turned off a second later if the list
                    // is still at rest then.
                    FileListFragment.this.listView.postDelayed(clearFastScroll, 1000L);
                }
                FileListFragment.this.listScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Runnable clearFastScroll = new Runnable() {
                    @Override
                    public void run() {
                        if (FileListFragment.this.gridScrollState == 0) {
                            FileListFragment.this.gridView.setFastScrollEnabled(false);
                        }
                    }
                };
                FileListFragment.this.gridAdapter.setPaused(scrollState == 2);
                if (scrollState != 0) {
                    int visibleCount = FileListFragment.this.gridView.getChildCount();
                    int totalCount = FileListFragment.this.gridAdapter.getCount();
                    if (visibleCount > 0 && totalCount / visibleCount >= 4) {
                        FileListFragment.this.gridView.setFastScrollEnabled(true);
                    }
                    FileListFragment.this.gridView.removeCallbacks(clearFastScroll);
                } else {
                    FileListFragment.this.gridView.postDelayed(clearFastScroll, 1000L);
                }
                FileListFragment.this.gridScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == 0) {
                    // Space toggles the selected item
                    if (keyCode == 62) {
                        int selectedItemPosition = FileListFragment.this.currentAbsListView.getSelectedItemPosition();
                        if (selectedItemPosition != -1) {
                            FileListFragment.this.currentAbsListView.setItemChecked(selectedItemPosition,
                                    !FileListFragment.this.currentAbsListView.isItemChecked(selectedItemPosition));
                        }
                        return true;
                    }
                    // Shift+Enter opens with another app
                    if ((keyCode == 66 || keyCode == 160) && event.isShiftPressed()) {
                        // Open-with handles one item only, so it is skipped when several rows are
                        // checked; the key is consumed either way.
                        if (!FileListFragment.this.hasMultipleChecked()) {
                            FileListFragment.this.performAction(R.id.menu_open_with, false, true);
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        listView.setOnKeyListener(keyListener);
        gridView.setOnKeyListener(keyListener);
        FileListAdapter2.SelectionListener listener = new FileListAdapter2.SelectionListener() {
            @Override
            public void onSelect(int position) {
                try {
                    // In pick mode with multi-select and no selection mode, tapping a folder's
                    // selection area opens the folder instead of checking it. Everything else
                    // toggles the row's checked state on the list view.
                    if (FileListFragment.this.getMainActivity().getPickerState().isPickMode()
                            && !FileListFragment.this.isActionModeActive()
                            && FileListFragment.this.allowsMultiSelect()) {
                        FileItem item = FileListFragment.this.currentAdapter.getItem(position);
                        if (item.isDirectory()) {
                            FileListFragment.this.activateItem(item);
                            return;
                        }
                    }
                    FileListFragment.this.listView.setItemChecked(position,
                            !FileListFragment.this.listView.isItemChecked(position));
                } catch (IndexOutOfBoundsException e) {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.error("Toggle position problem");
                    report.setThrowable(e);
                    report.send();
                }
            }
        };
        // The adapters survive view recreation, so rows and their state are kept. The grid adapter
        // gets no selection listener and never shows sizes.
        if (listAdapter == null) {
            listAdapter = new FileListAdapter2(getActivity(), emptyList, getOperator(), thumbnailManager, 0, listener,
                    showSizes());
        }
        listView.setAdapter(listAdapter);
        if (gridAdapter == null) {
            gridAdapter = new FileListAdapter2(getActivity(), emptyList, getOperator(), thumbnailManager, 2, null, false);
        }
        gridView.setAdapter(gridAdapter);
        listSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileListFragment.this.setSearchVisible(true);
            }
        });
        gridSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileListFragment.this.setSearchVisible(true);
            }
        });
        messageSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FileListFragment.this.setSearchVisible(true);
            }
        });
        setupListeners();
        // currentAdapter is null until applyViewType runs, so the sort mode can only be set after
        // it.
        applyViewType(getViewType());
        currentAdapter.setSortMode(getSavedItemSize());
        updateColumns();
        setHasOptionsMenu(true);
        // A restored path is reloaded on the next connect, and a saved open file is matched after
        // that scan.
        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString("path");
            isLoaded = false;
            pendingOpenPath = savedInstanceState.getString("file_open_path");
            pendingOpenModified = savedInstanceState.getLong("file_open_last_modified");
        }
    }

    /**
     * Opens a folder by path; currentFileInfo is cleared so the scan resolves the path through the
     * session.
     */
    protected void loadPath(String path, int targetPos, int targetOffset) {
        currentPath = path;
        currentFileInfo = null;
        isLoaded = false;
        reloadPath(targetPos, targetOffset);
        refreshBottomBar(false);
        clearOpenState();
    }

    /**
     * The shared analysis is acquired when the mode turns on and released when it turns off, so
     * repeated calls with the same value leave the count unchanged.
     */
    public void setAnalysisMode(boolean analysisMode) {
        if (isAnalysisMode && !analysisMode) {
            StorageAnalysis.getInstance(getFolderInfo()).release();
        }
        if (!isAnalysisMode && analysisMode) {
            StorageAnalysis.getInstance(getFolderInfo()).acquire();
        }
        isAnalysisMode = analysisMode;
    }

    /**
     * Starts an ArchiveTask with progress after checking access to the target session's volume.
     * descriptor is set for document-framework sources, sourcePath for all others.
     */
    protected void extract(ArchiveTask.ArchiveFormat archiveType, String fileName, ParcelFileDescriptor descriptor,
            String sourcePath, String destPath, FileSession session, List<FileItem> files) {
        if (requestAccessIfNeeded(session.getVolume())) {
            return;
        }
        ArchiveTask task = ArchiveTask.create();
        task.init(archiveType, fileName, descriptor, sourcePath, session, destPath, files, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String name, String source, ArrayList<String> failedFiles) {
                FileListFragment.this.refreshList();
                FileListFragment.this.showResultMessage(result, name, source, failedFiles);
            }

            @Override
            public void onLaunched() {}
        });
        startCommand(task, true);
    }

    /**
     * Works only for quick-list locations. Turning it on saves view type 1 and sort "SizeDown" for
     * analysis, which getSortRuleName turns into "RecursiveDown".
     */
    public void enableAnalysis(Context context, boolean enable) {
        if (!StorageLocation.isQuickList(getFileLocation())) {
            return;
        }
        setAnalysisMode(enable);
        if (enable) {
            ViewPrefs.setViewType(context, getFileLocation(), getLocationType(), null, true, 1);
            ViewPrefs.setSortType(context, getFileLocation(), getLocationType(), null, true, "SizeDown");
        }
    }

    /**
     * Runs when the extract dialog answers; extractSource is consumed so a second answer is
     * reported and dropped.
     */
    public void onExtractOptionSelected(ExtractOptionDialogFragment.ExtractTarget option) {
        FileItem source = extractSource;
        if (source == null) {
            ReportBuilder report = Reporter.create();
            report.error("EXTRACTTO!!!:NULL");
            report.setData("type:" + option.name());
            report.send();
            return;
        }
        ParcelFileDescriptor descriptor = null;
        extractSource = null;
        ArchiveTask.ArchiveFormat archiveType = ArchiveTask.detectFormat(source.getName());
        String sourcePath;
        // Document-framework archives are read through a file descriptor and have no source path;
        // a missing descriptor ends with a toast.
        if (DocumentFileSystem.isSafBacked(source)) {
            try {
                descriptor = ((FolderItem) source).getDescriptor();
                if (descriptor == null) {
                    Toast.makeText(getContext(), R.string.go, Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (FileException e) {
                Toast.makeText(getContext(), R.string.go, Toast.LENGTH_LONG).show();
                return;
            }
            sourcePath = null;
        } else if (FileUtils.isLocalFile(source)) {
            sourcePath = source.getPath();
        } else {
            // Other non-local archives need their toFile() copy to exist; its absolute path
            // becomes the source.
            if (!source.toFile().exists()) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.critical("INVALID EXTRACT SOURCE FILE INFO");
                report.setData("loc:" + getFileLocation().getCode() + ",info:" + source.getLocation().getCode());
                report.send();
                if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.go, Toast.LENGTH_LONG).show();
                }
                AssertUtils.failUnreachable();
                return;
            }
            sourcePath = source.toFile().getAbsolutePath();
        }
        switch (option) {
            case HERE:
                {
                    String destPath = source.getParentPath();
                    extract(archiveType, source.getName(), descriptor, sourcePath, destPath, getOperator(), null);
                    break;
                }
            case AUTO:
                {
                    // AUTO extracts into a folder named after the archive with its extension
                    // removed by PathUtils.stripExtension, next to the archive.
                    String destPath = PathUtils.stripExtension(source.getPath());
                    extract(archiveType, source.getName(), descriptor, sourcePath, destPath, getOperator(), null);
                    break;
                }
            case CHOOSE:
                chooseExtractDirectory(getFolderInfo(), archiveType, source.getName(), descriptor, sourcePath, null);
                break;
            default:
                break;
        }
    }

    /**
     * Adds copy, cut, rename and delete, then a "more" entry, and builds the popup used by a long
     * press on delete.
     */
    protected void setupBottomMenu() {
        this.bottomMenuClickListener = new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Clicks are ignored while the menu's visibility value is not 0, for example
                // during its hide animation.
                if (FileListFragment.this.bottomMenu.getVisibility() != 0) {
                    return;
                }
                FileListFragment.this.performAction(v.getId(), false, false);
            }
        };
        this.bottomMenu.addItem(R.id.bottom_menu_copy, R.string.mk, R.drawable.eg, this.bottomMenuClickListener);
        this.bottomMenu.addItem(R.id.bottom_menu_cut, R.string.n3, R.drawable.eh, this.bottomMenuClickListener);
        this.bottomMenu.addItem(R.id.bottom_menu_rename, R.string.nh, R.drawable.g0, this.bottomMenuClickListener);
        View delete = this.bottomMenu.addItem(R.id.bottom_menu_delete, R.string.mm, R.drawable.ek,
                this.bottomMenuClickListener);
        this.bottomMenu.addMoreItem();
        delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // On root storage a long press on delete opens the popup inflated below; elsewhere
                // the bottom menu's own long-click handling runs.
                if (StorageLocation.isRootStorage(FileListFragment.this.getFileLocation())) {
                    FileListFragment.this.showMenuPopup();
                    return true;
                }
                return FileListFragment.this.bottomMenu.getLongClickListener().onLongClick(v);
            }
        });
        this.bottomMenu.setMenuListener(new BottomMenu.BottomMenuListener() {
            @Override
            public boolean onItemSelected(int entryId) {
                FileListFragment.this.performAction(entryId, false, false);
                return false;
            }
        });
        // The popup is anchored to the delete item and uses a themed context.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getContext(), R.style.f2);
        (this.popupMenu = new PopupMenu(themedContext, delete)).inflate(R.menu.s);
        this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FileListFragment.this.popupMenu.dismiss();
                return FileListFragment.this.performAction(item.getItemId(), false, false);
            }
        });
        this.popupMenu.getMenu();
    }

    /**
     * Names already in the list are rejected only while a path is shown. An accepted name starts
     * the builder without a progress display.
     */
    protected void showCreateDialog(CreateFileBuilder builder, boolean folder) {
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                .createEvent("menu_folder", folder ? "new_folder" : "new_file");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        showDialog(CreateItemDialog.newInstance(folder, new CreateItemDialog.NameValidator() {
            @Override
            public boolean validate(String name) {
                Preconditions.checkArgument(!TextUtils.isEmpty(name));
                if (FileListFragment.this.currentPath != null) {
                    String newPath = PathUtils.joinPath(builder.getParentPath(), name);
                    if (FileListFragment.this.currentAdapter.containsName(name)) {
                        return false;
                    }
                }
                builder.setName(name);
                FileListFragment.this.startCommand(builder, false);
                return true;
            }
        }), "createFileName", true);
    }

    @Override
    public void onSelectionSettingsChanged() {
        super.onSelectionSettingsChanged();
        // Listeners are rebound only after onViewCreated has created the views.
        if (listView != null && gridView != null) {
            setupListeners();
        }
    }

    public void showMenuPopup() {
        try {
            // Showing can fail with BadTokenException when the window is gone; that is reported
            // and nothing is shown.
            popupMenu.show();
        } catch (WindowManager.BadTokenException e) {
            ReportBuilder report = Reporter.create();
            report.error("BADTOKEN 2");
            report.setData("activestate:" + isAttached());
            report.send();
        }
    }

    /**
     * Back handling, in order: end the selection mode, collapse an open search field, then go back
     * in folder history. Returns true when one of them consumed the press.
     */
    @Override
    public boolean canSelect() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        EditText searchEdit = this.searchEdit;
        if (searchEdit != null && searchEdit.isShown()) {
            searchMenuItem.collapseActionView();
            return true;
        }
        return goBackInHistory();
    }

    @Override
    public void onSelectClicked() {
        if (getActivity() == null) {
            return;
        }
        // Uses the operator field directly, so no retain-count check is made on this path.
        finishWithResult(operator, getSelectedItems(false));
    }

    protected BottomMenu getBottomMenu() {
        return bottomMenu;
    }

    /**
     * Also stores the resolved rule name in sortRule for onSearchStart.
     */
    protected SortOrder getSortRule(Context context, String path) {
        return SortOrder.fromName(sortRule = getSortRuleName(getAppContext(), getFileLocation(), getLocationType(),
                path, isAnalysisMode));
    }

    protected AbsListView getCurrentAbsListView() {
        return currentAbsListView;
    }

    /**
     * A sub resource of 0 leaves the previous sub message in place.
     */
    protected void setMessage(int mainRes, int subRes) {
        showMessage(true);
        mainMessage.setText(mainRes);
        if (subRes != 0) {
            subMessage.setText(subRes);
        }
    }

    /**
     * Called when the session's connect finishes. Failure also stops the refresh indicator. The
     * hook runs before the operator is released once.
     */
    @Override
    public void onComplete(boolean connected, Object extra) {
        if (connected) {
            setConnectionState(ConnectionState.CONNECTED);
        } else {
            setRefreshing(false);
            setConnectionState(ConnectionState.NOT_CONNECTED);
        }
        onConnectionChanged(connected, extra);
        getOperator().release();
    }

    protected FileItem getCurrentFile() {
        return currentFileInfo;
    }

    public boolean isAnalysisEnabled() {
        return isAnalysisMode;
    }

    /**
     * The stub is inflated on first use and the inflated view is reused afterwards; nothing
     * happens when neither exists.
     */
    protected void showFullProgress(boolean show) {
        if (this.fullProgressView == null) {
            ViewStub stub = (ViewStub) getView().findViewById(R.id.full_progress);
            if (stub != null) {
                this.fullProgressView = stub.inflate();
            }
        }
        View progress = this.fullProgressView;
        if (progress != null) {
            if (show) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getLocationTag() {
        // The location code and the decimal location key joined without a separator.
        return getFileLocation().getCode() + getLocationType();
    }

    /**
     * Returns the operator even when released; a retain count of zero or below is reported and
     * logged with a stack trace, once per fragment.
     */
    public FileSession getOperator() {
        int retainCount = operator.getRetainCount();
        if (retainCount <= 0 && reportRetainError) {
            reportRetainError = false;
            ReportBuilder report = Reporter.create();
            report.error("FGFO");
            report.withStackTrace();
            report.setData(isRemoving() + ":" + isAdded() + ":" + getFileLocation().getCode() + ":" + operator.describe());
            report.send();
            Logger log = FileListFragment.LOG;
            log.severe("Invalid operator retain count: " + retainCount + " location:" + getFileLocation().getCode());
            log.severe("------stack trace------");
            new RuntimeException().printStackTrace();
            log.severe("-----------------------");
        }
        return operator;
    }

    protected boolean showHiddenFiles(String path) {
        return ViewPrefs.isShowHidden(getAppContext(), getFileLocation(), getLocationType(), path, isAnalysisMode);
    }

    public HistoryManager getHistoryManager() {
        return HistoryManager.getInstance(getFolderInfo());
    }

    /**
     * Plays from the shown folder with the whole list as playlist. Without a path or adapter, a
     * failed open is logged and false returned.
     */
    protected boolean openMusic(FileItem file) {
        if (currentPath != null && currentAdapter != null) {
            getFileLocation();
            StorageLocation audioLocation = StorageLocation.AUDIO;
            ArrayList<FileItem> list = currentAdapter.copyItems();
            boolean playing = playMusic(file, FileUtils.buildLocationUri(getFolderInfo(), currentPath), list, 0);
            AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("command", "file_open");
            event.putString("loc", getFileLocation().getCode());
            event.putString("ext", file.getExtension());
            event.putString("result", "success");
            event.send();
            AnalyticsTracker.EventBuilder playerEvent = AnalyticsTracker.getInstance()
                    .createEvent("music_player", "open_player");
            playerEvent.putString("loc", getFileLocation().getCode());
            playerEvent.putString("ext", file.getExtension());
            playerEvent.send();
            AnalyticsTracker.RawEventBuilder rawEvent = AnalyticsTracker.getInstance()
                    .createRawEvent("music_player_open");
            rawEvent.putString("loc", getFileLocation().getCode());
            rawEvent.putString("ext", file.getExtension());
            rawEvent.send();
            return playing;
        }
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("command", "file_open");
        event.putString("loc", file.getLocation().getCode());
        event.putString("ext", file.getExtension());
        event.putString("result", "failure");
        event.send();
        return false;
    }

    /**
     * Reached from the resolver and from the app's own open-as activity. A custom_internal value
     * of 1 opens the type chooser for the tracked file; any other value is unexpected.
     */
    @Override
    public void onResolved(int requestCode, Intent data) {
        if (data != null) {
            if (data.hasExtra("custom_internal")) {
                if (data.getIntExtra("custom_internal", 0) == 1) {
                    boolean showChooser = data.getBooleanExtra("show_chooser", false);
                    showOpenAsDialog(openFileInfo, showChooser);
                } else {
                    AssertUtils.failUnreachable();
                }
            } else {
                // For local HTTP video view intents on network locations, every video URI in the
                // folder is attached as a playlist. The binder check below drops it at 512 KiB or
                // more.
                if (FileIntents.isLocalHttpIntent(data)) {
                    String extension = PathUtils.getExtensionLowerCase(data.getData().getPath());
                    if (StorageLocation.isNetwork(getFileLocation()) && FileIntents.isViewIntent(data)
                            && data.getData() != null && data.getData().getPath() != null
                            && FileTypes.getCategory(extension) == FileCategory2.VIDEO) {
                        data.putExtra("video_list", getVideoUris());
                        // Drop the playlist if the intent would exceed the binder limit
                        if (AndroidUtils.getParcelSize(data) >= 524288) {
                            data.removeExtra("video_list");
                        }
                    }
                }
                launchIntent(data, requestCode, false, null);
            }
        }
    }

    /**
     * Returns false when detached; otherwise the activity's result, with shuffle off.
     */
    public boolean playMusic(FileItem file, String base, List<FileItem> files, int playDelay) {
        if (getActivity() == null) {
            return false;
        }
        return ((BrowserCallback) getActivity()).playMusic(file, base, files, false, playDelay);
    }

    @Override
    public void finishActionMode() {
        super.finishActionMode();
        // After the base class ends the mode, a bottom menu whose visibility value is not 8 is
        // reported once and forced gone.
        if (bottomMenu.getVisibility() != 8) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.debug("BOTTOM MENU VISIBILITY NOT GONE!!!!");
            report.send();
            bottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Inside archive locations the grid code is remapped. At the archive root 2 becomes 12 and
     * every other code becomes 10; deeper, 2 becomes 16. Example: grid chosen inside a subfolder
     * gives 16.
     */
    protected int getViewType() {
        int viewType = getSavedViewType();
        if (!getFileLocation().isSearchable()) {
            return viewType;
        }
        if (StorageLocation.isArchiveType(getFileLocation())) {
            FileItem current = this.currentFileInfo;
            String path = current == null ? currentPath : current.getPath();
            if (PathUtils.isRootPath(getFolderInfo(), path)) {
                if (viewType == 2) {
                    return 12;
                }
                return 10;
            }
            if (viewType == 2) {
                viewType = 16;
            }
        }
        return viewType;
    }

    /**
     * Sizes show when the user setting allows them or analysis mode is on.
     */
    protected boolean showSizes() {
        return UserSettings.isEnabled() || isAnalysisMode;
    }

    protected AdapterView.OnItemClickListener getListClickListener() {
        return listClickListener;
    }

    @Override
    public void refreshContent() {
        AbsListView view = this.currentAbsListView;
        if (view != null) {
            // Hands focus back to the list or grid, when one exists.
            view.requestFocus();
        }
    }

    protected void setMenuFlags(Menu menu) {
        menu.findItem(R.id.menu_search).setShowAsActionFlags(8);
        menu.findItem(R.id.menu_view_settings).setShowAsActionFlags(1);
    }

    /**
     * Locations that are not searchable use a fixed kind; others read the saved view type for this
     * path and analysis state.
     */
    protected int getSavedViewType() {
        if (!getFileLocation().isSearchable()) {
            return ViewPrefs.getFolderKind(getFileLocation());
        }
        if (currentPath == null && getFolderInfo().getPath() != null) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.critical("current path == null in getSavedListViewType");
            report.setData("location:" + getFileLocation());
            report.send();
        }
        return ViewPrefs.getViewType(getAppContext(), getFileLocation(), getLocationType(), currentPath,
                isAnalysisMode);
    }

    @Override
    public void onRetain() {
        // Adds one hold on the session; pairs with a later release.
        getOperator().acquire();
    }

    protected AdapterView.OnItemClickListener getGridClickListener() {
        return gridClickListener;
    }

    /**
     * A null path is reported but the settings sheet still opens.
     */
    public void showViewSettings() {
        if (currentPath == null) {
            ReportBuilder report = Reporter.create();
            report.critical("Open settings with no path");
            report.setData("location:" + getFileLocation());
            report.withStackTrace();
            report.send();
        }
        showDialog(OptionSheetFragment.newInstance(this, currentPath, isAnalysisEnabled()), "settings", true);
    }

    /**
     * Opens the analysis view for this folder's storage through a volume bookmark.
     */
    public void openAnalysis() {
        MainESFileActivity activity = (MainESFileActivity) getActivity();
        Bookmark bookmark = Bookmark.createForVolume(activity, StorageAnalysis.toStorageAnalysisKey(getFolderInfo()));
        activity.openBookmark(getFolderInfo(), true, bookmark, "pathbar_analysis");
    }

    /**
     * At the root, or without a path, the fragment finishes itself. An unconnected session also
     * finishes it, since the parent could not be listed.
     */
    public void onUpPressed(String reason) {
        if (currentPath != null && !PathUtils.isRootPath(getFolderInfo(), currentPath)) {
            if (!isOperatorReady()) {
                finishSelf(reason);
            } else {
                navigateUp();
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                        .createEvent("navigation", "open_folder_back");
                event.putString("loc", getFileLocation().getCode());
                event.putString("by", "toolbar_back");
                event.send();
            }
        } else {
            finishSelf(reason);
        }
    }

    protected AdapterView.OnItemClickListener getSingleClickListener() {
        return singleClickListener;
    }

    /**
     * 1002 is the request code of text editor launches; its return ends open-file tracking. 1003
     * is the app's own "open as" row, whose answer goes to onResolved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            checkOpenedFile(true);
        } else if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            onResolved(requestCode, data);
        }
    }

    /**
     * Acquires the session for this fragment's location, registers it with the service locator
     * when it needs a server, prepares the path and thumbnail loader, and listens for file-check
     * broadcasts. A second attach is reported and the session acquired again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentLocation = (StorageLocation) getArguments().getSerializable("parent_location");
        if (operator != null) {
            ReportBuilder report = Reporter.create();
            report.error("ATTACHED AGAIN!!!!!");
            report.setData("");
            report.send();
        }
        (operator = FileSessionFactory.getSession(getFolderInfo())).acquire();
        if (operator.needsServer()) {
            ServiceLocator.getInstance(getAppContext()).register(operator);
        }
        initPath();
        if (thumbnailManager == null) {
            thumbnailManager = new ThumbnailLoader(getAppContext(), getOperator());
        }
        LocalBroadcastHelper.getInstance().registerAction("check_file_update", fileCheckReceiver);
    }

    /**
     * With no resolved folder only a toast is shown, and only after loading, depending on the
     * clipboard, plus a report. Folders that need file permission start the access flow. Otherwise
     * the clipboard's content goes here with a progress display.
     */
    @Override
    public void performPaste() {
        if (currentFileInfo == null) {
            if (isLoaded) {
                if (TransferClipboard.getInstance().hasItems()) {
                    Toast.makeText(getAppContext(), R.string.op, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getAppContext(), R.string.o_, Toast.LENGTH_SHORT).show();
                }
            }
            ReportBuilder report = Reporter.create();
            report.debug("Paste to CURRENT PATH INFO == NULL");
            report.setData("loaded:" + isLoaded);
            report.send();
        } else if (DocumentFileSystem.needsFilePermission(getActivity(), currentFileInfo)) {
            pasteTo(3, currentFileInfo);
        } else {
            TransferClipboard.getInstance().setDestination(getOperator(), currentFileInfo, new Command.CommandListener() {
                @Override
                public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                        ArrayList<String> failedFiles) {
                    FileListFragment.this.refreshList();
                    FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
                }

                @Override
                public void onLaunched() {}
            });
            startCommand(TransferClipboard.getInstance(), true);
            getActivity().supportInvalidateOptionsMenu();
            refreshBottomBar(true);
        }
    }

    /**
     * Entry for menu, bottom menu and keyboard actions. Returns false when the action cannot
     * apply; otherwise true or the result of dispatchMenuAction.
     */
    protected boolean performAction(int itemId, boolean fromContextMenu, boolean fromKey) {
        boolean focusedOnly;
        // A keyboard action on a focused list with a selected row works on that row without a
        // selection mode.
        if (fromKey && currentAbsListView.hasFocus() && currentAbsListView.getSelectedItemPosition() != -1) {
            focusedOnly = true;
        } else {
            focusedOnly = false;
        }
        // Without a selection mode or focused row nothing runs. A bottom menu still visible then
        // is reported and reset.
        if (!isActionModeActive() && !focusedOnly) {
            if (bottomMenu.getVisibility() == 0) {
                ReportBuilder report = Reporter.create();
                report.error("HCM: NOTRECHABLE");
                report.send();
                onActionModeFinished();
            }
            return false;
        }
        checkState();
        List<FileItem> sel = getSelectedItems(focusedOnly);
        // An empty selection ends the mode and consumes the action; a toast appears only outside
        // the keyboard case.
        if (sel.isEmpty()) {
            if (focusedOnly) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("NOSEL KEY:");
                report.withStackTrace();
                report.setData("count:" + currentAdapter.getCount() + ",pos:"
                        + currentAbsListView.getSelectedItemPosition());
                report.send();
            } else {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("NOSEL:");
                report.withStackTrace();
                report.setData(isActionModeActive() + ":" + (getActivity() == null));
                report.send();
                Toast.makeText(getAppContext(), R.string.go, Toast.LENGTH_LONG).show();
            }
            finishActionMode();
            return true;
        }
        return dispatchMenuAction(itemId, sel, fromContextMenu);
    }

    /**
     * Success loads the folder. Failure shows a toast with the provider's display name and
     * finishes the fragment. Both outcomes go to analytics.
     */
    void onCloudConnectResult(boolean connected, Object extra) {
        String result;
        if (connected) {
            loadAfterConnect();
            result = "success";
        } else {
            String provider = getFolderInfo().getDisplayName(getAppContext());
            Toast.makeText(getActivity(), getString(R.string.o7, provider), Toast.LENGTH_LONG).show();
            finishSelf("on_connect_result");
            result = "failure";
        }
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("network", "connect_cloud");
        event.putString("loc", getFileLocation().getCode());
        event.putString("result", result);
        event.send();
    }

    /**
     * Maps a menu item id to its action on the selection. Returns false for ids it does not know.
     */
    protected boolean dispatchMenuAction(int itemId, List<FileItem> sel, boolean fromContextMenu) {
        StorageVolume2 restricted;
        // In document locations, a selection inside a restricted folder makes the mutating actions
        // start the access flow instead.
        if (StorageLocation.isDocumentType(getFileLocation())) {
            restricted = DocumentFileSystem.findRestrictedFolder(getAppContext(), sel);
        } else {
            restricted = null;
        }
        switch (itemId) {
            case R.id.bottom_menu_cut:
            case R.id.bottom_menu_delete:
            case R.id.bottom_menu_permanently_delete:
            case R.id.bottom_menu_recycle:
            case R.id.bottom_menu_rename:
            case R.id.bottom_menu_restore:
                if (restricted != null) {
                    runOperation(3, restricted, false);
                    return true;
                }
                break;
            default:
                break;
        }
        switch (itemId) {
            case R.id.bottom_menu_copy:
                copyToClipboard(sel, false);
                finishActionMode();
                return true;
            case R.id.bottom_menu_cut:
                copyToClipboard(sel, true);
                finishActionMode();
                return true;
            case R.id.bottom_menu_delete:
                delete(sel, 0);
                finishActionMode();
                return true;
            case R.id.bottom_menu_permanently_delete:
                delete(sel, 1);
                finishActionMode();
                return true;
            case R.id.bottom_menu_properties:
            case R.id.menu_properties:
                showProperties(getOperator(), sel);
                finishActionMode();
                return true;
            case R.id.bottom_menu_recycle:
                delete(sel, 2);
                finishActionMode();
                return true;
            case R.id.bottom_menu_rename:
                rename(sel);
                finishActionMode();
                return true;
            case R.id.bottom_menu_restore:
                restore(sel);
                finishActionMode();
                return true;
            case R.id.cancel:
                finishActionMode();
                return true;
            case R.id.menu_bookmark:
                addBookmark(sel);
                finishActionMode();
                return true;
            case R.id.menu_compress:
                compress(sel);
                finishActionMode();
                return true;
            case R.id.menu_extract:
                showExtractDialog(sel);
                finishActionMode();
                return true;
            case R.id.menu_hide_unhide:
                toggleHidden(sel);
                finishActionMode();
                return true;
            case R.id.menu_open_as:
                showOpenAsDialog(sel.get(0), true);
                finishActionMode();
                return true;
            case R.id.menu_open_parent:
                openParentFolder(sel);
                finishActionMode();
                return true;
            case R.id.menu_open_with:
                openWith(sel);
                finishActionMode();
                return true;
            case R.id.menu_ringtone:
                setRingtone(sel);
                finishActionMode();
                return true;
            case R.id.menu_select_all:
                {
                    // Select-all acts as a toggle: when every row is already checked, the
                    // selection mode ends, which unchecks them.
                    if (sel.size() == currentAdapter.getCount()) {
                        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                                .createEvent("menu_folder", "deselect");
                        event.putString("loc", getFileLocation().getCode());
                        event.send();
                        finishActionMode();
                        return true;
                    }
                    AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                            .createEvent("menu_folder", "select_all");
                    event.putString("loc", getFileLocation().getCode());
                    event.send();
                    checkedItemTracker.checkAll(currentAbsListView);
                    return true;
                }
            case R.id.menu_select_range:
                // Fills in the range recorded by the tracker; the mode stays open and its menu is
                // rebuilt.
                checkedItemTracker.checkRange(currentAbsListView);
                if (getActionMode() != null) {
                    getActionMode().invalidate();
                }
                return true;
            case R.id.menu_selection_settings:
                {
                    AnalyticsTracker.getInstance().createEvent("menu_folder", "selection_settings").send();
                    showDialog(PlaceholderDialog.newInstance(this), "settings", true);
                    return true;
                }
            case R.id.menu_share:
                shareItems(getOperator(), sel);
                finishActionMode();
                return true;
            case R.id.menu_shortcut:
                createShortcut(sel.get(0));
                finishActionMode();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCancelled() {}

    /**
     * Shows a toast that no app could open the file, unless the fragment is detached.
     */
    @Override
    public void onNotResolved() {
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), R.string.qb, Toast.LENGTH_LONG).show();
    }

    /**
     * Read from the arguments on first use and cached.
     */
    @Override
    public int getLocationType() {
        if (locationKey < 0) {
            locationKey = getArguments().getInt("location_key");
        }
        return locationKey;
    }

    /**
     * Success loads the path the connection reported, as a String extra, unless a pending open or
     * reconnect is in progress, which loadAfterConnect handles. Failure shows a toast unless
     * hidden, then finishes the fragment.
     */
    void onRemoteConnectResult(boolean connected, Object extra, String title) {
        String result;
        if (connected) {
            String connectedPath = null;
            if (extra != null && extra instanceof String) {
                connectedPath = (String) extra;
            }
            if (connectedPath != null && !hasPendingOpen && !isConnecting) {
                loadPath(connectedPath, 0, 0);
            } else {
                loadAfterConnect();
            }
            result = "success";
        } else {
            if (!isHidden()) {
                String message = getString(R.string.o7, title);
                String text = extra instanceof String && AppPrefs.isDebugMode(getAppContext())
                        ? message + " : " + extra : message;
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
            finishSelf("on_connect_result");
            result = "failure";
        }
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("network", "connect_remote");
        event.putString("loc", getFileLocation().getCode());
        event.putString("result", result);
        event.send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            LOG.severe("Fragment onCreate SavedInstance : tag=" + getTag() + ",hidden=" + isHidden());
            // A restored instance that was hidden is removed when keepInstanceOnRemove allows; the
            // commit must allow state loss because state may already be saved.
            if (keepInstanceOnRemove() && isHidden()) {
                try {
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(this);
                    transaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    ReportBuilder report = Reporter.create();
                    report.critical("remove saved instance error");
                    report.setThrowable(e);
                    report.send();
                }
            }
        }
    }

    /**
     * Stores the search for the current folder entry in history, so goBackInHistory can reopen it.
     */
    public void saveSearchHistory(String root, String query, int position, int offset) {
        bookmarkManager.updateSearchEntry(currentPath, currentFileInfo, root, query, position, offset);
    }

    /**
     * Wires the search field: the keyboard opens 100 ms after focus and closes on blur, collapsing
     * clears the text, and submitting opens the search view.
     */
    public void setupSearch(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_search);
        searchMenuItem = item;
        if (item == null) {
            return;
        }
        (searchEdit = (EditText) MenuItemCompat.getActionView(item).findViewById(R.id.edit))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (FileListFragment.this.getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) FileListFragment.this.getActivity()
                            .getSystemService("input_method");
                    if (hasFocus) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imm.showSoftInput(view, 1);
                            }
                        }, 100L);
                    } else {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
                    }
                }
            }
        });
        searchEdit.setFocusable(true);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                FileListFragment.this.searchEdit.clearComposingText();
                FileListFragment.this.searchEdit.setText("");
                FileListFragment.this.searchEdit.clearFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                        .createEvent("menu_folder", "search");
                event.putString("loc", FileListFragment.this.getFileLocation().getCode());
                event.send();
                FileListFragment.this.searchEdit.requestFocus();
                return true;
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only action 0 or an action id with a non-zero low byte is handled; others return
                // false so the field keeps its default behaviour.
                if (actionId != 0 && (actionId & 0xff) == 0) {
                    return false;
                }
                if (FileListFragment.this.getActivity() == null) {
                    return true;
                }
                String query = FileListFragment.this.searchEdit.getText().toString();
                if (query != null && !query.isEmpty()) {
                    FileListFragment.this.cancelAllTasks();
                    FileListFragment fragment = FileListFragment.this;
                    // The search is rooted at getCurrentTitle, which returns currentPath. Running
                    // tasks are cancelled first so no late listing lands behind the search view.
                    fragment.startSearch(fragment.getCurrentTitle(),
                            FileListFragment.this.searchEdit.getText().toString(), 0, 0);
                }
                FileListFragment.this.searchEdit.setText("");
                FileListFragment.this.searchMenuItem.collapseActionView();
                ((InputMethodManager) FileListFragment.this.getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(v.getWindowToken(), 2);
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The view settings entry is removed for locations that are not searchable.
        inflateMenu(inflater, menu, R.menu.v);
        setupSearch(menu);
        setMenuFlags(menu);
        if (!getFileLocation().isSearchable()) {
            menu.removeItem(R.id.menu_view_settings);
        }
    }

    /**
     * Turning on is only valid for quick-list locations and is reported otherwise. Turning off
     * happens only while parentLocation is null. Either change reloads the list.
     */
    public void toggleAnalysis() {
        if (!isAnalysisMode) {
            if (!StorageLocation.isQuickList(getFileLocation())) {
                ReportBuilder report = Reporter.create();
                report.error("INVALID ANALYZE CURRENT PATH!!!!");
                report.setData("location:" + getFileLocation().getCode());
                report.send();
                AssertUtils.reportUnreachable("Invalid Analyze Location : " + getFileLocation().getCode());
                return;
            }
            setAnalysisMode(true);
            setSearchVisible(false);
        } else if (parentLocation == null) {
            setAnalysisMode(false);
            setSearchVisible(false);
        }
    }

    /**
     * A pending path wins, then a refresh of a loaded folder keeping its rows, then a full load.
     * The reconnect flag is cleared at the end.
     */
    void loadAfterConnect() {
        if (hasPendingOpen) {
            startOpenTask(pendingPath);
            hasPendingOpen = false;
        } else if (isLoaded) {
            refreshList();
        } else {
            reloadPath(0, 0);
        }
        refreshBottomBar(false);
        isConnecting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so it is not attached here.
        return inflater.inflate(R.layout.file_list, null);
    }

    @Override
    public String getCurrentTitle() {
        // The title is the current path, which may be null before initPath.
        return currentPath;
    }

    boolean isOperatorReady() {
        return getOperator().isConnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearOpenState();
    }

    boolean isPathReachable() {
        // Reachable when the session reports connected, or when connectionState was set to
        // CONNECTED.
        return isOperatorReady() || connectionState == ConnectionState.CONNECTED;
    }

    /**
     * A loaded folder with rows is rescanned in place, keeping scroll and rows. Otherwise the list
     * is cleared and reloaded at the top.
     */
    public void refreshList() {
        ArrayAdapter adapter = this.currentAdapter;
        if (adapter != null && adapter.getCount() > 0 && isLoaded) {
            rescan(false);
        } else {
            rescan(true);
        }
    }

    /**
     * Clearing scans restore position 0 at offset 0; in-place scans pass -1 so the scroll position
     * is left alone.
     */
    public void rescan(boolean clear) {
        if (clear) {
            startScan(0, 0, true);
        } else {
            startScan(-1, -1, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending thumbnail loads are cancelled because their rows are gone with the view.
        thumbnailManager.cancelPendingLoads();
    }

    /**
     * Clears history, cancels tasks, unregisters the server registration, releases the fragment's
     * session hold and stops file-check broadcasts. Analysis is released too if still on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        bookmarkManager.clear();
        cancelAllTasks();
        FileSession operator = this.operator;
        if (operator != null) {
            int retainCount = operator.getRetainCount();
            LOG.fine(getFileLocation().getCode() + " retain count : " + retainCount);
            if (this.operator.needsServer()) {
                ServiceLocator.getInstance(getAppContext()).unregister(this.operator);
            }
            this.operator.release();
            setConnectionState(ConnectionState.DISCONNECTED);
        }
        if (isAnalysisMode) {
            StorageAnalysis.getInstance(getFolderInfo()).release();
        }
        LocalBroadcastHelper.getInstance().unregister(fileCheckReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible connects again; being hidden ends tracking of an open file.
        if (!hidden) {
            connect();
        } else {
            clearOpenState();
        }
    }

    /**
     * Asks the session whether the current folder item can be written; that item may be null
     * before a scan.
     */
    public boolean isWritable() {
        if (getOperator() == null) {
            AssertUtils.failUnreachable();
            return false;
        }
        return getOperator().canWrite(getCurrentFile());
    }

    /**
     * True only with a resolved, writable folder that the clipboard accepts as a target.
     */
    @Override
    public boolean isTitleVisible() {
        if (getCurrentFile() == null) {
            return false;
        }
        if (!isWritable()) {
            return false;
        }
        if (!TransferClipboard.getInstance().isValidTarget(getCurrentFile())) {
            return false;
        }
        return true;
    }

    /**
     * Forces the next load to treat the folder as unloaded and empties history.
     */
    public void resetLoaded() {
        isLoaded = false;
        HistoryManager bookmarkManager = this.bookmarkManager;
        if (bookmarkManager != null) {
            bookmarkManager.clear();
        }
    }

    /**
     * Starts a clearing scan and tells the activity that the path changed.
     */
    public void reloadPath(int targetPos, int targetOffset) {
        startScan(targetPos, targetOffset, true);
        if (getActivity() != null) {
            getMainActivity().onPathChanged(getFileLocation(), getLocationType(), currentPath, true);
        }
    }

    protected void requestAccess(StorageVolume2 folder, boolean copy) {
        runOperation(0, folder, copy);
    }

    /**
     * Starts a listing of currentPath, unless detached or removing.
     */
    public void startScan(int targetPos, int targetOffset, boolean clear) {
        if (isAdded() && !isRemoving()) {
            try {
                // A scan on an unreachable location is reported and skipped. An exception from the
                // check itself is swallowed and the scan goes ahead.
                if (!isPathReachable()) {
                    SwipeRefreshLayout layout = currentSwipeLayout;
                    String refreshing = layout != null ? layout.isRefreshing() ? "true" : "false" : "null";
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.critical("!! NOT CONNECT SCANTASK!!!!");
                    report.withStackTrace();
                    report.setData(getFileLocation().getCode() + ",refreshing:" + refreshing);
                    report.send();
                    return;
                }
            } catch (Exception e) {}
            cancelScanTasks();
            int listViewType = getViewType();
            // View type and item size can differ per path, so both are applied again before the
            // listing starts.
            if (listViewType != viewType) {
                applyViewType(listViewType);
            }
            int itemSize = getSavedItemSize();
            if (currentAdapter.getSortMode() != itemSize) {
                currentAdapter.setSortMode(itemSize);
                updateColumns();
            }
            pathBar.setPath(currentPath);
            (scanTask = new DirectoryScanTask(targetPos, targetOffset, clear)).execute(new Void[0]);
        }
    }

    /**
     * Asks the activity to open the given operation type for the volume and requests a refresh
     * when this fragment resumes.
     */
    public void runOperation(int type, StorageVolume2 folder, boolean copy) {
        getMainActivity().openLocation(type, folder, false, copy);
        requestRefreshOnResume();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateColumns();
    }

    /**
     * Only supported remote locations with at least one folder need MoreScanTask.
     */
    boolean needsMoreScan(List<FileItem> list) {
        if (StorageLocation.isSupportedRemote(getFileLocation())) {
            for (FileItem file : list) {
                if (file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses a local entry's base location, or the storage volume of any other item, as the target
     * of the operation.
     */
    public void pasteTo(int type, FileItem destInfo) {
        runOperation(type, FileUtils.isLocalFile(destInfo) ? ((FileEntry) destInfo).getBaseLocation()
                : destInfo.getStorageVolume(), false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_analyze:
                {
                    AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                            .createEvent("menu_folder", "analyze_path");
                    event.putString("loc", getFileLocation().getCode());
                    event.send();
                    toggleAnalysis();
                    return true;
                }
            case R.id.menu_new_file:
            case R.id.menu_new_folder:
                // New file and new folder share one path; the id picks which.
                createNew(item.getItemId() == R.id.menu_new_folder);
                return true;
            case R.id.menu_view_settings:
                {
                    AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance()
                            .createEvent("menu_folder", "view_settings");
                    event.putString("loc", getFileLocation().getCode());
                    event.send();
                    showViewSettings();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A connect already in progress is not restarted for the listed remote types; other locations
     * connect again. A connected session only sets the state, and no onComplete follows.
     */
    protected void connect() {
        if (!isOperatorReady()) {
            ConnectionState state = connectionState;
            ConnectionState connecting = ConnectionState.CONNECTING;
            if (state == connecting && (getFileLocation() == StorageLocation.GOOGLEDRIVE
                    || getFileLocation() == StorageLocation.SMB || getFileLocation() == StorageLocation.WEBDAV
                    || getFileLocation() == StorageLocation.FTP || getFileLocation() == StorageLocation.SFTP)) {
                return;
            }
            setConnectionState(connecting);
            setRefreshing(true);
            getOperator().connect(getActivity(), this, this);
        } else {
            setConnectionState(ConnectionState.CONNECTED);
        }
    }

    /**
     * Pick mode uses the picker callbacks and the grid click listener on both views; browsing uses
     * the normal ones. Called again when selection settings change.
     */
    protected void setupListeners() {
        if (getMainActivity().getPickerState().isPickMode()) {
            listView.setMultiChoiceModeListener(pickerChoiceListener);
            gridView.setMultiChoiceModeListener(pickerChoiceListener);
            listView.setOnItemClickListener(getGridClickListener());
            gridView.setOnItemClickListener(getGridClickListener());
        } else {
            listView.setMultiChoiceModeListener(multiChoiceListener);
            gridView.setMultiChoiceModeListener(multiChoiceListener);
            listView.setOnItemClickListener(getListClickListener());
            gridView.setOnItemClickListener(getListClickListener());
        }
    }

    /**
     * Any finished operation refreshes the list, keeping rows when possible.
     */
    protected void onOperationFinished(Command.CommandResult result) {
        refreshList();
    }

    @Override
    public void startCommand(Command command, boolean showProgress) {
        // Every started command also saves the current folder as a recent item.
        super.startCommand(command, showProgress);
        saveRecent(currentFileInfo, System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        // A refresh requested before this pause runs on the next resume.
        if (hasPendingRefresh) {
            refreshOnResume = true;
            hasPendingRefresh = false;
        }
        super.onPause();
    }

    protected void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * Restores the path bar, hides and updates the bottom menu, and turns pull-to-refresh back on
     * while attached.
     */
    @Override
    protected void onActionModeFinished() {
        super.onActionModeFinished();
        if (getActivity() == null) {
            return;
        }
        pathBar.setBackgroundResource(R.drawable.ax);
        pathBar.setNavigationEnabled(true);
        hideBottomMenu();
        updateBottomMenu();
        if (isAdded()) {
            listSwipeLayout.setEnabled(true);
            gridSwipeLayout.setEnabled(true);
            messageSwipeLayout.setEnabled(true);
        }
    }

    /**
     * Needs a writable folder. When the folder needs file permission, the access flow starts
     * instead of the dialog.
     */
    protected void createNew(boolean folder) {
        if (!isWritable()) {
            return;
        }
        if (currentFileInfo != null && DocumentFileSystem.needsFilePermission(getAppContext(), currentFileInfo)) {
            pasteTo(3, currentFileInfo);
            return;
        }
        CreateFileBuilder builder = CreateFileBuilder.create();
        builder.init(getOperator(), currentPath, folder, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                    ArrayList<String> failedFiles) {
                FileListFragment.this.refreshList();
                FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
            }

            @Override
            public void onLaunched() {}
        });
        showCreateDialog(builder, folder);
    }

    /**
     * Registers the media controller callback when the broadcast reports a connection, and removes
     * it otherwise.
     */
    protected void onNetworkChanged(boolean connected) {
        if (connected) {
            registerMediaCallback();
        } else {
            unregisterMediaCallback();
        }
    }

    protected void setMessageClickListener(View.OnClickListener listener) {
        messageView.setOnClickListener(listener);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() == null) {
            return;
        }
        // New is enabled only with a resolved, reachable folder and then disabled again when the
        // folder is not writable.
        setMenuItemEnabled(menu, R.id.menu_new);
        MenuItem item = menu.findItem(R.id.menu_new);
        if (item != null && !isWritable()) {
            item.setEnabled(false);
        }
        setMenuItemEnabled(menu, R.id.menu_search);
        setMenuItemEnabled(menu, R.id.menu_refresh);
        setMenuItemEnabled(menu, R.id.menu_view_settings);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        MenuItem settingsItem = menu.findItem(R.id.menu_view_settings);
        if (settingsItem != null && actionBar != null) {
            // The view settings icon shows the saved view type.
            settingsItem.setIcon(UiHelper.getModeIcon(actionBar.getThemedContext(), getSavedViewType()));
        }
    }

    @Override
    protected void onActionModeStarted() {
        // Colours the path bar and disables its navigation while a selection is open.
        super.onActionModeStarted();
        if (getActivity() == null) {
            return;
        }
        int color = ContextCompat.getColor(getActivity(), R.color.i9);
        pathBar.setBackgroundColor(color);
        pathBar.setNavigationEnabled(false);
    }

    /**
     * Cut, rename and delete follow writability. Share is hidden when any folder is selected, and
     * compress outside standard library locations.
     */
    protected void updateMultiSelectMenu(List<FileItem> sel) {
        if (!isWritable()) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_cut, false);
            bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
            bottomMenu.setItemEnabled(R.id.bottom_menu_delete, false);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_cut, true);
            bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
            bottomMenu.setItemEnabled(R.id.bottom_menu_delete, true);
        }
        bottomMenu.inflateMenu(R.menu.a6);
        if (FileUtils.containsDirectory(sel)) {
            bottomMenu.setItemVisible(R.id.menu_share, false);
        }
        if (!StorageLocation.isStandardLibrary(getFileLocation())) {
            bottomMenu.setItemVisible(R.id.menu_compress, false);
        }
    }

    /**
     * Keyboard shortcuts while the list has focus; a printable character not used by a shortcut
     * goes to type-ahead.
     */
    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
        if (event.getAction() == 0) {
            keys: {
                // Code 31 with Ctrl copies; without Ctrl it falls to type-ahead. Codes 50 and 52
                // with Ctrl paste and cut. Code 132 renames one item. Code 112 deletes,
                // permanently with Shift.
                if (keyCode != 31) {
                    if (keyCode != 42) {
                        if (keyCode == 50) {
                            if (event.isCtrlPressed()) {
                                onPasteClicked();
                                return true;
                            }
                            break keys;
                        }
                        if (keyCode == 52) {
                            if (event.isCtrlPressed()) {
                                performAction(R.id.bottom_menu_cut, false, true);
                                return true;
                            }
                            break keys;
                        }
                        if (keyCode == 132) {
                            if (!hasMultipleChecked()) {
                                performAction(R.id.bottom_menu_rename, false, true);
                            }
                            return true;
                        }
                        if (keyCode != 111) {
                            if (keyCode != 112) {
                                break keys;
                            }
                            if (event.isShiftPressed()) {
                                performAction(R.id.bottom_menu_permanently_delete, false, true);
                            } else {
                                performAction(R.id.bottom_menu_delete, false, true);
                            }
                            return true;
                        }
                        // Code 111 without modifiers ends an open selection mode; otherwise it
                        // reaches the Ctrl+Shift check below, as code 42 does.
                        if (event.hasNoModifiers() && isActionModeActive()) {
                            finishActionMode();
                            return true;
                        }
                    }
                    // Ctrl+Shift creates a new folder; without both modifiers the key falls
                    // through to type-ahead.
                    if (event.isCtrlPressed() && event.isShiftPressed()) {
                        createNew(true);
                        return true;
                    }
                } else if (event.isCtrlPressed()) {
                    performAction(R.id.bottom_menu_copy, false, true);
                    return true;
                }
            }
            int unicodeChar = event.getUnicodeChar();
            // Only printable characters, code 32 and above, start a type-ahead search.
            if (unicodeChar >= 32) {
                return jumpToTypedChar(unicodeChar);
            }
        }
        return false;
    }

    /**
     * Root storage locations pass true for recycling. A success that still lists files shows the
     * recycle bin snackbar instead of the usual result message.
     */
    protected void runDelete(List<FileItem> sel, int type) {
        boolean recycle = StorageLocation.isRootStorage(getFileLocation());
        DeleteRequest.startDeleteAuto(getOperator(), sel, type, recycle, this, true, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String fileName, String sourcePath,
                    ArrayList<String> failedFiles) {
                FileListFragment.this.onOperationFinished(result);
                if (result == Command.CommandResult.SUCCESS && failedFiles != null && failedFiles.size() > 0) {
                    FileListFragment.this.showRecycleBinSnackbar(fileName, failedFiles);
                } else {
                    FileListFragment.this.showResultMessage(result, fileName, sourcePath, failedFiles);
                }
            }

            @Override
            public void onLaunched() {}
        });
    }

    /**
     * Configures the bottom menu for one selected item; null is ignored.
     */
    protected void updateSingleSelectMenu(FileItem file) {
        if (file == null) {
            return;
        }
        if (!isWritable()) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_cut, false);
            bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
            bottomMenu.setItemEnabled(R.id.bottom_menu_delete, false);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_cut, true);
            bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
            bottomMenu.setItemEnabled(R.id.bottom_menu_delete, true);
        }
        bottomMenu.inflateMenu(R.menu.a8);
        if (StorageLocation.isStandardLibrary(getFileLocation())) {
            // Compress shows only in standard library locations for files that are not already
            // compressed; extract shows only there for archives.
            if (FileTypes.isCompressedFile(file)) {
                bottomMenu.setItemVisible(R.id.menu_compress, false);
            } else {
                bottomMenu.setItemVisible(R.id.menu_compress, true);
            }
        } else {
            bottomMenu.setItemVisible(R.id.menu_compress, false);
        }
        if (StorageLocation.isStandardLibrary(getFileLocation())) {
            if (FileTypes.isArchive(file)) {
                bottomMenu.setItemVisible(R.id.menu_extract, true);
            } else {
                bottomMenu.setItemVisible(R.id.menu_extract, false);
            }
        } else {
            bottomMenu.setItemVisible(R.id.menu_extract, false);
        }
        // Hide and unhide need the setting, a local folder and a quick-list location. A hidden
        // folder offers unhide only when hidden by HIDDEN_DOTHIDDEN; other hidden folders get no
        // entry.
        if (AppPrefs.isShowHideUnhide(getAppContext()) && file.isDirectory()
                && StorageLocation.isQuickList(file.getLocation()) && FileUtils.isLocalFile(file)) {
            if (file.isHidden()) {
                if (((FileEntry) file).getVisibility() == FileEntry.Visibility.HIDDEN_DOTHIDDEN) {
                    bottomMenu.setItemTitle(R.id.menu_hide_unhide, R.string.nx);
                    bottomMenu.setItemVisible(R.id.menu_hide_unhide, true);
                    bottomMenu.setItemIcon(R.id.menu_hide_unhide, R.drawable.e0);
                }
            } else {
                bottomMenu.setItemTitle(R.id.menu_hide_unhide, R.string.mw);
                bottomMenu.setItemVisible(R.id.menu_hide_unhide, true);
                bottomMenu.setItemIcon(R.id.menu_hide_unhide, R.drawable.dn);
            }
        }
        bottomMenu.setItemVisible(R.id.menu_share, !file.isDirectory());
        bottomMenu.setItemVisible(R.id.menu_open_with, !file.isDirectory());
        bottomMenu.setItemVisible(R.id.menu_bookmark, false);
        if (AppPrefs.isAddToHome(getAppContext()) && supportsShortcut()) {
            bottomMenu.setItemVisible(R.id.menu_shortcut, true);
        } else {
            bottomMenu.setItemVisible(R.id.menu_shortcut, false);
        }
        if (AppPrefs.isShowOpenAs(getAppContext())) {
            bottomMenu.setItemVisible(R.id.menu_open_as, !file.isDirectory());
        } else {
            bottomMenu.setItemVisible(R.id.menu_open_as, false);
        }
        // Open parent is offered only in the NEW_FILES location.
        if (getFileLocation() == StorageLocation.NEW_FILES) {
            bottomMenu.setItemVisible(R.id.menu_open_parent, true);
        } else {
            bottomMenu.setItemVisible(R.id.menu_open_parent, false);
        }
    }

    /**
     * The change is posted to run after pending layout; the fragment is checked again inside. Both
     * the current and the message layout follow, and only when their state differs.
     */
    void setRefreshing(boolean refreshing) {
        if (!isAdded()) {
            return;
        }
        currentSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                if (!FileListFragment.this.isAdded()) {
                    return;
                }
                if (FileListFragment.this.currentSwipeLayout.isRefreshing() != refreshing) {
                    FileListFragment.this.currentSwipeLayout.setRefreshing(refreshing);
                }
                if (FileListFragment.this.messageSwipeLayout.isRefreshing() != refreshing) {
                    FileListFragment.this.messageSwipeLayout.setRefreshing(refreshing);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending refresh, or the case isRecentlyResumed reports, reconnects or reloads and
        // rechecks the open file.
        if (refreshOnResume || isRecentlyResumed()) {
            LOG.fine("refresh on resume");
            connectOrLoad();
            checkOpenedFile(false);
            refreshOnResume = false;
        }
    }

    @Override
    public void onSearchStart() {
        // In archive locations, a changed sort preference drops the location's thumbnail cache; at
        // the archive root visible row keys are reset so the rows rebind.
        if (StorageLocation.isArchiveType(getFileLocation())) {
            if (currentPath == null) {
                ReportBuilder report = Reporter.create();
                report.critical("no current path onSettingsChanged");
                report.setData("location:" + getFileLocation());
                report.send();
            }
            if (!ViewPrefs.getSortType(getAppContext(), getFileLocation(), getLocationType(), currentPath,
                    isAnalysisMode).equals(sortRule)) {
                thumbnailManager.removeFromCache(getFileLocation().getCode());
                FileItem current = this.currentFileInfo;
                if (current != null && PathUtils.isRoot(current)) {
                    for (int i = 0; i < currentAbsListView.getChildCount(); i++) {
                        ((FileListAdapter2.ViewHolder) currentAbsListView.getChildAt(i).getTag()).resetKey();
                    }
                }
            }
        }
        loadAfterConnect();
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    protected void hideBottomMenu() {
        bottomMenu.dismissMenu();
        // Both the bottom menu's own menu and the delete popup are dismissed.
        popupMenu.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The path is always saved; the open file only while tracking with a known time.
        super.onSaveInstanceState(outState);
        outState.putString("path", currentPath);
        if (openFileRequested) {
            FileItem openFileInfo = this.openFileInfo;
            if (openFileInfo != null && openFileModified != 0L) {
                outState.putString("file_open_path", openFileInfo.getPath());
                outState.putLong("file_open_last_modified", openFileModified);
            }
        }
    }

    /**
     * Opens a path or refreshes it when it is already shown. Paths in history open through
     * activateItem; others go through OpenFileTask.
     */
    @Override
    public void setSearchQuery(String path) {
        if (currentPath == null) {
            initPath();
        }
        if (path == null) {
            return;
        }
        String current = currentPath;
        if (current == null) {
            return;
        }
        if (!current.equals(path)) {
            if (isAdded() && !isOperatorReady() && !StorageLocation.isNotNetwork(getFileLocation())
                    && this.bookmarkManager.findFileForPath(path) != null) {
                ReportBuilder report = Reporter.create();
                report.critical("!! ADDED BUT NOT CONNECT OPEN !!");
                report.withStackTrace();
                report.setData("location: " + getFileLocation() + "," + isResumed() + "," + isPageResumed());
                report.send();
            }
            // Outside a resumed page, or without a connection, the path is queued in pendingPath;
            // without a connection a connect is started too.
            if (isAdded() && isPageResumed()) {
                if (!isOperatorReady()) {
                    cancelAllTasks();
                    pendingPath = path;
                    hasPendingOpen = true;
                    connect();
                } else {
                    FileItem file = this.bookmarkManager.findFileForPath(path);
                    if (file != null) {
                        activateItem(file);
                    } else {
                        cancelAllTasks();
                        startOpenTask(path);
                    }
                }
            } else {
                pendingPath = path;
                hasPendingOpen = true;
            }
        } else {
            // The same path only refreshes the list and tells the activity again.
            if (isAdded() && isOperatorReady()) {
                refreshList();
            }
            if (getActivity() != null) {
                getMainActivity().onPathChanged(getFileLocation(), getLocationType(), path, true);
            }
        }
    }

    /**
     * Runs when the type chooser answers. Without a file it reports and returns.
     */
    public void openAs(OpenAsType type, boolean chooser) {
        FileItem file = openAsFile;
        if (file == null) {
            ReportBuilder report = Reporter.create();
            report.error("OPEN AS FILEINFO == null");
            report.send();
            return;
        }
        if (FileUtils.isLocalFile(file)) {
            // Tracked like openFile does, so the resolver's "open as" answer finds this file.
            setOpenFile(file, 0L);
            openLocalFile(file, type, chooser);
        } else if (DocumentFileSystem.isSafBacked(file)) {
            // Document-framework files open directly. Other remote files run executeCommand first
            // and open with the chosen type once onGranted is called.
            openDocumentFile((FolderItem) file, type, chooser);
        } else {
            ArrayList<FileItem> files = new ArrayList<>();
            files.add(file);
            executeCommand(getOperator(), files, new BaseFileFragment.ContinueCallback() {
                @Override
                public void onGranted() {
                    FileListFragment.this.openLocalFile(file, type, chooser);
                }
            });
        }
    }

    /**
     * The path bar is updated only once it exists; onViewCreated applies the value otherwise.
     */
    public void setParentLocation(StorageLocation location) {
        parentLocation = location;
        if (pathBar != null) {
            updateParentLocation();
        }
    }

    /**
     * Connects or loads and rechecks the open file. The resume refresh flag is cleared, since this
     * load already covers it.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectOrLoad();
        checkOpenedFile(false);
        refreshOnResume = false;
        registerMediaCallback();
        LocalBroadcastHelper.getInstance().registerAction("local.intent.action.ACTION_MEDIA_CONTROLLER_CHANGED",
                mediaControllerReceiver);
    }

    /**
     * Shows the folder chooser; a confirmed folder extracts into it through the chosen session.
     */
    protected void chooseExtractDirectory(StorageVolume2 folder, ArchiveTask.ArchiveFormat archiveType, String fileName,
            ParcelFileDescriptor descriptor, String sourcePath, List<FileItem> files) {
        ChoosePathDialog dialog = ChoosePathDialog.newInstance(this, folder);
        dialog.setListener(new ChoosePathDialog.ChoosePathListener() {
            @Override
            public void onConfirm(FileSession session, FileItem target) {
                if (target != null) {
                    FileListFragment.this.extract(archiveType, fileName, descriptor, sourcePath, target.getPath(),
                            session, files);
                }
            }

            @Override
            public void onCancel2() {
                // The descriptor is closed only when the dialog is cancelled; after a selection it
                // is passed on to ArchiveTask.
                ParcelFileDescriptor fd = descriptor;
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {}
                }
            }

            @Override
            public void onNeutralClick() {}
        });
        showDialog(dialog, "directory", true);
    }

    @Override
    public void onStop() {
        // Stops media updates and the media controller broadcasts registered in onStart.
        LOG.fine("onStop");
        super.onStop();
        unregisterMediaCallback();
        LocalBroadcastHelper.getInstance().unregister(mediaControllerReceiver);
    }

    /**
     * Despite its name, this reloads the folder: the session is invalidated when asked, the cached
     * listing is dropped and a clearing scan starts.
     */
    @Override
    public void setSearchVisible(boolean invalidate) {
        if (invalidate) {
            getOperator().invalidate();
        }
        clearCache();
        rescan(true);
    }

    /**
     * Enables the item only with a resolved, reachable folder; a missing item is ignored.
     */
    void setMenuItemEnabled(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            if (currentFileInfo != null && isPathReachable()) {
                item.setEnabled(true);
            } else {
                item.setEnabled(false);
            }
        }
    }

    /**
     * Needs the path bar, so it must be called after onViewCreated.
     */
    protected void setTwoDepth(boolean twoDepth) {
        isTwoDepth = twoDepth;
        pathBar.setIsTwoDepth(twoDepth);
    }

    /**
     * When true, a successful scan enables the adapter's size display instead of resetting its
     * progress.
     */
    protected boolean useExtraInfo() {
        return false;
    }

    /**
     * Passed to the adapter's setShowPath after every successful scan.
     */
    protected boolean highlightItems() {
        return false;
    }

    protected abstract String getRootLabel();

    /**
     * When true, opening a file first shows its parent folder in activateItem.
     */
    protected boolean shouldOpenParent() {
        return true;
    }

    /**
     * Gates saveRecent, and with it every recent item this class records.
     */
    protected boolean supportsRecent() {
        return true;
    }

    protected boolean isPathBarEnabled() {
        return true;
    }

    protected boolean supportsBookmark() {
        return true;
    }

    protected boolean supportsSearch() {
        return false;
    }

    protected boolean showOverflow() {
        return false;
    }

    protected boolean hasFloatingButton() {
        return true;
    }

    public void onNetworkChanged() {}

    protected void refreshPlayer() {}

    public boolean supportsShortcut() {
        return true;
    }

    /**
     * Read by the picker callbacks and the selection listener to allow multi-select picks.
     */
    public boolean allowsMultiSelect() {
        return true;
    }

    /**
     * Called after every scan that returned a list, empty or not.
     */
    protected void onListLoaded() {}

    @Override
    public void onConnecting() {}

    /**
     * Called from onComplete after the connection state was set and before the session is
     * released.
     */
    protected void onConnectionChanged(boolean connected, Object extra) {}

    @Override
    public void onDisconnected() {}

    /**
     * Read in onCreate to remove a restored hidden instance.
     */
    protected boolean keepInstanceOnRemove() {
        return true;
    }

    /**
     * Disconnects the session in the background and then reconnects on the main thread, marking
     * the reconnect so a path reported by onRemoteConnectResult is not loaded over the current
     * one.
     */
    protected class ConnectTask extends PriorityAsyncTask<String, Void, Void> {
        ConnectTask() {
            super(PriorityAsyncTask.Priority.HIGHER);
        }

        @Override
        protected Void doInBackground(String... params) {
            FileListFragment.this.getOperator().disconnect();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FileListFragment.this.isConnecting = true;
            FileListFragment.this.connect();
        }
    }

    /**
     * Resolves one path through the fragment's session and acts on the result on the main thread.
     * It holds one session hold from onPreExecute until onPostExecute or cancellation.
     */
    private class OpenFileTask extends PriorityAsyncTask<String, Void, FileItem> {
        Throwable error;
        FileSession session = FileListFragment.this.getOperator();
        String path;

        public OpenFileTask(String path) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.path = path;
        }

        @Override
        protected void onCancelledCleanup() {
            FileListFragment.this.getOperator().release();
        }

        @Override
        protected void onPreExecute() {
            session.acquire();
        }

        @Override
        protected FileItem doInBackground(String... params) {
            try {
                // Returns null without touching a network session that is not connected;
                // onPostExecute then shows the error page or a toast.
                if (!FileListFragment.this.isOperatorReady()
                        && !StorageLocation.isNotNetwork(FileListFragment.this.getFileLocation())) {
                    return null;
                }
                FileItem file = session.getItem(path);
                if (file != null) {
                    file.exists();
                }
                return file;
            } catch (FileException e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(FileItem file) {
            session.release();
            if (file != null) {
                if (file.exists()) {
                    FileListFragment.this.activateItem(file);
                } else {
                    FileListFragment.this.setRefreshing(false);
                    Toast.makeText(FileListFragment.this.getAppContext(), R.string.sb, Toast.LENGTH_LONG).show();
                    FileListFragment.this.rescan(true);
                }
            } else {
                FileListFragment.this.setRefreshing(false);
                if (FileListFragment.this.currentFileInfo == null) {
                    FileListFragment.this.showErrorMessage(error, false);
                } else {
                    Toast.makeText(FileListFragment.this.getAppContext(), R.string.gu, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads details for each folder in a listing and rebinds visible rows. The released flag makes
     * the session hold be released exactly once, on completion or cancellation.
     */
    private class MoreScanTask extends PriorityAsyncTask<Void, Integer, Boolean> {
        private String stage;
        private FileStats stats;
        List<FileItem> items;
        FileSession session;
        private boolean released;
        private FileItem target;

        public MoreScanTask(List<FileItem> list, FileItem target) {
            super(PriorityAsyncTask.Priority.LOW);
            // The list is copied so later adapter changes cannot alter the positions being loaded.
            items = new ArrayList<>(list);
            session = FileListFragment.this.getOperator();
            released = false;
            this.target = target;
        }

        @Override
        protected void onCancelledCleanup() {
            if (!released) {
                session.release();
                released = true;
                stage = "onCancel";
            } else {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.debug("SCANMORETASK RELEASE TWICE 2");
                report.setData(stage);
                report.send();
            }
        }

        @Override
        protected void onPreExecute() {
            session.acquire();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean failed = Boolean.FALSE;
            boolean root = PathUtils.isRoot(target);
            // Returns false without loading when the session offers no details.
            if (!session.supportsDetails()) {
                return failed;
            }
            // At the root of a network location storage space is also fetched, and progress -1
            // sends it to the path bar.
            if (session.supportsStorageSpace() && StorageLocation.isNetwork(FileListFragment.this.getFileLocation())
                    && root) {
                if (isCancelled()) {
                    return failed;
                }
                if (!FileListFragment.this.isOperatorReady()) {
                    return failed;
                }
                try {
                    stats = session.getStats();
                    publishProgress(new Integer[]{-1});
                } catch (FileException e) {}
            }
            if (!StorageLocation.isBrowsable(FileListFragment.this.getFileLocation())) {
                return failed;
            }
            if (!FileListFragment.this.isOperatorReady()
                    && StorageLocation.isNotNetwork(FileListFragment.this.getFileLocation())) {
                try {
                    session.getItem(FileListFragment.this.getFileLocation().getRootPath());
                } catch (FileException e) {}
            }
            // Stops with false when cancelled or disconnected. A folder without permission is
            // skipped; any other failure stops the loop with false.
            for (int i = 0; i < items.size(); i++) {
                if (isCancelled()) {
                    return failed;
                }
                if (!FileListFragment.this.isOperatorReady()) {
                    return failed;
                }
                FileItem info = items.get(i);
                try {
                    if (info.isDirectory()) {
                        if (session.needsLoading(info)) {
                            session.loadDetails(info);
                        } else {
                            session.loadCachedDetails(info);
                        }
                        publishProgress(new Integer[]{i});
                    }
                } catch (PermissionDeniedException e) {} catch (FileException e) {
                    e.printStackTrace();
                    return failed;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!released) {
                session.release();
                released = true;
                stage = "onPost";
            } else {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.debug("SCANMORETASK RELEASE TWICE 1");
                report.setData(stage);
                report.send();
            }
            if (FileListFragment.this.isAdded() && !FileListFragment.this.isRemoving() && result) {
                FileListFragment.this.notifyAdapters();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (!FileListFragment.this.isAdded()) {
                return;
            }
            boolean used = false;
            // Other values are positions in the copied list.
            int position = values[0];
            // -1 reports the storage space of the root folder
            if (position == -1) {
                FileStats stats = this.stats;
                if (stats != null) {
                    FileListFragment.this.pathBar.setStorageSpace(stats);
                    // A total of 0 is reported once, except for one location the code excludes,
                    // with whether any used space was seen.
                    if (this.stats.totalSize == 0L && session.getLocation() != StorageLocation.ONEDRIVE) {
                        ReportBuilder report = Reporter.create();
                        report.setOnce();
                        report.critical("StorageSpace Total 0");
                        report.setData(new StringBuilder().append("LOC:").append(session.getLocation().getCode())
                                .append(",used > 0:").append(this.stats.usedSize > 0L ? true : used).toString());
                        report.send();
                    }
                }
                return;
            }
            FileItem info = items.get(position);
            // A row is rebound only when the adapter still holds the same item instance at that
            // position and the visible holder shows its id. Example: first visible 10, position 13
            // uses child 3.
            if (position < FileListFragment.this.currentAdapter.getCount()
                    && FileListFragment.this.currentAdapter.getItem(position) == info) {
                View childAt = FileListFragment.this.currentAbsListView
                        .getChildAt(position - FileListFragment.this.currentAbsListView.getFirstVisiblePosition());
                if (childAt != null) {
                    FileListAdapter2.ViewHolder holder = (FileListAdapter2.ViewHolder) childAt.getTag();
                    if (holder.getFileKey() != null && holder.getFileKey().equals(info.getId())) {
                        holder.bind(info, position);
                    }
                }
            }
        }
    }

    /**
     * Lists currentPath off the main thread and applies the result. clearUi empties the rows
     * first; targetIndex -1 keeps the scroll position.
     */
    private class DirectoryScanTask extends PriorityAsyncTask<Void, Void, List<FileItem>> {
        private String stage;
        private boolean showHidden;
        private FileStats storageStats;
        FileException error = null;
        boolean clearUi;
        private int targetIndex;
        private int targetOffset;
        private FileSession session;
        private boolean released;
        private long analysisSize;
        private long analysisTotal;
        /**
         * Set when a listed recycle-bin entry turns out missing; onPostExecute then reloads
         * instead of showing the list.
         */
        private boolean needsReload;

        public DirectoryScanTask(int targetIndex, int targetOffset, boolean clearUi) {
            super(PriorityAsyncTask.Priority.HIGHER);
            this.clearUi = clearUi;
            this.targetIndex = targetIndex;
            this.targetOffset = targetOffset;
            session = FileListFragment.this.getOperator();
            released = false;
            analysisSize = -1L;
            analysisTotal = -1L;
            needsReload = false;
        }

        @Override
        protected void onCancelledCleanup() {
            FileListFragment.this.setRefreshing(false);
            if (!released) {
                session.release();
                released = true;
                stage = "onCancel";
            } else {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.debug("SCANTASK RELEASE TWICE 2");
                report.setData(stage);
                report.send();
            }
        }

        /**
         * Holds the session, stops any detail loading of the old listing and, for a clearing scan,
         * ends selection and empties both adapters.
         */
        @Override
        protected void onPreExecute() {
            session.acquire();
            if (FileListFragment.this.moreScanTask != null) {
                FileListFragment.this.moreScanTask.cancel();
            }
            if (clearUi) {
                if (FileListFragment.this.isActionModeActive()) {
                    if (FileListFragment.this.currentFileInfo != null) {
                        ReportBuilder report = Reporter.create();
                        report.error("AMOP:PRECLEAR");
                        report.withStackTrace();
                        report.setData("LOADED:" + FileListFragment.this.isLoaded + ":"
                                + FileListFragment.this.currentAbsListView.getCheckedItemCount() + ":"
                                + FileListFragment.this.currentAbsListView.getCount());
                        report.send();
                    }
                    FileListFragment.this.finishActionMode();
                }
                FileListFragment.this.clearItems();
            }
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            if (FileListFragment.this.currentPath == null) {
                return null;
            }
            if (!FileListFragment.this.isOperatorReady()
                    && !StorageLocation.isNotNetwork(FileListFragment.this.getFileLocation())) {
                return null;
            }
            // Resolves the folder item when only a path is known; later checks set it back to null
            // and store an error when it is missing or not a folder.
            if (FileListFragment.this.currentFileInfo == null) {
                try {
                    FileListFragment fragment = FileListFragment.this;
                    fragment.currentFileInfo = session.getItem(fragment.currentPath);
                } catch (FileException e) {
                    e.printStackTrace();
                    error = e;
                    return null;
                }
            }
            if (FileListFragment.this.currentFileInfo == null) {
                return null;
            }
            if (!FileListFragment.this.currentFileInfo.exists()) {
                FileListFragment.this.currentFileInfo = null;
                error = new StorageException("ScanTask : File not exist");
                return null;
            }
            if (!FileListFragment.this.currentFileInfo.isDirectory()) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.error("SCANOTD");
                report.setData(FileListFragment.this.getFileLocation().getCode() + ":"
                        + FileListFragment.this.currentPath);
                report.send();
                FileListFragment.this.currentFileInfo = null;
                error = new FileException("ScanTask : not directory (" + FileListFragment.this.currentPath + ")");
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            boolean isRootDir = PathUtils.isRoot(FileListFragment.this.currentFileInfo);
            // At the root of cloud or primary locations storage stats are fetched too; a failure
            // just leaves them out.
            if (StorageLocation.isCloudOrPrimary(FileListFragment.this.getFileLocation()) && isRootDir) {
                try {
                    storageStats = session.getStats();
                } catch (FileException e) {}
            }
            try {
                // The refresh indicator is shown only when the folder is neither cached nor
                // loaded.
                if (!session.isCached(FileListFragment.this.currentFileInfo)
                        && session.needsLoading(FileListFragment.this.currentFileInfo)) {
                    FileListFragment.this.setRefreshing(true);
                }
                List<FileItem> children = session.listFiles(FileListFragment.this.currentFileInfo);
                FileListFragment fragment = FileListFragment.this;
                List<FileItem> filtered = FileUtils.filterEntries(children, null,
                        showHidden = fragment.showHiddenFiles(fragment.currentPath),
                        FileUtils.isLocalFile(FileListFragment.this.currentFileInfo));
                // In analysis mode the analysis is run first when incomplete; the folder's size
                // and total then feed the progress bars.
                if (FileListFragment.this.isAnalysisMode) {
                    StorageAnalysis analysis = StorageAnalysis.getInstance(FileListFragment.this.getFolderInfo());
                    if (!analysis.isCompleted()) {
                        FileListFragment.this.setRefreshing(true);
                        analysis.analyze();
                    }
                    analysisSize = analysis.getSize(FileListFragment.this.currentFileInfo);
                    analysisTotal = analysis.getTotalSpace2(FileListFragment.this.currentFileInfo);
                }
                long sortStart = System.currentTimeMillis();
                FileListFragment sorter = FileListFragment.this;
                List<FileItem> sorted = FileUtils.sortEntries(filtered,
                        sorter.getSortRule(sorter.getAppContext(), FileListFragment.this.currentPath));
                FileListFragment.LOG.fine("sort files : " + (System.currentTimeMillis() - sortStart));
                // Reload when a recycle bin entry has disappeared
                check: {
                    // Each entry's existence is refreshed in sorted order; the first missing one
                    // stops the loop and asks for a reload.
                    if (StorageLocation.isRecyclableItem(FileListFragment.this.currentFileInfo) && sorted != null) {
                        Iterator<FileItem> iterator = sorted.iterator();
                        FileEntry entry;
                        do {
                            if (!iterator.hasNext()) {
                                break check;
                            }
                            FileEntry next;
                            entry = next = (FileEntry) iterator.next();
                            next.refreshExistence();
                        } while (entry.exists());
                        needsReload = true;
                    }
                }
                if (sorted == null) {
                    error = new FileException("List returns null! : cache ="
                            + session.isCached(FileListFragment.this.currentFileInfo));
                }
                return sorted;
            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                error = e;
                return null;
            } catch (FileException e) {
                e.printStackTrace();
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileItem> list) {
            try {
                // Marked loaded before the detached check, so the flag is set even when nothing is
                // shown.
                FileListFragment.this.isLoaded = true;
                if (FileListFragment.this.isActionModeActive()) {
                    FileListFragment.this.finishActionMode();
                }
                if (!FileListFragment.this.isAdded() || FileListFragment.this.isRemoving()) {
                    return;
                }
                FileStats storageStats = this.storageStats;
                if (storageStats != null) {
                    FileListFragment.this.pathBar.setStorageSpace(storageStats);
                    long total = this.storageStats.totalSize;
                }
                FileListFragment.this.getActivity().supportInvalidateOptionsMenu();
                FileListFragment.this.setRefreshing(false);
                FileListFragment.this.refreshBottomBar(false);
                if (list != null) {
                    FileListFragment.this.currentAdapter.setShowHidden(showHidden);
                    FileListFragment.this.setItems(list);
                    if (FileListFragment.this.isAnalysisMode) {
                        FileListFragment.this.currentAdapter.setProgressTotals(analysisTotal, analysisSize);
                    } else if (FileListFragment.this.useExtraInfo()) {
                        FileListFragment.this.currentAdapter.enableSizeDisplay();
                    } else {
                        FileListFragment.this.currentAdapter.resetProgress();
                    }
                    FileListFragment fragment = FileListFragment.this;
                    fragment.currentAdapter.setShowPath(fragment.highlightItems());
                    if (!StorageLocation.isRecyclableItem(FileListFragment.this.currentFileInfo)
                            && FileListFragment.this.getFileLocation() != StorageLocation.RECYCLE_BIN) {
                        FileListFragment.this.currentAdapter.setShowBadges(false);
                    } else {
                        FileListFragment.this.currentAdapter.setShowBadges(true);
                    }
                    FileListFragment.this.notifyAdapters();
                    // Example: offset -40 on a grid in touch mode selects the row, then scrolls by
                    // 40, so the first row is partly hidden as before. On lists
                    // setSelectionFromTop uses the offset directly.
                    if (targetIndex != -1) {
                        if (SdkVersions.isSdkAtLeast21()) {
                            if (!(FileListFragment.this.currentAbsListView instanceof ListView)
                                    && FileListFragment.this.currentAbsListView.isInTouchMode()) {
                                FileListFragment.this.currentAbsListView.setSelection(targetIndex);
                                int offset = targetOffset;
                                FileListFragment.this.currentAbsListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (offset == DirectoryScanTask.this.targetOffset) {
                                            FileListFragment.this.currentAbsListView
                                                    .scrollListBy(DirectoryScanTask.this.targetOffset * -1);
                                        }
                                    }
                                });
                            } else {
                                FileListFragment.this.currentAbsListView.setSelectionFromTop(targetIndex, targetOffset);
                            }
                        } else if (FileListFragment.this.currentAbsListView instanceof ListView) {
                            ((ListView) FileListFragment.this.currentAbsListView).setSelectionFromTop(targetIndex,
                                    targetOffset);
                        } else if (FileListFragment.this.currentAbsListView instanceof GridView) {
                            FileListFragment.this.currentAbsListView.setSelection(targetIndex);
                            if (SdkVersions.isSdkAtLeast19()) {
                                int offset = targetOffset;
                                FileListFragment.this.currentAbsListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (offset == DirectoryScanTask.this.targetOffset) {
                                            FileListFragment.this.currentAbsListView
                                                    .scrollListBy(DirectoryScanTask.this.targetOffset * -1);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // An empty folder shows a message; an unavailable main storage at its root
                    // gets its own text and label.
                    if (list.size() == 0) {
                        FileListFragment.this.showMessage(true);
                        if (FileListFragment.this.getFileLocation() == StorageLocation.MAINSTORAGE
                                && PathUtils.isRoot(FileListFragment.this.currentFileInfo)
                                && !StorageVolumes.isMainStorageAvailable()) {
                            FileListFragment.this.mainMessage.setText(R.string.u3);
                            FileListFragment.this.subMessage.setText(
                                    StorageVolumes.getMainStorageLabel(FileListFragment.this.getAppContext()));
                        } else {
                            FileListFragment.this.mainMessage.setText(R.string.gk);
                            FileListFragment.this.subMessage.setText("");
                        }
                    } else if (needsReload) {
                        needsReload = false;
                        FileListFragment.this.setSearchVisible(false);
                    } else {
                        FileListFragment.this.currentAbsListView.requestFocus();
                        FileListFragment.this.showMessage(false);
                        // Detail loading starts only for listings that need it, and only when the
                        // listing is shown.
                        if (FileListFragment.this.needsMoreScan(list)) {
                            FileListFragment owner = FileListFragment.this;
                            MoreScanTask task = owner.new MoreScanTask(list, owner.currentFileInfo);
                            owner.moreScanTask = task;
                            task.execute(new Void[0]);
                        }
                        // A file open when state was saved is tracked again when it appears in
                        // this listing, and checked for changes made while the fragment was gone.
                        if (FileListFragment.this.pendingOpenPath != null) {
                            for (FileItem file : list) {
                                if (FileListFragment.this.pendingOpenPath.equals(file.getPath())) {
                                    FileListFragment.this.openFileRequested = true;
                                    FileListFragment owner = FileListFragment.this;
                                    owner.setOpenFile(file, owner.pendingOpenModified);
                                    FileListFragment.this.checkOpenedFile(false);
                                }
                            }
                            FileListFragment.this.pendingOpenPath = null;
                            FileListFragment.this.pendingOpenModified = 0L;
                        }
                    }
                    FileListFragment.this.onListLoaded();
                } else {
                    FileListFragment.this.showErrorMessage(error, true);
                }
            } finally {
                // The session is released once whether the result was shown, dropped for a
                // detached fragment, or an exception was thrown.
                if (!released) {
                    session.release();
                    released = true;
                    stage = "onPost";
                } else {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.debug("SCANTASK RELEASE TWICE 1");
                    report.setData(stage);
                    report.send();
                }
            }
        }
    }

    /**
     * CONNECTING stops repeated connects for the listed remote types. CONNECTED makes a path
     * reachable even when the session reports otherwise. DISCONNECTED is set in onDetach.
     */
    enum ConnectionState {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }
}

/*
 * Shows the results of a file search under a root path on one storage location while the search is
 * still running. A SearchTask drives a DirectorySearchTask in the background, which reports
 * batches back through onItemsFound. Those batches go into a sorted TreeSet guarded by
 * resultsLock. The list adapter is rebuilt from that set on the main thread, at most every 250 ms,
 * and checked items stay checked. Arguments are read in onAttach and views are built in
 * onCreateView; startSearch then runs on the first onResume, acquiring a FileSession that the task
 * and the thumbnail loader share. Selection works either as a normal action mode with a bottom
 * menu of file operations, or as a picker mode that accepts only files. Opening an item or its
 * parent navigates through a bookmark and stops this fragment.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.DeleteRequest;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.search.DirectorySearchTask;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.UiHelper;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.BottomMenuHelper;
import com.velvatra.ezfiles.widget.DualToolbar;
import com.velvatra.ezfiles.widget.FileListAdapter2;
import com.velvatra.ezfiles.widget.ListSelectionUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Acts as the SearchCallback the engine reports to, and as the multi-choice listener used outside
 * picker mode.
 */
public class SearchFragment extends BaseFileFragment implements SearchCallback, AbsListView.MultiChoiceModeListener {

    private ListView listView;
    private FileListAdapter2 adapter;
    private View progressBar;
    private TextView queryText;

    private String rootPath;
    /**
     * -1 means the key has not been read yet; getLocationType loads it from the arguments on first
     * use.
     */
    private int locationKey = -1;
    private StorageVolume2 location;

    /**
     * List position and pixel offset from the arguments, reapplied when the search finishes if
     * savedIndex is above zero.
     */
    private int savedIndex;
    private int savedTop;

    /**
     * Acquired by startSearch and released in onDestroy; each SearchTask adds its own hold for the
     * time it runs.
     */
    private FileSession session;
    private String query;
    /**
     * Backing list given to the adapter; a non-null value also marks that startSearch has run,
     * which item clicks and onDestroy check.
     */
    private List<FileItem> results;
    /**
     * Time in ms of the last posted refresh, used to throttle refreshes; set to 0 when a task
     * finishes so the next batch shows at once.
     */
    private long lastRefreshTime;
    /**
     * The running search; onPostExecute sets it back to null.
     */
    private SearchTask searchTask;

    protected BottomMenu bottomMenu;
    private boolean started;

    /**
     * Results ordered by the SearchPath sort comparator; items that compare equal are kept once.
     * It is filled by onItemsFound and read by refreshList, both under resultsLock.
     */
    private TreeSet<FileItem> foundItems;

    /**
     * True in picker mode, where clicking a file checks it instead of opening it.
     */
    private boolean multiChoiceEnabled;

    private SortOrder searchPaths;
    private ThumbnailLoader resourceLoader;

    /**
     * Main-thread handler used to post list refreshes and the error snackbar.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fed every check change so select-range can be offered; cleared when action mode starts and
     * ends.
     */
    private CheckedItemTracker rangeSelector = new CheckedItemTracker();

    /**
     * Runs one directory search off the main thread at higher priority, keeping the session
     * acquired while it runs.
     */
    class SearchTask extends PriorityAsyncTask<Void, Void, Void> {
        private String searchQuery;
        private String rootPath;
        private StorageVolume2 location;

        private DirectorySearchTask engine;
        private FileSession session;

        public SearchTask(String query, String rootPath, StorageVolume2 location,
                          FileSession session) {
            super(Priority.HIGHER);
            this.searchQuery = query;
            this.rootPath = rootPath;
            this.location = location;
            this.session = session;
        }

        @Override
        protected void onCancelledCleanup() {
            if (session != null) {
                session.release();
            }
        }

        @Override
        protected void onPreExecute() {
            if (session != null) {
                session.acquire();
            }
        }

        /**
         * Stops the engine first so its directory walk ends, then cancels the task; engine is
         * still null if doInBackground has not begun.
         */
        public void cancelSearch() {
            if (engine != null) {
                engine.cancel();
            }

            this.cancel();
        }

        @Override
        protected Void doInBackground(Void... nothing) {

            // Runs the walk on this thread; the engine reports each batch of matches to the
            // fragment through the SearchCallback methods.
            engine = new DirectorySearchTask(getAppContext(), location, SearchFragment.this);
            engine.searchDirectory(rootPath, searchQuery);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (session != null) {
                session.release();
            }

            // Cleared so that canSelect, stopSearch, restartSearch and onDestroy no longer try to
            // cancel a finished task.
            searchTask = null;

            progressBar.setVisibility(View.GONE);
            // A final full refresh shows every item found, whatever the throttle skipped.
            refreshList();

            // Zero makes the next onItemsFound refresh immediately, for example after
            // restartSearch.
            lastRefreshTime = 0;
            // Example: INDEX 40 and TOP -12 scroll so that row 40 sits 12 px above the top edge of
            // the list.
            if (savedIndex > 0) {
                listView.setSelectionFromTop(savedIndex, savedTop);
            }
        }
    }

    private final Object resultsLock = new Object();

    /**
     * Callback when items are discovered.
     *
     */
    @Override
    public void onItemsFound(List<FileItem> items, boolean isFinished) {
        if (getActivity() == null) {
            return;
        }

        if (items == null) {
            return;
        }

        // Locked because refreshList reads the same set on the main thread while the search adds
        // to it.
        synchronized (resultsLock) {
            foundItems.addAll(items);
        }

        // The list is refreshed at most every 250 ms, unless the search has finished.
        long now = System.currentTimeMillis();

        // Example: batches at 1000, 1100 and 1260 ms after a refresh at 1000 give refreshes at
        // 1000 and 1260 only; the 1100 batch shows with the next one.
        if (isFinished || (now - lastRefreshTime) >= 250) {
            lastRefreshTime = now;
            // The same Runnable is posted each time; it reads the whole set, so extra posts only
            // repeat the same rebuild.
            handler.post(refreshRunnable);
        }
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    /**
     * Rebuilds the adapter from foundItems and re-checks the previously checked items at their new
     * positions. Example: a checked item at row 3 moves to row 4 when a new item sorts before it,
     * so row 4 is checked and row 3 is unchecked.
     */
    private void refreshList() {
        if (getActivity() == null) {
            return;
        }

        // Captured before the rebuild: true only when the list was empty, so the first results
        // shown get list focus.
        boolean updatePathToBottom = adapter.getCount() == 0;

        synchronized (resultsLock) {
            // Read by position before the content changes, so it names the items the user actually
            // checked.
            List<FileItem> selected = getSelectedItems(false);
            listView.getCheckedItemCount();

            adapter.clear();
            adapter.addAll(foundItems);

            List<Integer> saved = new ArrayList<Integer>();

            for (FileItem item : selected) {
                try {
                    int position = adapter.getPosition(item);
                    listView.setItemChecked(position, true);
                    saved.add(position);

                } catch (Exception e) {
                }
            }

            // Unchecks positions that no longer hold a previously selected item.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            // Clears any checked position not re-checked above; positions beyond the new count are
            // skipped.
            for (int i=0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    int pos = checked.keyAt(i);
                    if (pos >= adapter.getCount())
                        continue;

                    if (!saved.contains(pos)) {
                        try {
                            listView.setItemChecked(pos, false);

                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();

        // Keeps the "checked/total" title current as results grow.
        if (getActionMode() != null) {
            updateTitle(getActionMode());
        }

        if (updatePathToBottom) {
            listView.requestFocus();
        }
    }

    /**
     * Cancels a running task, then asks the base class to finish this fragment under the
     * search_result tag.
     */
    private void stopSearch() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }

        finishSelf("search_result");
    }

    /**
     * Deletes selected files.
     */
    private void deleteSelected(List<FileItem> items, int flag) {
        String typeSummary = AnalyticsTracker.FileTypeSummary.summarize(items);
        String location = getFileLocation().getCode();
        AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "delete");
        builder.putString("loc", location);
        builder.putString("type", typeSummary);
        builder.send();

        // Whether the search location is a home shortcut, passed on to the delete request.
        boolean isShortcutLocation = StorageLocation.isHomeShortcut(this.location.getType());

        DeleteRequest.startDeleteAuto(this.session, items, flag, isShortcutLocation, this, true, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String commandName, String path,
                                  ArrayList<String> recycledPaths) {
                // Restarted whatever the result, so the list shows only what the fresh search
                // still finds.
                restartSearch();
                if (result == Command.CommandResult.SUCCESS && recycledPaths != null && recycledPaths.size() > 0) {
                    showRecycleBinSnackbar(commandName, recycledPaths);
                } else {
                    showResultMessage(result, commandName, path, recycledPaths);
                }
            }

            @Override
            public void onLaunched() {
            }
        });
    }

    /**
     * Puts the selected items on the clipboard for copying or moving.
     *
     */
    private void transferSelected(List<FileItem> items, boolean toCut) {
        AnalyticsTracker.FileTypeSummary.summarize(items);
        TransferClipboard clipboard = TransferClipboard.getInstance();
        clipboard.setMoveSources(session, null, items, toCut);
        getActivity().supportInvalidateOptionsMenu();

        refreshBottomBar(true);
    }

    /**
     * Returns the current list of selected items.
     *
     * @return list of selected items.
     */
    private List<FileItem> getSelectedItems(boolean useFocus) {
        return ListSelectionUtils.getSelectedItems(this.listView, adapter, useFocus);
    }

    /**
     * Returns list of top-most selected items. Items that lie inside a selected folder
     * are left out, so only the folder itself is returned.
     *
     * @param useFocus - whether to use currently focused item in the list or not.
     * @return list of top-level selected items.
     */
    private List<FileItem> getTopLevelSelection(boolean useFocus) {
        List<FileItem> selected = ListSelectionUtils.getSelectedItems(listView, adapter, useFocus);
        List<FileItem> files = new ArrayList<FileItem>();

        for (FileItem item : selected) {
            if (item.isDirectory()) {
                files.add(item);
            }
        }

        for (FileItem folder : files) {
            Iterator<FileItem> iterator = selected.iterator();

            while (iterator.hasNext()) {
                FileItem item = iterator.next();
                String parent = folder.getPath();
                String child = item.getPath();

                // The length check keeps the folder itself, whose path equals parent, from
                // removing itself.
                if (child.length() > parent.length()
                        && PathUtils.isSubdirectory(parent, child)) {
                    iterator.remove();
                }
            }
        }

        return selected;
    }


    private void performBottomAction(int id, boolean contextMenu, boolean useFocus) {
        // The focused row counts only when the list has focus and a row is selected.
        List<FileItem> selected = getTopLevelSelection(useFocus && listView.hasFocus() && listView.getSelectedItemPosition() != -1);

        // With nothing selected, an error is reported once and action mode ends.
        if (selected.size() <= 0) {
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.error("NO SELECTED ITEM");
            builder.setData("size:" + selected.size());
            builder.send();
            finishActionMode();
            return;
        }

        // Each handled id ends action mode; an unmatched id leaves it open and does nothing.
        switch (id) {
            case R.id.bottom_menu_open_parent:
                openParentFolder(selected.get(0));
                finishActionMode();
                break;

            case R.id.bottom_menu_delete:
                deleteSelected(selected, 0);
                finishActionMode();
                break;

            case R.id.bottom_menu_cut:
                transferSelected(selected, true);
                finishActionMode();
                break;

            case R.id.bottom_menu_copy:
                transferSelected(selected, false);
                finishActionMode();
                break;

            case R.id.bottom_menu_properties:
            case R.id.menu_properties:
                showProperties(session, selected);
                finishActionMode();
                break;

            case R.id.bottom_menu_share:
            case R.id.menu_share:
                shareItems(session, selected);
                finishActionMode();
                break;
        }
    }

    /**
     * Adds four direct buttons and fills the overflow from a menu resource; both paths go to
     * performBottomAction without using focus.
     */
    protected void setupBottomMenu() {
        ViewClickListener listener = new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // Clicks that arrive while the menu is hidden are ignored.
                if (bottomMenu.getVisibility() != View.VISIBLE) {
                    return;
                }

                performBottomAction(v.getId(), false, false);
            }
        };

        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.mk, R.drawable.eg, listener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.n3, R.drawable.eh, listener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.mm, R.drawable.ek, listener);
        bottomMenu.addItem(R.id.bottom_menu_open_parent, R.string.n_, R.drawable.fk, listener);

        bottomMenu.addMoreItem();
        bottomMenu.setMenuListener(new BottomMenu.BottomMenuListener() {
            @Override
            public boolean onItemSelected(int id) {
                performBottomAction(id, false, false);
                return false;
            }
        });

        bottomMenu.inflateMenu(R.menu.a7);
    }

    protected boolean showHiddenFiles() {
        return UserSettings.isEnabled();
    }

    /**
     * Enables open-parent only when exactly one row is checked, and hides share when the top-level
     * selection holds any directory; with nothing checked, the previous state stays.
     */
    private void updateBottomMenu() {
        int selectedCount = listView.getCheckedItemCount();

        if (selectedCount == 0) {
            return;
        }

        if (selectedCount == 1) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, true);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, false);
        }

        List<FileItem> selected = getTopLevelSelection(false);

        if (FileUtils.containsDirectory(selected)) {
            bottomMenu.setItemVisible(R.id.menu_share, false);
        } else {
            bottomMenu.setItemVisible(R.id.menu_share, true);
        }
    }

    /**
     * Opens the parent directory of the item.
     *
     */
    private void openParentFolder(FileItem item) {
        AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_search", "search_open_parent");
        builder.putString("loc", location.getType().getCode());
        builder.send();

        Uri bookmarkUri = Uri.parse(FileUtils.buildLocationUri(item.getStorageVolume(), item.getParentPath()));
        openBookmark(bookmarkUri);
    }

    private void openItem(FileItem item) {
        Uri bookmarkUri = Uri.parse(FileUtils.buildLocationUri(item.getStorageVolume(), item.getPath()));
        openBookmark(bookmarkUri);
    }

    /**
     * Records the scroll position before navigating, so that a FileListFragment opened here can
     * save the search history (root, query, position). This fragment is stopped afterwards.
     */
    private void openBookmark(Uri uri) {
        Bookmark bookmark = Bookmark.fromUri(getAppContext(), uri);
        MainESFileActivity activity = (MainESFileActivity) getActivity();

        final int firstVisible = listView.getFirstVisiblePosition();
        final View firstView = listView.getChildAt(0);
        // Offset of the first visible row below the padding, e.g. a child top of -20 with no
        // padding gives -20.
        final int top = (firstView != null ? firstView.getTop() - listView.getPaddingTop() : 0);

        activity.openBookmark(bookmark, null, null, null,
                new MainESFileActivity.OnFragmentOpenedListener() {
                    @Override
                    public void onFragmentOpened(BaseFileFragment added) {
                        if (added instanceof FileListFragment) {
                            ((FileListFragment) added).saveSearchHistory(rootPath, query, firstVisible, top);
                        }
                    }
                });

        stopSearch();
    }


    /**
     * Reads from arguments and sets up relevant variables.
     */
    private void readArguments() {
        rootPath = this.getArguments().getString("ROOT");
        // The volume is looked up or built from the serialized location type and LOCATION_KEY,
        // which defaults to 0.
        location = StorageVolume2.getOrCreate((StorageLocation)getArguments().getSerializable("LOCATION"), getArguments().getInt("LOCATION_KEY", 0));
        query = getArguments().getString("query");
        savedIndex = getArguments().getInt("INDEX");
        savedTop = getArguments().getInt("TOP");
    }

    /**
     * Sets up view elements.
     */
    private void setupViews(View parentView) {
        String title = getString(R.string.sm, location.getDisplayName(getAppContext()));
        MainESFileActivity activity = (MainESFileActivity) getActivity();

        if (PathUtils.isRootPath(this.location, rootPath)) {
            activity.setToolbarTitle(title, null);
        } else {
            activity.setToolbarTitle(title, PathUtils.toRelativePath(this.location, rootPath, true));
        }

        progressBar = parentView.findViewById(R.id.progressbar);
        queryText = (TextView) parentView.findViewById(R.id.query);

        bottomMenu = new BottomMenu(getMainActivity(), parentView.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        listView = (ListView) parentView.findViewById(R.id.list);

        // Long-pressing a row starts action mode through the chosen multi-choice listener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks before startSearch has run are ignored.
                if (results == null) {
                    return;
                }

                FileItem item = adapter.getItem(position);
                // In picker mode a click on a file only checks it; directories always open.
                if (multiChoiceEnabled && !item.isDirectory()) {
                    listView.setItemChecked(position, true);
                } else
                    openItem(item);
            }
        });

        // Picker mode uses the file-only listener below; otherwise this fragment handles action
        // mode itself.
        if (getMainActivity().getPickerState().isActive()) {
            multiChoiceEnabled = true;
            listView.setMultiChoiceModeListener(multiChoiceListener);
        } else {
            multiChoiceEnabled = false;
            listView.setMultiChoiceModeListener(this);
        }
    }

    @Override
    public boolean canSelect() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }

        return false;
    }

    @Override
    public void onSelectClicked() {
        if (getActivity() == null) {
            return;
        }

        List<FileItem> items = getTopLevelSelection(false);

        finishWithResult(this.session, items);
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    public String getCurrentTitle() {
        return "/";
    }

    @Override
    protected int getDefaultIcon() {
        // Returns a color value, or 0 while no context is attached.
        if (getContext() == null) {
            return 0;
        }

        return androidx.core.content.ContextCompat.getColor(getContext(), R.color.i0);
    }

    @Override
    protected int getStatusBarColor() {
        if (getContext() == null) {
            return 0;
        }

        // API 23 and above gets one color resource, older versions another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return androidx.core.content.ContextCompat.getColor(getContext(), R.color.i4);
        }

        return androidx.core.content.ContextCompat.getColor(getContext(), R.color.jc);
    }

    @Override
    protected DualToolbar.ToolbarStyle getBarTheme() {
        return DualToolbar.ToolbarStyle.DARK;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.readArguments();

        // Supplies the comparator that orders foundItems.
        searchPaths = SortOrder.fromName("SearchPath");
    }

    @Override
    public int getLocationType() {
        if (locationKey < 0) {
            locationKey = getArguments().getInt("location_key");
        }

        return locationKey;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SEARCH_RESULT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view is returned for the fragment manager to attach.
        View view = inflater.inflate(R.layout.fragment_search, null);
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }

        // A non-null results means startSearch ran, so adapter and foundItems exist.
        if (results != null) {
            adapter.clear();
            foundItems.clear();
        }

        if (session != null) {
            session.release();
            session = null;
        }

        super.onDestroy();
    }

    @Override
    public void showError() {
        // The search calls this from its background thread; the snackbar is shown on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError();
                }
            });
            return;
        }
        // Without a view the fragment is not shown, so no snackbar is made.
        if (getView() == null) {
            return;
        }

        View activityRoot = getActivity().findViewById(android.R.id.content);

        if (activityRoot == null) {
            return;
        }

        // An indefinite snackbar stays until the OK action, which only dismisses it, is pressed.
        Snackbar snackbar = AndroidUtils.makeSnackbarFromResource(activityRoot, R.string.gx, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onHiddenChanged(boolean visible) {
        super.onHiddenChanged(visible);

        if (visible) {
            stopSearch();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (!isActionModeActive()) {
            return false;
        }

        List<FileItem> selected = getSelectedItems(false);

        switch (item.getItemId()) {
            case R.id.menu_select_all:
                if (selected.size() == adapter.getCount()) {
                    AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "deselect");
                    builder.putString("loc", getFileLocation().getCode());
                    builder.send();
                    finishActionMode();
                } else {
                    AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent("menu_folder", "select_all");
                    builder.putString("loc", getFileLocation().getCode());
                    builder.send();
                    rangeSelector.checkAll(listView);
                }
                return true;

            case R.id.menu_select_range:
                // The menu is invalidated so that select-range re-evaluates its enabled state.
                rangeSelector.checkRange(listView);
                if (getActionMode() != null) {
                    getActionMode().invalidate();
                }
                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        TransferClipboard clipboard = TransferClipboard.getInstance();
        if (clipboard.canPaste()) {
            cancelPaste(false);
        }

        if (adapter == null) {
            return  false;
        }

        prepareActionMode(mode, menu, R.menu.d);
        rangeSelector.clear();

        refreshBottomMenuVisibility();
        applyDarkBar();

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        clearActionMode();

        resetBottomBar();

        rangeSelector.clear();

        refreshBottomMenuVisibility();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Feeds the tracker before the title and menu refresh, so select-range sees the newest
        // check.
        rangeSelector.recordPosition(position, checked);

        updateTitle(mode);
        mode.invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (adapter.getCount() == 0) {
            // prevent entering action mode when the list is empty.
            return false;
        }

        MenuItem selectRange = menu.findItem(R.id.menu_select_range);
        if (selectRange != null) {
            UiHelper.tintMenuIcon(getAppContext(), selectRange, R.color.menu_icon_tint);

            // Select-range is enabled only when the tracker reports a range.
            boolean canSelectRange = rangeSelector.hasRangeSelected();

            if (canSelectRange) {
                selectRange.setEnabled(true);
            } else {
                selectRange.setEnabled(false);
            }
        }

        updateBottomMenu();

        return false;
    }

    @Override
    protected void resetBottomBar() {
        super.resetBottomBar();

        if (getActivity() == null) {
            return;
        }

        queryText.setBackgroundResource(R.drawable.az);
    }

    @Override
    protected void applyDarkBar() {
        super.applyDarkBar();

        if (getActivity() == null) {
            return;
        }

        int color = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.i9);
        queryText.setBackgroundColor(color);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The started flag makes the search run only on the first resume, not each time the
        // fragment returns.
        if (!started) {
            started = true;

            startSearch();
        }
    }

    @Override
    public void onSearchStart() {
    }

    /**
     * Always true, so the picker's select button depends only on the checked count.
     */
    private boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public void setSearchVisible(boolean visible) {
        restartSearch();
    }

    @Override
    public void refreshContent() {
        if (listView != null) {
            listView.requestFocus();
        }
    }

    @Override
    public void setSearchQuery(String query) {
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Cancels the current task, empties the results and runs a new task with the same query, root
     * and session.
     */
    private void restartSearch() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }

        foundItems.clear();
        adapter.clear();

        searchTask = new SearchTask(query, rootPath, location, session);
        searchTask.execute();
    }

    /**
     * Prepares the result list and starts searching.
     */
    private void startSearch() {
        queryText.setText("\"" + query + "\"");
        progressBar.setVisibility(View.VISIBLE);

        results = new ArrayList<>();
        foundItems = new TreeSet<>(searchPaths.getComparator());

        // Drops any earlier hold before a new session is taken.
        if (session != null) {
            session.release();
        }

        session = FileSessionFactory.getSession(location);
        session.acquire();

        if (resourceLoader == null) {
            resourceLoader = new ThumbnailLoader(getAppContext(), session);
        }

        // Lets the adapter toggle a row's checked state by position.
        FileListAdapter2.SelectionListener toggleListener = new FileListAdapter2.SelectionListener() {
            @Override
            public void onSelect(int position) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

        adapter = new FileListAdapter2(getActivity(), results, session, resourceLoader, 3, toggleListener, showHiddenFiles());
        adapter.setFilterText(query);
        listView.setAdapter(adapter);

        // With no connection, no task starts and the fragment finishes.
        if (!session.isConnected()) {
            stopSearch();
            return;
        }

        searchTask = new SearchTask(query, rootPath, location, session);
        searchTask.execute();
    }

    /**
     * Shows the bottom menu only while action mode is active.
     */
    private void refreshBottomMenuVisibility() {
        refreshBottomBar(true);

        if (isActionModeActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.updateMoreVisibility();
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Example: 3 checked out of 120 rows gives the title "3/120".
     */
    private void updateTitle(ActionMode mode) {
        mode.setTitle(listView.getCheckedItemCount() + "/" + listView.getCount());
    }

    @Override
    public void performPaste() {
    }

    /**
     * Picker-mode selection: directories cannot stay checked, and when the picker allows a single
     * item, checking a new one unchecks the other.
     */
    AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            prepareActionMode(mode, menu, 0);

            applyDarkBar();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getMainActivity().getBottomMenu().showSelect(false);
            clearActionMode();
            resetBottomBar();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                       boolean checked) {
            updateTitle(mode);
            mode.invalidate();

            FileItem item = adapter.getItem(position);
            // Unchecking fires this callback again with checked false, which returns without
            // further changes.
            if (item.isDirectory() && checked) {
                listView.setItemChecked(position, false);
                return;
            }

            // Example: row 2 is checked and the user checks row 5; row 2 is unchecked, leaving
            // only row 5. The nested callback then sees one checked row and stops.
            if (!getMainActivity().getPickerState().allowsMultiple() && listView.getCheckedItemCount() > 1) {
                SparseBooleanArray checked1 = listView.getCheckedItemPositions();
                for (int i = 0; i < checked1.size(); i++) {
                    // Item is checked & not the item we're currently tracking
                    if (checked1.valueAt(i) && position != checked1.keyAt(i)) {
                        listView.setItemChecked(checked1.keyAt(i), false);
                        return;
                    }
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (adapter.getCount() == 0) {
                // prevent entering action mode when the list is empty.
                return false;
            }

            // The picker's select button shows only while at least one row is checked.
            BottomMenuHelper helper = getMainActivity().getBottomMenu();

            if (isSelectionEnabled()) {
                if (listView.getCheckedItemCount() <= 0) {
                    helper.showSelect(false);
                } else {
                    helper.showSelect(true);
                }
            } else {
                helper.showSelect(false);
            }

            return false;
        }
    };
}

/*
 * Shows the cloud storage roots as a list that ends in an "add" footer row, and lets the user
 * multi-select roots to rename one, delete several or make a shortcut for one. The list is
 * reloaded from StorageProvider through setSearchVisible, which runs on resume, on refresh, when a
 * location is refreshed and after a processing result with a positive count. Starting a selection
 * swaps the footer button for a bottom menu, and ending it swaps them back. The fragment registers
 * with MainESFileActivity on attach and unregisters on detach, and hands item opens and the
 * add-cloud dialog to that activity.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AnalyticsTracker.EventBuilder;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.dialog.PurgeItemsDialog;
import com.velvatra.ezfiles.dialog.RenameDialog;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ItemClickListener;
import com.velvatra.ezfiles.listener.LocationListener;
import com.velvatra.ezfiles.listener.ResultCallback;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.FileListAdapter3;

import java.util.ArrayList;
import java.util.List;

public class CloudFragment extends BaseFileFragment implements MainESFileActivity.MainFragmentListener,
        LocationListener, ResultCallback {
    /**
     * Holds only the cloud roots; the footer is added to the ListView, not the adapter, so
     * positions 0 to getCount()-1 are entries and position getCount() is the footer.
     */
    private FileListAdapter3 adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The add button inside the footer; it is hidden while a selection is active and shown again
     * when the selection ends.
     */
    private View footerView;
    private LinearLayout footerLayout;
    /**
     * Carries the rename, delete and shortcut actions, and is visible only during a multi-choice
     * selection.
     */
    private BottomMenu bottomMenu;

    @Override
    public int getLocationType() {
        return 0;
    }

    @Override
    public String getCurrentTitle() {
        return null;
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void setSearchQuery(String query) {

    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.CLOUD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root view.
        return inflater.inflate(R.layout.file_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The path bar is hidden and pull-to-refresh is disabled, so the list changes only through
        // setSearchVisible.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        swipeRefresh.setEnabled(false);

        bottomMenu = new BottomMenu((AppCompatActivity) getActivity(), view.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter, which older ListView versions require.
        addFooter();

        // A long press starts a multi-choice action mode; the listener below keeps the footer out
        // of the selection and keeps the title and bottom menu up to date.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // When select-all finds every row already checked it ends the selection, so the
                // mode is finished here as well; otherwise the click is reported as unhandled.
                if (handleSelectAll(item.getItemId())) {
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // A pending paste on the clipboard is cancelled before the selection starts.
                if (TransferClipboard.getInstance().canPaste()) {
                    cancelPaste(false);
                }
                prepareActionMode(mode, menu, R.menu.a);

                // Shows the bottom menu in place of the footer button.
                applyDarkBar();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearActionMode();
                // Ending the selection hides the bottom menu and brings back the footer button.
                resetBottomBar();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // A check at or past adapter.getCount() is the footer row; it is unchecked at once
                // so it never joins the selection.
                if (checked && position >= adapter.getCount()) {
                    listView.setItemChecked(position, false);
                    return;
                }
                // The footer row is not counted
                mode.setTitle(listView.getCheckedItemCount() + "/" + (listView.getCount() - 1));
                // Invalidating runs onPrepareActionMode again, which recomputes which bottom menu
                // items are enabled.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // Rename and shortcut act on one root only, so they are enabled only when exactly
                // one row is checked; with 2 checked rows both are disabled.
                if (listView.getCheckedItemCount() == 1) {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_shortcut, true);
                } else {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_shortcut, false);
                }

                // Returning false tells the framework the action mode menu itself was not changed;
                // only the bottom menu is updated.
                return false;
            }
        });

        // Clicks reported by the adapter toggle that row's checked state instead of opening it.
        FileListAdapter3.OnItemClickListener itemClickListener = new FileListAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                boolean oriCheckState = listView.isItemChecked(position);

                listView.setItemChecked(position, !oriCheckState);
            }
        };
        adapter = new FileListAdapter3(getActivity(), itemClickListener, UserSettings.isEnabled());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits right after the last adapter item
                if (position == adapter.getCount()) {
                    // With 3 roots the footer is position 3; a tap there logs an add_cloud event
                    // tagged "footer" and opens the add-cloud dialog.
                    EventBuilder builder = AnalyticsTracker.getInstance().createEvent(
                            "menu_network", "add_cloud");
                    builder.putString("by", "footer");
                    builder.send();

                    if (getActivity() instanceof MainESFileActivity) {
                        ((MainESFileActivity) getActivity()).openAddCloudDialog();
                    }
                    return;
                }

                if (position > adapter.getCount()) {
                    return;
                }

                // Any other position opens the chosen root through the activity, with
                // "cloud_fragment" as the source.
                HistoryEntry item = adapter.getItem(position);

                if (getActivity() instanceof MainESFileActivity) {
                    ((MainESFileActivity) getActivity()).openHistoryEntry(item, null, "cloud_fragment");
                }
            }
        });

        setHasOptionsMenu(true);
    }

    /**
     * Each action reads the current checked entries, acts on them and then finishes the action
     * mode, which restores the footer bar.
     */
    private void setupBottomMenu() {
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.nh,
                R.drawable.g0, new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        EventBuilder event = AnalyticsTracker.getInstance().createEvent(
                                "menu_network", "rename_location");
                        event.putString("loc", getFileLocation().getCode());
                        event.send();

                        renameSelected(getCheckedEntries());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.mm,
                R.drawable.ek, new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        AnalyticsTracker.getInstance().createEvent(
                                "menu_network", "delete_location").send();

                        deleteSelected(getCheckedEntries());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.mc,
                R.drawable.dc, new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        shortcutSelected(getCheckedEntries());
                        finishActionMode();
                    }
                });

        // The shortcut action is visible only when the add-to-home preference is on; otherwise
        // enabling it during a selection does not show it.
        if (AppPrefs.isAddToHome(getAppContext())) {
            bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, true);
        } else {
            bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
        }
    }

    /**
     * Only the first selected root gets a shortcut; an empty selection does nothing.
     */
    private void shortcutSelected(List<HistoryEntry> locations) {
        if (locations.size() == 0) {
            return;
        }

        HistoryEntry item = locations.get(0);
        createFolderShortcut(item.getLocation(), item, false);
    }

    /**
     * Collects the location of each selected entry and asks for confirmation in a purge dialog
     * that targets this fragment with request code 1001.
     */
    private void deleteSelected(List<HistoryEntry> entries) {
        if (entries.size() == 0) {
            return;
        }

        List<StorageVolume2> locations = new ArrayList<StorageVolume2>();
        for (HistoryEntry entry : entries) {
            locations.add(entry.getLocation());
        }

        PurgeItemsDialog dialog = PurgeItemsDialog.newInstance(locations);
        dialog.setTargetFragment(this, 1001);
        showDialog(dialog, "delete", true);
    }

    /**
     * Handles only the select-all item. If every adapter row is already checked, for example 3 of
     * 3, the selection ends and true is returned; otherwise rows 0 to getCount()-1 are checked,
     * leaving the footer out, and false is returned.
     */
    private boolean handleSelectAll(int itemId) {
        boolean handled = false;

        switch (itemId) {
            case R.id.menu_select_all:
                List<HistoryEntry> entries = getCheckedEntries();
                if (entries.size() == adapter.getCount()) {
                    finishActionMode();
                    handled = true;
                } else {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                }
                break;
        }

        return handled;
    }

    /**
     * Renames only the first selected entry's location; the dialog targets this fragment with
     * request code 0.
     */
    private void renameSelected(List<HistoryEntry> entries) {
        if (entries.size() == 0) {
            return;
        }

        RenameDialog dialog = RenameDialog.newInstance(entries.get(0).getLocation());
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, "rename", true);
    }

    /**
     * The footer is registered as selectable, so taps on it reach the item click listener as
     * position adapter.getCount().
     */
    private void addFooter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        footerLayout = (LinearLayout) inflater.inflate(R.layout.network_list_footer, null);
        footerView = footerLayout.findViewById(R.id.network_footer_bt_add);

        TextView addMoreText = (TextView) footerLayout.findViewById(R.id.network_footer_bt_text);
        addMoreText.setText(R.string.m_);

        listView.addFooterView(footerLayout, null, true);
    }

    @Override
    public void performPaste() {
        // Do nothing
    }

    /**
     * Shows a plural toast for the processed count, with cnt passed both to pick the plural form
     * and as the format argument; a positive count reloads the root list, and zero leaves it as it
     * is.
     */
    @Override
    public void onProcessingFinished(int cnt) {
        Resources res = getActivity().getResources();
        String text = res.getQuantityString(R.plurals.e, cnt, cnt);
        final Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        toast.show();

        if (cnt > 0) {
            setSearchVisible(false);
        }
    }

    /**
     * Registration here is paired with unregisterListener in onDetach; the cast requires the host
     * to be MainESFileActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainESFileActivity) activity).registerListener(this);
    }

    @Override
    public void onLocationSelected(StorageLocation newPath, int type) {
        if (getActivity() instanceof MainESFileActivity) {
            LocationListener listener =
                    ((MainESFileActivity) getActivity()).findLocationListener("cloud_fragment");
            listener.onLocationSelected(newPath, type);
        }
    }

    @Override
    public boolean canSelect() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }

        return false;
    }

    @Override
    public void refreshContent() {
        if (listView != null) {
            listView.requestFocus();
        }
    }

    @Override
    public void onLocationRefreshed(StorageLocation newPath, int type) {
        setSearchVisible(false);
    }

    @Override
    public void onRefresh() {
        setSearchVisible(false);
    }

    @Override
    public void onDetach() {
        ((MainESFileActivity) getActivity()).unregisterListener(this);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final int resId = R.menu.a0;
        inflateMenu(inflater, menu, resId);
    }

    /**
     * Maps checked list positions to adapter entries; a position the adapter rejects with
     * IndexOutOfBoundsException is skipped.
     */
    public List<HistoryEntry> getCheckedEntries() {
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

        // The sparse array can hold false values for rows that were unchecked, so each value is
        // tested.
        SparseBooleanArray array = listView.getCheckedItemPositions();
        for (int i = 0; i < array.size(); i++) {
            if (array.valueAt(i)) {
                try {
                    HistoryEntry location = adapter.getItem(array.keyAt(i));
                    entries.add(location);
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }

        return entries;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's add item logs add_cloud tagged "actionbar" and opens the same
            // dialog as the footer.
            case R.id.menu_add_location:
                EventBuilder event = AnalyticsTracker.getInstance().createEvent(
                        "menu_network", "add_cloud");
                event.putString("by", "actionbar");
                event.send();

                ((MainESFileActivity) getActivity()).openAddCloudDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void resetBottomBar() {
        super.resetBottomBar();

        if (getActivity() == null) {
            return;
        }

        bottomMenu.setVisibility(View.GONE);
        footerView.setVisibility(View.VISIBLE);
        refreshBottomBar(true);
    }

    @Override
    protected void applyDarkBar() {
        super.applyDarkBar();

        if (getActivity() == null) {
            return;
        }

        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.animateIn();
        footerView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // The roots are reloaded each time the fragment resumes.
        super.onResume();

        setSearchVisible(false);
    }

    @Override
    public void setSearchVisible(boolean searchVisible) {
        if (getActivity() == null) {
            return;
        }

        adapter.setItems(StorageProvider.listCloudRoots(getActivity()));
    }
}

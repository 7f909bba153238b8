/*
 * Lists the remote storage roots from StorageProvider.listProtocolRoots, with a footer row that
 * opens the activity's add-remote dialog. Tapping a row opens its HistoryEntry through
 * MainESFileActivity. Checking rows starts a multi-choice action mode in which a bottom menu
 * replaces the footer add button and offers edit, rename, delete and shortcut on the checked
 * entries, each opening a dialog targeted at this fragment. The roots reload on resume, refresh,
 * location refresh and after processing that reports a positive count. onAttach registers the
 * fragment with the host and onDetach unregisters it, so the host must be a MainESFileActivity.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.dialog.RenameDialog;
import com.velvatra.ezfiles.dialog.RestoreItemsDialog;
import com.velvatra.ezfiles.dialog.ServerEditDialog;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ItemClickListener;
import com.velvatra.ezfiles.listener.LocationListener;
import com.velvatra.ezfiles.listener.ResultCallback;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.widget.BottomMenu;
import com.velvatra.ezfiles.widget.FileListAdapter3;

import java.util.ArrayList;
import java.util.List;

public class RemoteFragment extends BaseFileFragment implements MainESFileActivity.MainFragmentListener, ResultCallback, LocationListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private LinearLayout footerLayout;
    /**
     * Add button inside the footer; it is hidden while the bottom menu shows and shown again when
     * selection ends.
     */
    private View addButton;
    /**
     * Holds the HistoryEntry rows; its count is also the footer's list position, since no header
     * is added.
     */
    private FileListAdapter3 adapter;
    private BottomMenu bottomMenu;

    /**
     * Inflates the footer without a parent and adds it as selectable, so taps on it reach the
     * list's item click listener. It must run after listView is assigned and before setAdapter,
     * because older Android versions accept footers only before an adapter is set.
     */
    private void addFooter() {
        this.footerLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer, null);
        this.addButton = this.footerLayout.findViewById(R.id.network_footer_bt_add);
        ((TextView) this.footerLayout.findViewById(R.id.network_footer_bt_text)).setText(R.string.mb);
        this.listView.addFooterView(this.footerLayout, null, true);
    }
    
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        this.swipeRefreshLayout.setEnabled(false);

        // The bottom menu must exist before setupBottomMenu adds its items and before the
        // selection callbacks show or hide it.
        this.bottomMenu = new BottomMenu((AppCompatActivity) getActivity(), view.findViewById(R.id.bottom_menu_layout));
        setupBottomMenu();

        listView = (ListView) view.findViewById(R.id.list);
        addFooter();

        // Modal multi-choice starts an action mode on the first checked row and ends it when the
        // last row is unchecked.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode actionmode, MenuItem menuItem) {
                // selectAll returns true only when every row was already selected, which closes
                // the mode; otherwise the click is reported as unhandled.
                if (RemoteFragment.this.selectAll(menuItem.getItemId())) {
                    actionmode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Paste visibility is turned off when the clipboard can paste, before the
                // selection menu is built.
                if (TransferClipboard.getInstance().canPaste()) {
                    setPasteVisible(false);
                }

                RemoteFragment.this.prepareActionMode(mode, menu, R.menu.a);

                RemoteFragment.this.applyDarkBar();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the base class's action-mode state, then hides the bottom menu and brings
                // back the add button.
                RemoteFragment.this.onActionModeFinished();
                RemoteFragment.this.resetBottomBar();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionmode, int i, long l, boolean flag) {
                // The footer sits at position adapter.getCount(), so checking it is undone at once
                // and the title is left as it was. With 3 rows the footer is position 3 and the
                // title reads like "1/3".
                if (flag && i >= RemoteFragment.this.adapter.getCount()) {
                    RemoteFragment.this.listView.setItemChecked(i, false);
                    return;
                }
                // The footer row is not counted as a selectable item
                actionmode.setTitle(RemoteFragment.this.listView.getCheckedItemCount() + "/" + (RemoteFragment.this.listView.getCount() - 1));
                // Invalidating reruns onPrepareActionMode, so the bottom menu items follow the new
                // checked count.
                actionmode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Edit, rename and shortcut act on one location, so they are enabled only for
                // exactly one checked row; delete is not touched. Returning false tells the
                // framework the action menu itself was not changed.
                if (RemoteFragment.this.listView.getCheckedItemCount() == 1) {
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_edit, true);
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_shortcut, true);
                } else {
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_edit, false);
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                    RemoteFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_shortcut, false);
                }
                return false;
            }

        });
        // The adapter's click callback toggles the row's checked state, which starts the action
        // mode on the first check.
        adapter = new FileListAdapter3(getActivity(),
                new FileListAdapter3.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        RemoteFragment.this.listView.setItemChecked(position, !RemoteFragment.this.listView.isItemChecked(position));
                    }
                }, UserSettings.isEnabled());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int i, long id) {
                // The position right after the last item is the "add location" footer
                if (i == RemoteFragment.this.adapter.getCount()) {
                    // Both the footer and the action-bar path log add_remote, told apart by the
                    // "by" value.
                    AnalyticsTracker.EventBuilder createEvent = AnalyticsTracker.getInstance().createEvent("menu_network", "add_remote");
                    createEvent.putString("by", "footer");
                    createEvent.send();
                    if (RemoteFragment.this.getActivity() instanceof MainESFileActivity) {
                        ((MainESFileActivity) RemoteFragment.this.getActivity()).showAddRemoteDialog();
                    }
                } else if (i <= RemoteFragment.this.adapter.getCount()) {
                    HistoryEntry item = RemoteFragment.this.adapter.getItem(i);
                    if (RemoteFragment.this.getActivity() instanceof MainESFileActivity) {
                        ((MainESFileActivity) RemoteFragment.this.getActivity()).openHistoryEntry(item, null, "remote_fragment");
                    }
                }
            }

        });


        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Handles the select-all action. If the selected count already equals the row count, the
     * action mode is finished and true is returned. Otherwise rows 0 to count-1 are checked,
     * leaving the footer out, and false is returned so the mode stays open. Any other id returns
     * false.
     */
    private boolean selectAll(int i) {
        switch (i) {
            case R.id.menu_select_all:
                if (getSelectedItems().size() == this.adapter.getCount()) {
                    finishActionMode();
                    return true;
                }
                for (int i2 = 0; i2 < this.adapter.getCount(); i2++) {
                    this.listView.setItemChecked(i2, true);
                }
                break;
        }
        return false;
        
    }

    /**
     * Registers the four bottom menu actions. Edit, rename and delete log a menu_network event
     * with the location code before acting, while shortcut logs nothing. Each action finishes the
     * action mode afterwards, which clears the checks.
     */
    private void setupBottomMenu() {
        this.bottomMenu.addItem(R.id.bottom_menu_edit, R.string.mo, R.drawable.eo, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                AnalyticsTracker.EventBuilder createEvent = AnalyticsTracker.getInstance().createEvent("menu_network", "edit_location");
                createEvent.putString("loc", RemoteFragment.this.getFileLocation().getCode());
                createEvent.send();
                RemoteFragment.this.editSelected(RemoteFragment.this.getSelectedItems());
                RemoteFragment.this.finishActionMode();
            }
        });

        this.bottomMenu.addItem(R.id.bottom_menu_rename, R.string.nh, R.drawable.g0, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                AnalyticsTracker.EventBuilder createEvent = AnalyticsTracker.getInstance().createEvent("menu_network", "rename_location");
                createEvent.putString("loc", RemoteFragment.this.getFileLocation().getCode());
                createEvent.send();
                RemoteFragment.this.renameSelected(RemoteFragment.this.getSelectedItems());
                RemoteFragment.this.finishActionMode();
            }
        });

        this.bottomMenu.addItem(R.id.bottom_menu_delete, R.string.mm, R.drawable.ek, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                AnalyticsTracker.EventBuilder createEvent = AnalyticsTracker.getInstance().createEvent("menu_network", "delete_location");
                createEvent.putString("loc", RemoteFragment.this.getFileLocation().getCode());
                createEvent.send();
                RemoteFragment.this.deleteSelected(RemoteFragment.this.getSelectedItems());
                RemoteFragment.this.finishActionMode();
            }
        });

        this.bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.mc, R.drawable.dc, new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                RemoteFragment.this.addShortcut(RemoteFragment.this.getSelectedItems());
                RemoteFragment.this.finishActionMode();
            }
        });


        // The shortcut action is shown only when the add-to-home preference is on; the preference
        // is read once, when the menu is built.
        if (AppPrefs.isAddToHome(getAppContext())) {
            this.bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, true);
        } else {
            this.bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
        }

    }

    /**
     * Only the first checked entry gets a shortcut; an empty selection does nothing.
     */
    private void addShortcut(List<HistoryEntry> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }
        HistoryEntry historyEntry = selectedItems.get(0);
        createFolderShortcut(historyEntry.getLocation(), historyEntry, false);


    }

    private void renameSelected(List<HistoryEntry> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }
        // Only the first entry is renamed; the target fragment lets the dialog reach this
        // fragment.
        RenameDialog newInstance = RenameDialog.newInstance(selectedItems.get(0).getLocation());
        newInstance.setTargetFragment(this, 0);
        showDialog(newInstance, "rename", true);

    }

    private void deleteSelected(List<HistoryEntry> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }
        // Unlike edit and rename, delete collects the location of every selected entry and passes
        // the whole list to one dialog.
        ArrayList<StorageVolume2> arrayList = new ArrayList<>();
        for (HistoryEntry location : selectedItems) {
            arrayList.add(location.getLocation());
        }
        RestoreItemsDialog newInstance = RestoreItemsDialog.newInstance(arrayList);
        newInstance.setTargetFragment(this, 0);
        showDialog(newInstance, "delete", true);


    }

    private void editSelected(List<HistoryEntry> selectedItems) {
        if (selectedItems.size() == 0) {
            return;
        }
        StorageVolume2 storageVolume = selectedItems.get(0).getLocation();
        // A location with an operation running in the command service is not edited; a long toast
        // is shown instead.
        if (CommandESFileService.hasRunningOperation(storageVolume)) {
            Toast.makeText(getAppContext(), R.string.hl, Toast.LENGTH_LONG).show();
            return;
        }
        ServerEditDialog s3 = ServerEditDialog.newInstance(storageVolume);
        s3.setTargetFragment( this, 0);
        showDialog(s3, "edit", true);

    }

    /**
     * Maps checked list positions to adapter entries. Only positions whose flag is true are used,
     * since the sparse array can keep unchecked positions as false. A position the adapter rejects
     * with IndexOutOfBoundsException is left out, so the result can be shorter than the checked
     * count.
     */
    public List<HistoryEntry> getSelectedItems() {
        List<HistoryEntry> arrayList = new ArrayList<>();
        SparseBooleanArray checkedItemPositions = this.listView.getCheckedItemPositions();

        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if (checkedItemPositions.valueAt(i)) {
                try {
                    arrayList.add(this.adapter.getItem(checkedItemPositions.keyAt(i)));
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        return arrayList;
    }

    @Override
    public void onRefresh() {
        // Reloads the roots; setSearchVisible does not use the flag.
        setSearchVisible(false);
    }

    @Override
    public void setSearchVisible(boolean z) {

        // Without an activity there is no context to load the roots with.
        if(getActivity() == null) {
         return;
        }

        // Whatever the flag, the adapter's rows are replaced with a fresh list of protocol roots.
        this.adapter.setItems(StorageProvider.listProtocolRoots(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        inflateMenu(menuInflater, menu, R.menu.a0);

    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_location:
                AnalyticsTracker.EventBuilder createEvent = AnalyticsTracker.getInstance().createEvent("menu_network", "add_remote");
                createEvent.putString("by", "actionbar");
                createEvent.send();
                ((MainESFileActivity) getActivity()).showAddRemoteDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.file_list, null);
    }

    /**
     * If an action mode is open, it is closed and true is returned; otherwise the method returns
     * false.
     */
    @Override
    public boolean canSelect() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;


    }

    @Override
    protected void resetBottomBar() {
        super.resetBottomBar();
        if (getActivity() == null) {
            return;
        }
        this.bottomMenu.setVisibility(View.GONE);
        this.addButton.setVisibility(View.VISIBLE);
        this.refreshBottomBar(true);
    }

    @Override
    protected void applyDarkBar() {
        super.applyDarkBar();
        if (getActivity() == null) {
            return;
        }
        // Shows and animates the bottom menu and hides the footer add button, the reverse of
        // resetBottomBar.
        this.bottomMenu.setVisibility(View.VISIBLE);
        this.bottomMenu.animateIn();
        this.addButton.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        ((MainESFileActivity) getActivity()).unregisterListener(this);
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainESFileActivity) activity).registerListener(this);
    }

    @Override
    public void refreshContent() {
        // Guarded because listView is only set in onViewCreated.
        if (this.listView != null) {
            this.listView.requestFocus();
        }
    }

    @Override
    public void onProcessingFinished(int i) {
        // Toasts a plural message built from count i. The list reloads only when i > 0, so a zero
        // result leaves it unchanged.
        String quantityString = getActivity().getResources().getQuantityString(R.plurals.e, i, new Object[]{Integer.valueOf(i)});
        Toast.makeText(getActivity(), quantityString, Toast.LENGTH_LONG).show();
        if (i > 0) {
            setSearchVisible(false);
        }
    }

    @Override
    public void performPaste() {}

    @Override
    public void setSearchQuery(String query) {
    }

    @Override
    public void onLocationSelected(StorageLocation fileLocation, int request) {
        // Passes the selection on to the listener the activity finds under the "remote_fragment"
        // key.
        if (getActivity() instanceof MainESFileActivity) {
            ((MainESFileActivity) getActivity()).findLocationListener("remote_fragment").onLocationSelected(fileLocation, request);
        }
    }

    @Override
    public void onLocationRefreshed(StorageLocation fileLocation, int request) {
        // A refreshed location reloads the whole root list, whatever the request code.
        setSearchVisible(false);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.REMOTE;
    }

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
    public void onResume() {
        super.onResume();
        setSearchVisible(false);
    }

    @Override
    public void onSearchStart() {
    }
}

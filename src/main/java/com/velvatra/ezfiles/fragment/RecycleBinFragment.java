/*
 * A file-list screen for recycle-bin contents, built on FileListFragment. The bottom bar replaces
 * copy, cut, rename, more and delete with restore and permanent delete, which are enabled in both
 * the single- and multi-select menus. Before either action is dispatched, the matching
 * StorageAnalysis is marked dirty. Location key 0 selects the global recycle-bin analysis and a
 * null storage; any other key is mapped through locationFromKey. The options menu's empty item
 * runs a confirmed delete on that storage.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.DeleteRequest;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends FileListFragment {

    /**
     * Same flow as the card fragment's version, except that the storage passed comes from
     * currentBookmarkStorage, which is null for key 0.
     */
    private void emptyRecycleBin(){

        AnalyticsTracker.getInstance().createEvent("menu_recycle_bin",
                "empty_recycle_bin").send();

        DeleteRequest.confirmDelete(this, currentBookmarkStorage(), new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result,
                    String errCode, String msg, ArrayList<String> target) {
                if (result == Command.CommandResult.FAILURE && "NEED_STORAGE_PERMISSION".equals(errCode)) {
                    RecycleBinFragment.this.requestSdcardAccess(StorageVolume2.sdCard);
                    return;
                }
                RecycleBinFragment.this.setSearchVisible(false);
            }

            @Override
            public void onLaunched() {
            }
        });
    }

    /**
     * Key 0 gives the global recycle-bin analysis; any other key gives the per-volume instance
     * from getInstance.
     */
    private StorageAnalysis currentAnalysis(){
        if(getLocationType() == 0) {
            return StorageAnalysis.getRecycleBinAnalysis();
        }
        return StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getLocationType()));
    }

    /**
     * Mirrors currentAnalysis: null for key 0, otherwise the volume for the key.
     */
    private StorageVolume2 currentBookmarkStorage(){
        if(getLocationType() == 0){
            return null;
        }
        return StorageAnalysis.locationFromKey(getLocationType());
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    protected void setupBottomMenu(){
        super.setupBottomMenu();

        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        // Delete is hidden as well; permanent delete and restore below replace it.
        getBottomMenu().setItemVisible(R.id.bottom_menu_delete, false);
        getBottomMenu().addItem(
                R.id.bottom_menu_restore, R.string.nj, R.drawable.g4, bottomMenuClickListener);
        getBottomMenu().addItem(
                R.id.bottom_menu_permanently_delete, R.string.nc, R.drawable.el, bottomMenuClickListener);
    }

    @Override
    protected SortOrder getSortRule(Context context, String modCode) {
        // The sort rule is fixed by name, so both context and modCode are ignored.
        return SortOrder.fromName("DateDownNoSeparate");
    }

    @Override
    protected AdapterView.OnItemClickListener getListClickListener() {
        return getSingleClickListener();
    }


    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    protected AdapterView.OnItemClickListener getGridClickListener() {
        return getSingleClickListener();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected boolean dispatchMenuAction(int menu, List<FileItem> files, boolean disableAll) {
        if(menu == R.id.bottom_menu_permanently_delete
                || menu == R.id.bottom_menu_restore) {
            // The analysis is marked dirty before super runs the action. Any other menu id passes
            // through unchanged.
            this.currentAnalysis().markDirty();
        }
        return super.dispatchMenuAction(menu, files, disableAll);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.RECYCLE_BIN;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.a1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only menu_empty is handled here and consumed by returning true; every other item goes to
        // super.
        switch (id){
            case R.id.menu_empty:
                emptyRecycleBin();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void updateMultiSelectMenu(List<FileItem> items){
        super.updateMultiSelectMenu(items);
        // Restore and permanent delete are enabled in both menus, so any selection can be restored
        // or destroyed.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected void updateSingleSelectMenu(FileItem item) {
        super.updateSingleSelectMenu(item);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    public void setSearchVisible(boolean visible) {
        super.setSearchVisible(visible);
    }

    @Override
    protected boolean supportsSearch() {
        return true;
    }

    @Override
    protected boolean showHiddenFiles(String modCode) {
        return true;
    }

    @Override
    protected boolean showOverflow() {
        // The overflow is shown, and it carries the options menu with the empty action.
        return true;
    }

    @Override
    public boolean allowsMultiSelect() {
        return false;
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    protected boolean showSizes() {
        return true;
    }

    @Override
    protected boolean isPathBarEnabled() {
        return false;
    }

    @Override
    protected boolean supportsBookmark() {
        return false;
    }
}

/*
 * A file-list screen for the app-caches location, built on FileListFragment by overriding its
 * hooks. A StorageAnalysis for the current location key is acquired in onAttach, released in
 * onDestroy, and reset whenever search visibility changes. The bottom bar drops copy, cut, rename
 * and more, and adds a properties item that is enabled for a single selection and disabled in the
 * multi-select menu. Lists and grids both open items with the single-click listener, hidden files
 * and sizes are shown, and multi-select is turned off.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.SortOrder;

import java.util.List;

/**
 * Display Application cache.
 *
 */
public class AppCachesFragment extends FileListFragment {

    @Override
   
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    protected void setupBottomMenu(){
        super.setupBottomMenu();

        // Copy, cut, rename and more are hidden, and properties is added below using the same
        // bottomMenuClickListener as the base items.
        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        getBottomMenu().addItem(
                R.id.bottom_menu_properties, R.string.ne, R.drawable.f3, bottomMenuClickListener);
    }

    @Override
    protected SortOrder getSortRule(Context context, String modCode) {
        // The sort rule is fixed by name, so both context and modCode are ignored.
        return SortOrder.fromName("RecursiveDown");
    }

    @Override
    protected AdapterView.OnItemClickListener getListClickListener() {
        // The list and the grid both use the single-click listener, which matches
        // allowsMultiSelect returning false.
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
        // getCacheAnalyzer looks up the instance on every call, so this acquire and the release in
        // onDestroy pair up only if getLocationType gives the same key both times.
        getCacheAnalyzer().acquire();
    }

    StorageAnalysis getCacheAnalyzer() {
        // The location key from getLocationType is mapped to a volume by locationFromKey, and
        // getInstance returns the analysis for that volume.
        return StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getLocationType()));
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.APP_CACHES;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.a2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The release runs after the base teardown and balances the acquire in onAttach.
        getCacheAnalyzer().release();
    }

    @Override
    protected void updateMultiSelectMenu(List<FileItem> items){
        super.updateMultiSelectMenu(items);
        // The properties item stays disabled while the multi-select menu is shown.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    protected void updateSingleSelectMenu(FileItem item) {
        super.updateSingleSelectMenu(item);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    public void setSearchVisible(boolean visible) {
        // reset the cache analysis
        this.getCacheAnalyzer().reset();
        // Reset runs before super.setSearchVisible, so whatever the base class does on the toggle
        // sees the cleared analysis.
        super.setSearchVisible(visible);

    }

    @Override
    protected boolean supportsSearch() {
        return true;
    }

    @Override
    protected boolean showHiddenFiles(String modCode) {
        // Hidden files are shown whatever modCode is.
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

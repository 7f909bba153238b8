/*
 * Lists the largest folders of a storage location, ordered by the "RecursiveDown" rule with hidden
 * files and sizes shown and no title, path bar or bookmarks. It holds the StorageAnalysis instance
 * for its location type from onAttach to onDetach and resets it on every change of search
 * visibility.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.SortOrder;

public class LargeFoldersFragment extends FileListFragment {

    @Override
    protected SortOrder getSortRule(Context ctx, String locationType) {
        // The order is fixed; saved sort preferences for this location type are not used.
        return SortOrder.fromName("RecursiveDown");
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    protected boolean supportsSearch() {
        return true;
    }

    @Override
    protected boolean showHiddenFiles(String path) {
        return true;
    }

    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getFileCollection().acquire();
    }

    StorageAnalysis getFileCollection() {
        return StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getLocationType()));
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.LARGE_FOLDERS;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.a2);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getFileCollection().release();
    }

    @Override
    public void setSearchVisible(boolean visible) {
        // The reset runs for both showing and hiding search, before the base class handles it.
        getFileCollection().reset();
        super.setSearchVisible(visible);
    }
}

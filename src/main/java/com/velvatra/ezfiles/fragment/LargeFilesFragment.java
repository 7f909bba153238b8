/*
 * Lists the largest files of a storage location, sorted by size with hidden files and sizes always
 * shown, and no path bar, bookmarks or title. The StorageAnalysis instance for the location taken
 * from getLocationType is acquired on attach, released on detach, and reset whenever search
 * visibility changes. In the bottom menu, rename and more are hidden and a properties item is
 * added, enabled only for a single selection.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.util.List;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.SortOrder;

public class LargeFilesFragment extends FileListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        // The properties item is handled by the inherited bottomMenuClickListener.
        getBottomMenu().addItem(R.id.bottom_menu_properties,
                R.string.ne, R.drawable.f3, bottomMenuClickListener);
    }

    @Override
    protected SortOrder getSortRule(Context ctx, String locationType) {
        // The saved sort preference is ignored; this list always uses the "SizeDown" rule.
        return SortOrder.fromName("SizeDown");
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    protected boolean showHiddenFiles(String path) {
        return true;
    }

    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
    }

    protected boolean showsSize() {
        return true;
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

    /**
     * The instance is looked up from the location type on every call instead of being cached, so
     * acquire, reset and release each resolve it again.
     */
    StorageAnalysis getFileCollection() {
        return StorageAnalysis.getInstance(StorageAnalysis.locationFromKey(getLocationType()));
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.LARGE_FILES;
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
    protected void updateMultiSelectMenu(List<FileItem> items) {
        super.updateMultiSelectMenu(items);
        // Runs after the base update, so properties stays disabled whenever several items are
        // selected.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    protected void updateSingleSelectMenu(FileItem pf) {
        super.updateSingleSelectMenu(pf);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    public void setSearchVisible(boolean visible) {
        // The collection is reset before the base class handles search, both when showing and when
        // hiding it.
        getFileCollection().reset();
        super.setSearchVisible(visible);
    }

}

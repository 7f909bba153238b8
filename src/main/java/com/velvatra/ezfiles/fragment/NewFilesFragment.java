/*
 * Shows a file list fixed to the NEW_FILES location, sorted by the order named DateDown, titled
 * with the folder info's display name, using menu a2, and with the path bar, bookmarking and title
 * all turned off.
 */
package com.velvatra.ezfiles.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.SortOrder;

public class NewFilesFragment extends FileListFragment
{
    @Override
    protected SortOrder getSortRule(Context context, String rootKey)
    {
        // Both arguments are ignored, so every root gets the same order.
        return SortOrder.fromName("DateDown");
    }

    @Override
    protected String getRootLabel()
    {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public StorageLocation getFileLocation()
    {
        return StorageLocation.NEW_FILES;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflateMenu(inflater, menu, R.menu.a2);
    }

    @Override
    protected boolean isPathBarEnabled()
    {
        return false;
    }

    @Override
    protected boolean supportsBookmark()
    {
        return false;
    }

    @Override
    public boolean isTitleVisible()
    {
        return false;
    }

}

/*
 * Abstract base for file lists whose root title can change. updateTitleAndNavigate sets the path
 * bar title and has MainESFileActivity refresh the location. With no activity attached, it defers
 * the refresh to onAttach through pendingNavigation. Connection results go to
 * onRemoteConnectResult with the subclass's getPathTitle, and are dropped once the fragment is no
 * longer added.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;

import com.velvatra.ezfiles.activity.MainESFileActivity;

public abstract class RootTitleFragment extends FileListFragment
{
    boolean pendingNavigation = false;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingNavigation) {
            pendingNavigation = false;
            ((MainESFileActivity)activity).refreshLocation(getFileLocation(), getLocationType());
        }
    }
    public void updateTitleAndNavigate() {
        pathBar.setRootTitle(getRootLabel());
        if (getActivity() != null) {
            ((MainESFileActivity)getActivity()).refreshLocation(getFileLocation(), getLocationType());
        } else {
            pendingNavigation = true;
        }
    }

    @Override
    protected void onConnectionChanged(boolean canceled, Object result)
    {
        if (!isAdded())
        {
            return;
        }
        onRemoteConnectResult(canceled, result, getPathTitle());
    }

    abstract String getPathTitle();

}

/*
 * Lists the ONEDRIVE location, titled from OneDriveProvider. updateTitleAndNavigate sets the path
 * bar's root title and then asks MainESFileActivity to refresh this location. If no activity is
 * attached yet, it sets pendingNavigation, and onAttach does the refresh later. Connection results
 * are passed to onCloudConnectResult only while the fragment is added.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.filesystem.OneDriveProvider;

public class OneDriveFragment extends FileListFragment
{

    @Override
    protected String getRootLabel()
    {
        // The label is the name of the provider item looked up with this fragment's location type.
        return OneDriveProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    /**
     * Set when navigation is requested with no activity, and cleared in onAttach before the
     * deferred refresh, so the refresh runs once.
     */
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
    public StorageLocation getFileLocation()
    {
        return StorageLocation.ONEDRIVE;
    }

    @Override
    protected void onConnectionChanged(boolean canceled, Object result)
    {
        if (!isAdded())
        {
            return;
        }
        onCloudConnectResult(canceled, result);
    }
}

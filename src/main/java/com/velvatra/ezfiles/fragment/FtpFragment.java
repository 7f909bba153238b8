/*
 * Shows an FTP location in the shared file list, taking its root label and start path from the
 * FtpProvider entry for getLocationType. It listens to NetworkStateManager from onCreate until
 * onDetach, and it starts a new ConnectTask on each network change.
 */
package com.velvatra.ezfiles.fragment;

import android.os.Bundle;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FtpProvider;
import com.velvatra.ezfiles.network.NetworkStateManager;

public class FtpFragment extends FileListFragment {

    @Override
    protected String getRootLabel() {
        return FtpProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkStateManager.getInstance().addListener(this);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.FTP;
    }

    /**
     * Shortcuts are offered only for entries that FtpProvider does not mark as temporary.
     */
    @Override
    public boolean supportsShortcut() {
        return !FtpProvider.isTemporary(getLocationType());
    }

    @Override
    public void onDetach() {
        super.onDetach();

        NetworkStateManager.getInstance().removeListener(this);
    }

    @Override
    protected void onConnectionChanged(boolean success, Object result) {
        // The client tag is removed before the isAdded check, so it is removed even when the
        // fragment is gone.
        NetworkStateManager.getInstance().removeClient(getLocationTag());
        if (!isAdded()) return;
        onRemoteConnectResult(success, result, FtpProvider.getInstance(getAppContext()).getItem(getLocationType()).getPath());
    }

    @Override
    public void onNetworkChanged() {
        new ConnectTask().executeParallel();
    }

}

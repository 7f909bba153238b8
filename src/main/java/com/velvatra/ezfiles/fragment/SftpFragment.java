/*
 * FileListFragment for an SFTP location; its root label and connect path come from the
 * SftpFileHelper item for this fragment's location type. It registers with NetworkStateManager in
 * onCreate and removes itself in onDestroy. A network change starts a ConnectTask in parallel. A
 * connection result first drops the client for this location tag, then goes to
 * onRemoteConnectResult if the fragment is still attached.
 */
package com.velvatra.ezfiles.fragment;

import android.os.Bundle;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.SftpFileHelper;
import com.velvatra.ezfiles.network.NetworkStateManager;

public class SftpFragment extends FileListFragment {

    @Override
    protected String getRootLabel() {
        return SftpFileHelper.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetworkStateManager.getInstance().addListener(this);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SFTP;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NetworkStateManager.getInstance().removeListener(this);
    }

    @Override
    protected void onConnectionChanged(boolean successful, Object connectionSetting) {
        // Runs before the isAdded check, so the client is dropped even when the fragment is
        // detached.
        NetworkStateManager.getInstance().removeClient(getLocationTag());

        if (!isAdded()) {
            return;
        }

        onRemoteConnectResult(successful, connectionSetting,
                SftpFileHelper.getInstance(getAppContext())
                        .getItem(getLocationType()).getPath());
    }

    @Override
    public void onNetworkChanged() {
        new ConnectTask().executeParallel();
    }
}

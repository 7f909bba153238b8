/*
 * Lists a Dropbox location. The root label comes from the provider item that matches the location
 * type, the provider is refreshed on every resume, and connection changes are passed on only while
 * the fragment is attached.
 */
package com.velvatra.ezfiles.fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.DropboxProvider;

public class DropboxViewer extends FileListFragment {
    @Override
    protected String getRootLabel() {
        return DropboxProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.DROPBOX;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DropboxProvider) getOperator().getFileSystem()).refresh();
    }

    @Override
    protected void onConnectionChanged(boolean connected, Object extraParam) {
        if (isAdded()) {
            onCloudConnectResult(connected, extraParam);
        }
    }
}

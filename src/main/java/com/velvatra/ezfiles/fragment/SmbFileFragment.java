/*
 * Lists files on an SMB share, taking the root label and connection path from the saved SMB
 * profile selected by getLocationType.
 */
package com.velvatra.ezfiles.fragment;

import android.os.Bundle;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.SmbFileHelper;

public class SmbFileFragment extends FileListFragment {
    @Override
    protected String getRootLabel() {
        return SmbFileHelper.getProfileStore(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SMB;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void onConnectionChanged(boolean success, Object obj) {
        if (!isAdded()) {
            return;
        }
        // Ignored when not added; otherwise it reports the result with the current profile's path.
        onRemoteConnectResult(success, obj, SmbFileHelper.getProfileStore(getAppContext()).getItem(getLocationType()).getPath());
    }
}

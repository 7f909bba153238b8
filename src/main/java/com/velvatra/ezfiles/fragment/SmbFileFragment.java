package com.velvatra.ezfiles.fragment;

import android.os.Bundle;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.SmbFileHelper;

public class SmbFileFragment extends FileListFragment {
    @Override
    protected String getRootLabel() {
        // The label comes from the SMB profile for this location type.
        return SmbFileHelper.getProfileStore(getAppContext()).getProfile(getLocationType()).getLabel();
    }

    @Override
    public void c1(Bundle bundle) {
        super.c1(bundle);
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SMB;
    }

    @Override
    public void k1() {
        super.k1();
    }

    @Override
    protected void onScanResult(boolean success, Object obj) {
        // A result arriving while L0() is false is ignored.
        if (!L0()) {
            return;
        }
        // The host of the same profile is passed along with the connect result.
        onRemoteConnectResult(success, obj, SmbFileHelper.getProfileStore(getAppContext()).getProfile(getLocationType()).getHost());
    }
}

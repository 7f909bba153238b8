/*
 * Box storage list that fixes its location to BOX, labels the root with the name of BoxProvider's
 * item for this location type, and forwards cloud connection results.
 */
package com.velvatra.ezfiles.fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.BoxProvider;

public class BoxFragment extends FileListFragment {
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.BOX;
    }

    @Override
    protected String getRootLabel() {
        return BoxProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    protected void onConnectionChanged(boolean hasError, Object result) {
        // Results that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        onCloudConnectResult(hasError,result);
    }
}

package com.velvatra.ezfiles.listener;

import com.velvatra.ezfiles.StorageLocation;

/**
 * Told by a dialog that a saved location was changed (renamed or edited), so its list is shown
 * again.
 */
public interface ResultCallback {

    void onLocationRefreshed(StorageLocation location, int key);
}

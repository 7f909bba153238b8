package com.velvatra.ezfiles.listener;

import com.velvatra.ezfiles.StorageLocation;

/**
 * Host of the location lists: told when a location is chosen, and, by the dialogs that work
 * through saved locations, about each location handled and the count at the end.
 */
public interface LocationListener {

    void onLocationSelected(StorageLocation location, int type);

    /**
     * One saved location was handled. Hosts that need nothing per item keep this empty default.
     */
    default void onLocationProcessed(StorageLocation location, int key) {
    }

    void onProcessingFinished(int count);
}

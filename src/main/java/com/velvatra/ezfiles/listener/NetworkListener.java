package com.velvatra.ezfiles.listener;

import com.velvatra.ezfiles.StorageLocation;

/**
 * Reloads the network locations shown: on request, or when one of them changed.
 */
public interface NetworkListener {

    void onReload();

    void onLocationChanged(StorageLocation location, int type);
}

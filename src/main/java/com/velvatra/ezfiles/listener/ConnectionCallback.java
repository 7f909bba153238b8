package com.velvatra.ezfiles.listener;

import com.velvatra.ezfiles.StorageLocation;

/**
 * Progress of connecting to a saved server: started, failed (host, port, path and the error
 * text), or connected under the given location key.
 */
public interface ConnectionCallback {

    void onConnecting(StorageLocation location);

    void onError(StorageLocation location, String host, int port, String path, String message);

    void onSuccess(StorageLocation location, int locationKey);
}

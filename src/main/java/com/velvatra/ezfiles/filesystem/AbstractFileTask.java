/*
 * Implements renaming for subclasses: it gets a DeviceInfo for the position, stores the new name
 * in it and passes it to the subclass's startLoad.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.DeviceInfo;
import com.velvatra.ezfiles.listener.ConnectionCallback;

public abstract class AbstractFileTask extends StorageProvider {
    /**
     * Must return a fresh, mutable DeviceInfo for the position, since renameItem writes into it.
     */
    public abstract DeviceInfo createLoader(int position);

    public abstract void startLoad(int position, DeviceInfo deviceInfo, ConnectionCallback connectionCallback, boolean forced);

    @Override
    public void renameItem(int position, String name) {
        DeviceInfo info = createLoader(position);
        info.setCategory(name);
        // All three callback methods are empty, so connection, error and success outcomes of the
        // rename are not reported; false is passed as the forced flag.
        startLoad(position, info, new ConnectionCallback() {
            @Override
            public void onConnecting(StorageLocation location) {
            }

            @Override
            public void onError(StorageLocation location, String action, int status, String message, String caption) {
            }

            @Override
            public void onSuccess(StorageLocation location, int state) {
            }
        }, false);
    }
}

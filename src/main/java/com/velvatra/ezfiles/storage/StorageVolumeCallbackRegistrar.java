/*
 * Registers an API 30 storage volume callback that turns each volume state change into a holder
 * report. The report carries the volume's previous and new mount states and its removable flag,
 * with the state history kept inside the callback.
 */
package com.velvatra.ezfiles.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.velvatra.ezfiles.util.AssertUtils;

import java.util.HashMap;
import java.util.Map;

@TargetApi(30)
public class StorageVolumeCallbackRegistrar {
    /**
     * The holder receives the callback before registration, and callbacks run on the main
     * executor, so the state map is only touched on that thread.
     */
    public static void registerVolumeCallback(Context context, StorageManager storageManager, final ProgressHolder holder) {
        StorageManager.StorageVolumeCallback callback = new StorageManager.StorageVolumeCallback() {

            @Override
            public void onStateChanged(StorageVolume volume) {
                super.onStateChanged(volume);
                StorageVolumeBase volumeBase = NougatVolumeProvider.wrapVolume(volume);
                MountVolume mountVolume = VolumeCompatV23.getVolumeInfo(storageManager, volumeBase);
                // Removable comes from the hidden volume info's disk flags. It is false when that
                // info can't be read, and the holder then receives a null volume.
                boolean removable = mountVolume != null ? mountVolume.hasFlagEight() : false;

                // Key for the state history is the uuid, then the mount directory, then an empty
                // string that all volumes lacking both share.
                String uuid = null;
                if (volume.getUuid() != null) {
                    uuid = volume.getUuid();
                } else if (volume.getDirectory() != null) {
                    uuid = volume.getDirectory().getAbsolutePath();
                } else {
                    AssertUtils.debugLog("no uuid and no path");
                    uuid = "";
                }
                Integer tmp = previousStates.get(uuid);
                // The first event for a volume reports a previous state of 0.
                int previousState = tmp != null ? tmp : 0;
                int currentState = MountVolume.parseMountState(volume.getState());
                previousStates.put(uuid, currentState);
                holder.report(mountVolume, previousState, currentState, removable);
            }

            // An instance field of the anonymous callback, created with it, so each registration
            // keeps its own history.
            Map<String, Integer> previousStates = new HashMap<>();
        };
        holder.setValue(callback);
        storageManager.registerStorageVolumeCallback(context.getMainExecutor(), callback);
    }
}

package com.velvatra.ezfiles.listener;

import com.velvatra.ezfiles.filesystem.StorageVolume2;

/**
 * Host activity of the storage screens: a storage volume was chosen.
 */
public interface SelectionListener {

    void onItemSelected(StorageVolume2 volume);
}

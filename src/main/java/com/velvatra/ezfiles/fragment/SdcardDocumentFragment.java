/*
 * Local storage list bound to the SDCARD_DOCUMENT location, annotated for API level 23.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;

import com.velvatra.ezfiles.StorageLocation;

@TargetApi(23)
public class SdcardDocumentFragment extends LocalStorageFragment {
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SDCARD_DOCUMENT;
    }
}

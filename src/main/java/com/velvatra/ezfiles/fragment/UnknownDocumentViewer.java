/*
 * Local storage view that reports UNKNOWN_DOCUMENT as its location and targets API level 23.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;

import com.velvatra.ezfiles.StorageLocation;

@TargetApi(23)
public class UnknownDocumentViewer extends LocalStorageFragment {
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.UNKNOWN_DOCUMENT;
    }
}

/*
 * Local storage view that reports USBDOCUMENT as its location and targets API level 23.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;

import com.velvatra.ezfiles.StorageLocation;

@TargetApi(23)
public class UsbDocumentViewer extends LocalStorageFragment {
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.USBDOCUMENT;
    }
}

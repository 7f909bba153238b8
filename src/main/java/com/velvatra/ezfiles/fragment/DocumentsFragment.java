/*
 * Local storage fragment bound to the CHROME_DOCUMENT storage location and marked for API level
 * 23.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;

import com.velvatra.ezfiles.StorageLocation;

@TargetApi(23)
public class DocumentsFragment extends LocalStorageFragment {

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.CHROME_DOCUMENT;
    }
}

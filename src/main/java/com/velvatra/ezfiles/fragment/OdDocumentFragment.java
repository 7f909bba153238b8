/*
 * A LocalStorageFragment that reports ODD_DOCUMENT as its location and is marked for API 23 and
 * up.
 */
package com.velvatra.ezfiles.fragment;

import android.annotation.TargetApi;

import com.velvatra.ezfiles.StorageLocation;

@TargetApi(23)
public class OdDocumentFragment extends LocalStorageFragment
{

    @Override
    public StorageLocation getFileLocation()
    {
        return StorageLocation.ODD_DOCUMENT;
    }
}

/*
 * Shows a Yandex location, taking the root label from the YandexProvider entry name for
 * getLocationType and the path title from the folder's display name.
 */
package com.velvatra.ezfiles.fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.YandexProvider;

public class YandexFragment extends RootTitleFragment {

    @Override
    protected String getRootLabel() {
        return YandexProvider.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    String getPathTitle() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.YANDEX;
    }
}

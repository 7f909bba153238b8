/*
 * Shows a WebDAV location, taking the root label from the WebDavFile entry's name and the path
 * title from its path, both looked up by getLocationType.
 */
package com.velvatra.ezfiles.fragment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.WebDavFile;

public class WebDavFragment extends RootTitleFragment {

    @Override
    protected String getRootLabel() {
        return WebDavFile.getInstance(getAppContext()).getItem(getLocationType()).getName();
    }

    @Override
    String getPathTitle() {
        return WebDavFile.getInstance(getAppContext()).getItem(getLocationType()).getPath();
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.WEBDAV;
    }

}

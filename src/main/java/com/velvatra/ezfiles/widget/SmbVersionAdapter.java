/*
 * Supplies a spinner with SMB protocol versions: a default entry first, then SMB1, and SMB2 only
 * when the SdkVersions gate passes. The closed spinner and its dropdown use different row layouts
 * but show the same label. Items compare by version string, or by label for the default entry,
 * whose version is null.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.storage.SdkVersions;

import java.util.ArrayList;
import java.util.List;

public class SmbVersionAdapter extends ArrayAdapter<SmbVersionAdapter.SmbVersionItem> {

    public SmbVersionAdapter(Context context) {
        super(context, 0, buildVersions(context));
    }

    /**
     * The default is inserted at index 0 after the others. The gate being false gives [default,
     * SMB1]; it being true gives [default, SMB1, SMB2].
     */
    public static List<SmbVersionItem> buildVersions(Context context) {
        List<SmbVersionItem> versionItems = new ArrayList<SmbVersionItem>();
        versionItems.add(SmbVersionItem.fromVersion("SMB1"));
        if (SdkVersions.isSdkAtLeast19Gate3()) {
            versionItems.add(SmbVersionItem.fromVersion("SMB2"));
        }
        versionItems.add(0, SmbVersionItem.defaultItem(context));
        return versionItems;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(getContext()).inflate(
                    android.R.layout.simple_dropdown_item_1line,
                    parent, false);
        } else {
            textView = (TextView) convertView;
        }

        SmbVersionItem item = getItem(position);

        textView.setText(item.label);

        return textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            textView = (TextView) LayoutInflater.from(getContext()).inflate(
                    R.layout.item_smb_version,
                    parent, false);
        } else {
            textView = (TextView) convertView;
        }

        SmbVersionItem item = getItem(position);

        textView.setText(item.label);

        return textView;
    }

    /**
     * label is the text shown; version is null only for the default entry.
     */
    public static class SmbVersionItem {
        String label;
        String version;

        /**
         * A named version uses the same string as both its label and its version.
         */
        SmbVersionItem(String version) {
            this.label = version;
            this.version = version;
        }

        /**
         * The label comes from the same string resource that CharsetAdapter's default item uses.
         */
        SmbVersionItem(Context context) {
            this.label = context.getString(com.explorer.filemanager.file.explorer.ex.R.string.as);
            this.version = null;
        }

        public static SmbVersionItem fromVersion(String version) {
            return new SmbVersionItem(version);
        }

        public static SmbVersionItem defaultItem(Context context) {
            return new SmbVersionItem(context);
        }

        /**
         * Returns null for the default item and the version string for all others.
         */
        public String getVersion() {
            if (version == null) {
                return null;
            }
            return version;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof SmbVersionItem)) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (version != null) {
                return version.equals(((SmbVersionItem) o).version);
            } else {
                return label.equals(((SmbVersionItem) o).label);
            }
        }
    }
}

/*
 * Feeds a list or grid of storage volumes taken from a StorageLocationList, which supplies home
 * locations or picker locations depending on the mode. Each row shows the volume's name, a badge
 * icon for its type and a usage label. The label is tinted with the highlight color when usage
 * reaches the cache quota. setMode must be called before the list asks for rows, because items is
 * null until then. isEnabled gives SD card entries their own rule, based on recycle-bin support.
 */
package com.velvatra.ezfiles.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Replaced as a whole on each setMode; getCount and getItem throw while it is still null.
     */
    List<StorageVolume2> items;
    private Context context;
    StorageLocationList repository;
    /**
     * Colors for the info label: highlightColor when usage is at or above the quota, defaultColor
     * otherwise.
     */
    private int highlightColor;
    private int defaultColor;
    /**
     * Value 2 selects the home locations; value 1 selects the list row layout. Any other value
     * gives the picker locations, and any value but 1 gives the grid layout.
     */
    private int mode;

    public CategoryAdapter(Context context, StorageLocationList repository) {
        this.context = context;
        this.repository = repository;

        highlightColor = androidx.core.content.ContextCompat.getColor(context, R.color.d5);
        defaultColor = androidx.core.content.ContextCompat.getColor(context, R.color.ed);
    }

    @Override
    public StorageVolume2 getItem(int position) {
        return items.get(position);
    }

    /**
     * For example, setMode(2) shows home locations in grid rows, while setMode(1) shows picker
     * locations in list rows.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 2) {
            items = repository.getHomeLocations();
        } else {
            items = repository.getPickerLocations();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled view, with a null parent; a recycled view keeps
        // whichever layout it was created with.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (mode == 1) {
                convertView = inflater.inflate(
                        R.layout.item_category_list, null);
            } else {
                convertView = inflater.inflate(
                        R.layout.item_category_grid, null);
            }
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        TextView infoView = (TextView) convertView.findViewById(R.id.info);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

        StorageVolume2 location = getItem(position);
        nameView.setText(location.getDisplayName(context));

        StorageLocation type = location.getType();
        Drawable drawable = StorageIcons.getShapedBadgeDrawable(context, type, null);
        iconView.setImageDrawable(drawable);

        // Tries the label with false first, and switches to the true form when the text spans more
        // than one line.
        infoView.setText(repository.getLocationLabel(location, false));
        if (infoView.getLineCount() > 1) {
            infoView.setText(repository.getLocationLabel(location, true));
        }
        boolean highUsage;
        // Locations without usage data are never highlighted. For example, with a quota of 90,
        // usage of 92.5 is highlighted and 89.9 is not.
        if (repository.hasUsage(location)) {
            float percent = repository.getLocationUsage(location);
            highUsage = percent >= StorageVolumes.getCacheQuota(context);
        } else {
            highUsage = false;
        }

        if (highUsage) {
            infoView.setTextColor(highlightColor);
        } else {
            infoView.setTextColor(defaultColor);
        }

        return convertView;
    }

    /**
     * For an SD card entry, defers to super when the recycle bin is available; otherwise it is
     * disabled unless canUseSdcardRecycle is true. All other types defer to super.
     */
    @Override
    public boolean isEnabled(int position) {
        try {
            StorageVolume2 location = getItem(position);
            if (location.getType() == StorageLocation.SDCARD) {
                LocalManager manager = LocalManager.getInstance();
                if (manager.isSdcardRecycleAvailable()) {
                    return super.isEnabled(position);
                } else if (!manager.canUseSdcardRecycle()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return super.isEnabled(position);
            }
        } catch (IndexOutOfBoundsException e) {
        }
        // Reached only when getItem throws because the position is past the end of items; such a
        // position is reported as enabled.
        return true;
    }
}

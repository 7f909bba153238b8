/*
 * Shows history entries in a list, each row with a storage-type icon, a name and a path. setItems
 * replaces the list and redraws it. getView inflates item_file_choice when no recycled row is
 * given, then fills the row from the entry at that position. When a click listener was supplied,
 * the checkbox (if the adapter is selectable) and, when UserSettings.isNotSupported holds, the
 * icon report the row position to that listener.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.user.UserSettings;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter3 extends BaseAdapter {

    /**
     * Starts empty; setItems stores the caller's list reference rather than a copy.
     */
    private List<HistoryEntry> items = null;
    private Context context = null;
    private OnItemClickListener listener;
    private boolean selectable;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public FileListAdapter3(Context context, OnItemClickListener listener, boolean selectable) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
        this.selectable = selectable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a different entry after setItems changes
        // the order.
        return position;
    }

    /**
     * 更新Adapter内容
     */
    public void setItems(List<HistoryEntry> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.item_file_choice, null);
        }

        HistoryEntry entry = items.get(position);

        ImageView icon = (ImageView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
        // The icon depends only on the entry's location type; the second argument is passed as
        // null.
        int iconId = StorageIcons.getLargeIconResId(entry.getLocation().getType(), null);
        icon.setImageResource(iconId);

        TextView titleText = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.name);
        titleText.setText(entry.getName());

        TextView summaryText = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.description);
        summaryText.setText(entry.getPath());

        final View checkbox = convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.checkbox);
        // Without a listener, no click handlers are attached to the checkbox or the icon.
        if (listener != null) {
            if (selectable && checkbox != null) {
                // A new handler is set on every bind, so a recycled row reports its current
                // position rather than the one it was first built for.
                checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(position);
                    }
                });
                checkbox.setVisibility(View.VISIBLE);
            }

            if (UserSettings.isNotSupported()) {
                // The icon gets an accessibility description from string resource nn and becomes a
                // second click target for the same position.
                icon.setContentDescription(context.getString(com.explorer.filemanager.file.explorer.ex.R.string.nn));
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(position);
                    }
                });
            }

        }

        return convertView;
    }

}

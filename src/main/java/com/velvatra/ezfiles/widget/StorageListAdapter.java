/*
 * Builds its rows in reload, which clears the one list the adapter owns, fills it with protocol
 * roots and then cloud roots, sorts them, adds three fixed entries and notifies observers. The
 * constructor calls reload, so the adapter has rows from the start; reload must be called again to
 * pick up changed roots. Each row shows a badge icon for the entry location's type and the entry's
 * name, with the info line hidden.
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
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists saved network and cloud roots, oldest timestamp first. The cloud and server entries are
 * pinned at the top and an add-network entry at the bottom.
 */
public class StorageListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Created once and refilled in place by reload, so the reference never changes.
     */
    private List<HistoryEntry> items;

    public StorageListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<HistoryEntry>();

        reload();
    }

    @Override
    public HistoryEntry getItem(int position) {
        return items.get(position);
    }

    public void reload() {
        items.clear();
        // Collections.sort is stable, so roots with equal timestamps keep this order: protocol
        // roots before cloud roots.
        items.addAll(StorageProvider.listProtocolRoots(context));
        items.addAll(StorageProvider.listCloudRoots(context));
        Collections.sort(items, new Comparator<HistoryEntry>() {
            @Override
            public int compare(HistoryEntry lhs, HistoryEntry rhs) {
                long leftTimestamp = lhs.getTimestamp();
                long rightTimestamp = rhs.getTimestamp();
                // Compares explicitly rather than returning a difference, so large long values
                // cannot overflow an int result. For example, 100 against 250 gives -1.
                return leftTimestamp < rightTimestamp ? -1
                        : leftTimestamp == rightTimestamp ? 0 : 1;
            }
        });

        // The fixed entries are added after sorting, so their zero timestamps cannot move them;
        // one always ends the list.
        items.add(new HistoryEntry(StorageLocation.ADD_NETWORK,
                0, context.getString(R.string.add), "", "", 0));
       // Server goes to index 0, and then cloud is inserted before it. With two saved roots, the
       // final order is cloud, server, root, root, add-network: five rows.
       items.add(0, new HistoryEntry(StorageLocation.SERVER, 0,
                StorageLocation.SERVER.getLabel(context), "", "", 0));
        // The cloud accounts' list, where a cloud drive is added, comes first.
        items.add(0, new HistoryEntry(StorageLocation.CLOUD, 0,
                StorageLocation.CLOUD.getLabel(context), "", "", 0));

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled view, with a null parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.item_file_simple, null);
        }

        HistoryEntry entry = items.get(position);

        ImageView iconView = (ImageView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
        StorageLocation type = entry.getLocation().getType();
        iconView.setImageDrawable(StorageIcons.getBadgeDrawable(context, type, null));

        TextView nameView = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.name);
        nameView.setText(entry.getName());

        TextView infoView = (TextView) convertView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.info);
        // The info line is hidden on every bind, so a recycled row never shows stale info.
        infoView.setVisibility(View.GONE);

        return convertView;
    }
}

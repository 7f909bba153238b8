/*
 * Binds a list of transfer-service entries to RecyclerView rows, each showing a device name and an
 * icon chosen by device type. The list is held by reference, not copied, so callers change it and
 * notify the adapter themselves. Each view holder installs one click handler when it is created.
 * That handler forwards the clicked view and the holder's current adapter position to the listener
 * that setListener last stored.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.service.TransferServiceName;

import java.util.List;

public class FileRecyclerAdapter extends RecyclerView.Adapter<FileRecyclerAdapter.FileViewHolder> {

    private final List<TransferServiceName> items;
    private final Context context;
    /**
     * Optional; clicks are ignored while it is null, and it can be replaced at any time because
     * the handler reads it on each click.
     */
    private OnItemActionListener listener;

    public FileRecyclerAdapter(Context context, List<TransferServiceName> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public FileRecyclerAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Passing the parent with attachToRoot false lets the RecyclerView attach the row itself
        // while the parent's layout params still apply.
        View view = inflater.inflate(R.layout.item_file_recycler, parent, false);

        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileRecyclerAdapter.FileViewHolder holder, int position) {
        TransferServiceName item = items.get(position);
        holder.bind(item);
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView nameView;

        public FileViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View view) {
                    if (FileRecyclerAdapter.this.listener != null) {
                        // The position is read at click time so it matches the row after moves;
                        // RecyclerView returns NO_POSITION (-1) while the layout is pending.
                        FileRecyclerAdapter.this.listener.onItemClick(view, FileViewHolder.this.getAdapterPosition());
                    }
                }
            });

            nameView = (TextView) itemView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.name);
            iconView = (ImageView) itemView.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
        }

        public void bind(TransferServiceName service) {
            nameView.setText(service.getDeviceName());

            // Device types 2, 3 and 4 get their own drawables; every other value, including 0 and
            // 1, shows gg.
            switch (service.getDeviceType()) {
                case 2:
                    iconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.gm);
                    break;
                case 3:
                    iconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.f6);
                    break;
                case 4:
                    iconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.gn);
                    break;
                default:
                    iconView.setImageResource(com.explorer.filemanager.file.explorer.ex.R.drawable.gg);
                    break;
            }
        }

    }
}

/*
 * Lists storage volumes from a StorageLocationList in one of three groups chosen by source:
 * drawer, media or cloud locations. reload fetches the group and notifies the list. The
 * constructor calls it, so items is set before the first getCount. Each row shows a badge icon and
 * the volume's display name. Recycle-bin rows are highlighted once they grow large, and SD card
 * rows can be disabled depending on LocalManager state.
 */
package com.velvatra.ezfiles.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.List;

public class FileListAdapter extends BaseAdapter {

	/**
	 * Each value selects one of the provider's three location getters in reload.
	 */
	public enum FileListSource {
		LOCAL,
		LIBRARY,
		NETWORK
	}

	List<StorageVolume2> items;
	StorageLocationList storageProvider;
	FileListSource source;

	private Context context;

	public FileListAdapter(Context context, StorageLocationList storageProvider, FileListSource source) {
		this.context = context;
		this.storageProvider = storageProvider;
		this.source = source;
		reload();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public StorageVolume2 getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void reload() {

		// Every enum value is handled, so items is always assigned here.
		switch (source) {
			case LOCAL:
				items = storageProvider.getDrawerLocations();
				break;
			case LIBRARY:
				items = storageProvider.getMediaLocations();
				break;
			case NETWORK:
				items = storageProvider.getCloudLocations();
				break;
		}

		notifyDataSetChanged();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so layout params on the XML root are not applied.
			view = inflater.inflate(R.layout.item_file_simple, null);
		}

		TextView title = (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.name);
		TextView description = (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.info);

		StorageVolume2 volume = getItem(position);
		StorageLocation type = volume.getType();

		// Set icon
		ImageView left = (ImageView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
		if (type == StorageLocation.RECYCLE_BIN_CARD) {
			long size = storageProvider.getLocationSize(volume);
			// Highlighted only when the size is strictly above 1,048,576: 2,000,000 is
			// highlighted, exactly 1,048,576 is not.
			Boolean isHighlighted = size > (1 * 1024 * 1024);
			left.setImageDrawable(StorageIcons.getShapedBadgeDrawable(context, type, isHighlighted));
		} else {
			// Types other than the recycle bin pass null for the highlight.
			left.setImageDrawable(StorageIcons.getShapedBadgeDrawable(context, type, null));
		}

		title.setText(volume.getDisplayName(this.context));
		// The info line is always hidden in these rows.
		description.setVisibility(View.GONE);

		return view;
	}

	@Override
	public boolean isEnabled(int position) {

		StorageVolume2 item = getItem(position);

		// If SD card recycling is not available, an SD card row is enabled only when
		// canUseSdcardRecycle allows it. Every other case falls through to the default.
		if (item.getType() == StorageLocation.SDCARD) {

			if (!LocalManager.getInstance().isSdcardRecycleAvailable()) {

				if (LocalManager.getInstance().canUseSdcardRecycle()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return super.isEnabled(position);
	}

}

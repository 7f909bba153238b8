/*
 * Backs fixed lists of storage services. Factories build ServiceItem lists for cloud or network
 * services, and each row is a single text view with a 32 dp icon drawn on its left. Each item
 * resolves its label once in its constructor, and getView reads the label and type without doing
 * any lookups of its own.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class ServiceListAdapter extends BaseAdapter {

	public static class ServiceItem {

		public StorageLocation type;
		/**
		 * Only consulted for the FTP label choice.
		 */
		public Object extra;
		public String label;

		ServiceItem(Context context, StorageLocation type, Object extra) {
			this.type = type;
			this.extra = extra;

			if (type == StorageLocation.FTP) {
				// A reference comparison; an autoboxed false is the cached Boolean.FALSE, so it
				// matches here, while null or TRUE gets the other label.
				if (extra == Boolean.FALSE) {
					this.label = context.getString(com.explorer.filemanager.file.explorer.ex.R.string.la);
				} else {
					this.label = context.getString(com.explorer.filemanager.file.explorer.ex.R.string.lb);
				}
			} else {
				this.label = type.getLabel(context);
			}
		}
	}

	private List<ServiceItem> items;
	private Context context;

	/* Cloud Services */
	public static ServiceListAdapter createCloudServices(Context context) {
		List<ServiceItem> items = new ArrayList<ServiceItem>();
		items.add(new ServiceItem(context, StorageLocation.DROPBOX, null));
		items.add(new ServiceItem(context, StorageLocation.GOOGLEDRIVE, null));
		items.add(new ServiceItem(context, StorageLocation.ONEDRIVE, null));
		// Box is listed only when SdkVersions reports at least 16, so this list has three or four
		// entries.
		if (SdkVersions.isSdkAtLeast16()) {
			items.add(new ServiceItem(context, StorageLocation.BOX, null));
		}
		return new ServiceListAdapter(context, items);
	}

	/* Network Services */
	public static ServiceListAdapter createNetworkServices(Context context) {

		List<ServiceItem> items = new ArrayList<ServiceItem>();
		items.add(new ServiceItem(context, StorageLocation.LOCAL_NETWORK, null)); // LAN
		items.add(new ServiceItem(context, StorageLocation.SMB, null));
		// The autoboxed false selects the first FTP label in ServiceItem.
		items.add(new ServiceItem(context, StorageLocation.FTP, false));
		items.add(new ServiceItem(context, StorageLocation.SFTP, null));
		items.add(new ServiceItem(context, StorageLocation.WEBDAV, null));

		return new ServiceListAdapter(context, items);
	}

	public ServiceListAdapter(Context context, List<ServiceItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ServiceItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView view = null;
		// Recycled views are cast straight to TextView, so the row layout's root must be a
		// TextView.
		if (convertView != null) {
			view = (TextView) convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = (TextView) inflater.inflate(R.layout.item_simple_text, parent, false);
		}

		ServiceItem item = getItem(position);
		view.setText(item.label);
		int iconId = StorageIcons.getLargeIconResId(item.type, null);
		Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, iconId);
		int size = AndroidUtils.dpToPx(context, 32);
		// setCompoundDrawables draws with the bounds as given, so the 32 dp square must be set
		// first.
		icon.setBounds(0, 0, size, size);
		view.setCompoundDrawables(icon, null, null, null);
		// Leaves a 12 dp gap between the icon and the label.
		view.setCompoundDrawablePadding(AndroidUtils.dpToPx(context, 12));

		return view;
	}

}

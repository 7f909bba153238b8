/*
 * Shows up to four recent bookmarks as list rows, each with a storage icon, a volume summary as
 * the title and the bookmark path underneath. The constructor loads the list from the bookmark
 * manager. When onChanged is invoked as the manager's listener callback, it reloads the list with
 * the same arguments and tells attached views to redraw.
 */
package com.velvatra.ezfiles.widget;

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
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkManager2;
import com.velvatra.ezfiles.ui.StorageIcons;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter implements BookmarkManager2.BookmarkListener
{

	/**
	 * Source of the bookmark list, kept so onChanged can query it again.
	 */
	BookmarkManager2 bookmarkManager;
	List<Bookmark> bookmarks;

	public BookmarkAdapter(Context context, BookmarkManager2 bookmarkManager)
	{

		this.bookmarkManager = bookmarkManager;
		// onChanged repeats the same arguments, so a reload yields the same kind of list.
		this.bookmarks = bookmarkManager.getRecentBookmarks(4, 2, true);
	}

	@Override
	public void onChanged()
	{
		this.bookmarks = bookmarkManager.getRecentBookmarks(4, 2, true);
		// Without this notification, attached list views would keep drawing the old rows.
		notifyDataSetChanged();
	}

	@Override
	public Bookmark getItem(int position)
	{
		// Positions at or past the list size give null instead of throwing.
		if (position >= bookmarks.size())
			return null;
		else
			return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		// Caps the row count at four even if the manager returns more: six bookmarks give 4 rows,
		// two give 2.
		return Math.min(bookmarks.size(), 4);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		LayoutInflater inf = LayoutInflater.from(parent.getContext());

		View view = convertView;
		// Reuses a recycled row when one is offered and inflates a new one only when it is not.
		if (convertView == null)
		{
			view = inf.inflate(R.layout.item_bookmark, parent, false);
		}

		Context context = parent.getContext();
		Bookmark b = getItem(position);
		StorageLocation type = b.getLocation();

		ImageView icon = (ImageView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.icon);
		Drawable drawable = StorageIcons.getIconDrawable(context, type);
		icon.setImageDrawable(drawable);

		TextView title = (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.title);
		// The title is the summary of the bookmark's volume, not a name of the bookmark itself.
		String text = StorageLocation.getSummary(context, b.getVolume());
		title.setText(text);

		TextView path = (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.path);
		path.setText(b.getPath());

		return view;
	}

}

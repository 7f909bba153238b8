/*
 * Adapts app items into list rows (modes 0 and 1) or grid cells (mode 2), keeping the unfiltered
 * list in sourceItems beside the items on show. updateItems loads both, NameFilter rebuilds the
 * shown items from sourceItems by label, and getView reuses rows through an AppViewHolder kept in
 * each row's tag. Each holder wires its checkbox, icon and info-button clicks once, and bind fills
 * the row for the current item and position, including a tinted data-size marker taken from the
 * stored PackageInfo map.
 */
package com.velvatra.ezfiles.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.user.UserSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends ArrayAdapter<AppItem> {
  /**
   * Unfiltered items from the last updateItems call; NameFilter always filters from this list, so
   * clearing the constraint brings every item back.
   */
  List<AppItem> sourceItems;
  /**
   * 0 and 1 select the list row layout (1 also shows the date), 2 the grid layout.
   */
  private int viewMode;
  Filter nameFilter;
  private OnItemToggleListener listener;
  private View.OnClickListener infoClickListener;
  ThumbnailLoader iconLoader;
  private boolean selectable;
  private int warningTint;
  private int highlightTint;
  /**
   * Package data keyed by package name, read by bind for the sub-icon; may be null, in which case
   * the sub-icon is hidden.
   */
  Map<String, PackageInfo> packageInfos;

  public AppListAdapter(
      Context context,
      int viewMode,
      View.OnClickListener clickListener,
      OnItemToggleListener toggleListener,
      boolean userSettings) {
    super(context, 0);
    this.viewMode = viewMode;
    iconLoader = new ThumbnailLoader(context, null);
    this.listener = toggleListener;
    this.infoClickListener = clickListener;
    selectable = userSettings;
    warningTint =
        androidx.core.content.ContextCompat.getColor(getContext(), R.color.app_data_warning_tint);
    highlightTint =
        androidx.core.content.ContextCompat.getColor(getContext(), R.color.app_data_normal_tint);
  }

  /**
   * Modes 0 and 1 share the list row and 2 uses the grid cell; any other mode returns 0.
   */
  private int getLayoutResource() {
    switch (viewMode) {
      case 0:
      case 1:
        return R.layout.file_list_item;
      case 2:
        return R.layout.file_grid_item;
    }
    return 0;
  }

  /**
   * Replaces the shown items and the filter source together; a null list leaves the adapter empty
   * and sourceItems null, which NameFilter turns into a null result.
   */
  public void updateItems(List<AppItem> items, Map<String, PackageInfo> packageInfos) {
    sourceItems = items;
    clear();
    if (items != null) {
      addAll(items);
    }
    this.packageInfos = packageInfos;
  }

  @Override
  public Filter getFilter() {
    // Created on first use and reused, so every call returns the same filter instance.
    if (nameFilter == null) nameFilter = new NameFilter();
    return nameFilter;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    AppItem item = getItem(position);
    AppViewHolder holder;

    // A recycled row already carries its holder in the tag, set when the row was first inflated.
    if (convertView != null) {
      holder = (AppViewHolder) convertView.getTag();
    } else {
      LayoutInflater inflater =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(getLayoutResource(), null);
      holder = new AppViewHolder(convertView);
      convertView.setTag(holder);
    }
    holder.bind(item, position);
    return convertView;
  }

  /**
   * Only changes what bind writes; rows keep the layout chosen when they were inflated.
   */
  public void setViewMode(int viewMode) {
    this.viewMode = viewMode;
    notifyDataSetChanged();
  }

  public interface OnItemToggleListener {
    void onItemToggle(int position);
  }

  private class NameFilter extends Filter {

    @SuppressLint("DefaultLocale")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();

      if (sourceItems == null) {
        results.values = null;
        results.count = 0;
      } else if (constraint == null || constraint.length() == 0) {

        // No filter implemented we return all the list
        ArrayList<AppItem> localCopy = new ArrayList<>(sourceItems);
        results.values = localCopy;
        results.count = localCopy.size();

      } else {
        String prefixString = constraint.toString().toLowerCase();
        ArrayList<AppItem> localCopy = new ArrayList<>(sourceItems);
        ArrayList<AppItem> filterList = new ArrayList<>();

        for (AppItem pos : localCopy) {
          if (pos.getLabel().toLowerCase().contains(prefixString)) {
            filterList.add(pos);
          }
        }
        results.values = filterList;
        results.count = filterList.size();
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Null values only come from a null source list; the shown items are then left as they are.
      if (results.values != null) {
        clear();
        addAll((ArrayList<AppItem>) results.values);
      }
    }
  }

  public class AppViewHolder {
    /**
     * Rewritten on every bind, so the click listeners made once in the constructor report the
     * row's current position.
     */
    int position;
    boolean hasCheckbox = false;
    ImageView icon;
    TextView filename, sizeText, dateText, detailsText;
    LinearLayout infoPanel;
    ImageButton infoButton;
    private ImageView subIcon;

    AppViewHolder(View view) {
      icon = (ImageView) view.findViewById(R.id.icon);
      filename = (TextView) view.findViewById(R.id.filename);
      ViewStub infoStub = (ViewStub) view.findViewById(R.id.stub_info);
      // The info panel stub is inflated once and hidden a few lines below; bind never shows it.
      if (infoStub != null) infoPanel = (LinearLayout) infoStub.inflate();
      infoButton = (ImageButton) view.findViewById(R.id.info);
      if (infoButton != null) infoButton.setOnClickListener(infoClickListener);
      sizeText = (TextView) view.findViewById(R.id.file_size);
      dateText = (TextView) view.findViewById(R.id.file_date);
      detailsText = (TextView) view.findViewById(R.id.file_details);
      subIcon = (ImageView) view.findViewById(R.id.subicon);
      if (infoPanel != null) infoPanel.setVisibility(View.GONE);
      // Selection controls exist only when a toggle listener was given; the checkbox also needs
      // selectable, and the icon toggle depends on the UserSettings check.
      if (listener != null) {
        if (selectable) {
          ViewStub check = (ViewStub) view.findViewById(R.id.stub_checkbox);

          if (check != null) {
            View checkbox = check.inflate();
            checkbox.setOnClickListener(
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    listener.onItemToggle(position);
                  }
                });
            checkbox.setVisibility(View.VISIBLE);
            hasCheckbox = true;
          }

          View pad = view.findViewById(R.id.end_padding);
          if (pad != null) pad.setVisibility(View.GONE);
        }

        if (UserSettings.isNotSupported()) {
          // tapping the icon toggles the item's checked state
          icon.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  listener.onItemToggle(position);
                }
              });
        }
      }
    }

    public void bind(AppItem item, int position) {
      this.position = position;
      // Cleared first so a recycled row does not keep the previous app's icon.
      icon.setImageDrawable(null);
      iconLoader.displayMedia(item, icon);

      filename.setText(item.getLabel());

      // Grid mode (2) sets only the icon and the label.
      if (viewMode == 0 || viewMode == 1) {

        // AppListLayout.onClick reads this tag back as the item position.
        if (infoButton != null) infoButton.setTag(Integer.valueOf(position));

        sizeText.setText(item.getFormattedSize(getContext()));

        if (viewMode == 0) dateText.setText("");

        else dateText.setText(item.getFormattedDate(getContext()));

        detailsText.setText("");

        if (subIcon != null) {
          PackageInfo info = packageInfos == null ? null : packageInfos.get(item.getPackageName());
          if (info != null) {
            long dataSize = ApkInfoReader.getDataSize(info);
            subIcon.setImageResource(R.drawable.g7);
            subIcon.setVisibility(View.VISIBLE);
            // Warning tint when the size read from PackageInfo is below the item's recorded data
            // size, for example 10 against 12; equal or larger sizes get the normal tint.
            if (dataSize < item.getDataSize())
              ImageViewCompat.setImageTintList(
                  subIcon, ColorStateList.valueOf(warningTint));
            else
              ImageViewCompat.setImageTintList(
                  subIcon, ColorStateList.valueOf(highlightTint));
          } else {
            subIcon.setVisibility(View.GONE);
          }
        }
      }
    }
  }
}

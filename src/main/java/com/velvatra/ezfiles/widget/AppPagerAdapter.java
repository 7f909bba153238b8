/*
 * Pages two tabs of apps, each an AppListLayout built up front by addTab. Keys, titles and views
 * sit in three parallel lists at the same index, so a key found with indexOf addresses its title
 * and view. Pages are the views themselves: instantiateItem attaches the stored view, destroyItem
 * detaches it and isViewFromObject compares by identity, so the same instance returns each time.
 * updateTab pushes new items into the tab named by key.
 */
package com.velvatra.ezfiles.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.handlers.BackPressHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppPagerAdapter extends PagerAdapter {

  private final ArrayList<String> tabKeys;
  private final ArrayList<String> tabTitles;
  private final ArrayList<AppListLayout> tabViews;
  private final Context context;
  private final BackPressHandler actionCallbacks;

  public AppPagerAdapter(Activity activity, BackPressHandler actionCallbacks) {
    this.context = activity;
    this.actionCallbacks = actionCallbacks;

    tabKeys = new ArrayList<>();
    tabTitles = new ArrayList<>();
    tabViews = new ArrayList<>();

    // Tabs take positions in the order they are added here, starting at 0.
    addTab("APPS_DOWNLOADED", activity.getString(R.string.ap));
    addTab("APPS_ALL", activity.getString(R.string.ao));
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The view stays in tabViews, so instantiateItem can attach the same instance again later.
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return tabKeys.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return tabTitles.get(position);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = tabViews.get(position);
    container.addView(v);
    return v;
  }

  void addTab(String key, String title) {
    tabKeys.add(key);
    tabTitles.add(title);
    tabViews.add(new AppListLayout(context, actionCallbacks));
    notifyDataSetChanged();
  }

  public AppListLayout getTabView(int position) {
    return tabViews.get(position);
  }

  public int indexOfTab(String key) {
    return tabKeys.indexOf(key);
  }

  public String getTabKey(int position) {
    return tabKeys.get(position);
  }

  /**
   * A key not in tabKeys gives index -1, and the get call then throws.
   */
  public void updateTab(String key, List<AppItem> items,Map<String, PackageInfo> packageInfos) {
    int tabIndex = tabKeys.indexOf(key);
    tabViews.get(tabIndex).updateItems(items,packageInfos);
  }
}

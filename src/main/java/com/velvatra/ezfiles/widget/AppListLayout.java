/*
 * Holds a list and a grid of apps, each with its own adapter, and shows one at a time according to
 * the saved view type for the app location. currentView and currentAdapter point at the visible
 * pair, and selection, filtering and clicks all go through them. Both views use modal multi-choice
 * with this class as the action-mode listener, and it forwards mode creation and destruction,
 * checked items, item taps and info taps to the BackPressHandler.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.handlers.BackPressHandler;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.user.ViewPrefs;

import java.util.List;
import java.util.Map;

public class AppListLayout extends LinearLayout
    implements android.view.View.OnClickListener,
        AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener {

  private ListView listView;
  private GridView gridView;
  private Context context;
  private ActionMode actionMode;
  private AppListAdapter listAdapter;
  private AppListAdapter gridAdapter;
  private AppListAdapter currentAdapter;
  private BackPressHandler handler;
  private AbsListView currentView;

  /**
   * The handler is assigned after setupViews, so it is null during setup; every callback that uses
   * it checks for null.
   */
  public AppListLayout(Context context, BackPressHandler handler) {
    super(context);
    this.context = context;
    setupViews();
    this.handler = handler;
  }

  /**
   * Select all acts as a toggle. With 5 items and all 5 checked it finishes the action mode and
   * returns true; with 3 checked it checks all 5 and returns false, so the mode stays open.
   */
  private boolean handleActionItem(int resId) {

    switch (resId) {
      case R.id.menu_select_all:
        if (getCheckedItems().size() == currentAdapter.getCount()) {
          finishActionMode();
          return true;
        } else {
          for (int i = 0; i < currentAdapter.getCount(); i++) {
            currentView.setItemChecked(i, true);
          }
        }
        return false;
    }
    return false;
  }

  private void setupViews() {
    View v =
        LayoutInflater.from(context)
            .inflate(
                R.layout.app_list_layout,
                this,
                false);
    addView(v, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    listView = (ListView) v.findViewById(R.id.list);
    gridView = (GridView) v.findViewById(R.id.grid);

    // Toggles checks on listView only; only listAdapter receives it, while gridAdapter gets no
    // listener and selectable false, so grid cells build no checkbox or icon toggle.
    AppListAdapter.OnItemToggleListener toggleListener = new AppListAdapter.OnItemToggleListener() {
      @Override
      public void onItemToggle(int position) {
        listView.setItemChecked(position, !listView.isItemChecked(position));
      }
    };
    listAdapter = new AppListAdapter(context, 0, this, toggleListener, UserSettings.isEnabled());
    gridAdapter = new AppListAdapter(context, 2, this, null, false);
    listView.setAdapter(listAdapter);
    // Modal multi-choice: a long press starts an action mode whose callbacks land in this class.
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    listView.setMultiChoiceModeListener(this);
    listView.setOnItemClickListener(this);

    gridView.setAdapter(gridAdapter);
    gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    gridView.setMultiChoiceModeListener(this);
    gridView.setOnItemClickListener(this);
    applyViewMode(
        ViewPrefs.getViewType(context, StorageLocation.APP, 0, null, false));
  }

  private void openInfo(AppItem item) {
    if (handler != null) handler.onInfoClicked(item);
  }

  /**
   * 0 and 1 show the list and pass the mode on, so rows blank or show the date; any other value
   * shows the grid. Setting the adapter again redraws the view with the new mode.
   */
  private void applyViewMode(int viewMode) {
    if (viewMode == 0 || viewMode == 1) {
      listView.setVisibility(View.VISIBLE);
      gridView.setVisibility(View.GONE);
      currentView = listView;
      currentAdapter = listAdapter;
      currentAdapter.setViewMode(viewMode);
    } else {
      listView.setVisibility(View.GONE);
      gridView.setVisibility(View.VISIBLE);
      currentView = gridView;
      currentAdapter = gridAdapter;
    }
    currentView.requestFocus();
    currentView.setAdapter(currentAdapter);
  }

  public void finishActionMode() {
    if (actionMode == null) return;
    actionMode.finish();
  }

  public void invalidateActionMode() {
    if (actionMode == null) return;
    actionMode.invalidate();
  }

  public boolean isActionModeActive() {
    return actionMode != null;
  }

  public void reloadViewMode() {
    applyViewMode(ViewPrefs.getViewType(context, StorageLocation.APP, 0, null, false));
  }

  /**
   * Reads the selection from whichever view is visible, via ListSelectionUtils.
   */
  public List<AppItem> getCheckedItems() {
    return ListSelectionUtils.getSelectedItems(currentView, currentAdapter, false);
  }

  public GridView getGridView() {
    return gridView;
  }

  public ListView getListView() {
    return listView;
  }

  /**
   * Only the visible adapter is filtered, and Filter does it asynchronously; the hidden adapter
   * keeps its full list.
   */
  public void applyFilter(String filter) {
    if (currentAdapter != null) {
      Filter f = currentAdapter.getFilter();
      f.filter(filter);
    }
  }

  /**
   * Both adapters get the same list and package map, so switching view mode shows current data.
   */
  public void updateItems(List<AppItem> items, Map<String, PackageInfo> packageInfos) {
    listAdapter.updateItems(items, packageInfos);
    gridAdapter.updateItems(items, packageInfos);
    currentAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    if (handleActionItem(item.getItemId())) {
      mode.finish();
      return true;
    }
    return false;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.info:
        // The tag is the position set in AppListAdapter's bind; the count check skips a position
        // past the end once the shown list has shrunk, as after filtering.
        int position = (int) view.getTag();
        if (position >= currentAdapter.getCount()) return;
        AppItem item = currentAdapter.getItem(position);
        openInfo(item);
    }
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Kept so finishActionMode, invalidateActionMode and isActionModeActive can reach the mode;
    // returning true lets it start.
    actionMode = mode;
    if (handler != null) handler.onActionModeCreated(mode, menu);
    return true; // show menu
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    actionMode = null;
    if (handler != null) handler.onActionModeDestroyed();
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    // The title reads checked over total, e.g. "2/10"; invalidate then runs onPrepareActionMode,
    // which reports the checked items to the handler.
    mode.setTitle(currentView.getCheckedItemCount() + "/" + currentView.getCount());
    mode.invalidate();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    AppItem item = currentAdapter.getItem(position);
    if (handler != null) handler.onItemSelected(item);
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    if (handler != null) handler.onCheckedItemsChanged(getCheckedItems());
    // False tells the framework this method left the menu unchanged.
    return false;
  }
}

package com.velvatra.ezfiles.handlers;

import android.view.ActionMode;
import android.view.Menu;

import com.velvatra.ezfiles.apps.AppItem;

import java.util.List;

/**
 * Host of the app lists: told about taps on an app's row or its info button and about the
 * multi-select action mode and its checked apps.
 */
public interface BackPressHandler {

    void onInfoClicked(AppItem item);

    void onItemSelected(AppItem item);

    void onActionModeCreated(ActionMode mode, Menu menu);

    void onActionModeDestroyed();

    void onCheckedItemsChanged(List<AppItem> checkedItems);
}

/*
 * Callback for a click on an item, given its view and position.
 */
package com.velvatra.ezfiles.widget;

import android.view.View;

public interface OnItemActionListener {
    void onItemClick(View view, int position);
}

/*
 * Collects the adapter items at a list's checked positions. It can fall back to the currently
 * selected item when nothing checked is usable, and reports checked positions that lie past the
 * adapter's end.
 */
package com.velvatra.ezfiles.widget;

import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class ListSelectionUtils {
    /**
     * Items come in ascending position order, since SparseBooleanArray keys are sorted. The cast
     * to T is unchecked, so T must match the adapter's item type. The result is empty when nothing
     * qualifies.
     */
    public static <T> List<T> getSelectedItems(AbsListView listView,
                                               ListAdapter adapter, boolean addCurrentItemIfNonSelected) {
        List<T> result = new ArrayList<T>();
        if (listView.getCheckedItemCount() > 0) {
            SparseBooleanArray checkedArray = listView.getCheckedItemPositions();
            boolean outOfIndex = false;
            // Entries whose value is false are unchecked positions and are skipped. For example,
            // position 5 checked with an adapter count of 4 is skipped and flagged.
            for (int k = 0; k < checkedArray.size(); k++) {
                if (checkedArray.valueAt(k)) {
                    if (checkedArray.keyAt(k) >= adapter.getCount()) {
                        outOfIndex = true;
                    } else {
                        result.add((T) adapter.getItem(checkedArray.keyAt(k)));
                    }
                }
            }
            // One report per call, with data such as "6:4" for the list count and the adapter
            // count.
            if (outOfIndex) {
                ReportBuilder builder = Reporter.create();
                builder.error("GetCurrentSelectedFiles!");
                builder.setContent("OutOfIndex");
                builder.setData(listView.getCount() + ":" + adapter.getCount());
                builder.send();
            }
        }
        // The fallback also applies when every checked position was out of range and so added
        // nothing.
        if (addCurrentItemIfNonSelected && result.size() == 0) {
            int selectedPosition = listView.getSelectedItemPosition();
            // Adds the selected item only if a selection exists and its position is below the
            // adapter count.
            if (selectedPosition != android.widget.AdapterView.INVALID_POSITION
                    && selectedPosition < adapter.getCount()) {
                result.add((T) adapter.getItem(selectedPosition));
            }
        }

        return result;
    }
}

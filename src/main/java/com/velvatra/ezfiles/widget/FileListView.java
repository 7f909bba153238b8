package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.widget.ListView;

/**
 * The list of the file browser. A long press on a row icon starts the selection from here: the
 * list gets the long-press feedback and keeps the focus, then the row is checked by its adapter,
 * which opens the multi-choice action mode.
 */
public class FileListView extends ListView {

    private boolean selectionStarted;

    public FileListView(Context context) {
        super(context);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startSelection() {
        selectionStarted = getCheckedItemCount() == 0;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        if (!hasFocus()) {
            requestFocus();
        }
    }

    /**
     * True between startSelection and the first checked row.
     */
    public boolean isSelectionStarting() {
        return selectionStarted && getCheckedItemCount() == 0;
    }
}

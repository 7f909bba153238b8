package com.velvatra.ezfiles.widget;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;

/**
 * The main screen's bottom bar (cancel, paste, save, select). While files are picked for another
 * app, its select button confirms the checked items.
 */
public class SelectionBottomBar extends BottomMenuHelper {

    public SelectionBottomBar(AppCompatActivity activity, View bottomMenu) {
        super(activity, bottomMenu);
        initButtons();
    }

    /**
     * Enables the confirm (select) button.
     */
    public void setConfirmEnabled(boolean enabled) {
        setItemEnabled(R.id.bottom_menu_select, enabled);
    }

    /**
     * The id of the view that gets the focus when moving from the list down into the bar, -1 when
     * the bar has no item.
     */
    public int getFocusId() {
        return getFirstItemId2();
    }
}

/*
 * Builds a bottom action bar of four buttons (cancel, paste, save and select) on top of
 * BottomMenu, and switches which one of paste, save or select is visible. initButtons must run
 * first, because it stores the views that every other method uses. resetMenu restores the full
 * set, and showSaveOrPaste or showSelect then narrows it to one action. The cancel button is never
 * hidden by the show methods.
 */
package com.velvatra.ezfiles.widget;

import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;

public class BottomMenuHelper extends BottomMenu{
    /**
     * The three views stay null until initButtons runs; resetMenu treats a null pasteButton as
     * "not built yet".
     */
    private View pasteButton;
    private View saveButton;
    private View selectButton;

    public BottomMenuHelper(androidx.appcompat.app.AppCompatActivity context, View bottomMenu) {
        super(context, bottomMenu);
    }

    /**
     * Reads the id of the child at index 0, or returns -1 when getChild(0) gives null.
     */
    public int getFirstItemId2() {
        View firstChild = getChild(0);
        if (firstChild != null) {
            return firstChild.getId();
        } else {
            return -1;
        }
    }

    /**
     * The cancel item's view is not kept, since later methods reach it only by its id.
     */
    public void initButtons() {
        addItem(R.id.bottom_menu_cancel,
                android.R.string.cancel,
                R.drawable.ed, null);
        pasteButton = addItem(R.id.bottom_menu_paste,
                R.string.nb,
                R.drawable.ei, null);
        saveButton = addItem(R.id.bottom_menu_save,
                R.string.nk,
                R.drawable.g6, null);
        selectButton = addItem(R.id.bottom_menu_select,
                R.string.nn,
                R.drawable.en, null);
    }

    /**
     * Back to the state initButtons left: every button shown and enabled. The show methods then
     * pick which of paste, save and select stays.
     */
    public void resetMenu() {
        // Returns before the loop below, which would otherwise dereference views that initButtons
        // has not yet created.
        if (pasteButton == null) {
            return;
        }
        setItemVisible(R.id.bottom_menu_cancel, true);
        setItemEnabled(R.id.bottom_menu_cancel, true);
        for (View button : new View[]{pasteButton, saveButton, selectButton}) {
            button.setVisibility(View.VISIBLE);
            setItemEnabled(button.getId(), true);
        }
        dismissMenu();
    }

    /**
     * Hides all three switchable buttons first, so only one of save or paste is visible
     * afterwards. For example, (true, false) leaves a visible but disabled save button, and cancel
     * is untouched.
     */
    public void showSaveOrPaste(boolean isSaveMode, boolean enabled) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.GONE);

        if (isSaveMode) {
            saveButton.setVisibility(View.VISIBLE);
            if (enabled) {
                setItemEnabled(saveButton.getId(), true);
            } else {
                setItemEnabled(saveButton.getId(), false);
            }
        } else {
            pasteButton.setVisibility(View.VISIBLE);
            if (enabled) {
                setItemEnabled(pasteButton.getId(), true);
            } else {
                setItemEnabled(pasteButton.getId(), false);
            }
        }
    }

    /**
     * Needs initButtons to have run; it leaves only select visible, enabled or disabled as asked.
     */
    public void showSelect(boolean enabled) {
        pasteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        selectButton.setVisibility(View.VISIBLE);

        if (enabled) {
            setItemEnabled(selectButton.getId(), true);
        } else {
            setItemEnabled(selectButton.getId(), false);
        }
    }
}

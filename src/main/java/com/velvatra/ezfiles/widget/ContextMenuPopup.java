/*
 * Extends the appcompat MenuBuilder so the menu can show itself as a popup anchored to a view at a
 * given offset. If the first attempt to show throws a RuntimeException, the header is cleared and
 * a second attempt is made. If that also fails, an error report is sent with the exception and a
 * long toast is shown.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class ContextMenuPopup extends androidx.appcompat.view.menu.MenuBuilder {
    public ContextMenuPopup(Context context) {
        super(context);
    }

    /**
     * Sets the header title; showPopup removes it again if showing with it fails.
     */
    public void setTitleText(CharSequence title) {
        super.setHeaderTitleInt(title);
    }

    public void showPopup(View anchorView, int x, int y) {
        Context context = this.getContext();

        try {
            // A new MenuPopupHelper is made for every attempt, including the retry below.
            androidx.appcompat.view.menu.MenuPopupHelper menuPopupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(
                    context, this);
            menuPopupHelper.setAnchorView(anchorView);
            menuPopupHelper.show(x, y);
        } catch (RuntimeException ignore) {
            try {
                // Dropping the header is the only change between the first attempt and the retry.
                clearHeader();

                androidx.appcompat.view.menu.MenuPopupHelper menuPopupHelper = new androidx.appcompat.view.menu.MenuPopupHelper(
                        context, this);
                menuPopupHelper.setAnchorView(anchorView);
                menuPopupHelper.show(x, y);
            } catch (RuntimeException ignore2) {
                // A second failure is reported as critical with its exception, then the user sees
                // a long toast.
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.critical("MENU_POPUP_HELPER");
                builder.setThrowable(ignore2);
                builder.send();

                Toast.makeText(context, R.string.go, Toast.LENGTH_LONG).show();
            }
        }
    }
}

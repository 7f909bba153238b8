/*
 * Shows a confirmation dialog with a title from its arguments, a fixed message from resources and
 * two buttons, and passes the choice to a ResultCallback. newInstance stores the title, and
 * readArguments copies it and the message into fields that buildDialog then uses, so arguments
 * must be read before the dialog is built. Both buttons share one listener that calls the callback
 * at most once per built dialog.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfirmDialog2 extends BaseDialogFragment {
    /**
     * Set through setResultCallback; it must be non-null before a button is clicked, since the
     * listener calls it directly.
     */
    private ResultCallback callback;
    private CharSequence message;
    private String title;
    /**
     * When true, the next onResume clears this flag and dismisses the dialog, so it takes effect
     * only once.
     */
    private boolean dismissPending;

    public interface ResultCallback {
        void onResult(boolean confirmed);
    }

    public static ConfirmDialog2 newInstance(String title) {
        ConfirmDialog2 dialogInstance = new ConfirmDialog2();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialogInstance.setArguments(args);
        return dialogInstance;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle args = getArguments();
        this.title = args.getString("title");
        String message = getString(R.string.h6);
        this.message = message;
    }

    @Override
    public Dialog buildDialog() {
        // Together with setCanceledOnTouchOutside below, this keeps back presses and outside taps
        // from closing the dialog.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        // Once set, any later click is reported as an important error and ignored instead of
        // calling the callback again.
        final AtomicBoolean handled = new AtomicBoolean(false);
        ClickOnceListener listener = new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                if (handled.get()) {
                    ReportBuilder report = Reporter.create();
                    report.important();
                    report.setName("ONRESULT CALLED TWICE");
                    report.send();
                    return;
                }
                handled.set(true);
                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any other value
                // marks the dialog handled without calling the callback.
                if (which != -2) {
                    if (which == -1) {
                        callback.onResult(true);
                    }
                } else {
                    callback.onResult(false);
                }
            }
        };
        builder.setPositiveButton(R.string.sc, listener);
        builder.setNegativeButton(R.string.dv, listener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void setDismissOnResume(boolean flag) {
        this.dismissPending = flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.dismissPending) {
            this.dismissPending = false;
            dismiss();
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            // Gives keyboard focus to the positive button each time the fragment resumes.
            dialog.getButton(-1).requestFocus();
        }
    }
}

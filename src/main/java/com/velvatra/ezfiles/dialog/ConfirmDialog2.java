package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Yes/no confirmation that reports its answer through ResultCallback at most once.
 */
public class ConfirmDialog2 extends BaseDialogFragment {
    private ResultCallback callback;
    private CharSequence message;
    private String title;
    private boolean dismissPending;

    public interface ResultCallback {
        void onResult(boolean confirmed);
    }

    public static ConfirmDialog2 newInstance(String title) {
        ConfirmDialog2 dialogInstance = new ConfirmDialog2();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialogInstance.h2(args);
        return dialogInstance;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle args = f0();
        this.title = args.getString("title");
        // The message always comes from a fixed string resource. Only the title is taken from the
        // arguments.
        String message = C0(R.string.h6);
        this.message = message;
    }

    @Override
    public Dialog buildDialog() {
        H2(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(a0());
        builder.t(this.title);
        builder.h(this.message);
        // Guards against a second button click. A repeat is reported and never reaches the
        // callback.
        final AtomicBoolean handled = new AtomicBoolean(false);
        ClickOnceListener listener = new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                if (handled.get()) {
                    ReportBuilder report = Reporter.newReport();
                    report.markImportant();
                    report.setDescription("ONRESULT CALLED TWICE");
                    report.send();
                    return;
                }
                handled.set(true);
                // -1 is the positive button and -2 the negative one. Any other value only marks
                // the dialog as handled. The callback must be set before a button is clicked.
                if (which != -2) {
                    if (which == -1) {
                        callback.onResult(true);
                    }
                } else {
                    callback.onResult(false);
                }
            }
        };
        builder.o(R.string.sc, listener);
        builder.j(R.string.dv, listener);
        Dialog dialog = builder.a();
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
    public void w1() {
        super.w1();
        // A one-shot request: the flag is cleared before acting, so later resumes are unaffected.
        if (this.dismissPending) {
            this.dismissPending = false;
            y2();
        }
        AlertDialog dialog = (AlertDialog) B2();
        if (dialog != null) {
            dialog.e(-1).requestFocus();
        }
    }
}

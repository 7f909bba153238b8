package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;

import com.explorer.filemanager.file.explorer.ex.R;

/**
 * A dialog fragment showing a non-cancelable dialog.
 */
public class ProgressDialogFragment extends BaseDialogFragment {
    @Override
    public Dialog buildDialog() {
        // The dialog can only be closed from code. Neither back nor an outside touch dismisses it.
        return new NonCancelableDialog(getContext());
    }

    /**
     * A dialog that cannot be cancelled.
     */
    static public class NonCancelableDialog extends Dialog {

        public NonCancelableDialog(Context context) {
            super(context, R.style.fj);
            setContentView(R.layout.dialog_progress);
            // Set after setContentView, so the dialog ignores the back button.
            setCancelable(false);
        }
    }
}

/*
 * Builds the dialog by checking whether the activity's display is phone-sized and passing that
 * flag to createDialogForLayout.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;

public abstract class AdaptiveDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog buildDialog() {
        return createDialogForLayout(DialogSizer.isPhoneScreen(getActivity()));
    }

    public abstract Dialog createDialogForLayout(boolean isPhoneLayout);

}

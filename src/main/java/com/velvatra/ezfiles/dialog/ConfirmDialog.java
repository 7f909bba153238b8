/*
 * Shows a confirmation built from resource ids that newInstance packs into the arguments, and
 * reports the choice through ConfirmListener. onAttach copies the ids into fields, and the dialog
 * is later built from those fields. Each button press resolves the listener at click time: first
 * the one set with setListener, then the target fragment, then the hosting activity, whichever
 * implements ConfirmListener. If none does, the press only closes the dialog.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog extends BaseDialogFragment {
    /**
     * Explicit listener; when set, the target-fragment and activity lookups in the click handlers
     * are skipped.
     */
    ConfirmListener listener;
    /**
     * A value of 0 leaves the dialog without a title.
     */
    int titleRes;
    int messageRes;
    int positiveRes;
    int negativeRes;
    boolean cancelableOutside;

    public static ConfirmDialog newInstance(int title, int message,
                                            int positive, int negative, boolean canceledOnTouchOutside) {
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", title);
        bundle.putInt("MESSAGE", message);
        bundle.putInt("POSITIVE", positive);
        bundle.putInt("NEGATIVE", negative);
        bundle.putBoolean("CANCELED_ON_TOUCHOUTSIDE", canceledOnTouchOutside);
        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The message and positive button are always set, and the title only when its id is non-zero.
     * For example, newInstance(0, msg, ok, 0, false) yields an untitled, single-button dialog that
     * a tap outside does not close.
     */
    private Dialog buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setMessage(messageRes);
        builder.setPositiveButton(positiveRes, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialogInterface, int i) {
                // Looked up on each click rather than cached, so a listener set after the dialog
                // was built is still used.
                ConfirmListener confirmListener = listener;
                if (confirmListener == null) {
                    if (getTargetFragment() instanceof ConfirmListener) {
                        confirmListener = (ConfirmListener) getTargetFragment();
                    } else if (getActivity() instanceof ConfirmListener) {
                        confirmListener = (ConfirmListener) getActivity();
                    } else {
                        confirmListener = null;
                    }
                }
                if (confirmListener != null) {
                    confirmListener.onConfirm(ConfirmDialog.this);
                }
            }
        });
        // With a negative id of 0 there is no negative button, so onDecline is never called.
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, new ClickOnceListener() {
                @Override
                public void handleClick(DialogInterface dialogInterface, int i) {
                    // Same lookup as for the positive button, but it reports onDecline.
                    ConfirmListener confirmListener = listener;
                    if (confirmListener == null) {
                        if (getTargetFragment() instanceof ConfirmListener) {
                            confirmListener = (ConfirmListener) getTargetFragment();
                        } else if (getActivity() instanceof ConfirmListener) {
                            confirmListener = (ConfirmListener) getActivity();
                        } else {
                            confirmListener = null;
                        }
                    }
                    if (confirmListener != null) {
                        confirmListener.onDecline(ConfirmDialog.this);
                    }
                }
            });
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelableOutside);
        return dialog;
    }

    @Override
    public Dialog buildDialog() {
        return buildDialog(getActivity());
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getInt gives 0 for a missing key, which for the title and negative ids means that
        // element is left out.
        titleRes = getArguments().getInt("TITLE");
        messageRes = getArguments().getInt("MESSAGE");
        positiveRes = getArguments().getInt("POSITIVE");
        negativeRes = getArguments().getInt("NEGATIVE");
        // Defaults to true when the key is absent; newInstance always writes it, so the default
        // applies only to arguments built some other way.
        cancelableOutside = getArguments().getBoolean("CANCELED_ON_TOUCHOUTSIDE", true);
    }

    public interface ConfirmListener {
        void onConfirm(ConfirmDialog confirmDialog);
        void onDecline(ConfirmDialog confirmDialog);
    }
}

/*
 * Wraps an existing Dialog in a DialogFragment so the fragment manager can show it. The static
 * factory prepares the dialog and stores it with an optional cancel callback, and the framework
 * later asks onCreateDialog for that stored dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvoro.sodex.gms.common.internal.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public ErrorDialogFragment() {
        super();
    }

    public static ErrorDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        Dialog paramDialog = dialog;
        // Clears the dialog's existing cancel and dismiss listeners, so these events are handled
        // through the fragment and its stored listener.
        paramDialog.setOnCancelListener(null);
        paramDialog.setOnDismissListener(null);
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.dialog = paramDialog;
        if (cancelListener != null) {
            errorDialogFragment.cancelListener = cancelListener;
        }
        return errorDialogFragment;
    }

    @Override  // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        // A fragment built through the no-argument constructor has no dialog, so it is switched to
        // non-dialog mode rather than showing null.
        if (this.dialog == null) {
            this.setShowsDialog(false);
        }

        return this.dialog;
    }

    @Override  // androidx.fragment.app.DialogFragment
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    @Override  // androidx.fragment.app.DialogFragment
    public void onCancel(DialogInterface dialogInterface) {
        // A cancel is forwarded only when the factory was given a non-null listener; otherwise it
        // is ignored.
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }
}

package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base for dialogs that are built only on a fresh creation; every lifecycle hook below checks for
 * saved state first, so subclasses need no restore logic.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    /*
     * Dialog fragment base class that is never restored from saved state:
     * when recreated with a saved state it shows a placeholder dialog and dismisses itself.
     * Sub-classes build their dialog in buildDialog() and read their arguments in readArguments().
     */

    protected Dialog createDialog() {
        setShowsDialog(false);
        dismissAllowingStateLoss();
        return new AppCompatDialog(getContext(), getTheme());
    }

    public abstract Dialog buildDialog();

    /**
     * With a saved state buildDialog() is never called, so subclass fields it would set stay unset
     * after recreation.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) return createDialog();
        return getShowsDialog() ? buildDialog() : createDialog();
    }

    public void showContent() {
        // sub-class override this.
    }

    public void readArguments() {
        // sub-class override this.
    }


    /**
     * showContent() runs only on a fresh creation, so content it adds is not added twice.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) return;
        showContent();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The IllegalStateException is swallowed so that setup still reaches readArguments().
        try {
            // saved state is deliberately not passed to the superclass.
            super.onCreate(null);
        } catch (IllegalStateException unused) {
        }
        // On recreation readArguments() is skipped, so subclass fields it fills keep their default
        // values.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
            return;
        }
        readArguments();
    }

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // sub-class override this.
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No content view is created on recreation; null is returned instead.
        if (savedInstanceState != null) return null;
        return createContentView(inflater, container);
    }
}

/*
 * Asks for a password in an AlertDialog and passes the trimmed text to the target fragment when it
 * implements PasswordListener. The title travels through the arguments and is read in
 * readArguments, which must run before buildDialog sets it.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.velvatra.ezfiles.listener.ViewClickListener;

public class PasswordDialog extends BaseDialogFragment {
    private TextInputLayout passwordLayout;
    private EditText passwordEdit;

    /**
     * Read from the arguments; stays null when none were passed.
     */
    String title;

    public static PasswordDialog newInstance(Fragment fragment, String title) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setTargetFragment(fragment, 0);

        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();

        if (getArguments() != null) {
            title = getArguments().getString("title");
        }
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);

        View v = LayoutInflater.from(getActivity())
                .inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_password, null, false);

        passwordLayout = (TextInputLayout) v.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.password_layout);
        passwordLayout.setHint(getString(com.explorer.filemanager.file.explorer.ex.R.string.en));

        passwordEdit = (EditText) v.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.password_edit);
        // Focus together with SOFT_INPUT_STATE_VISIBLE below opens the keyboard on the password
        // field when the dialog appears.
        passwordEdit.requestFocus();

        builder.setCancelable(true);

        builder.setView(v);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Added with a null listener only so the button exists; its real click handler is
        // installed in onShow.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The handler is replaced after showing because a button added through the builder
        // dismisses the dialog on click, which would close it even on empty input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new ViewClickListener() {
                            @Override
                            public void onViewClick(View view) {
                                // Leading and trailing spaces are dropped, so input of only spaces
                                // counts as empty: "  " trims to "" and shows the error while the
                                // dialog stays open.
                                String password = passwordEdit.getText().toString().trim();

                                if (TextUtils.isEmpty(password)) {
                                    passwordLayout.setError(getString(com.explorer.filemanager.file.explorer.ex.R.string.ha));
                                    return;
                                }

                                // A target that does not implement PasswordListener receives
                                // nothing, but the dialog still closes.
                                if (getTargetFragment() instanceof PasswordListener) {
                                    ((PasswordListener) getTargetFragment()).onPasswordEntered(password);
                                }
                                dismissAllowingStateLoss();
                            }
                        });
            }
        });
        // Touching outside closes the dialog without delivering a password.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface PasswordListener {
        void onPasswordEntered(String pwd);
    }
}

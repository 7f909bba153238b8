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

import com.norvoro.sodex.material.textfield.TextInputLayout;
import com.velvatra.ezfiles.listener.ViewClickListener;

/**
 * Asks for a non-empty password and passes it to the target fragment. It reaches the target only
 * if that fragment implements PasswordListener.
 */
public class PasswordDialog extends BaseDialogFragment {
    private TextInputLayout passwordLayout;
    private EditText passwordEdit;

    String title;

    public static PasswordDialog newInstance(Fragment fragment, String title) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.setTargetFragment(fragment, 0);

        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.h2(args);

        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();

        if (f0() != null) {
            title = f0().getString("title");
        }
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(a0());

        builder.t(title);

        View v = LayoutInflater.from(a0())
                .inflate(com.es.explorer.R.style.Base_Widget_AppCompat_ActionBar, null, false);

        passwordLayout = (TextInputLayout) v.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.password_layout);
        passwordLayout.setHint(C0(com.explorer.filemanager.file.explorer.ex.R.string.en));

        passwordEdit = (EditText) v.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.password_edit);
        passwordEdit.requestFocus();

        builder.d(true);

        builder.u(v);
        builder.j(android.R.string.cancel, null);
        // No listener is given here. The click handler is installed in onShow instead, so an empty
        // entry can show an error without closing the dialog.
        builder.o(android.R.string.ok, null);

        final AlertDialog dialog = builder.a();
        // Shows the keyboard as soon as the dialog opens and pans the window rather than resizing
        // it.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.e(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new ViewClickListener() {
                            @Override
                            public void onViewClick(View view) {
                                // Surrounding whitespace is trimmed. A whitespace-only entry
                                // counts as empty, and the listener never receives leading or
                                // trailing spaces.
                                String password = passwordEdit.getText().toString().trim();

                                if (TextUtils.isEmpty(password)) {
                                    passwordLayout.setError(C0(com.explorer.filemanager.file.explorer.ex.R.string.ha));
                                    return;
                                }

                                // If the target is not a PasswordListener, the entered password is
                                // dropped.
                                if (F0() instanceof PasswordListener) {
                                    ((PasswordListener) F0()).onPasswordEntered(password);
                                }
                                z2();
                            }
                        });
            }
        });
        // Tapping outside cancels without delivering anything.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public interface PasswordListener {
        void onPasswordEntered(String pwd);
    }
}

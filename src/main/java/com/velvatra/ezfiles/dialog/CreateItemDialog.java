/*
 * Collects a name for a new file or folder, as chosen by the isDirectory argument, and passes it
 * to a NameValidator that decides whether the name is accepted. A TextWatcher shows errors live
 * while the user types. submit repeats the empty and reserved-character checks on the trimmed name
 * before it calls the validator. The dialog closes only when the validator returns true; false
 * shows an error and allows another try. Taps outside do not close it.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;

public class CreateItemDialog extends BaseDialogFragment {
    EditText nameInput;
    private TextInputLayout inputLayout;
    private boolean isDirectory;
    /**
     * Empty-name message for either a directory or a file, chosen in readArguments and used by
     * both submit and the TextWatcher.
     */
    private String emptyError;
    private NameValidator validator;
    /**
     * Set only when the validator accepts a name; from then on submit does nothing.
     */
    boolean submitted = false;

    public interface NameValidator {
        boolean validate(String str);
    }

    public static CreateItemDialog newInstance(boolean isDirectory, NameValidator validator) {
        CreateItemDialog fragment = new CreateItemDialog();
        Bundle extras = new Bundle();
        extras.putBoolean("isDirectory", isDirectory);
        fragment.setArguments(extras);
        fragment.setValidator(validator);
        return fragment;
    }

    /**
     * Checks run in order: empty after trimming, then reserved characters, then the validator,
     * with each failure setting an error on the input layout. For example, "  notes " reaches
     * validate as "notes". With no validator set, a well-formed name sets no error and leaves the
     * dialog open.
     */
    private void submit() {
        String name;
        if (!this.submitted) {
            name = this.nameInput.getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                if (!PathUtils.containsReservedChars(name)) {
                    NameValidator nameValidator = this.validator;
                    if (nameValidator != null) {
                        // The validator's answer is stored as it is, so a rejected name leaves
                        // submitted false and the user can edit the name and press OK again.
                        this.submitted = nameValidator.validate(name);
                        if (!this.submitted) {
                            this.inputLayout.setError(getString(R.string.ol));
                        } else {
                            // Allows state loss, so the dismissal does not throw if the host has
                            // already saved its state.
                            dismissAllowingStateLoss();
                        }
                    }
                } else {
                    this.inputLayout.setError(getString(R.string.df));
                }
            } else {
                this.inputLayout.setError(this.emptyError);
            }
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        boolean z = getArguments().getBoolean("isDirectory");
        this.isDirectory = z;
        if (z) {
            this.emptyError = getString(R.string.jq);
        } else {
            this.emptyError = getString(R.string.jc);
        }
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        // Title chosen by type, matching the empty-name message picked in readArguments.
        builder.setTitle(isDirectory ? R.string.g1 : R.string.g0);




        Context context = getActivity();
        View inflated = LayoutInflater.from(context).inflate(
                R.layout.dialog_file_name, null, false);
        this.inputLayout = (TextInputLayout) inflated.findViewById(R.id.filename_layout);
        this.nameInput = (EditText) inflated.findViewById(R.id.file_name);
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                // Checks the untrimmed text, so a name of only spaces passes this live check and
                // is caught only by the trimmed check in submit.
                if (TextUtils.isEmpty(s.toString())) {
                    CreateItemDialog.this.inputLayout.setError(CreateItemDialog.this.emptyError);
                } else if (!PathUtils.containsReservedChars(s.toString())) {
                    CreateItemDialog.this.inputLayout.setError(null);

                    // Turns error mode off as well as clearing the message once the name is
                    // acceptable.
                    CreateItemDialog.this.inputLayout.setErrorEnabled(false);
                } else {
                    CreateItemDialog.this.inputLayout.setError(CreateItemDialog.this.getString(R.string.df));
                }
            }
        });

        this.nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override // android.widget.TextView.OnEditorActionListener
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A key event with code 66 or the Done IME action is consumed in every case.
                // submit runs when there is no event or when the event's action is not 1.
                if ((event != null && event.getKeyCode() == 66) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != 1) {
                        CreateItemDialog.this.submit();
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });
        try {
            nameInput.requestFocus();
        }catch (RuntimeException e){}
        builder.setView(inflated);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Only Cancel, back or an accepted name close this dialog; taps outside do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override // android.content.DialogInterface.OnShowListener
            public void onShow(DialogInterface dialog2) {
                // Overriding the positive button after show keeps AlertDialog from dismissing on
                // every press, so only submit decides when to close.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ViewClickListener() {
                    @Override // com.velvatra.ezfiles.listener.ViewClickListener
                    public void onViewClick(View v) {
                        CreateItemDialog.this.submit();
                    }
                });
            }
        });
        return dialog;
    }

    public void setValidator(NameValidator validator) {
        this.validator = validator;
    }
}

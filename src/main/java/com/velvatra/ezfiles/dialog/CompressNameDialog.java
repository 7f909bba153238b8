/*
 * Asks for a name for a compressed file, pre-filled with the name given to newInstance, and hands
 * the trimmed name to a NameListener. The positive button and the keyboard's Enter or Done action
 * both lead into submit. submit rejects empty names and names with reserved path characters with a
 * toast and leaves the dialog open. A valid name is delivered only when a listener has been set
 * through setListener. After that the submitted flag blocks any further delivery and the dialog is
 * dismissed.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;

public class CompressNameDialog extends BaseDialogFragment {
    private String fileName;
    private NameListener listener;

    public interface NameListener {
        void onNameEntered(String str);
    }

    private EditText nameInput;
    /**
     * Becomes true only after a name has been handed to the listener; every later submit call then
     * returns at once.
     */
    private boolean submitted = false;

    public static CompressNameDialog newInstance(String fileName) {
        CompressNameDialog fragment = new CompressNameDialog();
        Bundle extras = new Bundle();
        extras.putString("FILE_NAME", fileName);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Trims before checking, so "  a.zip " is delivered as "a.zip" and a name of only spaces
     * counts as empty. With no listener set, nothing is delivered, submitted stays false and the
     * dialog stays open.
     */
    private void submit() {
        if (submitted) {
            return;
        }
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.jc, Toast.LENGTH_LONG).show();
            return;
        }
        if (PathUtils.containsReservedChars(name)) {
            Toast.makeText(getActivity(), getString(R.string.df),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (listener != null) {
            listener.onNameEntered(name);
            submitted = true;
            dismiss();
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Read here and put into the field as its starting text when buildDialog runs.
        fileName = getArguments().getString("FILE_NAME");
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fq);
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_compress_name, null, false);
        nameInput = (EditText) view.findViewById(R.id.compress_file_name_et_compress_file_name);
        nameInput.setText(fileName);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches a hardware Enter key or the IME Done action. submit runs on the key-down
                // event or when there is no event (Done from the soft keyboard). The matching
                // key-up is consumed without submitting again.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP)
                        submit();
                    return true;
                }
                return false;
            }
        });
        nameInput.requestFocus();
        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // This null listener is replaced in onShow below. Overriding the button's click listener
        // after show stops AlertDialog from closing on every press, so a failed check keeps the
        // dialog open.
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        // Opens the soft keyboard with the dialog and pans the window instead of resizing it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        submit();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setListener(NameListener listener) {
        this.listener = listener;
    }
}

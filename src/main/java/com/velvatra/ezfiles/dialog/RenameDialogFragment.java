/*
 * Lets the user rename one or more items, with a live list of the names that would result.
 * newInstance packs the names and whether every item is a directory, readArguments loads them, and
 * buildDialog wires a name field and, when all names share an extension, an extension field. Each
 * edit reruns refreshSuggestions, which stores the resulting names from buildNames in
 * suggestedNames. OK or the Enter key call confirm, which checks the input and passes
 * suggestedNames to the NameValidator, closing the dialog only when it accepts.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class RenameDialogFragment extends BaseDialogFragment {

    private NameValidator nameValidator;

    private boolean isDirectory;
    /**
     * Names of the items being renamed, in the order given to newInstance; the suggestions keep
     * this order.
     */
    private ArrayList<String> originalNames;

    private TextInputLayout filenameLayout;
    private TextInputLayout extensionLayout;
    private EditText fileNameInput;
    private EditText fileExtInput;
    private View dotView;
    private ListView suggestionList;
    /**
     * Latest list from refreshSuggestions; this exact list is what the validator receives.
     */
    private List<String> suggestedNames;
    private String originalExt;
    /**
     * Set only when all original names share an extension; the extension is then counted as
     * changed only when it differs from originalExt.
     */
    private boolean hasOriginalExt;

    /**
     * Latches after the first accepted confirm, so a repeated OK or Enter cannot submit twice.
     */
    private boolean submitted = false;

    public static RenameDialogFragment newInstance(StorageLocation storageLocation,
                                                   List<FileItem> fileList) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", storageLocation);
        // True only when every item is a directory; an empty list also gives true.
        bundle.putBoolean("IS_DIRECTORY", allDirectories(fileList));
        bundle.putStringArrayList("FILENAME_LIST", fileNamesOf(fileList));
        fragment.setArguments(bundle);
        return fragment;
    }

    private static ArrayList<String> fileNamesOf(List<FileItem> fileList) {
        ArrayList<String> nameList = new ArrayList<>();
        for (int i = 0; i < fileList.size(); ++i) nameList.add(fileList.get(i).getName());
        return nameList;
    }

    private static boolean allDirectories(List<FileItem> fileList) {
        for (final FileItem entry : fileList) if (!entry.isDirectory()) return false;
        return true;
    }

    private void confirm() {
        if (submitted) return;

        // Both fields are trimmed, so a name of only spaces counts as empty.
        String filename = fileNameInput.getText().toString().trim();
        String ext = fileExtInput.getText().toString().trim();

        // Input counts as a change when the shared extension was edited or the name is not empty;
        // for a single file with an unchanged extension and an empty name the else branches show
        // an error.
        if ((hasOriginalExt && !ext.equals(originalExt)) || !TextUtils.isEmpty(filename)) {
            if (!PathUtils.containsReservedChars(filename) && !PathUtils.containsReservedChars(ext)) {
                // The validator judges the suggested names; if it accepts, the dialog closes. With
                // no validator set, OK leaves the dialog open and shows no message.
                if ((nameValidator != null) && nameValidator.validate(suggestedNames)) {
                    submitted = true;
                    dismiss();
                } else if (nameValidator != null) {
                    filenameLayout.setError(getString(R.string.ol));
                }
            } else {
                // Reserved characters in either the name or the extension are reported on the name
                // field.
                filenameLayout.setError(getString(R.string.df));
            }
        } else if (isDirectory) {
            filenameLayout.setError(getString(R.string.jq));
        } else {
            filenameLayout.setError(getString(R.string.jc));
        }
    }

    private void refreshSuggestions() {
        Context context = suggestionList.getContext();

        String filename = fileNameInput.getText().toString().trim();
        String ext = fileExtInput.getText().toString().trim();

        // Three cases: a changed extension is applied to every name; an empty name with the same
        // extension shows the original names; otherwise the new name is used with each item's own
        // extension.
        if (hasOriginalExt && !ext.equals(originalExt)) {
            suggestedNames = buildNames(originalNames, filename, ext);
        } else suggestedNames = TextUtils.isEmpty(filename) ? originalNames
                : buildNames(originalNames, filename, null);

        // A new adapter is built on every call, so the list always matches the current fields.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                R.layout.item_rename_suggestion, suggestedNames);
        suggestionList.setAdapter(adapter);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        StorageLocation storageLocation = (StorageLocation) getArguments().
                getSerializable("LOCATION");
        isDirectory = getArguments().getBoolean("IS_DIRECTORY");
        originalNames = getArguments().getStringArrayList("FILENAME_LIST");
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.me);

        Context context = getActivity();
        View dialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_rename_suggest, null, false);
        filenameLayout = dialogView.findViewById(R.id.filename_layout);
        extensionLayout = dialogView.findViewById(R.id.ext_layout);
        fileNameInput = dialogView.findViewById(R.id.file_name);
        fileExtInput = dialogView.findViewById(R.id.file_ext);
        dotView = dialogView.findViewById(R.id.dot);
        suggestionList = dialogView.findViewById(R.id.list);
        // This first call happens before the extension is filled in, while hasOriginalExt is still
        // false, so the list starts with the original names unless the name field already has
        // text.
        refreshSuggestions();

        // if file extensions are same
        if (PathUtils.allSameExtension(originalNames)) {
            extensionLayout.setVisibility(View.VISIBLE);
            dotView.setVisibility(View.VISIBLE);
            originalExt = PathUtils.getExtension(originalNames.get(0));
            fileExtInput.setText(originalExt);
            hasOriginalExt = true;
        }

        // The watchers are added after the extension field is filled, so that setText does not
        // trigger refreshSuggestions.
        fileNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty name is flagged here only when there is no shared extension, because
                // changing the extension alone is a valid rename; confirm still rejects an empty
                // name with an unchanged extension.
                if (!hasOriginalExt && TextUtils.isEmpty(s.toString())) {
                    if (isDirectory) filenameLayout.setError(getString(R.string.jq));
                    else filenameLayout.setError(getString(R.string.jc));
                } else if (PathUtils.containsReservedChars(s.toString())) {
                    filenameLayout.setError(getString(R.string.df));
                } else {
                    filenameLayout.setError(null);
                    filenameLayout.setErrorEnabled(false);
                }
                refreshSuggestions();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        fileExtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshSuggestions();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        fileNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this reads as (Enter key event) or IME_ACTION_DONE.
                boolean imeAction = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE;
                if (imeAction) {
                    // The key-up half of an Enter press is consumed without action, so one press
                    // confirms only once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) return true;
                    confirm();
                    return true;
                }
                return false;
            }
        });
        fileNameInput.requestFocus();
        dialog.setCancelable(true);
        dialog.setView(dialogView);
        // Both buttons start with a null listener; OK gets its real handler in onShow so that
        // confirm, not the button, decides whether the dialog closes.
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, null);

        final AlertDialog alertDialog = dialog.create();
        final Window window = alertDialog.getWindow();
        // Opens the keyboard with the dialog and pans the window rather than resizing it.
        window.setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        confirm();
                    }
                });
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * A non-empty filename gets a 1-based counter: with filename "photo" and originals "a.jpg" and
     * "b.png", if getExtension gives "jpg" and "png", the result is "photo (1).jpg" and "photo
     * (2).png". A single item also gets " (1)". An empty extension adds no dot.
     */
    List<String> buildNames(List<String> originalNames, final String filename, String newExt) {
        List<String> newNames = new ArrayList<>();
        for (int i = 0; i < originalNames.size(); ++i) {
            String origin = originalNames.get(i);
            String ext = (newExt != null) ? newExt : PathUtils.getExtension(origin);
            String name = TextUtils.isEmpty(filename) ? PathUtils.getPathWithoutExtension(origin)
                    : filename + " (" + (i + 1) + ")";
            name = TextUtils.isEmpty(ext) ? name : name + "." + ext;
            newNames.add(name);
        }
        return newNames;
    }


    /**
     * Without a validator, confirm never closes the dialog.
     */
    public void setValidator(NameValidator nameValidator) {
        this.nameValidator = nameValidator;
    }

    public interface NameValidator {

        /**
         * Receives the suggested target names; returning true accepts them and closes the dialog.
         */
        boolean validate(List<String> fileNameList);
    }
}

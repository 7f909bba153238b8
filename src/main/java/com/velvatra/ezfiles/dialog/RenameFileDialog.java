/*
 * Shows a rename prompt for one file or folder, using the location, name and directory flag stored
 * in its arguments by newInstance and read back in readArguments. For non-directory entries in
 * archive locations or NEW_FILES, the extension is shown in a separate label and re-added on
 * submit; otherwise the whole name is editable with the part before the last dot preselected. The
 * text is checked live as the user types and again in submit. The Enter/Done key and the OK button
 * both route to submit. Submit hands the final name to the registered OnNameConfirmedListener and
 * closes the dialog only when that listener accepts it.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.listener.ViewClickListener;

public class RenameFileDialog extends BaseDialogFragment {
  /**
   * When false, the editable field holds only the stem, and submit appends the text of
   * extensionView to rebuild the full name.
   */
  private boolean keepFullName;

  private StorageLocation location;

  private String originalName;

  private TextView extensionView;

  private TextInputLayout inputLayout;

  private EditText nameField;

  private OnNameConfirmedListener listener;

  /**
   * Set once the listener has accepted a name. It stops a second Enter press or OK click from
   * submitting again while the dismiss is in flight.
   */
  private boolean submitted = false;

  private boolean isDirectory;

  /**
   * Only the name and directory flag are copied from the FileItem into the arguments, so the
   * dialog can be re-created from its Bundle without the FileItem.
   */
  public static RenameFileDialog newInstance(
      StorageLocation location, FileItem path) {
    RenameFileDialog dialog = new RenameFileDialog();
    Bundle args = new Bundle();
    args.putSerializable("LOCATION", location);
    args.putString("FILE_NAME", path.getName());
    args.putBoolean("IS_DIRECTORY", path.isDirectory());
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * buildDialog reads location, originalName and isDirectory, so these fields must be filled here
   * before the dialog is built.
   */
  @Override
  public void readArguments() {
    super.readArguments();
    location = (StorageLocation)
        getArguments().getSerializable("LOCATION");
    originalName = getArguments().getString("FILE_NAME");
    isDirectory = getArguments().getBoolean("IS_DIRECTORY");
  }

  @Override
  public Dialog buildDialog() {

    final String basename = originalName;

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
        getActivity());

    builder.setTitle(com.explorer.filemanager.file.explorer.ex.R.string.g2);

    LayoutInflater inflater = LayoutInflater.from(
        getActivity());
    View contentView = inflater.inflate(
        com.explorer.filemanager.file.explorer.ex.R.layout.dialog_file_name, null, false);

    inputLayout = (TextInputLayout) contentView.findViewById(
        com.explorer.filemanager.file.explorer.ex.R.id.filename_layout);

    nameField = (EditText) contentView.findViewById(
        com.explorer.filemanager.file.explorer.ex.R.id.file_name);

    extensionView = (TextView) contentView.findViewById(
        com.explorer.filemanager.file.explorer.ex.R.id.file_extension);

    // Folders always take the full-name branch, even inside an archive, because the extension
    // split applies only to files.
    if((StorageLocation.isArchiveType(location)
        || location == StorageLocation.NEW_FILES)
        && !isDirectory) {
      keepFullName = false;

      nameField.setText(PathUtils.getPathWithoutExtension(basename));

      extensionView.setVisibility(View.VISIBLE);
      String extension = PathUtils.getExtension(basename);
      // A name with no extension gives an empty label, so submit appends nothing for it.
      extensionView.setText(TextUtils.isEmpty(extension) ? "" : "." + extension);
      nameField.selectAll();
    } else {
      keepFullName = true;
      nameField.setText(basename);
      if(basename.contains(".")) {
        // Only the part before the last dot is selected, so typing replaces the stem and keeps the
        // suffix. Example: "notes.txt" has its last dot at index 5, so indices 0 to 5 select
        // "notes". For ".bashrc" the dot is at 0, which leaves the cursor at the start with
        // nothing selected.
        int dot = basename.lastIndexOf('.');
        if(dot < nameField.getText().length()) {
          nameField.setSelection(0, basename.lastIndexOf('.'));
        } else {
          nameField.selectAll();
        }
      } else {
        nameField.selectAll();
      }
    }


    // This check uses the raw text, while submit trims first. So a name of only spaces shows no
    // error here but is still rejected on submit.
    nameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (TextUtils.isEmpty(editable.toString())) {
          if (isDirectory) {
            inputLayout.setError(getString(
                com.explorer.filemanager.file.explorer.ex.R.string.jq));
          } else {
            inputLayout.setError(getString(
                com.explorer.filemanager.file.explorer.ex.R.string.jc));
          }
        } else if (PathUtils.containsReservedChars(editable.toString())) {
          inputLayout.setError(getString(com.explorer.filemanager.file.explorer.ex.R.string.df));
        } else {
          inputLayout.setError(null);
          inputLayout.setErrorEnabled(false);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i2,
          int i3) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }
    });

    nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            || actionId == EditorInfo.IME_ACTION_DONE) {

          // A hardware Enter key produces both a down event and an up event. Acting on everything
          // except ACTION_UP submits once per press. The true return consumes both events either
          // way.
          if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
            submit();
          }

          return true;
        }
        return false;
      }
    });

    nameField.requestFocus();

    builder.setCancelable(true);
    builder.setView(contentView);
    builder.setNegativeButton(android.R.string.cancel, null);
    // The buttons are given null listeners here and OK is rewired in onShow. This lets submit
    // decide whether to dismiss, so a rejected name keeps the dialog open with its error showing.
    builder.setPositiveButton(android.R.string.ok, null);

    final androidx.appcompat.app.AlertDialog dialog = builder.create();
    // This flag set opens the keyboard together with the dialog and pans the window so the focused
    // field stays visible.
    dialog.getWindow()
        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    // getButton returns a usable button only once the dialog is shown, which is why the click
    // handler is attached here.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        Button button = dialog.getButton(
            DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new ViewClickListener() {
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


  public void submit() {
    if(submitted) {
      return;
    }
    // The name is trimmed before validation and before the extension is appended, so surrounding
    // spaces never reach the listener.
    String newText = nameField.getText().toString().trim();

    if (TextUtils.isEmpty(newText)) {
      if (isDirectory) {
        inputLayout.setError(getString(
            com.explorer.filemanager.file.explorer.ex.R.string.jq));
      } else {
        inputLayout.setError(getString(
            com.explorer.filemanager.file.explorer.ex.R.string.jc));
      }
      return;
    } else if (PathUtils.containsReservedChars(newText)) {
      inputLayout.setError(getString(com.explorer.filemanager.file.explorer.ex.R.string.df));
      return;
    }

    // Example: the field holds "report" and the label reads ".pdf", so the listener receives
    // "report.pdf".
    if (!keepFullName) {
      newText = newText + extensionView.getText().toString();
    }

    // With no listener set, a valid name does nothing and the dialog stays open.
    if(listener != null) {
      if(listener.onNameConfirmed(newText)) {
        this.submitted = true;
        dismissAllowingStateLoss();
      } else {
        // A refusal leaves submitted false, so the user can edit the name and try again.
        inputLayout.setError(getString(com.explorer.filemanager.file.explorer.ex.R.string.ol));
      }
    }
  }

  public void setListener(OnNameConfirmedListener listener) {
    this.listener = listener;
  }

  public interface OnNameConfirmedListener {
    boolean onNameConfirmed(String name);
  }
}

/*
 * Renames a storage volume entry, identified by its StorageLocation type and its index. The field
 * is pre-filled with the entry's path and fully selected. submitName applies the trimmed text
 * through the matching provider, tells the target fragment that the location changed if it is a
 * ResultCallback, and then dismisses. getDefaultName and applyName pick the provider the same way:
 * forType for cloud locations and forProtocol for the rest. An empty name is not rejected; a
 * default label replaces it.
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.AbstractFileTask;
import com.velvatra.ezfiles.filesystem.StorageProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.listener.ResultCallback;
import com.velvatra.ezfiles.listener.ViewClickListener;

public class RenameDialog extends BaseDialogFragment {
    private EditText nameInput;
    private StorageLocation location;
    private int locationKey;

    /**
     * Only the volume's type and index are stored, so the entry is looked up again from its
     * provider each time it is needed.
     */
    public static RenameDialog newInstance(StorageVolume2 volume) {
        RenameDialog dialog = new RenameDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("LOCATION", volume.getType());
        arguments.putInt("LOCATION_KEY", volume.getIndex());
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void readArguments() {
        super.readArguments();
        this.location = (StorageLocation) getArguments().getSerializable("LOCATION");
        this.locationKey = getArguments().getInt("LOCATION_KEY");
    }

    @Override
    public Dialog buildDialog() {
        String defaultName = getDefaultName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.g2);
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_file_name, null, false);

        final TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.filename_layout);
        nameInput = (EditText) view.findViewById(R.id.file_name);
        nameInput.setText(defaultName);
        // Selecting the whole default text lets the first keystroke replace it.
        nameInput.selectAll();
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter key-down or Done submits; the key-up is consumed without submitting again.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP)
                        submitName();
                    return true;
                }
                return false;
            }
        });
        nameInput.requestFocus();
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // With the button overridden after show, AlertDialog no longer dismisses by
                // itself, and submitName dismisses explicitly.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(View view) {
                        submitName();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Returns the stored item's path as the starting text; the item is fetched by index, so
     * locationKey must still refer to an entry in that provider.
     */
    String getDefaultName() {
        if (StorageLocation.isCloud(location)) {
            return StorageProvider.forType(getActivity(), location).getItem(locationKey).getPath();
        }
        return StorageProvider.forProtocol(getActivity(), location).getItem(locationKey).getPath();
    }

    /**
     * Does no validation: whatever is typed, even an empty string, goes to applyName. The rename
     * is requested before the target is told to refresh, and only then is the dialog dismissed.
     */
    public void submitName() {
        String name = nameInput.getText().toString().trim();
        // rename
        applyName(name);
        if (getTargetFragment() instanceof ResultCallback) {
            ((ResultCallback) getTargetFragment()).onLocationRefreshed(location, locationKey);
        }
        dismiss();
    }

    /**
     * An empty name falls back to a label: the location type's label for cloud locations,
     * otherwise the category from a loader created for the same key. For example, clearing the
     * field for a cloud entry renames it to its type's label.
     */
    void applyName(String name) {
        if (StorageLocation.isCloud(location)) {
            StorageProvider provider = StorageProvider.forType(getActivity(), location);
            if (TextUtils.isEmpty(name)) {
                name = location.getLabel(getActivity());
            }
            provider.renameItem(locationKey, name);
        } else {
            // forProtocol yields an AbstractFileTask here, which provides both createLoader and
            // renameItem.
            AbstractFileTask provider2 = StorageProvider.forProtocol(getActivity(), location);
            if (TextUtils.isEmpty(name)) {
                name = provider2.createLoader(locationKey).getCategory();
            }
            provider2.renameItem(locationKey, name);
        }
    }
}

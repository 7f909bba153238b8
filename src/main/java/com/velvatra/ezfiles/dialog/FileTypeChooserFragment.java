/*
 * Shows a cancelable list of types and, when a row is tapped, asks the target FileListFragment to
 * open its item as that type, passing along the showChooser flag taken from the arguments.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.OpenAsType;
import com.velvatra.ezfiles.fragment.FileListFragment;

public class FileTypeChooserFragment extends BaseDialogFragment {

    /**
     * Read in onAttach from SHOW_CHOOSER (default false) and passed unchanged to every openAs
     * call.
     */
    boolean showChooser;


    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // The order of this array sets the row indexes used in the switch below, so both must stay
        // in step.
        String[] types = getResources().getStringArray(R.array.k);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(dialog.getContext(),
                R.layout.item_simple_text, types);
        dialog.setAdapter(adapter, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int i) {
                // The target fragment must be a FileListFragment set by the caller; any other type
                // fails this cast on click.
                FileListFragment ff = (FileListFragment) getTargetFragment();
                // Rows 0 to 4 map to TEXT, IMAGE, AUDIO, VIDEO and OTHER; any further row does
                // nothing.
                switch (i) {
                    case 0:
                        ff.openAs(OpenAsType.TEXT, showChooser);
                        break;
                    case 1:
                        ff.openAs(OpenAsType.IMAGE, showChooser);
                        break;
                    case 2:
                        ff.openAs(OpenAsType.AUDIO, showChooser);
                        break;
                    case 3:
                        ff.openAs(OpenAsType.VIDEO, showChooser);
                        break;
                    case 4:
                        ff.openAs(OpenAsType.OTHER, showChooser);
                        break;
                }
            }
        });
        dialog.setTitle(R.string.n9);
        dialog.setCancelable(true);

        Dialog instance = dialog.create();
        instance.setCanceledOnTouchOutside(true);
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so the flag is already set when buildDialog and the click
        // handler use it.
        showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);

    }
}

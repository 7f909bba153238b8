/*
 * Offers the destinations for extracting an archive and reports the one picked to the target
 * FileListFragment as an ExtractTarget. readArguments reads the file name, the extract-all flag,
 * the selection count and a showOption code, and builds the title from them. buildDialog trims a
 * string array according to showOption, rewrites the second entry to name the folder derived from
 * the file, and maps the tapped row position back to a target.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.fragment.FileListFragment;

import java.io.File;
import java.util.Arrays;

public class ExtractOptionDialogFragment extends BaseDialogFragment {

    private String title;
    private String fileName;
    private boolean extractAll;
    /**
     * 0 lists every entry, 1 keeps the first two (HERE, AUTO), and 2 keeps only the third
     * (CHOOSE).
     */
    private int showOption;
    private int selectedItemSize;
    public static enum ExtractTarget {
        HERE,
        AUTO,
        CHOOSE
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle args = getArguments();
        fileName = args.getString("fileName");
        // Defaults to true, so the title is the file name unless the caller passes false
        // explicitly.
        extractAll = args.getBoolean("extractAll", true);
        selectedItemSize =args.getInt("selectedItemSize",0);
        showOption = args.getInt("showOption", 0);
        if(extractAll) {
            title = fileName;
        } else {
            // The selection count both picks the plural form and fills in the number.
            title = getResources().getQuantityString(com.explorer.filemanager.file.explorer.ex.R.plurals.k,selectedItemSize,selectedItemSize);
        }
    }

    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Row positions must line up with the switch in the click handler. showOption 2 reads
        // index 2, so the array needs at least three entries.
        String[] items = getResources().getStringArray(com.explorer.filemanager.file.explorer.ex.R.array.f);
        if(showOption == 1){
            items = Arrays.copyOfRange(items, 0, 2);
        }else if(showOption == 2){
            items = Arrays.copyOfRange(items, 2, 3);
        }
        if(showOption == 1||showOption == 0) {
            // Only the lists that contain the AUTO row get the rewrite. That row shows the file
            // name with getPathWithoutExtension applied and a trailing separator.
            items[1] = getString(com.explorer.filemanager.file.explorer.ex.R.string.iy, PathUtils.getPathWithoutExtension(fileName) + File.separator);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(), com.explorer.filemanager.file.explorer.ex.R.layout.item_simple_text, items);
        builder.setAdapter(adapter, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                // The caller must set a FileListFragment as the target fragment; any other target
                // fails the cast.
                FileListFragment fragment = (FileListFragment)getTargetFragment();
                // The trimmed list has only one row, so position 0 means CHOOSE.
                if(showOption == 2){
                    if(which == 0){
                        fragment.onExtractOptionSelected(ExtractTarget.CHOOSE);
                    }
                }else {
                    // Positions map straight to targets here. With showOption 1 only positions 0
                    // and 1 exist, so CHOOSE cannot be picked.
                    switch (which) {
                        case 0:
                            fragment.onExtractOptionSelected(ExtractTarget.HERE);
                            break;
                        case 1:
                            fragment.onExtractOptionSelected(ExtractTarget.AUTO);
                            break;
                        case 2:
                            fragment.onExtractOptionSelected(ExtractTarget.CHOOSE);
                            break;

                    }
                }
            }
        });

        builder.setTitle(title);
        return builder.create();
    }

}

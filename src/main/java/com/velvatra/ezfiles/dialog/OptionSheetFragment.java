/*
 * Hosts a settings screen in a bottom sheet that is expanded as it opens. readArguments stores
 * DIALOG_TYPE, and showContent, which the base class calls only on fresh creation, adds
 * SettingsFragment for type 1 or FileViewSettingsFragment for type 2 into the content container of
 * the host layout, copying the location arguments across. refresh, from Refreshable, acts on the
 * target BaseFileFragment: type 1 invalidates its action mode, and type 2 starts a search and
 * closes the sheet. newInstance only builds type 2 sheets.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileViewSettingsFragment;
import com.velvatra.ezfiles.fragment.SettingsFragment;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class OptionSheetFragment extends BaseDialogFragment implements Refreshable {

    /**
     * Set in readArguments from DIALOG_TYPE and checked for 1 or 2 by refresh and showContent.
     */
    int dialogType;

    /**
     * Copies the target's location and location type, the folder path and the analysis flag into
     * the arguments, and registers the file fragment as target with request code 0 so refresh can
     * reach it.
     */
    public static OptionSheetFragment newInstance(BaseFileFragment fileFragment, String homePathText, boolean showAnalysis) {
        OptionSheetFragment fragment = new OptionSheetFragment();
        Bundle args = new Bundle();
        args.putInt("DIALOG_TYPE", 2);
        args.putSerializable("location", fileFragment.getFileLocation());
        args.putInt("locationKey", fileFragment.getLocationType());
        args.putString("folderPath", homePathText);
        args.putBoolean("show_analysis", showAnalysis);
        fragment.setTargetFragment(fileFragment, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {
        Fragment f = getTargetFragment();
        // Acts only when the target is a BaseFileFragment, so a missing target does nothing.
        if (f instanceof BaseFileFragment) {
            if (dialogType == 1) ((BaseFileFragment) f).invalidateActionMode();
            else if (dialogType == 2) {
                ((BaseFileFragment) f).onSearchStart();
                // Type 2 closes itself once the search starts; dismissAllowingStateLoss keeps this
                // from failing if the host's state is already saved.
                dismissAllowingStateLoss();
            }

        }
    }

    @Override
    public void showContent() {
        // type 1 shows the settings, type 2 the file view settings.
        Fragment fragment = null;
        if (dialogType == 1) {
            fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location",
                    (StorageLocation) getArguments().getSerializable("location"));
            args.putInt("locationKey",
                    getArguments().getInt("locationKey"));
            fragment.setArguments(args);
        } else if (dialogType == 2) {
            fragment = new FileViewSettingsFragment();
            Bundle args = new Bundle();
            args.putSerializable("location",
                    (StorageLocation) getArguments().getSerializable("location"));
            args.putInt("locationKey",
                    getArguments().getInt("locationKey"));
            args.putString("folderPath", getArguments().getString("folderPath"));
            args.putBoolean("show_analysis", getArguments().getBoolean("show_analysis"));
            fragment.setArguments(args);
        }

        // The child goes into R.id.content of the layout inflated in createContentView; the base
        // class calls showContent from onActivityCreated, after that view exists.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public void readArguments() {
        super.readArguments();
        dialogType = getArguments().getInt("DIALOG_TYPE");
    }

    @Override
    public Dialog buildDialog() {
        final BottomSheetDialog sheet = new BottomSheetDialog(getContext(), getTheme());
        // The sheet is expanded in the show listener, once its content view has been added to the
        // dialog.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    View bottomSheet = sheet.findViewById(R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                        // expanded state
                        behavior.setState(3);
                        bottomSheet.requestFocus();
                    }
                } catch (IllegalArgumentException e) {
                    AssertUtils.debugLog("cannot expand bottom sheet");
                    String pData = "";
                    if (getView() != null && getView().getParent() != null) {
                        View view = (View) getView().getParent();
                        pData = view.getId() + "," + view.getClass().getSimpleName();
                    }
                    ReportBuilder report = Reporter.create();
                    report.critical("BottomSheetBehavior expand");
                    report.setThrowable(e);
                    report.setData(pData);
                    report.send();
                }
            }
        });
        return sheet;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The host layout supplies the container that showContent fills with the child fragment.
        return inflater.inflate(R.layout.dialog_fragment_host,
                container, false);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}

/*
 * Hosts the settings screen for one storage location inside a plain dialog tied to the file
 * fragment it was created for. newInstance records that fragment's location and location type and
 * makes the fragment the target. showContent passes the same two values to a new SettingsFragment,
 * which it adds through the child fragment manager. Through Refreshable it lets the target refresh
 * its action mode, and it dismisses itself whenever it is paused.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.SettingsFragment;

public class PlaceholderDialog extends BaseDialogFragment implements Refreshable {
    public static PlaceholderDialog newInstance(BaseFileFragment target) {
        PlaceholderDialog dialog = new PlaceholderDialog();
        Bundle arguments = new Bundle();
        arguments.putSerializable("location", target.getFileLocation());
        arguments.putInt("locationKey", target.getLocationType());
        // The target is what refresh reaches later to invalidate the action mode.
        dialog.setTargetFragment(target, 0);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void refresh() {
        Fragment fragment = getTargetFragment();
        if (fragment instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment).invalidateActionMode();
        }
    }

    @Override
    public void showContent() {
        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("location",
                (StorageLocation) getArguments().getSerializable("location"));
        args.putInt("locationKey", getArguments().getInt("locationKey"));
        fragment.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public Dialog buildDialog() {
        Dialog dialog = new AppCompatDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.dialog_fragment_host,
                container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog on every pause; allowing state loss keeps the dismissal from throwing
        // if the host's state is already saved.
        dismissAllowingStateLoss();
    }
}

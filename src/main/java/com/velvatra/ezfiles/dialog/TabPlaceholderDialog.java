/*
 * Shows the video player settings screen in a plain dialog that closes on back or on a tap
 * outside. It takes no arguments. showContent adds a new VideoPlayerSettingsFragment through the
 * child fragment manager into the container with id R.id.content.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentTransaction;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.fragment.VideoPlayerSettingsFragment;

public class TabPlaceholderDialog extends BaseDialogFragment {

    public static TabPlaceholderDialog newInstance() {
        return new TabPlaceholderDialog();
    }

    @Override
    public void showContent() {
        VideoPlayerSettingsFragment fragment = new VideoPlayerSettingsFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public Dialog buildDialog() {
        // A bare AppCompatDialog with no buttons, closed by back or by a tap outside.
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
}

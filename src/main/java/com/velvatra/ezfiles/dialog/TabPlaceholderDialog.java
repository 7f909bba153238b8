package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentTransaction;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.fragment.VideoPlayerSettingsFragment;

/**
 * Dialog without arguments that hosts VideoPlayerSettingsFragment in R.id.content of its content
 * view. Back and outside taps both close it.
 */
public class TabPlaceholderDialog extends BaseDialogFragment {

    public static TabPlaceholderDialog newInstance() {
        return new TabPlaceholderDialog();
    }

    @Override
    public void showContent() {
        VideoPlayerSettingsFragment fragment = new VideoPlayerSettingsFragment();
        FragmentTransaction transaction = g0().i();
        transaction.b(R.id.content, fragment);
        transaction.i();
    }

    @Override
    public Dialog buildDialog() {
        Dialog dialog = new AppCompatDialog(h0());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.es.explorer.R.style.Base_Widget_AppCompat_Light_ActionBar_TabView,
                container, false);
    }
}

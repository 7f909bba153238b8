/*
 * Preference screen loaded from an XML resource. The recycle-bin entries are hidden unless the
 * "location" argument is a home shortcut, and the add-to-favorite entry is always hidden. After
 * the view is created, a toolbar is put at its top whose navigation button dismisses a parent
 * dialog fragment. While resumed, each shared preference change asks a Refreshable parent to
 * refresh.
 */
package com.velvatra.ezfiles.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.dialog.Refreshable;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.UiHelper;

public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.i);


        // The recycle bin settings are hidden for the other locations
        if (!StorageLocation.isHomeShortcut((StorageLocation) getArguments().getSerializable("location"))) {
            findPreference("settings_recycle_bin").setVisible(false);
            findPreference("use_recycle_bin").setVisible(false);
            findPreference("recycle_bin_confirmation_2").setVisible(false);
        }

        findPreference("show_add_to_favorite").setVisible(false);


    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootview = getView();

        // The toolbar is inserted at index 0 of a LinearLayout root so that it sits above the
        // preference list; any other root type is treated as unreachable.
        if (rootview instanceof LinearLayout) {


            LayoutInflater inflater = LayoutInflater.from(getContext());

            ViewGroup toolBarParent;
            // Large screens get a separate toolbar layout; both layouts must contain R.id.toolbar.
            if (UiHelper.isLargeScreen(getContext()))
                toolBarParent = (ViewGroup) inflater.inflate(R.layout.settings_toolbar_large, (LinearLayout) rootview, false);
            else
                toolBarParent = (ViewGroup) inflater.inflate(R.layout.settings_toolbar, (LinearLayout) rootview, false);

            Toolbar toolbar = (Toolbar) toolBarParent.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.ns);
            toolbar.setNavigationIcon(R.drawable.ed);
            toolbar.setNavigationContentDescription(R.string.cp);
            toolbar.setNavigationOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    // The click does nothing unless the parent is an AppCompatDialogFragment.
                    // dismissAllowingStateLoss lets the dismiss go ahead even after state has been
                    // saved.
                    Fragment fragment = SettingsFragment.this.getParentFragment();
                    if (fragment instanceof AppCompatDialogFragment) {
                        ((AppCompatDialogFragment) fragment).dismissAllowingStateLoss();
                    }
                }
            });

            ((LinearLayout) rootview).addView(toolBarParent, 0);
        } else {
            AssertUtils.failUnreachable();
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Lets the parent fragment refresh its content
        Fragment fragment = getParentFragment();
        if (fragment instanceof Refreshable) {
            ((Refreshable) fragment).refresh();
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so changes are only forwarded
     * while the screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
}

/*
 * Hosts SettingsFragment in the window's content view with the framework android.app fragment API
 * rather than androidx. No layout is inflated, and the title comes from a string resource.
 */
package com.velvatra.ezfiles.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.user.SettingsFragment;

public class DevSettingsESFileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setTitle(com.explorer.filemanager.file.explorer.ex.R.string.dm);
        FragmentManager fm = getFragmentManager();
        SettingsFragment fragment = new SettingsFragment();

        FragmentTransaction ft = fm.beginTransaction();
        // The replace runs on every onCreate, with no check for a fragment the manager has already
        // restored.
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }
}

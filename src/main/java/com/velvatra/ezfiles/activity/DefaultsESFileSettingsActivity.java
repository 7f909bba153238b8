/*
 * Shows the default-apps settings screen. onCreate inflates the settings layout, installs the
 * toolbar as the action bar with an up arrow that finishes the activity, and adds a
 * DefaultAppsFragment to the fragment container. onStart logs the screen under the activity's
 * simple class name.
 */
package com.velvatra.ezfiles.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.fragment.DefaultAppsFragment;

/**
 * Defaults settings.
 */
public class DefaultsESFileSettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(com.explorer.filemanager.file.explorer.ex.R.layout.activity_settings);
        toolbar = (Toolbar) findViewById(com.explorer.filemanager.file.explorer.ex.R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before,
        // so these two lines must keep this order.
        getSupportActionBar().setTitle(com.explorer.filemanager.file.explorer.ex.R.string.t9);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After recreation the fragment manager restores the earlier fragment itself, so a new one
        // is added only to an empty container; otherwise a fresh fragment would replace the
        // restored one and drop its state.
        if (getSupportFragmentManager().findFragmentById(com.explorer.filemanager.file.explorer.ex.R.id.fragment_container) == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(com.explorer.filemanager.file.explorer.ex.R.id.fragment_container, new DefaultAppsFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
       super.onStart();
       AnalyticsTracker.getInstance().logScreen(this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Shows the main settings screen. onCreate first calls EsLoad.showFullAds with the
 * "setting_activity" key, then sets the layout and calls Action.showBanner. It then turns the
 * status bar black in night mode on devices that pass the SDK gate, installs the toolbar with an
 * up arrow that finishes the activity, and adds SettingsFragment3 unless one was restored. onStart
 * logs the screen under the class's simple name.
 */
package com.velvatra.ezfiles.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.Action;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.fragment.SettingsFragment3;
import com.velvatra.ezfiles.storage.DocumentResolver;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.UiHelper;

/**
 * File Manager settings.
 */
public class SettingsESFileActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        EsLoad.showFullAds(this, "setting_activity");
        setContentView(com.explorer.filemanager.file.explorer.ex.R.layout.activity_settings);
        Action.showBanner(this);
        // The black status bar is applied only when both the SDK gate and night UI mode hold;
        // otherwise the window keeps its current status bar color.
        if (SdkVersions.isSdkAtLeast21Gate9()) {
            // If night mode, set the status bar background to black.
            if (UiHelper.isNightUiMode(this)) {
                DocumentResolver.setStatusBarColor(getWindow(), Color.BLACK);
            }
        }

        toolbar = (Toolbar) findViewById(com.explorer.filemanager.file.explorer.ex.R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null only because setSupportActionBar ran first, so the
        // title and up arrow must be set after it.
        getSupportActionBar().setTitle(com.explorer.filemanager.file.explorer.ex.R.string.ns);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty container means a fresh start. After recreation, the fragment the manager
        // restored is kept rather than replaced, so its state survives.
        if (getSupportFragmentManager().findFragmentById(com.explorer.filemanager.file.explorer.ex.R.id.fragment_container) == null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(com.explorer.filemanager.file.explorer.ex.R.id.fragment_container, new SettingsFragment3());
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

package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileSizeFormatter;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.fragment.SettingsFragment3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Settings job: the home screen's menu opens SettingsESFileActivity with SettingsFragment3, and a
 * changed file-size unit, USB detection and night mode take effect where the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own, as in a fresh process: a night-mode change recreates every AppCompat screen
// AppCompatDelegate still lists, and in a shared sandbox that includes earlier tests' screens, whose
// receivers were registered with an earlier test's (since reset) Application.
@Config(instrumentedPackages = "androidx.appcompat.app")
public class SettingsScreenTest {

    static SettingsESFileActivity openSettingsFromHome() throws Exception {
        AppLauncher.disconnectNetwork();
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
        shadowOf(main).clickMenuItem(R.id.menu_settings); // the fragment answers super (false); what counts is the screen it starts
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the home menu starts no activity", next);
        assertEquals(SettingsESFileActivity.class.getName(), next.getComponent().getClassName());
        SettingsESFileActivity settings = Robolectric.buildActivity(SettingsESFileActivity.class, next).setup().get();
        AppLauncher.idle();
        return settings;
    }

    static void choose(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        AppLauncher.idle();
    }

    @Test
    public void settingsChangeWhatTheyGovern() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsESFileActivity settings = openSettingsFromHome();
        SettingsFragment3 fragment = (SettingsFragment3) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertNotNull(fragment);

        // File size unit: binary units in the app's size texts.
        String before = FileUtils.formatSize(context, 1536L);
        choose((ListPreference) fragment.findPreference("file_size_unit"), "1");
        String after = FileUtils.formatSize(context, 1536L);
        assertEquals(FileSizeFormatter.formatSizeBasic(1536L, false), after);
        assertNotEquals(before, after);

        // USB detection: switching it off disables the USB attach entry point.
        SwitchPreferenceCompat usb = fragment.findPreference("detect_usb_attached");
        if (usb.callChangeListener(false)) {
            usb.setChecked(false);
        }
        AppLauncher.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, UsbAttESFileachActivity.class)));

        // Night mode: the chosen mode becomes the app's default night mode.
        choose((ListPreference) fragment.findPreference("night_mode"), "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}

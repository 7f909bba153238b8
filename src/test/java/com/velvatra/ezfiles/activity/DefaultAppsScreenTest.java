/*
 * Stores one text/plain default pointing at an installed viewer activity. It then opens the
 * default-apps screen from settings, clears that default and toggles compatibility mode.
 * Robolectric records the started intent instead of launching it, so the screen is built from that
 * intent. Clearing is checked both in ResolverPrefs and in the list's adapter. Compatibility mode
 * is checked through the scheme that FileIntents.getUriForFile returns for a file in the app's
 * files folder.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.cache2.ActionRecord;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.fragment.SettingsFragment3;
import com.velvatra.ezfiles.user.ResolverPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Default apps job: the settings' default-apps entry opens DefaultsESFileSettingsActivity, which
 * lists the stored defaults; clearing one removes it from what the resolver reads; compatibility
 * mode (with the file-URI plugin installed) makes the app hand out file URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultAppsScreenTest {

    @Test
    public void defaultAppsListClearAndCompatibilityMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An installed viewer app and the file-URI plugin.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        // Registers the viewer activity with the shadow package manager so the stored default
        // names a component that resolves.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        PackageInfo plugin = new PackageInfo();
        // Only a PackageInfo with the plugin's package name is installed; none of the plugin's
        // code runs in the test.
        plugin.packageName = "com.alphainventor.plugin.fileuri";
        shadowOf(context.getPackageManager()).installPackage(plugin);
        ResolverPrefs.addDefault(context, "text/plain",
                ActionRecord.create(ActionRecord.ActionType.GENERAL, "file", "Viewer", "txt", viewer, true), true);
        // The plugin check is cached for the process; start from a fresh look-up.
        java.lang.reflect.Field cache = FileIntents.class.getDeclaredField("fileUriPluginCache");
        cache.setAccessible(true);
        cache.set(null, null);

        SettingsESFileActivity settings = SettingsScreenTest.openSettingsFromHome();
        SettingsFragment3 main = (SettingsFragment3) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        main.findPreference("defaults_screen").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DefaultsESFileSettingsActivity.class.getName(), next.getComponent().getClassName());
        DefaultsESFileSettingsActivity defaults = Robolectric.buildActivity(DefaultsESFileSettingsActivity.class, next)
                .setup().get();
        AppLauncher.idle();

        ListView list = defaults.findViewById(R.id.list);
        // There is exactly one row, for the single default stored above.
        assertEquals(1, list.getAdapter().getCount());
        // getView builds the row straight from the adapter, so its clear button can be clicked
        // without the list laying out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.clear).performClick();
        AppLauncher.idle();
        assertNull(ResolverPrefs.getDefaultsFor(context, "text/plain"));
        assertEquals(0, list.getAdapter().getCount());

        Switch compatibility = defaults.findViewById(R.id.compatibility_mode);
        compatibility.setChecked(true);
        AppLauncher.idle();
        Uri uri = FileIntents.getUriForFile(context, new File(context.getFilesDir(), "a.txt"));
        assertEquals("file", uri.getScheme());
        compatibility.setChecked(false);
        AppLauncher.idle();
        // With the mode off again, the scheme is anything but file, which shows the switch's
        // effect is undone.
        assertTrue(!"file".equals(FileIntents.getUriForFile(context, new File(context.getFilesDir(), "a.txt")).getScheme()));
    }
}

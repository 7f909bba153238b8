/*
 * Drives two settings paths end to end under Robolectric. With debug mode saved in the default
 * shared preferences, it opens the home screen and then the per-location settings dialog for main
 * storage. It turns on the show-system switch, checks that the drawer's location list gains a
 * system volume, and closes the dialog with its toolbar button. It then builds the home fragment's
 * options menu to confirm the developer entry is visible, follows the started intent into the
 * developer settings activity, and changes the navigation type through its list preference,
 * reading the new value back from UserSettings.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.StorageLocationList;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.SettingsFragment;
import com.velvatra.ezfiles.user.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Per-location settings (ExplorerActivity.openSettings -> PlaceholderDialog -> fragment.SettingsFragment)
 * and developer settings (home menu in debug mode -> DevSettingsESFileActivity -> user.SettingsFragment).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.preference") // fresh sandbox: UserSettings keeps the first test's context
public class LocationAndDevSettingsTest {

    /**
     * Cuts the network and starts from the launcher intent, so the run reaches home without
     * outside calls; the cast expects the launch chain to end on the main activity.
     */
    private static MainESFileActivity home() throws Exception {
        AppLauncher.disconnectNetwork();
        return (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
    }

    /**
     * Returns true as soon as any drawer volume has the SYSTEM type. Callers pass a newly built
     * list each time, so the answer follows the preference as it is stored at that moment.
     */
    private static boolean hasSystem(StorageLocationList list) {
        for (StorageVolume2 volume : list.getDrawerLocations()) {
            if (volume.getType() == StorageLocation.SYSTEM) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void locationSettingsShowSystemStorageAndDevSettingsSetNavigationType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so debug mode is already stored when the home screen
        // starts; the developer menu entry checked later depends on it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user_debug_mode", true).commit();
        MainESFileActivity main = home();
        main.openSettings(StorageVolume2.getOrCreate(StorageLocation.MAINSTORAGE, 0));
        // Runs the main looper so the dialog transaction posted by openSettings has executed
        // before the fragment is looked up by its tag.
        AppLauncher.idle();

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        assertNotNull(dialog);
        SettingsFragment settings = (SettingsFragment) dialog.getChildFragmentManager().findFragmentById(R.id.content);
        assertNotNull(settings);

        // Baseline: no system volume is listed before the switch changes, so the later assertion
        // shows the switch caused it.
        assertFalse(hasSystem(new StorageLocationList(context)));
        SwitchPreferenceCompat showSystem = settings.findPreference("show_system");
        // callChangeListener runs the preference's listener as a user toggle would, and the switch
        // is set only if the listener accepts the value.
        if (showSystem.callChangeListener(true)) {
            showSystem.setChecked(true);
        }
        AppLauncher.idle();
        assertTrue(hasSystem(new StorageLocationList(context)));
        // the toolbar's back arrow closes the dialog
        android.view.ViewGroup toolbar = settings.getView().findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which is where its navigation icon sits,
        // because that icon has no id to look up.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppLauncher.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("settings"));

        // The home menu offers the developer settings once debug mode is on.
        PopupMenu popup = new PopupMenu(main, main.getWindow().getDecorView());
        // The menu is inflated into an unshown PopupMenu so the visibility of its items can be
        // read without any UI.
        main.getCurrentFragment().onCreateOptionsMenu(popup.getMenu(), main.getMenuInflater());
        assertTrue(popup.getMenu().findItem(R.id.menu_dev_settings).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_dev_settings); // the fragment answers super (false); what counts is the screen it starts
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(DevSettingsESFileActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is built into an activity by hand, since Robolectric records started
        // activities but does not run them.
        DevSettingsESFileActivity dev = Robolectric.buildActivity(DevSettingsESFileActivity.class, next).setup().get();
        AppLauncher.idle();

        // This fragment sits in the platform fragment manager and uses android.preference types,
        // unlike the androidx dialog above.
        com.velvatra.ezfiles.user.SettingsFragment fragment = (com.velvatra.ezfiles.user.SettingsFragment)
                dev.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment);
        UserSettings.getNavigationType();
        android.preference.ListPreference navigation =
                (android.preference.ListPreference) fragment.findPreference("navigation_type");
        // The value is stored as the string "3", and the assertion expects getNavigationType to
        // return it as the int 3.
        navigation.setValue("3");
        AppLauncher.idle();
        assertEquals(3, UserSettings.getNavigationType());
    }
}

/*
 * Checks that the usage-diagnostics switch on the about settings screen decides whether an
 * install-referrer broadcast reaches analytics logging. The test opens settings from the home menu
 * and moves from the main settings fragment to the about fragment. It switches diagnostics off and
 * sends a referrer, then switches it on and sends another. referrerLogged sends the broadcast and
 * searches one log tag for that exact referrer, while setSwitch changes the preference the way a
 * click would.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.fragment.SettingsFragment2;
import com.velvatra.ezfiles.fragment.SettingsFragment3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Usage analytics job: with "usage_diagnostics" switched off in the about screen, the install
 * referrer the store broadcasts to MultipleInstallReferrerReceiver goes nowhere; switched on, the
 * next referrer reaches analytics (the Firebase stand-in logs it).
 */
@RunWith(RobolectricTestRunner.class)
public class UsageDiagnosticsTest {

    private static boolean referrerLogged(Context context, String referrer) {
        // Clearing first means only log lines from this broadcast count, so an earlier message
        // cannot decide the result.
        ShadowLog.clear();
        // Setting the package limits delivery of the broadcast to this app's receivers.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context.getPackageName())
                .putExtra("referrer", referrer);
        context.sendBroadcast(broadcast);
        AppLauncher.idle();
        return ShadowLog.getLogsForTag("FA-standin").stream()
                .anyMatch(l -> l.msg.contains("install_referrer") && l.msg.contains(referrer));
    }

    private static void setSwitch(SwitchPreferenceCompat diagnostics, boolean on) {
        // The change listener runs first, as for a user click, so the app reacts to the change; if
        // it refuses, the stored value stays unchanged.
        if (diagnostics.callChangeListener(on)) {
            diagnostics.setChecked(on);
        }
        AppLauncher.idle();
    }

    @Test
    public void installReferrerFollowsTheDiagnosticsSwitch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppLauncher.disconnectNetwork();
        MainESFileActivity home = (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsESFileActivity.class.getName(), next.getComponent().getClassName());
        SettingsESFileActivity settings = Robolectric.buildActivity(SettingsESFileActivity.class, next).setup().get();
        AppLauncher.idle();
        SettingsFragment3 main = (SettingsFragment3) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The about entry replaces the fragment in the same container, which is why the container
        // is looked up again and cast to SettingsFragment2.
        main.findPreference("about_screen").performClick();
        AppLauncher.idle();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SwitchPreferenceCompat diagnostics = ((SettingsFragment2) shown).findPreference("usage_diagnostics");

        setSwitch(diagnostics, false);
        // Off is tested first, and distinct referrer strings keep the two checks from matching
        // each other's log lines.
        assertFalse("referrer sent with diagnostics off", referrerLogged(context, "utm_source=off"));

        setSwitch(diagnostics, true);
        assertTrue("referrer dropped with diagnostics on", referrerLogged(context, "utm_source=on"));
    }
}

package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.telralix.utilsone.reporter.Reporter;
import com.velvatra.ezfiles.ads.ConsentDialog;
import com.velvatra.ezfiles.fragment.SettingsFragment2;
import com.velvatra.ezfiles.fragment.SettingsFragment3;
import com.velvatra.ezfiles.oss.OssLicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About job: the settings' about entry opens SettingsFragment2 with the version; the usage
 * diagnostics switch turns the error reporter off; the consent entry opens the consent dialog, the
 * licences entry the OssLicenseActivity, and quick taps on the version send the storage report.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutScreenJobs() throws Exception {
        SettingsESFileActivity settings = SettingsScreenTest.openSettingsFromHome();
        SettingsFragment3 main = (SettingsFragment3) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        main.findPreference("about_screen").performClick();
        AppLauncher.idle();

        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof SettingsFragment2);
        SettingsFragment2 about = (SettingsFragment2) shown;
        String versionName = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertEquals(settings.getString(R.string.ux, versionName), about.findPreference("app_version").getSummary().toString());

        // Usage diagnostics off: the error reporter stops.
        Reporter.setEnabled(true);
        SwitchPreferenceCompat diagnostics = about.findPreference("usage_diagnostics");
        if (diagnostics.callChangeListener(false)) {
            diagnostics.setChecked(false);
        }
        AppLauncher.idle();
        assertFalse(Reporter.isEnabled());

        // Consent entry opens the consent dialog.
        about.findPreference("gdpr_consent").performClick();
        AppLauncher.idle();
        assertTrue(about.getParentFragmentManager().findFragmentByTag("GDPR") instanceof ConsentDialog);
        ((ConsentDialog) about.getParentFragmentManager().findFragmentByTag("GDPR")).dismissAllowingStateLoss();
        AppLauncher.idle();

        // Open-source licences.
        about.findPreference("open_source_licenses").performClick();
        Intent licences = shadowOf(settings).getNextStartedActivity();
        assertNotNull(licences);
        assertEquals(OssLicenseActivity.class.getName(), licences.getComponent().getClassName());

        // Feedback: nine quick taps on the version send the storage report by e-mail.
        Preference version = about.findPreference("app_version");
        for (int i = 0; i < 11; i++) {
            version.performClick();
        }
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertNotNull(feedback);
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("----Device----"));
    }
}

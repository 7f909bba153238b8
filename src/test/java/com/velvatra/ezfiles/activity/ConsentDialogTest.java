/*
 * Walks from home into settings, then into the about screen, and taps the consent entry, which
 * shows ConsentDialog under the tag GDPR. Before any choice, the helper reports consent as
 * undetermined. The partner list is opened from the dialog and closed again. Agreeing is then
 * checked in three places: the helper, the consent library's stored status and the
 * personalized_ads default preference.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.velvatra.ezfiles.ads.ConsentDialog;
import com.velvatra.ezfiles.ads.GdprConsentHelper;
import com.velvatra.ezfiles.ads.PartnerListDialog;
import com.velvatra.ezfiles.fragment.SettingsFragment2;
import com.velvatra.ezfiles.fragment.SettingsFragment3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Personalised-ads consent: the about screen's consent entry opens ConsentDialog; "learn more"
 * opens the partner list; "agree" stores the choice where the consent flow reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

    @Test
    public void agreeingStoresConsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsESFileActivity settings = SettingsScreenTest.openSettingsFromHome();
        ((SettingsFragment3) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference("about_screen").performClick();
        AppLauncher.idle();
        SettingsFragment2 about = (SettingsFragment2) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        about.findPreference("gdpr_consent").performClick();
        AppLauncher.idle();

        // Both dialogs are looked up by tag in the about fragment's parent fragment manager.
        FragmentManager fm = about.getParentFragmentManager();
        ConsentDialog dialog = (ConsentDialog) fm.findFragmentByTag("GDPR");
        assertTrue(GdprConsentHelper.getInstance().isConsentUndetermined());

        dialog.getDialog().findViewById(R.id.learn_more).performClick();
        AppLauncher.idle();
        assertTrue(fm.findFragmentByTag("GDPR_PARTNER") instanceof PartnerListDialog);
        ((PartnerListDialog) fm.findFragmentByTag("GDPR_PARTNER")).dismissAllowingStateLoss();
        AppLauncher.idle();

        // Agree is tapped only after the partner list is gone, so the assertions below reflect the
        // agree button alone.
        dialog.getDialog().findViewById(R.id.agree).performClick();
        AppLauncher.idle();
        assertFalse(GdprConsentHelper.getInstance().isConsentUndetermined());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(context).getConsentStatus());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("personalized_ads", false));
    }
}

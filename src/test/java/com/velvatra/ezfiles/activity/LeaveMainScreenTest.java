package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.es.explorer.dialog.BackDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Leaving the main screen: back on home shows the rate dialog when it is due (its "no thanks"
 * stores the answer and leaves), otherwise the exit confirmation; with "finish using back key" the
 * screen just finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveMainScreenTest {

    private static MainESFileActivity home() throws Exception {
        AppLauncher.disconnectNetwork();
        return (MainESFileActivity) new AppLauncher().start(AppLauncher.launcherIntent());
    }

    @Test
    public void rateDialogThenExitConfirmationThenFinish() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A store app and a rating reminder that is due.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "org.example.store";
        store.activityInfo.name = "org.example.store.Details";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(market, store);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("RATING_TIME", 1000L).commit();

        MainESFileActivity main = home();
        main.onBackPressed();
        AppLauncher.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof AlertDialog);
        ((AlertDialog) shown).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppLauncher.idle();
        assertEquals(2L, PreferenceManager.getDefaultSharedPreferences(context).getLong("RATING_TIME", 0L));
        assertTrue(main.isFinishing());

        // Answered: back now asks for the exit confirmation.
        MainESFileActivity again = home();
        // the user stays on home a moment: the exit dialog's ad is requested 5 s after the screen starts
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        again.onBackPressed();
        AppLauncher.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BackDialog);
        assertFalse(again.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // "Finish using back key": back leaves at once (exit ads are off).
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("finish_using_back_key", true).commit();
        MainESFileActivity third = home();
        third.onBackPressed();
        AppLauncher.idle();
        assertTrue(third.isFinishing());
        assertNotNull(third);
    }
}

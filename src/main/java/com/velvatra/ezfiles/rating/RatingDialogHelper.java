package com.velvatra.ezfiles.rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.user.UserSettings;

import java.util.Random;

public class RatingDialogHelper {
    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, so there is
     * something for startActivity to open.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean hasMarketApp(Context context) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return canHandleIntent(context, market);
    }

    /**
     * Returns true only when the dialog was actually shown.
     */
    public static boolean showRatingDialog(final Activity activity) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        long now = System.currentTimeMillis();
        // RATING_TIME: 0 = never asked, 1 = rated, 2 = declined for good,
        // otherwise the time after which the dialog may show again.
        long ratingTime = sharedPreferences.getLong("RATING_TIME", 0L);
        if (ratingTime == 0L) {
            // For a user who was never asked, a fresh threshold from 5 to 19 is drawn on each
            // call, so the launch count needed varies between calls; once the count reaches it,
            // the stored 0 passes the checks below.
            int launchLimit = new Random().nextInt(15) + 5;
            if (UserSettings.getLaunchCount() < launchLimit) {
                return false;
            }
        }

        // The values 1 and 2 block the prompt permanently, and a stored future time blocks it
        // until that time has passed.
        if (ratingTime == 1 || ratingTime == 2 || ratingTime > now) {
            return false;
        }
        if (hasMarketApp(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.s2);
            builder.setMessage(R.string.rz);
            builder.setPositiveButton(R.string.s3, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("RATING_TIME", 1L);
                    editor.commit();
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="
                                    + activity.getPackageName())
                    );
                    // FLAG_ACTIVITY_NEW_DOCUMENT opens the store page as its own task; because 1
                    // is stored first, the prompt never returns, even if the user leaves the store
                    // without rating.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.s1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Postpones the prompt by 3456 * 1000 * 1000 ms = 3,456,000,000 ms, which is
                    // 40 days.
                    editor.putLong("RATING_TIME", System.currentTimeMillis() + 3456 * 1000L * 1000L);
                    editor.commit();
                    activity.finish();
                }
            });
            builder.setNeutralButton(R.string.s0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("RATING_TIME", 2L);
                    editor.commit();
                    activity.finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Cancelling postpones the prompt by 1,728,000,000 ms, which is 20 days and
                    // half the delay of the negative button.
                    editor.putLong("RATING_TIME", System.currentTimeMillis() + 1728 * 1000L * 1000L);
                    editor.commit();
                    activity.finish();
                }
            });
            builder.create().show();
            return true;
        }

        return false;
    }
}

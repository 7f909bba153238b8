/*
 * Static queries about the premium licence and trial state, mostly delegating to LicenseManager's
 * premium category. A free-trial end time stored in AppPrefs feeds isTrialExpired. That result in
 * turn affects isTrialActive, isLimited and getUserToken. AdsPolicy relies on isTrialActive to
 * switch ads off.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;

import com.velvatra.ezfiles.AppInitializer;
import com.velvatra.ezfiles.license.LicenseManager;
import com.velvatra.ezfiles.util.AndroidUtils;

public class UserTrialState {

    public static boolean isReleaseMode() {
        // This is where to control release mode
        long releaseTime = -1296000000L;

        return System.currentTimeMillis() < releaseTime;
    }

    public static long getStartTimestamp(Context context) {
        // Math.min with 0 reports any positive stored end time as 0 and passes zero or negative
        // values through: a stored 5000 gives 0, and -5000 gives -5000.
        return Math.min(0L, AppPrefs.getFreeTrialEnd(context));
    }

    public static boolean isTrialExpired() {
        long date = System.currentTimeMillis();
        // The current time is positive on any clock set after 1970, so this returns false. The
        // stored timestamp is only read when the clock reads zero or less.
        if (date > 0) {
            return false;
        }

        Context context = AppInitializer.getInstance().getContext();

        long limitDate = getStartTimestamp(context);
        // A limit of 0, as written by resetStartTime, gives false.
        return limitDate != 0L && date <= limitDate;
    }

    public static String getUserToken(Context context) {
        // When isTrialExpired is true, the token is that timestamp formatted as a date and time;
        // otherwise it is LicenseManager's expiry display text.
        if (isTrialExpired()) {
            long timestamp = getStartTimestamp(context);
            String stampString = AndroidUtils.formatDateTimeLong(context, timestamp);
            return stampString;
        }
        return LicenseManager.getInstance().getExpiryDisplay(LicenseManager.PREMIUM_CATEGORY);
    }


    public static String getStoredToken() {
        return LicenseManager.getInstance().getSubscriptionProductId(LicenseManager.PREMIUM_CATEGORY);
    }

    public static void resetStartTime(Context context) {
        AppPrefs.setFreeTrialEnd(context, 0L);
    }

    public static void ensureStarted(Context context) {
        if (UserTrialState.isTrialActive()) return;

        // Check for default mode
        int defaultMode = AppPrefs.getDefaultNightMode(context);
        // For users without an active licence or trial, any night mode other than 1 is cleared;
        // mode 1 is kept.
        if (defaultMode != 1) {
            AppPrefs.clearNightMode(context);
        }
    }

    public static boolean isTrialActive() {
        // A true result from isTrialExpired counts as active; otherwise the licence decides.
        if (isTrialExpired()) {
            return true;
        }
        return LicenseManager.getInstance().isLicensed(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isSubscribed() {
        return LicenseManager.getInstance().isCouponLicense(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isPremiumActive() {
        return LicenseManager.getInstance().isSubscribed(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isLimited() {
        if (isTrialExpired()) {
            return false;
        }
        return LicenseManager.getInstance().isPending(LicenseManager.PREMIUM_CATEGORY);
    }

    public static boolean isRestricted() {
        return LicenseManager.getInstance().isFreeTrial(LicenseManager.PREMIUM_CATEGORY);
    }
}

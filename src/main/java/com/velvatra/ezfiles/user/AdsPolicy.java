/*
 * Static ad-decision helpers that combine three inputs: the licence and trial state from
 * UserTrialState, a rewarded grace window stored in UserSettings, and values read from the
 * RemoteConfig singleton. Most should-show checks run in the same order. A licence or trial is
 * checked first, then the grace window, then a remote switch, and the first gate that suppresses
 * ads returns. Two helpers instead turn a remote type code into a yes or no, partly by drawing a
 * random number. The desktop ads-to-all flag is read from remote config once and then cached for
 * the life of the process.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;

import java.util.Random;

public class AdsPolicy {

	/**
	 * Null until the first isDesktopAdsToAll call; after that the value stays fixed, even if
	 * remote config activates new values later.
	 */
	private static Boolean cachedAdsToAll;

	public static boolean isDesktopAdsToAll() {
		if (cachedAdsToAll == null) {
			cachedAdsToAll = RemoteConfig.getInstance().isDesktopAdsToAllEnabled();
		}

		return cachedAdsToAll;
	}

	/**
	 * Returns 0 when a licence or trial is active or the grace window is open. Otherwise it
	 * returns the remote type code, which RemoteConfig itself reports as 0 until it is initialized
	 * and its own gates pass.
	 */
	public static int getVideoPlayerType() {
		if (UserTrialState.isTrialActive()) {
			return 0; // No ads
		}
		if (isWithinGracePeriod()) {
			return 0; // No ads
		}

		return RemoteConfig.getInstance().getVideoPlayerType(); // Use config normally
	}

	public static boolean isWithinGracePeriod() {
		long lastReward = UserSettings.getRewardedTime();

		// A stored reward time later than now would give a negative elapsed time that passes the
		// check below, so it is rejected here instead.
		if (lastReward > System.currentTimeMillis()) {
			return false;
		}

		// Example: a reward recorded 10 hours ago gives 36,000,000 ms, which is at most 82,800,000
		// ms (23 hours), so the result is true. At exactly 23 hours it is still true because the
		// comparison is inclusive.
		long elapsedSinceReward = System.currentTimeMillis() - UserSettings.getRewardedTime();

		// 23 hours in milliseconds
		long gracePeriodThreshold = 23L * 60 * 60 * 1000;

		return elapsedSinceReward <= gracePeriodThreshold;
	}

	public static boolean shouldShowAdsRandomly() {
		int adsType = RemoteConfig.getInstance().getAdsDesktopType();

		// 2: never, 3: random with the configured probability, otherwise always
		if (adsType == 2) {
			return false;
		}

		if (adsType == 3) {
			int randomProbability = RemoteConfig.getInstance().getAdsDesktopRandom();
			// nextInt(100) yields 0..99, so a probability of 30 shows ads on about 30% of calls, 0
			// never shows them, and 100 or more always does. A new Random per call makes each call
			// an independent draw.
			return new Random().nextInt(100) < randomProbability;
		}

		return true;
	}

	public static boolean isRandomAdsEnabled() {
		int exitAppAdsType = RemoteConfig.getInstance().getExitAppAdsType();

		// 2: never, 3: random, otherwise always
		if (exitAppAdsType == 2) {
			return false;
		}

		if (exitAppAdsType == 3) {
			// Unlike the desktop case there is no configured probability: type 3 is a fixed 50/50
			// coin flip on each call.
			return new Random().nextBoolean();
		}

		return true;
	}

	/**
	 * Resets the usage timer (sets the "last reward time").
	 */
	public static void resetUsageTimer(Context context) {
		// Recording the reward time opens the 23-hour window that isWithinGracePeriod checks,
		// which in turn closes the ad gates in this class.
		UserSettings.recordRewardedTime();
	}

	public static boolean shouldShowDesktopNativeAds() {
		if (UserTrialState.isTrialActive()) {
			return false;
		}
		if (isWithinGracePeriod()) {
			return false;
		}

		return RemoteConfig.getInstance().isDesktopNativeAdsEnabled();
	}

	/**
	 * Determines whether to show exit app advertisement bottom sheet.
	 *
	 * @return true if free mode is active and ads should be shown; false otherwise.
	 */
	public static boolean shouldShowExitAppAds(Context context) {
		if (UserTrialState.isTrialActive()) {
			return false;
		}
		if (isWithinGracePeriod()) {
			return false;
		}
		// The null check comes after the trial and grace checks, so those run even without a
		// context; a null context then means no exit ad.
		if (context == null) {
			return false;
		}

		// Exit ads are only considered when back-key finishing is enabled in AppPrefs.
		if (!AppPrefs.isFinishOnBackKey(context)) {
			return false;
		}

		return RemoteConfig.getInstance().isExitAppAdsEnabled();
	}

	public static boolean shouldShowAnalysisAds() {
		if (UserTrialState.isTrialActive()) {
			return false;
		}
		if (isWithinGracePeriod()) {
			return false;
		}

		return RemoteConfig.getInstance().isAnalysisAdsEnabled();
	}

	public static boolean shouldShowRecycleBinAds() {
		if (UserTrialState.isTrialActive()) {
			return false;
		}
		if (isWithinGracePeriod()) {
			return false;
		}

		return RemoteConfig.getInstance().isRecycleBinAdsEnabled();
	}

	public static long getNativeRefreshMillis() {
		if (UserTrialState.isTrialActive()) {
			// The largest possible interval is returned in place of the remote value while a
			// licence or trial is active. Unlike the other gates, the grace window does not affect
			// this value.
			return Long.MAX_VALUE;
		}
		return RemoteConfig.getInstance().getNativeRefreshMillis();
	}
}

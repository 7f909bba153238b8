/*
 * Reads and writes the app's user-facing settings in the default shared preferences. Each key has
 * a static getter or setter, and a hard-coded fallback for when the key has never been written.
 * Numeric choices are stored as strings and parsed on read, so each such getter catches
 * NumberFormatException and returns its fallback instead of failing. Some getters check an
 * SDK-version gate first and return a fixed value without touching storage when the gate is
 * closed. UserSettings.init calls resetStorageThreshold, setRecycleBinEnabled and setDrawerMode on
 * first launch to seed values.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.explorer.filemanager.file.explorer.ex.R;

public class AppPrefs {
	/**
	 * These key names are persisted on the device, so renaming one leaves the value already saved
	 * under the old name unread.
	 */
	private static final String UPREF_FILE_SIZE_UNIT = "file_size_unit";
	private static final String UPREF_SHOW_HISTORY = "show_history";
	private static final String UPREF_SHOW_HIDE_UNHIDE = "show_hide_unhide";
	private static final String UPREF_SHOW_OPEN_AS = "show_open_as";
	private static final String UPREF_USE_INTERNAL_MUSIC_PLAYER = "use_internal_music_player";
	private static final String UPREF_USE_INTERNAL_IMAGE_VIEWER = "use_internal_image_viewer";
	private static final String UPREF_USE_INTERNAL_VIDEO_PLAYER = "use_internal_video_player";
	private static final String UPREF_USE_INTERNAL_TEXT_EDITOR = "use_internal_text_editor";
	private static final String UPREF_SHOW_ADD_TO_HOME_SCREEN = "show_add_to_home_screen";
	private static final String UPREF_FINISH_USING_BACK_KEY = "finish_using_back_key";
	private static final String UPREF_ROOT_ACCESS_MODE = "root_access_mode";
	private static final String UPREF_USE_RECYCLE_BIN = "use_recycle_bin";
	private static final String UPREF_STORAGE_FULL_THRESHOLD = "storage_full_threshold";
	private static final String UPREF_RECYCLE_BIN_CONFIRMATION_2 = "recycle_bin_confirmation_2";
	private static final String UPREF_NIGHT_MODE = "night_mode";
	private static final String UPREF_DETECT_USB_ATTACHED = "detect_usb_attached";
	private static final String UPREF_SHOW_SYSTEM = "show_system";
	private static final String UPREF_USAGE_DIAGNOSITCS = "usage_diagnostics";
	private static final String UPREF_PERSONALIZED_ADS = "personalized_ads";
	private static final String UPREF_USER_DEBUG_MODE = "user_debug_mode";
	private static final String UPREF_FREE_TRIAL_ACTIVATION_END = "free_trial_activation_end";
	/**
	 * Fallback for the storage-full threshold when nothing, or non-numeric text, is stored.
	 * Because it is under 100, isStorageBelowThreshold returns true by default.
	 */
	private static final int STORAGE_THRESHOLD = 97;

	/**
	 * Returns a constant false and consults no stored preference.
	 */
	public static boolean isDisabled(Context context) {
		return false;
	}

	public static int getFileSizeUnit(Context context) {
		// Below the SDK 26 gate the stored choice is ignored and unit 0 is reported, so callers on
		// older releases never see a non-zero unit.
		if (!SdkVersions.isSdkAtLeast26()) return 0;
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// The value is stored as a string. An unset key yields "0", which parses to 0, and
			// text such as "abc" falls into the catch below and also yields 0.
			return Integer.valueOf(prefs.getString(UPREF_FILE_SIZE_UNIT, String.valueOf(0)));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isShowHistory(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_SHOW_HISTORY, true);
	}

	public static boolean isShowHideUnhide(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_SHOW_HIDE_UNHIDE, false);
	}

	public static boolean isShowOpenAs(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_SHOW_OPEN_AS, false);
	}

	public static boolean isInternalMusicPlayer(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_USE_INTERNAL_MUSIC_PLAYER, true);
	}

	public static boolean isInternalImageViewer(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_USE_INTERNAL_IMAGE_VIEWER, true);
	}

	public static boolean isInternalVideoPlayer(Context context) {
		// When the SDK 16 gate is closed, the internal video player is reported off regardless of
		// the stored value or its true default.
		if (!SdkVersions.isSdkAtLeast16Gate1()) return false;
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_USE_INTERNAL_VIDEO_PLAYER, true);
	}

	public static boolean isInternalTextEditor(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_USE_INTERNAL_TEXT_EDITOR, true);
	}

	public static boolean isAddToHome(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// The fallback for an unset key comes from a boolean resource, so it can vary with
		// resource configuration instead of being fixed in code.
		return prefs.getBoolean(UPREF_SHOW_ADD_TO_HOME_SCREEN,
				context.getResources().getBoolean(R.bool.default_add_to_home_screen));
	}

	public static boolean isFinishOnBackKey(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_FINISH_USING_BACK_KEY, false);
	}

	/**
	 * Only ever writes true; no method in this class sets the flag back to false.
	 */
	public static void setFinishOnBackKey(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(UPREF_FINISH_USING_BACK_KEY, true);
		editor.apply();
	}

	public static boolean isRootAccessMode(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_ROOT_ACCESS_MODE, false);
	}

	public static boolean isRecycleBinEnabled(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_USE_RECYCLE_BIN, true);
	}

	/**
	 * Overwrites any stored threshold with StorageVolumes.getStorageSizeClass(). It is saved as a
	 * string so that getStorageFullThreshold can parse it back.
	 */
	public static void resetStorageThreshold(Context context) {
		int threshold = StorageVolumes.getStorageSizeClass();
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(UPREF_STORAGE_FULL_THRESHOLD, String.valueOf(threshold));
		editor.apply();
	}

	public static int getStorageFullThreshold(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// An unset key yields the text "97", which parses to 97, and unparsable text also
			// falls back to 97.
			return Integer.valueOf(
					prefs.getString(UPREF_STORAGE_FULL_THRESHOLD, String.valueOf(STORAGE_THRESHOLD)));
		} catch (NumberFormatException e) {
			return STORAGE_THRESHOLD;
		}
	}

	public static boolean isStorageBelowThreshold(Context context) {
		// True for any threshold below 100, such as the default 97. A stored value of 100 or more
		// makes this false.
		return getStorageFullThreshold(context) < 100;
	}

	public static void setRecycleBinEnabled(Context context, boolean value) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(UPREF_USE_RECYCLE_BIN, value);
		editor.apply();
	}

	public static boolean isRecycleBinConfirmation(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_RECYCLE_BIN_CONFIRMATION_2, true);
	}

	/**
	 * Does nothing when SdkVersions.isSdkAtLeast28Gate3() is false. Otherwise a stored (or
	 * default) light mode, 1, is replaced by "-1", follow system.
	 */
	public static void enableNightModeAuto(Context context) {
		if (!SdkVersions.isSdkAtLeast28Gate3()) return;
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// The value is read through getDefaultNightMode, so an unset or unparsable value counts as
		// 1 and gets overwritten. Any other stored value, such as 2, is left untouched.
		if (getDefaultNightMode(context) == 1) {
			prefs.edit().putString(UPREF_NIGHT_MODE, String.valueOf(-1)).apply();
		}
	}

	public static void clearNightMode(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// After removal, getDefaultNightMode falls back to 1 until a value is written again.
		prefs.edit().remove(UPREF_NIGHT_MODE).apply();
	}

	/**
	 * The stored night_mode choice (AppCompatDelegate mode: -1 follow system, 1 light, 2 dark); 1
	 * when nothing or non-numeric text is stored.
	 */
	public static int getDefaultNightMode(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		try {
			return Integer.valueOf(prefs.getString(UPREF_NIGHT_MODE, String.valueOf(1)));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	public static boolean isUsbDetectionEnabled(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(UPREF_DETECT_USB_ATTACHED, true);
	}

	public static void setShowSystem(Context context, boolean value) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor pe = prefs.edit();
		pe.putBoolean(UPREF_SHOW_SYSTEM, value);
		pe.apply();
	}

	public static boolean isShowSystem(Context context) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		// On the first read, the flag is seeded from LocalManager's cached flag and saved. Later
		// reads return that persisted value even if the cached flag changes.
		if (!prefs.contains(UPREF_SHOW_SYSTEM)) {
			AppPrefs.setShowSystem(context, LocalManager.getInstance().getCachedFlag());
		}
		// apply() updates the in-memory preferences before returning, so this read already sees
		// the value seeded just above.
		return prefs.getBoolean(UPREF_SHOW_SYSTEM, false);
	}

	public static boolean isUsageDiagnosticsEnabled(Context context) {
		try {
			// A NullPointerException raised while fetching the preferences is treated as enabled,
			// which matches the true default for an unset key.
			return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UPREF_USAGE_DIAGNOSITCS, true);
		} catch (NullPointerException e) {
			return true;
		}
	}

	public static void setPersonalizedAds(Context context, boolean value) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor pe = prefs.edit();
		pe.putBoolean(UPREF_PERSONALIZED_ADS, value);
		pe.apply();
	}

	public static void setDrawerMode(Context context, UserSettings.DrawerMode drawerMode) {
	}

	/**
	 * Always DRAWER_NONE, whatever is stored.
	 */
	public static UserSettings.DrawerMode getDefaultDrawerMode(Context context) {
		return UserSettings.DrawerMode.DRAWER_NONE;
	}

	public static boolean isDebugMode(Context context) {
		return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UPREF_USER_DEBUG_MODE,
				false);
	}

	/**
	 * The trial end is stored as a raw long; getFreeTrialEnd returns 0 until one has been set.
	 */
	public static void setFreeTrialEnd(Context context, long freeTrialEnd) {
		SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor pe = prefs.edit();
		pe.putLong(UPREF_FREE_TRIAL_ACTIVATION_END, freeTrialEnd);
		pe.apply();
	}

	public static long getFreeTrialEnd(Context context) {
		return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(UPREF_FREE_TRIAL_ACTIVATION_END, 0L);
	}

}

/*
 * Tracks per-install state in the private USER_SETTINGS preferences file: launch count,
 * first-launch time, permission results, counters and the navigation type. init must run first.
 * Most methods read preferences through the static appContext it stores, even those that take a
 * Context argument, and isFirstLaunch depends on the launchCount that init loads. On the first
 * launch, init also seeds the navigation type and several AppPrefs values. The navigation type is
 * cached in a static field after its first read.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.telralix.utilsone.reporter.Reporter;
import com.telralix.utilsone.reporter.ReportBuilder;

import java.util.Locale;

public class UserSettings {
	private static final String PREFS_NAME = "USER_SETTINGS";
	private static final String UPREF_NAVIGATION_TYPE = "navigation_type";

	/**
	 * Set by init and null until then, so methods that use it must not be called before init.
	 */
	static Context appContext;
	/**
	 * The launch number of the current run. It is 1 on the first launch because the stored count
	 * defaults to 1 and is incremented only after being read.
	 */
	static long launchCount;
	/**
	 * A value of -1 means nothing is cached; getNavigationType fills the cache and
	 * resetNavigationType clears it.
	 */
	static int cachedNavigationType = -1;

	public enum DrawerMode {
		DRAWER_ONLY_HOME,
		DRAWER_ALWAYS,
		DRAWER_NONE
	}

	public static void init(Context context) {
		appContext = context;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The count is read before it is incremented. On a fresh install the stored default 1
		// gives launchCount 1 and writes 2, so the next run sees 2.
		launchCount = sp.getLong("launch_count", 1);

		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("launch_count", launchCount+1);
		editor.apply();

		// First-launch seeding runs once per install, because the stored count is already 2 by the
		// next run.
		if (UserSettings.isFirstLaunch()) {
			setNavigationTypeDefault(sp);
			recordFirstLaunch(context, sp);
			AppPrefs.resetStorageThreshold(context);
			// The recycle bin starts enabled only where the SDK 24 gate in isFeatureEnabled is
			// open.
			AppPrefs.setRecycleBinEnabled(context, UserSettings.isFeatureEnabled());
			AppPrefs.setDrawerMode(context, getDrawerMode());
		}
	}

	public static int getSdcardCancelCount(Context context) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt("sdcard_cancel_count", 0);
	}

	public static void incrementSdcardCancelCount(Context context) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int count = sp.getInt("sdcard_cancel_count", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("sdcard_cancel_count", count+1);
		editor.apply();
	}

	public static void recordRewardedTime() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("rewarded_time", System.currentTimeMillis());
		editor.apply();
	}

	public static long getRewardedTime() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getLong("rewarded_time", 0L);
	}

	public static boolean isAdminMode() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean("admin_mode", false);
	}

	public static boolean isFirstLaunch() {
		return launchCount == 1;
	}

	public static long getLaunchCount() {
		return launchCount;
	}

	public static void setStoragePermissionResult(Context context, int result) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("storage_permission_result", result);
		editor.apply();
	}

	public static int getStoragePermissionResult(Context context) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt("storage_permission_result", 0);
	}

	public static void setAccountPermissionResult(Context context, int result) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("account_permission_result", result);
		editor.apply();
	}

	public static int getAccountPermissionResult(Context context) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt("account_permission_result", 0);
	}

	public static int getLastDesktop2TabIndex(Context context) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getInt("last_desktop2_tab_index", 0);
	}

	public static void setLastDesktop2TabIndex(Context context, int index) {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("last_desktop2_tab_index", index);
		editor.apply();
	}

	public static long getFirstLaunchTime() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getLong("first_launch_time", 0L);
	}

	private static void recordFirstLaunch(Context context, SharedPreferences sp) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("first_launch_time", System.currentTimeMillis());
		// Store the installed version code.
		int vc = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			vc = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ignore) {}
		editor.putInt("install_version_code", vc);
		editor.apply();
	}

	public static DrawerMode getDrawerMode() {
		return DrawerMode.DRAWER_NONE;
	}

	// navigation type

	private static void setNavigationTypeDefault(SharedPreferences sp) {
		int def = 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(UPREF_NAVIGATION_TYPE, String.valueOf(def));
		editor.apply();
		// Caching 1 here lets getNavigationType return 1 without parsing the stored string.
		cachedNavigationType = 1;
	}

	public static int getDefaultNavigationType(int version) {
		return 2;
	}

	public static int getNavigationType() {
		// Any cached value of 0 or more skips the read. Storage is consulted only after
		// resetNavigationType, or on a run where setNavigationTypeDefault did not execute.
		if (cachedNavigationType >= 0) return cachedNavigationType;
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// When nothing is stored, the fallback is the text of the R.string.dr resource, which is
		// parsed like a stored value.
		String def = appContext.getString(R.string.dr);
		String type = sp.getString(UPREF_NAVIGATION_TYPE, def);
		try {
			cachedNavigationType = Integer.valueOf(type);
		} catch (NumberFormatException ne) {
			cachedNavigationType = 1;  // Default
		}
		return cachedNavigationType;
	}

	public static void resetNavigationType() {
		cachedNavigationType = -1;
	}

	@SuppressWarnings({"Since15"})
	public static String getNavigationTypeName() {
		String[] arrays;
		try {
			// Names come from the string-array resource; if loading it throws, the built-in list
			// of six names is used instead.
			arrays = appContext.getResources().getStringArray(R.array.navigation_type_names);
		} catch (RuntimeException e) {
			arrays = new String[] {"WINDOW",
					"WINDOW_UP_BUTTON_TO_HOME",
					"NO_DRAWER",
					"DRAWER_ONLY_HOME",
					"NO_UP_BUTTON",
					"ALTERNATIVE"};
		}
		// Navigation types are 1-based, so type 1 maps to the first name, "WINDOW" in the built-in
		// list.
		return arrays[getNavigationType()-1];
	}

	public static boolean isBookmarkAdded() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean("bookmark_added", false);
	}

	public static void markBookmarkAdded() {
		SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("bookmark_added", true);
		editor.apply();
	}

	public static boolean usesDrawerAlways() {
		// True only for navigation type 2. setNavigationTypeDefault stores 1, so this is false
		// right after a first launch.
		return getNavigationType() == 2;
	}

	public static boolean isNotSupported() {
		return false;
	}

	/**
	 * Check if the user may be a pirate and if so report it.
	 *
	 * @param context the context
	 * @return true if piracy is found, false otherwise.
	 */

	public static boolean checkPiracy(Context context) {
		// Nothing is reported before the 30th launch.
		if (launchCount >= 30) {
			String pkgName = context.getPackageName();
			// A package name that does not start with "com.cx" sends a report and returns true. A
			// null name, or one with that prefix, returns false.
			if (pkgName != null && !pkgName.startsWith("com.cx")) {
				ReportBuilder track = Reporter.create();
				track.setName("piracy detected");
				track.send();
				return true;
			}
		}
		return false;
	}

	private static boolean isFeatureEnabled() {
		return SdkVersions.isSdkAtLeast24Gate2();
	}

	public static boolean isNonEnglishLocale() {
		String language = Locale.getDefault().getLanguage();
		return !"en".equalsIgnoreCase(language);
	}

	// On/off flags
	public static boolean isEnabled() {
		return true;
	}

	public static boolean isSupported() {
		return true;
	}

}

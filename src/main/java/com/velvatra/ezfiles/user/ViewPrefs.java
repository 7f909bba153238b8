/*
 * Per-folder view settings covering view type, icon size, sort order and hidden-file visibility.
 * They are stored in one SharedPreferences file per storage location, view type and analysis flag.
 * Each setting is written under a key that may carry a scope suffix. Each read prefers the scoped
 * key, falls back to the unscoped key and then to a default. Analysis views use their own file and
 * ignore scopes.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvatra.ezfiles.StorageLocation;

import java.util.HashSet;
import java.util.Set;

public class ViewPrefs {

	/**
	 * Returns 1 for the four locations listed and 0 for all others; switching on a null enum
	 * throws NullPointerException.
	 */
	public static int getFolderKind(StorageLocation destination) {
		switch (destination) {
			case RECYCLE_BIN:
			case LARGE_FOLDERS:
			case NEW_FILES:
			case LARGE_FILES:
				return 1;
			default:
				return 0;
		}
	}

	static private SharedPreferences getPrefs(Context context, StorageLocation destination, int viewType, boolean analysis) {
		// viewType passes through StorageLocation.sanitizeCount before it names the file, so raw
		// values that map to the same result share one file.
		String prefsName = buildPrefsName(destination, StorageLocation.sanitizeCount(destination, viewType), analysis);

		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Example: with viewType 2 the name is settings_<code>_2, or settings_<code>_2_analysis when
	 * analysis is true.
	 */
	public static String buildPrefsName(StorageLocation destination, int viewType, boolean analysis) {
		String prefsName;

		if (!analysis) {
			prefsName = "settings_" + destination.getCode() + '_' + viewType;
		} else {
			prefsName = "settings_" + destination.getCode() + '_' + viewType + '_' + "analysis";
		}
		return prefsName;
	}

	public static String scopedKey(String base, String scope, boolean analysis) {
		// Example: base view_type with scope abc gives view_type:abc. A null scope, or analysis
		// set to true, gives plain view_type, so analysis settings are shared across scopes.
		if (scope != null && !analysis) {
			return base + ':' + scope;
		}
		return base;
	}

	public static void setViewType(Context context, StorageLocation destination, int viewType, String scope, boolean analysis, int value) {
		SharedPreferences.Editor editor = getPrefs(context, destination, viewType, analysis).edit();

		editor.putInt(scopedKey("view_type", scope, analysis), value);

		editor.apply();
	}

	public static int getViewType(Context context, StorageLocation destination, int viewType, String scope, boolean analysis) {
		int defaultValue;

		// Image and video locations default to view type 2; every other location defaults to 0.
		switch (destination) {
			case IMAGE:
			case VIDEO:
				defaultValue = 2;
				break;
			default:
				defaultValue = 0;
		}

		SharedPreferences preferences = getPrefs(context, destination, viewType, analysis);

		String key = scopedKey("view_type", scope, analysis);

		// Once written, the scoped key wins. Until then the unscoped key, which also holds values
		// written with a null scope, supplies the value, and the default applies only when neither
		// key exists.
		if (preferences.contains(key)) {
			return preferences.getInt(key, defaultValue);
		}
		return preferences.getInt("view_type", defaultValue);
	}

	public static void setIconSize(Context context, StorageLocation destination, int viewType, String scope, boolean analysis, int value) {
		SharedPreferences.Editor editor = getPrefs(context, destination, viewType, analysis).edit();

		editor.putInt(scopedKey("icon_size", scope, analysis), value);

		editor.apply();
	}

	public static int getIconSize(Context context, StorageLocation destination, int viewType, String scope, boolean analysis) {
		SharedPreferences preferences = getPrefs(context, destination, viewType, analysis);

		String key = scopedKey("icon_size", scope, analysis);

		if (preferences.contains(key)) {
			// Icon size defaults to 2 for every location.
			return preferences.getInt(key, 2);
		}
		return preferences.getInt("icon_size", 2);
	}

	public static void setSortType(Context context, StorageLocation destination, int viewType, String scope, boolean analysis, String value) {
		SharedPreferences.Editor editor = getPrefs(context, destination, viewType, analysis).edit();

		editor.putString(scopedKey("sort_type", scope, analysis), value);

		editor.apply();
	}

	public static String getSortType(Context context, StorageLocation destination, int viewType, String scope, boolean analysis) {
		String defaultValue;

		// Analysis views default to SizeDown; other views take the location's own sort order.
		if (analysis) {
			defaultValue = "SizeDown";
		} else {
			defaultValue = destination.getSortOrder();
		}

		SharedPreferences preferences = getPrefs(context, destination, viewType, analysis);

		String key = scopedKey("sort_type", scope, analysis);

		if (preferences.contains(key)) {
			return preferences.getString(key, defaultValue);
		}
		return preferences.getString("sort_type", defaultValue);
	}

	public static void setShowHidden(Context context, StorageLocation destination, int viewType, String scope, boolean analysis, boolean value) {
		SharedPreferences.Editor editor = getPrefs(context, destination, viewType, analysis).edit();

		editor.putBoolean(scopedKey("show_hidden", scope, analysis), value);

		editor.apply();
	}

	public static boolean isShowHidden(Context context, StorageLocation destination, int viewType, String scope, boolean analysis) {
		boolean defaultValue = false;

		SharedPreferences preferences = getPrefs(context, destination, viewType, analysis);

		String key = scopedKey("show_hidden", scope, analysis);

		if (preferences.contains(key)) {
			return preferences.getBoolean(key, defaultValue);
		}
		return preferences.getBoolean("show_hidden", defaultValue);
	}

	public static void clearPrefsWithPrefix(Context context, StorageLocation destination, int viewType, boolean analysis, String prefix) {
		SharedPreferences prefs = getPrefs(context, destination, viewType, analysis);
		SharedPreferences.Editor editor = prefs.edit();
		// The key set is copied before iterating, and all removals go through one editor applied
		// at the end.
		Set<String> keys = new HashSet<>(prefs.getAll().keySet());
		for (String key : keys) {
			// prefix is matched against the base part of scoped keys: prefix sort_type removes
			// sort_type:abc and any other scoped sort_type key. The unscoped sort_type has no ':'
			// and stays.
			if (key != null && key.contains(prefix + ':')) {
				editor.remove(key);
			}
		}
		editor.apply();
	}
}

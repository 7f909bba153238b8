/*
 * Stores video player settings in their own private preferences file, named by getPrefsName. Each
 * setting has a getter and a setter: expanded control buttons, repeat mode, playback speed and
 * custom-codec use. Every call looks the file up again, and setters save through apply.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoPlayerPrefs {
	private static final String UPREF_SHOW_CONTROL_BUTTONS_EXPANDED = "show_control_buttons_expanded";
	private static final String UPREF_REPEAT_MODE = "repeat_mode";
	private static final String UPREF_PLAYBACK_SPEED = "playback_speed";
	private static final String UPREF_USE_CUSTOM_CODEC = "use_custom_codec";

	/**
	 * Every accessor finds its file through this name, so changing it leaves previously saved
	 * player settings unread.
	 */
	public static String getPrefsName() {
		return "video_player_prefs";
	}

	public static boolean isControlButtonsExpanded(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		return prefs.getBoolean(UPREF_SHOW_CONTROL_BUTTONS_EXPANDED, false);
	}

	public static void setControlButtonsExpanded(Context context, boolean expanded) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		prefs.edit().putBoolean(UPREF_SHOW_CONTROL_BUTTONS_EXPANDED, expanded).apply();
	}

	public static int getRepeatMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		// Returns repeat mode 0 when none has been stored.
		return prefs.getInt(UPREF_REPEAT_MODE, 0);
	}

	@SuppressWarnings("SameParameterValue")
	public static void setRepeatMode(Context context, int repeatMode) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		prefs.edit().putInt(UPREF_REPEAT_MODE, repeatMode).apply();
	}

	public static float getPlaybackSpeed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		// An unset speed reads as 1.0f. The value is stored as a float, not as a string.
		return prefs.getFloat(UPREF_PLAYBACK_SPEED, 1);
	}

	@SuppressWarnings("SameParameterValue")
	public static void setPlaybackSpeed(Context context, float speed) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		prefs.edit().putFloat(UPREF_PLAYBACK_SPEED, speed).apply();
	}

	public static void setUseCustomCodec(Context context, boolean useCustomCodec) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		prefs.edit().putBoolean(UPREF_USE_CUSTOM_CODEC, useCustomCodec).apply();
	}

	public static boolean isUseCustomCodec(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefsName(), Context.MODE_PRIVATE);
		// Custom codec use stays off until setUseCustomCodec writes true.
		return prefs.getBoolean(UPREF_USE_CUSTOM_CODEC, false);
	}

}

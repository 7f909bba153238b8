package com.zendanex.flaform.mp3player.playback;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which file the music service is playing and whether it is playing or paused, kept in the
 * "music_playback_status" preferences so file lists can mark the track.
 */
public enum PlaybackStatus {
	NONE, PLAYING, PAUSED;

	private static final String PREFS_NAME = "music_playback_status";
	private static final String KEY_PATH = "path";
	private static final String KEY_STATE = "state";

	/** The state of the file at path: PLAYING or PAUSED when it is the service's current track, else NONE. */
	public static PlaybackStatus getState(Context context, String path) {
		if (path == null) {
			return NONE;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (!path.equals(prefs.getString(KEY_PATH, null))) {
			return NONE;
		}
		try {
			return valueOf(prefs.getString(KEY_STATE, NONE.name()));
		} catch (IllegalArgumentException e) {
			return NONE;
		}
	}

	/** Records the current track's file path and state; a null path or NONE clears the record. */
	public static void setState(Context context, String path, PlaybackStatus state) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		if (path == null || state == null || state == NONE) {
			editor.clear();
		} else {
			editor.putString(KEY_PATH, path);
			editor.putString(KEY_STATE, state.name());
		}
		editor.apply();
	}
}

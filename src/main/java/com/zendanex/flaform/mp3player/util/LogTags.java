package com.zendanex.flaform.mp3player.util;

/**
 * Log tags of the music player classes: "mp3_" and the simple class name, cut to the 23
 * characters android.util.Log accepts.
 */
public class LogTags {
	private static final String PREFIX = "mp3_";
	private static final int MAX_TAG_LENGTH = 23;

	public static String forClass(Class<?> cls) {
		String tag = PREFIX + cls.getSimpleName();
		if (tag.length() > MAX_TAG_LENGTH) {
			return tag.substring(0, MAX_TAG_LENGTH);
		}
		return tag;
	}
}

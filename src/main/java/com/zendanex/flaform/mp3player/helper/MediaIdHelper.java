package com.zendanex.flaform.mp3player.helper;

import android.text.TextUtils;

/**
 * Media ids of the music player. A track's id is the location uri of its file (scheme = storage
 * location code, host = volume index, path = file path), optionally preceded by browse categories
 * and the LEAF_SEPARATOR, e.g. "__QUEUE__|main://0/Music/a.mp3".
 */
public class MediaIdHelper {

	public static final char LEAF_SEPARATOR = '|';

	/** A media id for the given location uri under the given categories. */
	public static String createMediaId(String uri, String... categories) {
		StringBuilder builder = new StringBuilder();
		if (categories != null && categories.length > 0) {
			builder.append(TextUtils.join("/", categories)).append(LEAF_SEPARATOR);
		}
		if (uri != null) {
			builder.append(uri);
		}
		return builder.toString();
	}

	/** The location uri of a media id; null when the id is null or names no uri. */
	public static String getUriFromMediaId(String mediaId) {
		if (mediaId == null) {
			return null;
		}
		int pos = mediaId.indexOf(LEAF_SEPARATOR);
		String uri = pos >= 0 ? mediaId.substring(pos + 1) : mediaId;
		if (TextUtils.isEmpty(uri) || uri.indexOf(':') <= 0) {
			return null;
		}
		return uri;
	}
}

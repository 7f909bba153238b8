package com.zendanex.flaform.mp3player.media;

import android.support.v4.media.MediaMetadataCompat;

/**
 * One track of the MusicProvider: its media id and current metadata. resolved is set once the
 * tags have been read from the track (MusicProvider.retrieveMetadata).
 */
public class MediaItem {

	public final String mediaId;
	public MediaMetadataCompat metadata;
	public boolean resolved;

	public MediaItem(String mediaId, MediaMetadataCompat metadata) {
		this.mediaId = mediaId;
		this.metadata = metadata;
	}
}

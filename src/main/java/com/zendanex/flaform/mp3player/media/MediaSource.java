/*
 * Turns a queue of pending (uri, id) pairs, or a single uri, into the track metadata list that
 * MusicProvider.initialize later reads through getTracks. Folder and local-HTTP flag come from the
 * extras given to buildTracks.
 */
package com.zendanex.flaform.mp3player.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaSource {

	protected boolean localHttp;
	protected ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
	protected String folder;

	/**
	 * Only the media id, source, folder, track count and art uri are set here, so no title or
	 * display title exists until the metadata is resolved elsewhere.
	 */
	private MediaMetadataCompat buildMetadata(Uri source, String entry, String folder, int size) {
		String uri = source.toString();

		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, entry);
		builder.putString("__SOURCE__", uri);
		builder.putString("__SOURCE_FOLDER__", folder);
		builder.putLong("__TRACK_COUNT__", size);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, uri);

		return builder.build();
	}

	public String buildTracks(Uri package_uri, Bundle extras) {
		// The pending list is consumed, so a second call without a new setPending falls back to
		// the single package_uri track.
		ArrayList<Pair<Uri, String>> tracks = PendingQueue.getInstance().takePending();

		folder = extras.getString("PLAY_FOLDER_URI");
		localHttp = extras.getBoolean("PLAY_LOCAL_HTTP", false);

		if (tracks == null) {
			tracks = new ArrayList<>(1);
			String defaultId = package_uri.toString();
			tracks.add(new Pair<>(package_uri, defaultId));
		}

		this.tracks.clear();

		String first = null;
		// Every track gets the same count; with three pending pairs each metadata stores 3. If
		// several pairs carry package_uri, the last one's id is returned.
		for (Pair<Uri, String> pair : tracks) {
			MediaMetadataCompat metadata = buildMetadata(pair.first, pair.second, folder, tracks.size());
			this.tracks.add(metadata);
			if (package_uri.equals(pair.first)) {
				first = pair.second;
			}
		}

		return first == null ? package_uri.toString() : first;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isLocalHttp() {
		return localHttp;
	}

	public Iterator<MediaMetadataCompat> getTracks() {
		return tracks.iterator();
	}
}

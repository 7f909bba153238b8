/*
 * Holds the current playlist as MediaItem entries, in play order in songs and keyed by media id in
 * songsById, filled from a MediaSource by initialize or reinitialize. The volatile state guards
 * initialization, and getAllMetadata and filterByField return nothing until it is INITIALIZED.
 * Items start with bare metadata; retrieveMetadata reads tags from the track's uri and swaps in
 * richer metadata, and updateArt adds bitmaps. The methods that replace an item's metadata lock on
 * this provider, as does isPlayable.
 */
package com.zendanex.flaform.mp3player.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.zendanex.flaform.mp3player.util.LogTags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicProvider {

	enum State {
		NON_INITIALIZED, INITIALIZING, INITIALIZED;
	}

	private final ArrayList<MediaItem> songs = new ArrayList<>();
	private String playFolder;
	private final ConcurrentMap<String, MediaItem> songsById = new ConcurrentHashMap<>();

	private final Set<String> favorites = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private volatile State state = State.NON_INITIALIZED;

	static {
		LogTags.forClass(MusicProvider.class);
	}

	/**
	 * Returns the part of the given string after the first ':' or null if there is none.
	 */
	public static String extractId(String path) {
		if (path == null) {
			return null;
		}
		int index = path.indexOf(":");
		if (index < 0) {
			return null;
		}
		return path.substring(index + 1);
	}

	/**
	 * For a document uri whose id is "primary:Music/a.mp3" the result is "/Music/a.mp3"; content
	 * uris that are not documents throw IllegalArgumentException and keep uri.getPath().
	 */
	public static String getPathForUri(Uri uri) {
		String path = uri.getPath();
		// content URIs carry the path in their document id after the ':'
		if ("content".equals(uri.getScheme()) && Build.VERSION.SDK_INT > 19) {
			try {
				path = "/" + extractId(DocumentsContract.getDocumentId(uri));
			} catch (IllegalArgumentException e) {
			}
		}
		return path;
	}

	public static boolean isLocalUri(Uri uri) {
		String type = uri.getScheme();
		return "file".equals(type) || "content".equals(type);
	}

	/**
	 * Checks string prefixes, whereas isLocalUri checks the parsed scheme.
	 */
	public static boolean isLocalUriString(String uri) {
		return uri.startsWith("file://") || uri.startsWith("content://");
	}

	public MusicProvider() { }

	/**
	 * Does nothing unless the state is NON_INITIALIZED, so repeated calls keep the first source;
	 * reinitialize resets the state to load a new one.
	 */
	public void initialize(MediaSource source) {
		try {
			if (state == State.NON_INITIALIZED) {
				state = State.INITIALIZING;
				playFolder = source.getFolder();

				Iterator<MediaMetadataCompat> tracks = source.getTracks();
				while (tracks.hasNext()) {
					MediaMetadataCompat metadata = tracks.next();
					String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
					MediaItem item = new MediaItem(mediaId, metadata);
					songs.add(item);
					songsById.put(mediaId, item);
				}

				state = State.INITIALIZED;
			}
		} finally {
			if (state != State.INITIALIZED) {
				// Something bad happened, so we reset to NON_INITIALIZED to allow a retry on next call.
				state = State.NON_INITIALIZED;
			}
		}
	}

	public String getPlayFolder() {
		return playFolder;
	}

	public MediaMetadataCompat getMetadata(String mediaId) {
		// Returns null for an unknown id instead of throwing.
		return songsById.containsKey(mediaId) ? songsById.get(mediaId).metadata : null;
	}

	public Iterable<MediaMetadataCompat> getAllMetadata() {
		if (state != State.INITIALIZED) {
			return Collections.emptyList();
		}
		List<MediaMetadataCompat> entries = new ArrayList<>(songs.size());
		for (MediaItem item : songs) {
			entries.add(item.metadata);
		}
		return entries;
	}

	public MediaItem getItem(String mediaId) {
		return songsById.get(mediaId);
	}

	/**
	 * Does not look at the state, so it reports items even while initialization is still running.
	 */
	public boolean hasItems() {
		return songs.size() > 0;
	}

	public boolean isFavorite(String id) {
		return favorites.contains(id);
	}

	/**
	 * An item is playable once retrieveMetadata has marked it resolved, or when its metadata has a
	 * non-empty display title; metadata built by MediaSource has none, so fresh items are not
	 * playable before resolving.
	 */
	public synchronized boolean isPlayable(String mediaId) {
		MediaItem item = getItem(mediaId);
		if (item == null) {
			return false;
		}
		MediaMetadataCompat metadata = item.metadata;
		if (metadata == null) {
			return false;
		}
		if (item.resolved) {
			return true;
		}
		CharSequence source = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
		if (source == null) {
			return false;
		}
		String title = source.toString();

		if (!TextUtils.isEmpty(title)) {
			return true;
		}

		return false;
	}

	/**
	 * Clears all tracks and favorites and initializes again from the given source.
	 *
	 * @param source A set of media source from which we get all meta data information.
	 */
	public void reinitialize(MediaSource source) {
		// Setting the state first makes the following initialize call load the new source.
		// Favorites are cleared as well as tracks.
		state = State.NON_INITIALIZED;

		// Empty all existing values without destroying the structure
		songs.clear();
		songsById.clear();
		favorites.clear();

		initialize(source);
	}

	/**
	 * Matching is a case-insensitive substring test using Locale.US, so "Love" matches "Lovely";
	 * tracks without the field are skipped.
	 */
	Iterable<MediaMetadataCompat> filterByField(String field, String query) {
		if (state != State.INITIALIZED) {
			return Collections.emptyList();
		}
		ArrayList<MediaMetadataCompat> result = new ArrayList<>();
		query = query.toLowerCase(Locale.US);
		for (MediaItem track : songs) {
			String propertyValue = track.metadata.getString(field);
			if (propertyValue != null && propertyValue.toLowerCase(Locale.US).contains(query)) {
				result.add(track.metadata);
			}
		}
		return result;
	}

	public Iterable<MediaMetadataCompat> searchByTitle(String query) {
		return filterByField(MediaMetadataCompat.METADATA_KEY_TITLE, query);
	}

	public void setFavorite(String trackId, boolean favorite) {
		if (favorite) {
			favorites.add(trackId);
		} else {
			favorites.remove(trackId);
		}
	}

	public synchronized void updateArt(String trackId, Bitmap coverBm, Bitmap iconBm) {

		MediaMetadataCompat metadata = getMetadata(trackId);
		if (metadata == null) {
			return;
		}

		// The builder copies the existing metadata, so only the two bitmaps change.
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);

		builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBm);

		builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBm);

		MediaMetadataCompat uriMetadata = builder.build();

		MediaItem item = getItem(trackId);
		if (item == null) {
			throw new IllegalStateException("Unexpected error: Inconsistent data structures in " + "MusicProvider");
		}
		item.metadata = uriMetadata;
	}

	/**
	 * Reads artist, album, duration, genre and title from the track's source uri, stores the
	 * rebuilt metadata on the item and returns it, or null when the item is unknown.
	 */
	public MediaMetadataCompat retrieveMetadata(Context context, String trackId) {
		MediaItem item = getItem(trackId);
		if (item == null) {
			return null;
		}
		MediaMetadataCompat sourceMetadata = item.metadata;
		if (sourceMetadata == null) {
			return null;
		}
		// The item is marked resolved before extraction, so isPlayable returns true afterward even
		// if extraction fails.
		item.resolved = true;

		String uriString = sourceMetadata.getText("__SOURCE__").toString();
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		Uri trackUri = Uri.parse(uriString);

		MediaMetadataCompat uriMetadata;
		try {
			// Local file and content uris need the context to open; other uris are passed as a
			// string with an empty header map.
			if (isLocalUri(trackUri)) {
				mmr.setDataSource(context, trackUri);
			} else {
				mmr.setDataSource(uriString, new HashMap<String, String>());
			}

			String artist = null, album = null;
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(sourceMetadata);
			int index = 0;
			// Holds up to two non-empty values in found order: artist then album. With no artist
			// but album "X", values[0] is "X", so the album becomes the subtitle and no
			// description is set.
			String[] values = new String[2];
			if ((artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)) != null) {
				if (!TextUtils.isEmpty(artist)) {
					builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
					values[index++] = artist;
				}
			}
			if ((album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)) != null) {
				if (!TextUtils.isEmpty(album)) {
					builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
					values[index++] = album;
				}
			}
			String duration = null;
			if ((duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) != null) {
				if (!TextUtils.isEmpty(duration)) {
					try {
						// A duration that is not a number is skipped and the other fields are
						// kept.
						builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Long.parseLong(duration));
					} catch (NumberFormatException e) {
					}
				}
			}
			String genre = null;
			if ((genre = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)) != null) {
				if (!TextUtils.isEmpty(genre)) {
					builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
				}
			}

			String title;
			String songDescription = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (songDescription != null && !songDescription.trim().isEmpty()) {
				title = songDescription.trim();
			} else {
				String fullPath = MusicProvider.getPathForUri(trackUri);
				// Without a title tag the file name is used: "/Music/a.mp3" gives "a.mp3".
				title = fullPath.substring(fullPath.lastIndexOf('/') + 1);
			}

			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
			if (values[0] != null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, values[0]);
			}
			if (values[1] != null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, values[1]);
			}

			uriMetadata = builder.build();
		} catch (RuntimeException ignored) {
			// When the retriever fails, only the plain title is set from the path; no display
			// title is added.
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(sourceMetadata);
			String fullPath = MusicProvider.getPathForUri(trackUri);
			String title = fullPath.substring(fullPath.lastIndexOf('/') + 1);
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			uriMetadata = builder.build();
		} finally {
			try {
			mmr.release();
			} catch (java.io.IOException ignored) {
			}
		}

		// The item is looked up again under the lock because reinitialize may have cleared the
		// maps during extraction; in that case the result is dropped and null returned.
		synchronized (this) {
			MediaItem mediaItem = getItem(trackId);
			if (mediaItem == null) {
				return null;
			}
			mediaItem.metadata = uriMetadata;
			return uriMetadata;
		}
	}
}

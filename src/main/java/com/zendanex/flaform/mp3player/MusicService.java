/*
 * Runs a background music player that keeps an ExoPlayer, a MediaSession and a media notification
 * in step. Requests come from three routes: intents handled in onStartCommand (including the
 * notification buttons), MediaSession commands through SessionCallback, and MediaBrowser clients
 * through onGetRoot and onLoadChildren. playUri loads a track list from MediaSource into
 * MusicProvider, then fills the player, the session queue and the queue field in the same order,
 * so one index means the same track in all three. Player events reach PlayerListener, which calls
 * updateSessionState and onTrackChanged. Those refresh the session, the PlaybackStatus preferences
 * and the notification, and broadcast the saved position. Tags and art are read on a single worker
 * thread, and the results are posted back to the main thread.
 */
package com.zendanex.flaform.mp3player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.zendanex.flaform.mp3player.helper.MediaIdHelper;
import com.zendanex.flaform.mp3player.media.MediaSource;
import com.zendanex.flaform.mp3player.media.MusicProvider;
import com.zendanex.flaform.mp3player.playback.PlaybackStatus;
import com.zendanex.flaform.mp3player.util.LogTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the tracks of a folder in the background with a media notification.
 * <p>
 * Start it with ACTION_PLAY (see {@link #play}): the intent's data is the track to start with,
 * PendingQueue may hold the whole list as (source uri, media id) pairs, and the extras carry
 * EXTRA_FOLDER_URI, EXTRA_LOCAL_HTTP and EXTRA_POSITION. Media ids are the location uris of the
 * files (MediaIdHelper). Clients may also bind as a MediaBrowser and drive the MediaSession.
 * The last track, its folder and position are broadcast as "local.intent.action.LOCAL_PLAYBACK_SAVE"
 * whenever playback pauses, changes track or stops.
 */
public class MusicService extends MediaBrowserServiceCompat {

	private static final String TAG = LogTags.forClass(MusicService.class);

	public static final String ACTION_PLAY = "com.zendanex.flaform.mp3player.ACTION_PLAY";
	public static final String ACTION_TOGGLE_PAUSE = "com.zendanex.flaform.mp3player.ACTION_TOGGLE_PAUSE";
	public static final String ACTION_NEXT = "com.zendanex.flaform.mp3player.ACTION_NEXT";
	public static final String ACTION_PREVIOUS = "com.zendanex.flaform.mp3player.ACTION_PREVIOUS";
	public static final String ACTION_STOP = "com.zendanex.flaform.mp3player.ACTION_STOP";
	public static final String ACTION_OPEN_UI = "com.zendanex.flaform.mp3player.open_ui";

	public static final String EXTRA_FOLDER_URI = "PLAY_FOLDER_URI";
	public static final String EXTRA_LOCAL_HTTP = "PLAY_LOCAL_HTTP";
	public static final String EXTRA_POSITION = "PLAY_POSITION";
	/**
	 * When true, onStartCommand puts the service in the foreground before it handles the action.
	 */
	public static final String EXTRA_START_FOREGROUND = "START_FOREGROUND";

	public static final String ACTION_PLAYBACK_SAVE = "local.intent.action.LOCAL_PLAYBACK_SAVE";

	private static final String CHANNEL_ID = "music_playback";
	/**
	 * The same id is used by startForeground, notify and cancel, so each call replaces or removes
	 * one notification.
	 */
	private static final int NOTIFICATION_ID = 0x4d53;
	/**
	 * The only browse node: onLoadChildren lists the tracks for it and returns an empty list for
	 * any other parent id.
	 */
	private static final String ROOT_ID = "__ROOT__";

	/**
	 * Static and volatile so isRunning can read it from any thread; it is set in onCreate and
	 * cleared in onDestroy.
	 */
	private static volatile boolean running;

	private MediaSessionCompat session;
	private ExoPlayer player;
	private final MusicProvider provider = new MusicProvider();
	private final MediaSource source = new MediaSource();
	/**
	 * Media ids in the same order as the player's items, so a position here is a player item
	 * index; onPlayFromMediaId relies on this.
	 */
	private final List<String> queue = new ArrayList<>();
	/**
	 * One worker thread, so tag and art reads for successive tracks run one at a time and off the
	 * main thread; onDestroy shuts it down.
	 */
	private final ExecutorService metadataExecutor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * True while startForeground is in effect; stopForegroundCompat checks it, and playUri checks
	 * it before starting itself.
	 */
	private boolean foreground;

	/** Whether the service exists in this process (started and not yet destroyed). */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Starts playing uri. queue, when not null, is the whole list of (source uri, media id) pairs;
	 * without it uri is played alone with its own string as media id.
	 */
	public static void play(Context context, Uri uri, ArrayList<android.util.Pair<Uri, String>> queue,
			String folderUri, boolean localHttp, int positionMs) {
		// The list is handed over through the PendingQueue singleton, not the intent, and it is
		// stored before the intent is sent.
		com.zendanex.flaform.mp3player.media.PendingQueue.getInstance().setPending(queue);
		Intent intent = new Intent(context, MusicService.class);
		intent.setAction(ACTION_PLAY);
		intent.setData(uri);
		intent.putExtra(EXTRA_FOLDER_URI, folderUri);
		intent.putExtra(EXTRA_LOCAL_HTTP, localHttp);
		intent.putExtra(EXTRA_POSITION, positionMs);
		PlaybackUtils.startServiceCompat(context, intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;

		session = new MediaSessionCompat(this, "MusicService");
		session.setCallback(new SessionCallback());
		// Publishing the token lets MediaBrowser clients connect to this session.
		setSessionToken(session.getSessionToken());

		player = new ExoPlayer.Builder(this).build();
		// The true argument makes ExoPlayer request and respond to audio focus itself.
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(C.USAGE_MEDIA)
				.setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
				.build(), true);
		// Playback pauses when audio output becomes noisy, for example when headphones are
		// unplugged.
		player.setHandleAudioBecomingNoisy(true);
		player.addListener(new PlayerListener());
		// With no items the player is idle, so the state is NONE, PlaybackStatus is cleared and
		// updateNotification returns early.
		updateSessionState();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra(EXTRA_START_FOREGROUND, false)) {
			// Started with startForegroundService: the notification must come up at once.
			goForeground();
		}
		String action = intent != null ? intent.getAction() : null;
		// An ACTION_PLAY intent without data is ignored; a non-null action also implies intent is
		// not null here.
		if (ACTION_PLAY.equals(action) && intent.getData() != null) {
			Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			playUri(intent.getData(), extras, intent.getIntExtra(EXTRA_POSITION, 0), true);
		} else if (ACTION_TOGGLE_PAUSE.equals(action)) {
			// Counts as playing only when playWhenReady is set and the player is neither ENDED nor
			// IDLE; after the last track ends with playWhenReady still true, toggling calls
			// resume, which restarts from the first track.
			if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED
					&& player.getPlaybackState() != Player.STATE_IDLE) {
				pause();
			} else {
				resume();
			}
		} else if (ACTION_NEXT.equals(action)) {
			skip(true);
		} else if (ACTION_PREVIOUS.equals(action)) {
			skip(false);
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		// Runs before player.release because it reads the player's current item and position.
		saveState();
		PlaybackStatus.setState(this, null, PlaybackStatus.NONE);
		// Drops pending posts from metadata reads so none touches the session after it is
		// released.
		handler.removeCallbacksAndMessages(null);
		metadataExecutor.shutdownNow();
		player.release();
		session.setActive(false);
		session.release();
		super.onDestroy();
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		return new BrowserRoot(ROOT_ID, null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
		if (ROOT_ID.equals(parentId)) {
			for (MediaMetadataCompat metadata : provider.getAllMetadata()) {
				items.add(new MediaBrowserCompat.MediaItem(PlaybackUtils.getDescriptionSafely(metadata),
						MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
			}
		}
		result.sendResult(items);
	}

	/**
	 * Replaces the list with the tracks MediaSource builds for uri and starts at uri, or only
	 * prepares it (paused) when play is false.
	 */
	private void playUri(Uri uri, Bundle extras, int positionMs, boolean play) {
		// buildTracks returns the media id of the track to start with; the provider is then
		// rebuilt from the same source.
		String firstId = source.buildTracks(uri, extras);
		provider.reinitialize(source);

		queue.clear();
		List<com.google.android.exoplayer2.MediaItem> items = new ArrayList<>();
		List<MediaSessionCompat.QueueItem> sessionQueue = new ArrayList<>();
		// All three lists are built in one pass, so queue item ids (the size before each add)
		// equal player item indexes, which onSkipToQueueItem and setActiveQueueItemId rely on.
		for (MediaMetadataCompat metadata : provider.getAllMetadata()) {
			String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
			queue.add(mediaId);
			items.add(new com.google.android.exoplayer2.MediaItem.Builder()
					.setUri(metadata.getString("__SOURCE__"))
					.setMediaId(mediaId)
					.build());
			sessionQueue.add(new MediaSessionCompat.QueueItem(
					PlaybackUtils.getDescriptionSafely(metadata), sessionQueue.size()));
		}
		session.setQueue(sessionQueue);

		// If firstId is not in the list, lastIndexOf gives -1 and playback starts at index 0; a
		// negative position is clamped to 0 as well.
		int index = Math.max(0, queue.lastIndexOf(firstId));
		player.setMediaItems(items, index, Math.max(0, positionMs));
		player.prepare();
		player.setPlayWhenReady(play);
		session.setActive(true);
		// Started as well as bound, so playback goes on when the browser unbinds.
		if (play && !foreground) {
			startService(new Intent(this, MusicService.class));
		}
		// Publishes metadata, state and the saved position for the starting track at once.
		onTrackChanged();
	}

	private void resume() {
		// Nothing to play, for example after stopPlayback cleared the list.
		if (player.getMediaItemCount() == 0) {
			return;
		}
		// IDLE (after stop or an error) needs prepare again; ENDED restarts the whole list at item
		// 0, position 0.
		if (player.getPlaybackState() == Player.STATE_IDLE) {
			player.prepare();
		} else if (player.getPlaybackState() == Player.STATE_ENDED) {
			player.seekTo(0, 0);
		}
		player.setPlayWhenReady(true);
	}

	private void pause() {
		player.setPlayWhenReady(false);
		saveState();
	}

	private void skip(boolean next) {
		if (player.getMediaItemCount() == 0) {
			return;
		}
		if (next) {
			// On the last track "next" stays put, yet playback is still set to run.
			if (player.hasNextMediaItem()) {
				player.seekToNextMediaItem();
			}
		} else {
			// ExoPlayer's seekToPrevious restarts the current track when it is past its start
			// threshold, otherwise it moves to the previous item.
			player.seekToPrevious();
		}
		player.setPlayWhenReady(true);
	}

	private void stopPlayback() {
		// Must run before the items are cleared, since saveState returns early without a current
		// media id.
		saveState();
		player.stop();
		player.clearMediaItems();
		session.setActive(false);
		// true also removes the notification, even when the service was not in the foreground.
		stopForegroundCompat(true);
		stopSelf();
	}

	private String getCurrentMediaId() {
		com.google.android.exoplayer2.MediaItem item = player.getCurrentMediaItem();
		// null when the player holds no item.
		return item != null ? item.mediaId : null;
	}

	/** Publishes the new track and reads its tags and art in the background. */
	private void onTrackChanged() {
		final String mediaId = getCurrentMediaId();
		if (mediaId == null) {
			return;
		}
		MediaMetadataCompat metadata = provider.getMetadata(mediaId);
		if (metadata != null) {
			session.setMetadata(metadata);
		}
		updateSessionState();
		saveState();
		// Tags and art are read in the background only for tracks the provider reports as not
		// playable.
		if (!provider.isPlayable(mediaId)) {
			final Context context = getApplicationContext();
			metadataExecutor.execute(new Runnable() {
				@Override
				public void run() {
					MediaMetadataCompat resolved = provider.retrieveMetadata(context, mediaId);
					if (resolved != null) {
						loadArt(context, mediaId, resolved);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The track may have changed while reading; the session and
							// notification are then left alone, though the provider already holds
							// the read data.
							if (mediaId.equals(getCurrentMediaId())) {
								MediaMetadataCompat latest = provider.getMetadata(mediaId);
								if (latest != null) {
									session.setMetadata(latest);
								}
								updateNotification();
							}
						}
					});
				}
			});
		}
	}

	/** Decodes the embedded picture of the track, if any, as its album art. */
	private void loadArt(Context context, String mediaId, MediaMetadataCompat metadata) {
		CharSequence sourceUri = metadata.getText("__SOURCE__");
		if (sourceUri == null) {
			return;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Uri uri = Uri.parse(sourceUri.toString());
			// Local uris are opened through the context; any other uri is passed as a network url
			// with no extra headers.
			if (MusicProvider.isLocalUri(uri)) {
				retriever.setDataSource(context, uri);
			} else {
				retriever.setDataSource(uri.toString(), new HashMap<String, String>());
			}
			byte[] picture = retriever.getEmbeddedPicture();
			if (picture == null) {
				return;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the size, so the sample size can be chosen before pixels
			// are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			options.inJustDecodeBounds = false;
			// Example: 2000x1500 art gives 2, because 2000/2 = 1000 is at least 512 but 2000/4 =
			// 500 is not, so the art is decoded at about 1000x750.
			options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options.outWidth, options.outHeight);
			Bitmap cover = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
			if (cover != null) {
				int iconSize = 128;
				// A fixed 128-pixel square icon for the notification; the aspect ratio is not
				// kept.
				Bitmap icon = Bitmap.createScaledBitmap(cover, iconSize, iconSize, true);
				provider.updateArt(mediaId, cover, icon);
			}
		} catch (RuntimeException | OutOfMemoryError e) {
			Log.w(TAG, "album art not read", e);
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/** Broadcasts the current track, its folder and position for PlaybackState to keep. */
	private void saveState() {
		String mediaId = getCurrentMediaId();
		if (mediaId == null) {
			return;
		}
		Intent intent = new Intent(ACTION_PLAYBACK_SAVE);
		intent.putExtra("folder_uri", source.getFolder());
		// The position is in milliseconds, clamped at 0 and narrowed to int.
		intent.putExtra("current_position", (int) Math.max(0, player.getCurrentPosition()));
		intent.putExtra("media_id", mediaId);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void updateSessionState() {
		int state;
		switch (player.getPlaybackState()) {
			case Player.STATE_BUFFERING:
				// Buffering while paused is reported as paused, so clients show no spinner.
				state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
				break;
			case Player.STATE_READY:
				state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
				break;
			case Player.STATE_ENDED:
				state = PlaybackStateCompat.STATE_STOPPED;
				break;
			default:
				// Covers IDLE: ERROR when the player holds an error, otherwise NONE.
				state = player.getPlayerError() != null ? PlaybackStateCompat.STATE_ERROR : PlaybackStateCompat.STATE_NONE;
				break;
		}
		long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
				| PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
				| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_URI
				| PlaybackStateCompat.ACTION_PREPARE_FROM_URI
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
				.setActions(actions)
				.setState(state, Math.max(0, player.getCurrentPosition()), player.getPlaybackParameters().speed);
		if (player.getMediaItemCount() > 0) {
			// The queue item ids were assigned as positions, so the player index is also the
			// active queue item id.
			builder.setActiveQueueItemId(player.getCurrentMediaItemIndex());
		}
		session.setPlaybackState(builder.build());

		String mediaId = getCurrentMediaId();
		String uri = MediaIdHelper.getUriFromMediaId(mediaId);
		String path = uri != null ? Uri.parse(uri).getPath() : null;
		// BUFFERING counts as PLAYING for file lists; STOPPED, ERROR and NONE map to NONE, which
		// clears the stored record.
		PlaybackStatus status = state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
				? PlaybackStatus.PLAYING
				: state == PlaybackStateCompat.STATE_PAUSED ? PlaybackStatus.PAUSED : PlaybackStatus.NONE;
		PlaybackStatus.setState(this, path, status);

		updateNotification();
	}

	private void updateNotification() {
		// With an empty list the notification is left untouched, so after stopPlayback it stays
		// removed.
		if (player.getMediaItemCount() == 0) {
			return;
		}
		boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED
				&& player.getPlaybackState() != Player.STATE_IDLE;
		Notification notification = buildNotification(playing);
		// While playing, the service is in the foreground. When paused, it leaves the foreground
		// but keeps the notification and posts it again, now not ongoing, so the user can swipe it
		// away, which sends ACTION_STOP.
		if (playing) {
			goForeground(notification);
		} else {
			stopForegroundCompat(false);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_ID, notification);
		}
	}

	private void goForeground() {
		// The play/pause icon is chosen from playWhenReady alone, since this can run before the
		// player reports ready.
		goForeground(buildNotification(player != null && player.getPlayWhenReady()));
	}

	private void goForeground(Notification notification) {
		startForeground(NOTIFICATION_ID, notification);
		foreground = true;
	}

	private void stopForegroundCompat(boolean removeNotification) {
		// stopForeground is called only when in the foreground, but a removal request cancels the
		// notification either way.
		if (foreground) {
			stopForeground(removeNotification);
			foreground = false;
		}
		if (removeNotification) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(NOTIFICATION_ID);
		}
	}

	private PendingIntent serviceIntent(String action, int requestCode) {
		Intent intent = new Intent(this, MusicService.class);
		intent.setAction(action);
		return PendingIntent.getService(this, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private Notification buildNotification(boolean playing) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On API 26 and later the channel is created the first time a notification is built.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.media_music_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}

		CharSequence title = getString(R.string.media_unknown_title);
		CharSequence subtitle = null;
		Bitmap art = null;
		String mediaId = getCurrentMediaId();
		MediaMetadataCompat metadata = mediaId != null ? provider.getMetadata(mediaId) : null;
		if (metadata != null) {
			MediaDescriptionCompat description = PlaybackUtils.getDescriptionSafely(metadata);
			// Without a tag title, the last path segment of the location uri is shown; the title
			// stays the "unknown" string if the id holds no uri.
			if (description.getTitle() != null) {
				title = description.getTitle();
			} else {
				String uri = MediaIdHelper.getUriFromMediaId(mediaId);
				if (uri != null) {
					title = Uri.parse(uri).getLastPathSegment();
				}
			}
			subtitle = description.getSubtitle();
			art = description.getIconBitmap();
		}

		// The implicit open-UI action is limited to this package.
		Intent openUi = new Intent(ACTION_OPEN_UI);
		openUi.setPackage(getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openUi,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_media_note)
				.setContentTitle(title)
				.setContentText(subtitle)
				.setLargeIcon(art)
				.setContentIntent(contentIntent)
				.setDeleteIntent(serviceIntent(ACTION_STOP, 4))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.setOngoing(playing)
				.addAction(R.drawable.ic_media_previous, getString(R.string.media_previous), serviceIntent(ACTION_PREVIOUS, 1))
				.addAction(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play,
						getString(playing ? R.string.media_pause : R.string.media_play), serviceIntent(ACTION_TOGGLE_PAUSE, 2))
				.addAction(R.drawable.ic_media_next, getString(R.string.media_next), serviceIntent(ACTION_NEXT, 3))
				.addAction(R.drawable.ic_media_stop, getString(R.string.media_stop), serviceIntent(ACTION_STOP, 4))
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setMediaSession(session.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2));
		return builder.build();
	}

	private class PlayerListener implements Player.Listener {
		@Override
		public void onPlaybackStateChanged(int playbackState) {
			updateSessionState();
			// The final position is saved when the list ends.
			if (playbackState == Player.STATE_ENDED) {
				saveState();
			}
		}

		@Override
		public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
			updateSessionState();
			if (!playWhenReady) {
				saveState();
			}
		}

		@Override
		public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
			onTrackChanged();
		}

		@Override
		public void onPlayerError(PlaybackException error) {
			Log.w(TAG, "playback error", error);
			updateSessionState();
			// On an error the player moves to the next track and retries; on the last track it
			// stays in the error state.
			if (player.hasNextMediaItem()) {
				player.seekToNextMediaItem();
				player.prepare();
				player.setPlayWhenReady(true);
			}
		}
	}

	private class SessionCallback extends MediaSessionCompat.Callback {
		@Override
		public void onPlay() {
			resume();
		}

		@Override
		public void onPause() {
			pause();
		}

		@Override
		public void onStop() {
			stopPlayback();
		}

		@Override
		public void onSkipToNext() {
			skip(true);
		}

		@Override
		public void onSkipToPrevious() {
			skip(false);
		}

		@Override
		public void onSeekTo(long pos) {
			player.seekTo(pos);
		}

		@Override
		public void onSkipToQueueItem(long id) {
			// Queue item ids equal player indexes, so ids outside the list are ignored.
			if (id >= 0 && id < player.getMediaItemCount()) {
				player.seekTo((int) id, 0);
				player.setPlayWhenReady(true);
			}
		}

		@Override
		public void onPlayFromUri(Uri uri, Bundle extras) {
			Bundle args = extras != null ? extras : new Bundle();
			playUri(uri, args, args.getInt(EXTRA_POSITION, 0), true);
		}

		@Override
		public void onPrepareFromUri(Uri uri, Bundle extras) {
			Bundle args = extras != null ? extras : new Bundle();
			playUri(uri, args, args.getInt(EXTRA_POSITION, 0), false);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			// Only ids in the current list are played; resume then prepares the player again if it
			// was idle.
			int index = queue.indexOf(mediaId);
			if (index >= 0) {
				player.seekTo(index, 0);
				resume();
			}
		}
	}
}

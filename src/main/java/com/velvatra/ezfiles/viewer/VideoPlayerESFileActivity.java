/*
 * Plays a video and the entries around it on ExoPlayer, with its own surface, subtitle line and
 * controls built in code rather than from a layout. onCreate builds the playlist from the intent
 * uri and any pending list, then builds the views and calls createPlayer. createPlayer makes the
 * player on the main thread, resolves subtitle configurations for every entry on a background
 * thread, and posts the finished media items back. The controls, the 500 ms progress loop and
 * PlayerListener all share the player field and treat null as no player. buildViews must run
 * before createPlayer because the player draws into surfaceView.
 */
package com.velvatra.ezfiles.viewer;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.video.VideoSize;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.data.SharedFile;
import com.velvatra.ezfiles.dialog.TabPlaceholderDialog;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.service.FileHttpServer;
import com.velvatra.ezfiles.service.ServiceLocator;
import com.velvatra.ezfiles.user.VideoPlayerPrefs;
import com.velvatra.ezfiles.util.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The app's video player on ExoPlayer: plays the ACTION_VIEW data, within the playlist
 * IntentLauncher left in PendingUriHolder when there is one. With "detect_subtitle", subtitle files
 * beside the video (same name, .srt/.vtt/.ssa/.ass) are added to it; otherwise the subtitle the list
 * paired with a playlist entry (UriPair.target) is. The settings dialog
 * (VideoPlayerSettingsFragment) calls onCodecChanged() after switching codecs.
 */
public class VideoPlayerESFileActivity extends AppCompatActivity {

    private static final Logger logger = FileManagerLog.getLogger(VideoPlayerESFileActivity.class);
    /**
     * Item id of the only options menu entry; onOptionsItemSelected matches it to open the
     * settings dialog.
     */
    private static final int MENU_SETTINGS = 1;

    /**
     * Main-thread handler that runs the progress loop and carries the built media items back from
     * the subtitle thread; onDestroy clears every post on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Entries in pending-list order; after onCreate it always holds the intent uri, so it is never
     * empty when createPlayer runs.
     */
    private final List<Uri> playlist = new ArrayList<>();
    /**
     * Source uri to the subtitle uri paired with it in the pending list; read only when
     * detectSubtitle is off.
     */
    private final Map<Uri, Uri> pairedSubtitles = new HashMap<>();
    /**
     * Playlist position of the intent uri; if the uri appears more than once, the last occurrence
     * wins because each match overwrites it.
     */
    private int startIndex;
    private boolean detectSubtitle;

    private ExoPlayer player;
    private SurfaceView surfaceView;
    private FrameLayout videoFrame;
    private TextView subtitleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    /**
     * True while the user drags the seek bar, so updateProgress does not move the thumb under the
     * finger.
     */
    private boolean tracking;

    /**
     * Reschedules itself every 500 ms; onStart starts it and onStop removes it, so it runs only
     * while the activity is visible.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without data there is nothing to play, so the activity closes before any view or player
        // exists.
        if (uri == null) {
            finish();
            return;
        }
        detectSubtitle = getIntent().getBooleanExtra("detect_subtitle", false);

        ArrayList<PendingUriHolder.UriPair> pending = PendingUriHolder.getInstance().takePending();
        if (pending != null) {
            // Pending entries with a null source are skipped; they neither join the playlist nor
            // count toward startIndex.
            for (PendingUriHolder.UriPair pair : pending) {
                if (pair.source != null) {
                    if (pair.source.equals(uri)) {
                        startIndex = playlist.size();
                    }
                    playlist.add(pair.source);
                    if (pair.target != null) {
                        pairedSubtitles.put(pair.source, pair.target);
                    }
                }
            }
        }
        // When there is no pending list, or the intent uri is not one of its sources, the playlist
        // falls back to that single uri at index 0.
        if (!playlist.contains(uri)) {
            playlist.clear();
            playlist.add(uri);
            startIndex = 0;
        }

        setContentView(buildViews());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(uri.getLastPathSegment());
        }
        // Codecs are loaded before the player is built so FfmpegLibrary.isAvailable in
        // createPlayer reflects them.
        loadCodecs();
        createPlayer(startIndex, 0, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(progressUpdater);
    }

    @Override
    protected void onStop() {
        // The player is only paused and kept, so returning to the activity shows the same item and
        // position, still paused.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Also drops a media-item post still waiting in the queue; releasePlayer then nulls the
        // field, which every other path checks.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.media_video_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            TabPlaceholderDialog.newInstance().show(getSupportFragmentManager(), "video_settings");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The player of the activity (null once destroyed). */
    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * The FFmpeg libraries were loaded or dropped: the player is built again with the renderers
     * that are now available, at the same item and position.
     */
    public void onCodecChanged() {
        // Before the player is created there is nothing to rebuild.
        if (player == null) {
            return;
        }
        // Item, position (clamped to zero) and play state are read before release, because the
        // released player can no longer be asked.
        int index = player.getCurrentMediaItemIndex();
        long position = Math.max(0, player.getCurrentPosition());
        boolean playing = player.getPlayWhenReady();
        releasePlayer();
        createPlayer(index, position, playing);
    }

    /**
     * The custom codec preference wins; otherwise the default codec is loaded only when installed,
     * and if neither applies nothing is loaded.
     */
    private void loadCodecs() {
        if (VideoPlayerPrefs.isUseCustomCodec(this)) {
            CodecLoader.loadCustomCodec(this);
        } else if (CodecLoader.isDefaultCodecInstalled(this)) {
            CodecLoader.loadDefaultCodec(this);
        }
    }

    private void createPlayer(final int index, final long positionMs, final boolean play) {
        // With FFmpeg available its extension renderers are preferred over the platform decoders;
        // decoder fallback lets a failing decoder give way to the next one.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(FfmpegLibrary.isAvailable()
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        player = new ExoPlayer.Builder(this, renderers).build();
        player.setVideoSurfaceView(surfaceView);
        player.setRepeatMode(VideoPlayerPrefs.getRepeatMode(this));
        player.setPlaybackSpeed(VideoPlayerPrefs.getPlaybackSpeed(this));
        player.addListener(new PlayerListener());

        // The background thread works only on these copies, so later changes to the activity's
        // fields cannot reach it; target marks which player the items belong to.
        final ExoPlayer target = player;
        final List<Uri> uris = new ArrayList<>(playlist);
        final boolean subtitles = detectSubtitle;
        final Map<Uri, Uri> paired = new HashMap<>(pairedSubtitles);
        final android.content.Context context = getApplicationContext();
        // Subtitle lookup runs off the main thread because findSubtitles checks the disk and may
        // query a file session.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MediaItem> items = new ArrayList<>();
                for (Uri uri : uris) {
                    MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
                    // With detection on, subtitles are searched beside every entry and pairings
                    // are ignored; otherwise only a paired subtitle is attached, flagged as
                    // default.
                    if (subtitles) {
                        builder.setSubtitleConfigurations(findSubtitles(context, uri));
                    } else if (paired.containsKey(uri)) {
                        builder.setSubtitleConfigurations(Collections.singletonList(subtitle(paired.get(uri), true)));
                    }
                    items.add(builder.build());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the player was released or replaced meanwhile (onCodecChanged,
                        // onDestroy), these items are dropped; the newer player gets its own items
                        // from its own thread.
                        if (player != target) {
                            return;
                        }
                        // items has one entry per playlist uri, so its size is at least 1; the min
                        // clamps an index past the end, for example a saved index of 4 with three
                        // items becomes 2.
                        target.setMediaItems(items, Math.min(index, items.size() - 1), positionMs);
                        target.prepare();
                        target.setPlayWhenReady(play);
                    }
                });
            }
        }, "video-subtitles").start();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Subtitle files named like the video (a.mp4 -> a.srt, a.vtt, a.ssa, a.ass): beside a local
     * file, or beside the served file for a local HTTP server uri.
     */
    static List<MediaItem.SubtitleConfiguration> findSubtitles(android.content.Context context, Uri video) {
        // Returns an empty list when the path has no extension in its last segment: for "/a/b.c/d"
        // the last '.' (4) lies before the last '/' (6).
        List<MediaItem.SubtitleConfiguration> result = new ArrayList<>();
        String path = video.getPath();
        if (path == null || path.lastIndexOf('.') <= path.lastIndexOf('/')) {
            return result;
        }
        // For "/sd/clip.mp4" the base is "/sd/clip", to which each subtitle extension is appended.
        String base = path.substring(0, path.lastIndexOf('.'));
        // For an http uri the path is matched to a file shared by FileHttpServer; that file's
        // session and served path are used to look for neighbours.
        SharedFile shared = "http".equals(video.getScheme()) ? FileHttpServer.findShared(path) : null;
        String servedBase = null;
        FileSession session = null;
        if (shared != null) {
            session = ServiceLocator.getInstance(context).getSession(shared.getLocation(), shared.getLocationKey());
            String servedPath = shared.getPath();
            // Without a session, or when the served path has no extension, nothing can be searched
            // and the list stays empty.
            if (session == null || servedPath.lastIndexOf('.') <= servedPath.lastIndexOf('/')) {
                return result;
            }
            servedBase = servedPath.substring(0, servedPath.lastIndexOf('.'));
        }
        // Extensions are tried in the order FileTypes gives; a uri that is neither a file uri nor
        // a shared http file finds nothing.
        for (String extension : FileTypes.getSubtitleExtensions()) {
            Uri subtitle = null;
            if ("file".equals(video.getScheme())) {
                File file = new File(base + "." + extension);
                if (file.isFile()) {
                    subtitle = Uri.fromFile(file);
                }
            } else if (session != null) {
                try {
                    FileItem item = session.getItem(servedBase + "." + extension);
                    if (item != null && item.exists() && !item.isDirectory()) {
                        // The subtitle keeps the video's scheme and host and changes only the
                        // path, so the same server serves it.
                        subtitle = video.buildUpon().path(base + "." + extension).build();
                    }
                } catch (FileException e) {
                    // A failed lookup only skips this extension; the rest are still tried.
                    logger.fine("no subtitle " + extension + ": " + e.getMessage());
                }
            }
            if (subtitle != null) {
                // The first subtitle found becomes the default track; later ones are added without
                // that flag.
                result.add(subtitle(subtitle, result.isEmpty()));
            }
        }
        return result;
    }

    private static MediaItem.SubtitleConfiguration subtitle(Uri uri, boolean first) {
        // Mime type comes from the lower-cased extension and the label from the file name.
        return new MediaItem.SubtitleConfiguration.Builder(uri)
                .setMimeType(FileTypes.getSubtitleMime(PathUtils.getExtensionLower(uri.getPath())))
                .setLabel(PathUtils.getFileName(uri.getPath()))
                .setSelectionFlags(first ? C.SELECTION_FLAG_DEFAULT : 0)
                .build();
    }

    /**
     * Assigns surfaceView, videoFrame, subtitleView, seekBar, playButton and timeView, which the
     * player and listener use later; the bottom bar is half-transparent black over the video.
     */
    private View buildViews() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoFrame = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        videoFrame.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        root.addView(videoFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0x80000000);

        subtitleView = new TextView(this);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setGravity(Gravity.CENTER);
        bottom.addView(subtitleView);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(button(R.drawable.ic_media_previous, R.string.media_previous, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.seekToPrevious();
                }
            }
        }));
        // Starts with the pause icon because the first player is created with play on;
        // PlayerListener then keeps icon and description in step.
        playButton = button(R.drawable.ic_media_pause, R.string.media_pause, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    // After the last item ends, the position returns to the start before play is
                    // toggled.
                    if (player.getPlaybackState() == Player.STATE_ENDED) {
                        player.seekTo(0);
                    }
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }
        });
        controls.addView(playButton);
        controls.addView(button(R.drawable.ic_media_next, R.string.media_next, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last entry the next button does nothing unless the player reports a next
                // item.
                if (player != null && player.hasNextMediaItem()) {
                    player.seekToNextMediaItem();
                }
            }
        }));
        seekBar = new SeekBar(this);
        // Progress is in thousandths of the duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek; updateProgress sets progress with fromUser false, so its
                // updates never cause a seek. With a duration of 120000 ms, progress 250 seeks to
                // 30000 ms.
                if (fromUser && player != null && player.getDuration() > 0) {
                    player.seekTo(player.getDuration() * progress / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
            }
        });
        // Weight 1 with zero width lets the bar take all width the buttons and time leave.
        controls.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        timeView = new TextView(this);
        timeView.setTextColor(Color.WHITE);
        controls.addView(timeView);
        bottom.addView(controls);

        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private ImageButton button(int icon, int description, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(getString(description));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(listener);
        return button;
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        long position = Math.max(0, player.getCurrentPosition());
        // An unknown duration (zero or negative) leaves the bar alone and shows only the position;
        // 30000 ms of 120000 ms sets progress 250.
        if (duration > 0 && !tracking) {
            seekBar.setProgress((int) (position * 1000 / duration));
        }
        timeView.setText(formatTime(position) + (duration > 0 ? " / " + formatTime(duration) : ""));
    }

    /**
     * Truncates to whole seconds: 65000 gives "1:05" and 3725000 gives "1:02:05".
     */
    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Before the frame has been laid out, or for an empty video size, the surface keeps filling
     * the frame.
     */
    private void fitVideo(int width, int height, float pixelRatio) {
        if (width <= 0 || height <= 0 || videoFrame.getWidth() <= 0 || videoFrame.getHeight() <= 0) {
            return;
        }
        // Pixel ratio widens the aspect; a 1920x1080 video in a 1080x1920 frame has 1.78 against
        // 0.56, so the width stays 1080 and the height becomes 607, centred.
        float videoAspect = width * pixelRatio / height;
        float frameAspect = (float) videoFrame.getWidth() / videoFrame.getHeight();
        int w = videoFrame.getWidth();
        int h = videoFrame.getHeight();
        if (videoAspect > frameAspect) {
            h = (int) (w / videoAspect);
        } else {
            w = (int) (h * videoAspect);
        }
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
    }

    /**
     * The player is built on the main thread, so these callbacks arrive there and may touch views.
     */
    private class PlayerListener implements Player.Listener {
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // The icon shows the action a tap performs: pause while playing, play while paused.
            playButton.setImageResource(playWhenReady ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
            playButton.setContentDescription(getString(playWhenReady ? R.string.media_pause : R.string.media_play));
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            if (mediaItem != null && mediaItem.localConfiguration != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(mediaItem.localConfiguration.uri.getLastPathSegment());
            }
            // Text from the previous entry is cleared so it does not linger over the new one.
            subtitleView.setText(null);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            fitVideo(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            // Text cues are joined one per line and cues without text are skipped; an empty group
            // clears the line.
            StringBuilder text = new StringBuilder();
            for (Cue cue : cueGroup.cues) {
                if (cue.text != null) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(cue.text);
                }
            }
            subtitleView.setText(text);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The error is logged and shown; the player is kept.
            logger.warning("video playback error: " + error.getMessage());
            Toast.makeText(VideoPlayerESFileActivity.this, R.string.media_cannot_play, Toast.LENGTH_LONG).show();
        }
    }
}

package com.zendanex.flaform.mp3player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.zendanex.flaform.mp3player.playback.PlaybackStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The music of a folder played in the background. Two WAV files are queued the way the
 * browser queues a folder, the service prepares the first with ExoPlayer (a pause while it loads holds it), reports it playing
 * through its media session, moves on with the notification's "next" and shows the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServicePlaybackTest {

    /** A mono 16-bit PCM WAV of the given length with a sine tone. */
    private static File writeWav(File file, int millis) throws Exception {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(i * 2 * Math.PI * 440 / rate) * 8000));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void folderTracksArePreparedAndPlayed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "Music");
        dir.mkdirs();
        File first = writeWav(new File(dir, "one.wav"), 3000);
        File second = writeWav(new File(dir, "two.wav"), 2000);

        // What BrowserCallback.playMusic hands the service: the folder's (file uri, location uri)
        // pairs and the folder's location uri. (It calls playFromUri on the session; Robolectric's
        // framework MediaSession does not pass transport controls on, so the service's own start
        // intent, which takes the same way into playback, carries them here.)
        FileSession folder = FileSessionFactory.forFile(dir);
        FileItem one = folder.getItem(first.getAbsolutePath());
        FileItem two = folder.getItem(second.getAbsolutePath());
        ArrayList<Pair<Uri, String>> queue = new ArrayList<>();
        queue.add(new Pair<>(FileIntents.getFileUriOf(one), FileUtils.buildLocationUri(one.getStorageVolume(), one.getPath())));
        queue.add(new Pair<>(FileIntents.getFileUriOf(two), FileUtils.buildLocationUri(two.getStorageVolume(), two.getPath())));
        MusicService.play(context, FileIntents.getFileUriOf(one), queue,
                FileUtils.buildLocationUri(folder.getVolume(), dir.getAbsolutePath()), false, 0);
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(play);

        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, play);
        MusicService service = controller.create().startCommand(0, 1).get();
        assertTrue(MusicService.isRunning());

        MediaControllerCompat media = new MediaControllerCompat(context, service.getSessionToken());
        // a pause tapped while the track still loads holds it; the next tap plays it
        Intent toggle = new Intent(context, MusicService.class).setAction(MusicService.ACTION_TOGGLE_PAUSE);
        service.onStartCommand(toggle, 0, 2);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(PlaybackStateCompat.STATE_PAUSED, media.getPlaybackState().getState());
        service.onStartCommand(toggle, 0, 3);
        // ExoPlayer times its work by SystemClock, which Robolectric advances only when told.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            PlaybackStateCompat state = media.getPlaybackState();
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(PlaybackStateCompat.STATE_PLAYING, media.getPlaybackState().getState());
        assertEquals(PlaybackStatus.PLAYING, PlaybackStatus.getState(context, first.getAbsolutePath()));
        // Playing in the foreground with its notification.
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertNotNull(playing);

        // The folder's next track follows on the notification's "next" action.
        Intent next = null;
        for (Notification.Action action : playing.actions) {
            Intent saved = shadowOf(action.actionIntent).getSavedIntent();
            if (MusicService.ACTION_NEXT.equals(saved.getAction())) {
                next = saved;
            }
        }
        assertNotNull(next);
        service.onStartCommand(next, 0, 2);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (PlaybackStatus.getState(context, second.getAbsolutePath()) == PlaybackStatus.PLAYING) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(PlaybackStatus.PLAYING, PlaybackStatus.getState(context, second.getAbsolutePath()));
        assertEquals(PlaybackStatus.NONE, PlaybackStatus.getState(context, first.getAbsolutePath()));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(4, notification.actions.length);

        controller.destroy();
        assertTrue(!MusicService.isRunning());
    }
}

/*
 * Writes two silent 8 kHz mono 16-bit WAV files of 2 s and 1 s, builds a playlist intent through
 * IntentLauncher.createVideoPlaylistIntent that starts at the second one, and launches
 * VideoPlayerESFileActivity. Its ExoPlayer is polled until ready, then must hold two media items,
 * be on index 1 and report a duration within 50 ms of 1000. Clicking menu item 1 must then show a
 * DialogFragment tagged video_settings whose first child is a VideoPlayerSettingsFragment with a
 * use_custom_codec preference.
 */
package com.velvatra.ezfiles.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.velvatra.ezfiles.filesystem.IntentLauncher;
import com.velvatra.ezfiles.fragment.VideoPlayerSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The video player prepares its media with ExoPlayer within the playlist the list leaves
 * pending (a PCM WAV stands in for the media: no video decoder runs under Robolectric), and its
 * codec settings open from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPrepareTest {

    /**
     * Builds a 44-byte RIFF header followed by the sample bytes, which stay zero because a new
     * ByteBuffer is zero-filled. For 2000 ms: 8000 * 2000 / 1000 = 16000 samples, 32000 data
     * bytes, a RIFF size of 36 + 32000 = 32036 and a 32044-byte buffer.
     */
    private static File wav(File file, int millis) throws Exception {
        int rate = 8000, samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, the sample rate, a byte rate of
        // rate * 2 = 16000, a block of 2 bytes and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    @Test
    public void mediaIsPreparedAndCodecSettingsOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = wav(new File(context.getFilesDir(), "one.wav"), 2000);
        File second = wav(new File(context.getFilesDir(), "two.wav"), 1000);
        ArrayList<PendingUriHolder.UriPair> list = new ArrayList<>();
        list.add(new PendingUriHolder.UriPair(Uri.fromFile(first), Uri.fromFile(second)));
        list.add(new PendingUriHolder.UriPair(Uri.fromFile(second), null));
        // The playlist starts at two.wav, so the player is expected on index 1 with that file's
        // one-second duration.
        Intent intent = IntentLauncher.createVideoPlaylistIntent(context, Uri.fromFile(second), list, true);

        VideoPlayerESFileActivity activity = Robolectric.buildActivity(VideoPlayerESFileActivity.class, intent)
                .setup().get();
        ExoPlayer player = activity.getPlayer();
        // Up to 500 rounds; idleFor moves the main looper's clock on by 10 ms each round, since
        // ExoPlayer's timing follows that clock, and the sleep gives its playback thread real
        // time.
        for (int i = 0; i < 500 && player.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(2, player.getMediaItemCount());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertTrue(Math.abs(player.getDuration() - 1000) < 50);

        // The menu's settings item opens the codec settings.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        // The idle lets the dialog fragment's transaction run before the fragment is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("video_settings");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        Fragment settings = dialog.getChildFragmentManager().getFragments().get(0);
        assertTrue(settings instanceof VideoPlayerSettingsFragment);
        assertNotNull(((VideoPlayerSettingsFragment) settings).findPreference("use_custom_codec"));
    }
}

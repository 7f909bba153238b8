/*
 * Holds the last playback point as a process-wide singleton backed by the "music_playlist" shared
 * preferences: media URI, folder URI, position and save time. A local broadcast receiver is
 * registered once, when the singleton is created. It saves each reported position, or clears both
 * memory and preferences when the reported media id can't be mapped to a valid file URI. Callers
 * run restore first to reload from preferences, then use hasMedia, isExpired and getMediaItem to
 * decide whether to resume.
 */
package com.velvatra.ezfiles.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvatra.ezfiles.cache2.FileUri;
import com.zendanex.flaform.mp3player.helper.MediaIdHelper;

public class PlaybackState {

    /**
     * Created on the first getInstance call and kept for the process; the receiver is registered
     * only at that point.
     */
    private static PlaybackState instance;

    private Context context;

    /**
     * Parsed form of mediaUri, cached by getMediaItem and reset whenever mediaUri changes through
     * setMediaUri.
     */
    public FileUri mediaItem;
    public String mediaUri;
    public String folderUri;
    public int position;
    /**
     * Wall-clock milliseconds of the last save; 0 means unknown and counts as expired whenever a
     * nonzero expiration is given.
     */
    public long saveTime;
    // Saves the position reported by the player, or clears the state when the media can't be resolved.
    private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String currentFolder = intent.getStringExtra("folder_uri");
            int currentPosition = intent.getIntExtra("current_position", 0);
            String currentMedia = intent.getStringExtra("media_id");
            boolean success = false;
            // A missing media id, an id that yields no URI, or an invalid file URI all lead to
            // clear.
            if (currentMedia != null) {
                String uriString = MediaIdHelper.getUriFromMediaId(currentMedia);
                if(uriString!=null){
                    if (FileUri.isValidUri(Uri.parse(uriString))) {
                        save(currentFolder, uriString, currentPosition);
                        success = true;
                    }
                }
            }
            if (!success) {
                clear();
            }
        }
    };


    public static PlaybackState getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackState(context);
        }
        return instance;
    }

    private PlaybackState(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to the
        // caller's activity.
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter("local.intent.action.LOCAL_PLAYBACK_SAVE");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(restoreReceiver, filter);
    }

    public boolean hasMedia() {
        return mediaUri != null;
    }

    /**
     * With expirationMillis 60000 and a save 90000 ms ago, 90000 > 60000 means expired; a save
     * exactly 60000 ms ago is not. Zero means never expire, but missing media is always expired.
     */
    public boolean isExpired(long expirationMillis) {
        if (!hasMedia()) {
            return true;
        }
        if (expirationMillis == 0L) {
            return false;
        }
        long savedTime = getSaveTime();
        if (savedTime == 0L) {
            return true;
        }
        return (System.currentTimeMillis()
                - savedTime) > expirationMillis;
    }

    public void save(String folderUri, String mediaUri, int position) {
        this.setMediaUri(mediaUri);
        this.folderUri = folderUri;
        this.position = position;
        // The timestamp is taken here, so isExpired measures age from the last broadcast save.
        this.saveTime = System.currentTimeMillis();

        savePreferences();
    }

    public void restore() {
        SharedPreferences prefs = context.getSharedPreferences("music_playlist", Context.MODE_PRIVATE);
        // Missing keys give null URIs, position 0 and save time 0, which hasMedia and isExpired
        // treat as no media.
        this.setMediaUri(prefs.getString("media_location_uri", null));
        this.folderUri = prefs.getString("folder_location_uri", null);
        this.position = prefs.getInt("media_position", 0);
        this.saveTime = prefs.getLong("save_time_millis", 0);
    }

    public void clear() {
        this.setMediaUri(null);
        this.folderUri = null;
        this.position =  0;
        this.saveTime = 0;
        SharedPreferences prefs = context.getSharedPreferences("music_playlist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the music_playlist preferences, not only the four this class
        // writes.
        editor.clear();
        editor.apply();
    }

    /**
     * Every change of mediaUri goes through here, so getMediaItem never returns a FileUri parsed
     * from an older value.
     */
    private void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
        this.mediaItem = null;
    }

    public FileUri getMediaItem() {
        if (mediaItem != null) {
            return mediaItem;
        } else if (mediaUri == null) {
            return null;
        }
        // A parse failure of any kind returns null without caching, so the next call parses again.
        try {
            return mediaItem = FileUri.fromUri(Uri.parse(mediaUri));
        } catch (Exception e) {
            return null;
        }
    }

    public long getSaveTime() {
        return saveTime;
    }

    private void savePreferences() {
        SharedPreferences prefs = context.getSharedPreferences("music_playlist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("folder_location_uri", folderUri);
        editor.putString("media_location_uri", mediaUri);
        editor.putInt("media_position", position);
        editor.putLong("save_time_millis", saveTime);
        editor.apply();
    }
}

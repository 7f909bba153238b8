/*
 * Keeps a track list and a position for each path string in a shared, lazily created instance;
 * each stored state can be taken back once.
 */
package com.velvatra.ezfiles.viewer;

import com.velvatra.ezfiles.filesystem.FileItem;

import java.util.HashMap;
import java.util.List;

public class PlaybackStateCache {

    static PlaybackStateCache instance;

    static public class CachedState {
        List<FileItem> tracks;
        int position;

        CachedState(List<FileItem> tracks, int position) {
            this.tracks = tracks;
            this.position = position;
        }
    }

    HashMap<String, CachedState> entries = new HashMap<>();


    public static PlaybackStateCache getInstance() {
        if (instance == null)
            instance = new PlaybackStateCache();
        return instance;
    }

    /**
     * Removes the entry as it returns it, so a second take for the same path gives null; store
     * replaces any earlier entry for that path.
     */
    public CachedState take(String path) {
        return entries.remove(path);
    }


    public void store(String path, List<FileItem> tracks, int position) {
        entries.put(path, new CachedState(tracks, position));
    }
}

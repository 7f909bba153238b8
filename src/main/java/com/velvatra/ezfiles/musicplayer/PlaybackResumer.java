/*
 * Restores the last saved music playback, but only when the fragment's activity has no current
 * session and MusicService is not running. resume reloads the persisted PlaybackState and drops
 * media that is missing, expired or unparsable. It then prepares the file session if it is not yet
 * connected and starts ResumeTask. On a background thread, the task looks up the media item and
 * lists the saved folder, filtered and sorted with that folder's view preferences. It then hands
 * both to the activity's playMusic. The session is acquired before the background work and
 * released one second after the result is delivered.
 */
package com.velvatra.ezfiles.musicplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvatra.ezfiles.activity.BrowserCallback;
import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.ItemSource;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.StorageLocation;
import com.zendanex.flaform.mp3player.MusicService;

import java.util.List;
import java.util.logging.Logger;

public class PlaybackResumer {

    private static final Logger logger =
            Logger.getLogger("FileManager.MusicPlayerControl");

    /**
     * Returns without effect when the fragment has no main activity, so no later step runs against
     * a missing activity.
     */
    public static void resumeIfStale(final BaseFileFragment fragment,
                                     final long expirationMillis) {
        if (fragment.getMainActivity() == null) {
            return;
        }
        if (fragment.getMainActivity().getCurrentSession() == null
                && !MusicService.isRunning()) {
            resume(fragment.getMainActivity(), expirationMillis);
        }
    }

    /**
     * An expirationMills of 0 turns off the age check (see PlaybackState.isExpired); every failed
     * check returns silently without touching the stored state.
     */
    private static void resume(final BrowserCallback activity, long expirationMills) {
        final PlaybackState state = PlaybackState.getInstance(activity);
        // Reloads every field from preferences, replacing whatever the shared singleton held in
        // memory.
        state.restore();

        if (!state.hasMedia()) {
            return;
        }
        if (state.isExpired(expirationMills)) {
            return;
        }

        final FileUri mediaItem = state.getMediaItem();
        if (mediaItem == null) {
            return;
        }

        final FileSession session = FileSessionFactory.getSession(mediaItem.getLocation());
        // An unconnected session is prepared asynchronously, and the task starts only if
        // preparation reports success; archive viewer sessions are never prepared here, so their
        // resume is dropped.
        if (!session.isConnected()) {
            if (session.getLocation() == StorageLocation.ARCHIVE_VIEWER) {
                return;
            }
            session.prepare(new ItemSource.Listener() {
                @Override
                public void onComplete(boolean result, Object resultData) {
                    if (result) {
                        new ResumeTask(activity, activity, session, state, mediaItem)
                                .executeParallel();
                    }
                }

                @Override
                public void onRetain() {
                }
            });
        } else {
            new ResumeTask(activity, activity, session, state, mediaItem)
                    .executeParallel();
        }
    }

    /**
     * Runs at HIGHER priority; the result list is null when no folder was saved, the saved path is
     * not a directory, or any lookup throws.
     */
    private static class ResumeTask extends PriorityAsyncTask<Void, Integer, List<FileItem>> {

        private FileSession folder;
        private FileUri mediaItem;
        private FileItem currentInfo;
        private PlaybackState state;
        private Context context;
        private BrowserCallback activity;

        ResumeTask(Context context, BrowserCallback activity,
                   FileSession session, PlaybackState state, FileUri mediaItem) {
            super(Priority.HIGHER);
            this.folder = session;
            this.state = state;
            this.mediaItem = mediaItem;
            this.context = context;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before doInBackground; the matching release is scheduled
            // in onPostExecute, so the session stays held while the folder is read.
            folder.acquire();
        }

        @Override
        protected List<FileItem> doInBackground(Void... args) {
            List<FileItem> entries = null;
            try {
                // currentInfo is set before the folder is touched, so if only the folder part
                // fails, the media still plays with a null list.
                currentInfo = folder.getItem(mediaItem.getPath());
                if (state.folderUri != null) {
                    FileUri parentUri = FileUri.fromUri(Uri.parse(state.folderUri));
                    FileItem folderInfo = folder.getItem(parentUri.getPath());
                    if (folderInfo.isDirectory()) {
                        entries = folder.listFiles(folderInfo);
                        if (entries != null) {
                            StorageLocation location = folder.getLocation();
                            int originType = folder.getLocationKey();
                            // Hidden-file and sort settings are both keyed by location, location
                            // key and folder name.
                            boolean showHidden = ViewPrefs.isShowHidden(context, location,
                                    originType, folderInfo.getName(), false);
                            entries = FileUtils.filterEntries(
                                    entries, null, showHidden, FileUtils.isLocalFile(folderInfo));
                            String sortKey = FileListFragment.getSortRuleName(context, location,
                                    originType, folderInfo.getName(), false);
                            // Without a stored sort rule, the filtered entries keep the order
                            // listFiles returned.
                            if (sortKey != null) {
                                SortOrder sort = SortOrder.fromName(sortKey);
                                entries = FileUtils.sortEntries(entries, sort);
                            }
                        }
                    }
                }
                return entries;
            } catch (FileException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileItem> entries) {
            // Nothing plays when the media item lookup threw, because currentInfo then stays null.
            if (currentInfo != null) {
                logger.fine("media file info : " + currentInfo.getName() + ","
                        + "size=" + (entries != null ? "" + entries.size() : "0") +
                        ",position:" + state.position);
                activity.playMusic(currentInfo, state.folderUri, entries, true, state.position);
            }
            // The release runs one second later on the main thread, whether or not media was
            // opened.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    folder.release();
                }
            }, 1000);
        }

    }

}

package com.velvatra.ezfiles.activity;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.PickerState;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkManager2;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.widget.DualToolbar;
import com.velvatra.ezfiles.widget.SelectionBottomBar;
import com.zendanex.flaform.mp3player.media.PendingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The host of the location screens. Each location (a StorageLocation with its volume key) is
 * shown by one fragment, made from StorageLocation's viewer class; the fragments form a stack in
 * the content frame, the top one is shown and the others are hidden. The host also owns the
 * toolbar (dark and light), the shared bottom bar (cancel / paste / save / select), the picker
 * state of a pick request and the connection to the music service.
 */
public abstract class BrowserCallback extends AppCompatActivity {

    protected static final Logger logger = Logger.getLogger("FileManager.Browser");

    static final String STATE_STACK = "fragment_stack";
    static final String MUSIC_SERVICE = "com.zendanex.flaform.mp3player.MusicService";

    protected DualToolbar toolbar;
    protected SelectionBottomBar bottomBar;
    protected final PickerState pickerState = new PickerState();
    private DualToolbar.ToolbarStyle requestedStyle = DualToolbar.DEFAULT_STYLE;
    private int containerId;
    /** Tags of the location fragments, bottom first; the last one is shown. */
    protected final ArrayList<String> fragmentStack = new ArrayList<>();

    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private Runnable pendingPlayback;

    /**
     * Sets up the toolbar in toolbarContainer, the bottom bar over bottomBarRoot (which holds
     * bottom_menu_container) and the frame the location fragments go into.
     */
    protected void setupBrowser(ViewGroup toolbarContainer, View bottomBarRoot, int containerId, Bundle savedInstanceState) {
        this.containerId = containerId;
        toolbar = new DualToolbar(this, toolbarContainer);
        bottomBar = new SelectionBottomBar(this, bottomBarRoot);
        bottomBar.setVisibility(View.GONE);
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(STATE_STACK);
            if (saved != null) {
                fragmentStack.addAll(saved);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_STACK, new ArrayList<>(fragmentStack));
    }

    // ---------------------------------------------------------------- location fragments

    static String tagOf(StorageLocation location, int key) {
        return location.getCode() + "#" + key;
    }

    /**
     * Makes the fragment of a location from StorageLocation's viewer class, with the arguments the
     * fragments read: location, location_key and parent_location (null when opened directly).
     */
    protected BaseFileFragment createFragment(StorageLocation location, int key, StorageLocation parentLocation, Bundle extras) {
        Class<? extends BaseFileFragment> viewerClass = location.getViewerClass();
        if (viewerClass == null) {
            return null;
        }
        BaseFileFragment fragment;
        try {
            fragment = viewerClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create the fragment of " + location, e);
        }
        Bundle args = new Bundle();
        if (extras != null) {
            args.putAll(extras);
        }
        args.putSerializable("location", location);
        args.putInt("location_key", key);
        if (parentLocation != null) {
            args.putSerializable("parent_location", parentLocation);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The stack tag of the fragment showing the location: its own tag, or else the fragment that
     * reports this location and key.
     */
    String findStackTag(StorageLocation location, int key) {
        String tag = tagOf(location, key);
        if (fragmentStack.contains(tag)) {
            return tag;
        }
        FragmentManager manager = getSupportFragmentManager();
        for (String candidate : fragmentStack) {
            Fragment fragment = manager.findFragmentByTag(candidate);
            if (fragment instanceof BaseFileFragment
                    && ((BaseFileFragment) fragment).getFileLocation() == location
                    && ((BaseFileFragment) fragment).getLocationType() == key) {
                return candidate;
            }
        }
        return null;
    }

    public BaseFileFragment findLocationFragment(StorageLocation location, int key) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagOf(location, key));
        return fragment instanceof BaseFileFragment ? (BaseFileFragment) fragment : null;
    }

    /**
     * Shows the location on top of the stack: the fragment that already shows it is moved up,
     * else a new one is made. A path given is then opened in it (a folder, or a file to open).
     */
    protected BaseFileFragment showLocation(StorageLocation location, int key, StorageLocation parentLocation,
                                            Bundle extras, String path, boolean recreate) {
        FragmentManager manager = getSupportFragmentManager();
        String tag = tagOf(location, key);
        BaseFileFragment fragment = findLocationFragment(location, key);
        BaseFileFragment current = getCurrentFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment != null && recreate) {
            transaction.remove(fragment);
            fragmentStack.remove(tag);
            if (fragment == current) {
                current = null;
            }
            fragment = null;
        }
        boolean created = false;
        if (fragment == null) {
            fragment = createFragment(location, key, parentLocation, extras);
            if (fragment == null) {
                logger.warning("no screen for " + location);
                transaction.commitNowAllowingStateLoss();
                return current;
            }
            created = true;
        }
        if (current != null && current != fragment) {
            current.finishActionMode();
            transaction.hide(current);
        }
        if (created) {
            transaction.add(containerId, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        fragmentStack.remove(tag);
        fragmentStack.add(tag);
        showTitleOf(location, key);
        transaction.commitNowAllowingStateLoss();
        if (created) {
            // opened here, not restored by the system: the screen may speak up (the empty bin's toast)
            fragment.markInitialized();
        }
        // a new screen is always told where to start (card screens start their analysis there)
        if (path != null || created) {
            fragment.setSearchQuery(path);
        }
        onCurrentFragmentChanged(fragment);
        return fragment;
    }

    /**
     * Removes the location's fragment; the one below it is shown again. The last fragment is not
     * removed: finishing it ends the screen.
     */
    public void finishFragment(StorageLocation location, int key, String via) {
        String tag = findStackTag(location, key);
        if (tag == null) {
            return;
        }
        if (fragmentStack.size() <= 1) {
            finish();
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        boolean wasCurrent = tag.equals(fragmentStack.get(fragmentStack.size() - 1));
        fragmentStack.remove(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment != null) {
            transaction.remove(fragment);
        }
        BaseFileFragment next = null;
        if (wasCurrent) {
            next = getCurrentFragment();
            if (next != null) {
                showTitleOf(next.getFileLocation(), next.getLocationType());
                transaction.show(next);
            }
        }
        // a hidden screen may finish itself while the manager is still showing the next one
        if (wasCurrent) transaction.commitNowAllowingStateLoss(); else transaction.commitAllowingStateLoss();
        if (next != null) {
            onCurrentFragmentChanged(next);
        }
    }

    /**
     * The location went away (storage removed): its screen is left.
     */
    public void closeLocation(StorageLocation location, int key, String via) {
        finishFragment(location, key, via);
    }

    /**
     * Opens the location again with a fresh fragment.
     */
    public void openLocation(StorageLocation location, int key, String via) {
        showLocation(location, key, null, null, null, true);
    }

    /**
     * The location's storage cannot be reached: it is left, with a message.
     */
    public void onLocationUnavailable(StorageLocation location, int key, String via) {
        Toast.makeText(this, R.string.gv, Toast.LENGTH_SHORT).show();
        finishFragment(location, key, via);
    }

    /**
     * The toolbar names the location shown; a screen with its own title sets it when shown.
     */
    protected void showTitleOf(StorageLocation location, int key) {
        setToolbarTitle(StorageVolume2.getOrCreate(location, key).getDisplayName(this));
    }

    public BaseFileFragment getCurrentFragment() {
        if (fragmentStack.isEmpty()) {
            return null;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentStack.get(fragmentStack.size() - 1));
        return fragment instanceof BaseFileFragment ? (BaseFileFragment) fragment : null;
    }

    /**
     * The new top fragment takes over the shared bars.
     */
    protected void onCurrentFragmentChanged(BaseFileFragment fragment) {
        fragment.bindBottomMenuListeners();
        fragment.refreshBottomBar(true);
        supportInvalidateOptionsMenu();
    }

    /**
     * Access to a volume through the document tree (error cause, volume, open the picker at once,
     * whether the guide can be cancelled).
     */
    public abstract void openLocation(int errorCause, StorageVolume2 location, boolean direct, boolean showCancel);

    // ---------------------------------------------------------------- bars

    public SelectionBottomBar getBottomMenu() {
        return bottomBar;
    }

    public SelectionBottomBar getBottomBar() {
        return bottomBar;
    }

    public PickerState getPickerState() {
        return pickerState;
    }

    public void applyDarkToolbar() {
        if (toolbar != null && toolbar.getStyle() != DualToolbar.ToolbarStyle.DARK) {
            toolbar.setStyle(DualToolbar.ToolbarStyle.DARK);
        }
    }

    public void resetToolbar() {
        if (toolbar != null && toolbar.getStyle() != requestedStyle) {
            toolbar.setStyle(requestedStyle);
        }
    }

    public void setToolbarStyle(DualToolbar.ToolbarStyle style) {
        requestedStyle = style;
        if (toolbar != null && toolbar.getStyle() != style) {
            toolbar.setStyle(style);
        }
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitleText(title);
            toolbar.setSubtitle(null);
        }
    }

    public void showProgress(boolean visible) {
        if (toolbar != null) {
            toolbar.setProgressVisible(visible);
        }
    }

    // ---------------------------------------------------------------- history

    public abstract BookmarkManager2 getBookmarkManager();

    /**
     * A file was opened: it goes to the recent list.
     */
    public void addRecent(Bookmark bookmark) {
        getBookmarkManager().addToHistory(bookmark);
    }

    /**
     * A bookmark the user added: it stays pinned among the visited bookmarks the side menu lists.
     */
    public void pinBookmark(Bookmark bookmark) {
        bookmark.setTimestamp(-5L);
        getBookmarkManager().addVisitedBookmark(bookmark);
    }

    /**
     * The folder shown (or the file opened) changed: the folder is remembered as last visited of
     * its location, and the toolbar names the location.
     */
    public void onPathChanged(StorageLocation location, int key, String path, boolean isDirectory) {
        StorageVolume2 volume = StorageVolume2.getOrCreate(location, key);
        BaseFileFragment current = getCurrentFragment();
        if (current != null && current.getFileLocation() == location && current.getLocationType() == key) {
            setToolbarTitle(volume.getDisplayName(this));
        }
        if (isDirectory && path != null && StorageLocation.isBrowsable(location)) {
            getBookmarkManager().addVisitedBookmark(Bookmark.createVisited(volume, path));
        }
    }

    // ---------------------------------------------------------------- music

    /**
     * The controller of the music service while connected, else null.
     */
    public MediaControllerCompat getCurrentSession() {
        return mediaController;
    }

    /**
     * Hands the folder's list to the music service and plays file, or, with restore, only
     * prepares it at position (milliseconds) as a paused resume. Returns false when the file has
     * no uri the player can read.
     */
    public boolean playMusic(FileItem file, String folderUri, List<FileItem> files, boolean restore, int position) {
        final Uri uri = FileIntents.getFileUriOf(file);
        if (uri == null) {
            return false;
        }
        ArrayList<Pair<Uri, String>> queue = new ArrayList<>();
        if (files != null) {
            for (FileItem item : files) {
                if (item.isDirectory()) {
                    continue;
                }
                Uri itemUri = FileIntents.getFileUriOf(item);
                if (itemUri != null) {
                    queue.add(new Pair<>(itemUri, mediaIdOf(item)));
                }
            }
        }
        if (queue.isEmpty()) {
            queue.add(new Pair<>(uri, mediaIdOf(file)));
        }
        PendingQueue.getInstance().setPending(queue);
        final Bundle extras = new Bundle();
        extras.putString("PLAY_FOLDER_URI", folderUri);
        extras.putBoolean("PLAY_LOCAL_HTTP", "http".equals(uri.getScheme()));
        extras.putInt("PLAY_POSITION", position);
        final boolean prepareOnly = restore;
        pendingPlayback = new Runnable() {
            @Override
            public void run() {
                if (prepareOnly) {
                    mediaController.getTransportControls().prepareFromUri(uri, extras);
                } else {
                    mediaController.getTransportControls().playFromUri(uri, extras);
                }
            }
        };
        if (mediaController != null) {
            runPendingPlayback();
        } else {
            connectMusicService();
        }
        return true;
    }

    /**
     * The music service names a track by its location uri, which the player's saved state turns
     * back into the file.
     */
    static String mediaIdOf(FileItem item) {
        return FileUtils.buildLocationUri(item.getStorageVolume(), item.getPath());
    }

    private void runPendingPlayback() {
        Runnable playback = pendingPlayback;
        pendingPlayback = null;
        if (playback != null && mediaController != null) {
            playback.run();
        }
    }

    private void connectMusicService() {
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            return;
        }
        if (mediaBrowser != null) {
            // a pending or suspended connection is dropped before connecting again
            mediaBrowser.disconnect();
        }
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MUSIC_SERVICE),
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            try {
                                mediaController = new MediaControllerCompat(BrowserCallback.this, mediaBrowser.getSessionToken());
                                MediaControllerCompat.setMediaController(BrowserCallback.this, mediaController);
                                runPendingPlayback();
                            } catch (RuntimeException e) {
                                logger.warning("music session: " + e);
                            }
                        }

                        @Override
                        public void onConnectionSuspended() {
                            mediaController = null;
                        }

                        @Override
                        public void onConnectionFailed() {
                            mediaController = null;
                            pendingPlayback = null;
                            Toast.makeText(BrowserCallback.this, R.string.hp, Toast.LENGTH_SHORT).show();
                        }
                    }, null);
        }
        mediaBrowser.connect();
    }

    @Override
    protected void onDestroy() {
        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
            mediaBrowser = null;
        }
        mediaController = null;
        super.onDestroy();
    }

    protected static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}

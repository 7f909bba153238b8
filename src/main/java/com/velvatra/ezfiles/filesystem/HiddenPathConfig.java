package com.velvatra.ezfiles.filesystem;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Scans main storage and the SD card once for the library locations (image, video, audio,
 * document, archive). Each library root list (the folders holding files of that kind) and the
 * new-files list are stored in FileListCache, and the per-library figures are handed to the
 * callback. A finished scan is reused until invalidate, so the library views and the desktop
 * share one walk of the storage.
 */
public class HiddenPathConfig extends PriorityAsyncTask<Void, Void, HashMap<StorageLocation, HiddenPathConfig.Entry>> {
    /**
     * Lists and figures are dropped from FileListCache after 30 minutes, so a scan is not reused
     * after that long.
     */
    private static final long MAX_AGE = 30 * 60 * 1000;

    private static final StorageLocation[] LIBRARY_TYPES = new StorageLocation[]{
            StorageLocation.IMAGE, StorageLocation.VIDEO, StorageLocation.AUDIO,
            StorageLocation.DOCUMENT, StorageLocation.ARCHIVE
    };

    /**
     * Relative paths below /Android/data that are shown like any other folder. Everything else
     * under /Android/data counts as hidden (HiddenAwareFile).
     */
    private static final Set<String> visibleDataPaths = new HashSet<String>();

    /**
     * The last scan started; reused while it runs and, once finished, until it is invalidated or
     * too old.
     */
    private static HiddenPathConfig lastScan;
    private static boolean lastScanValid;

    public interface Callback {
        /**
         * Runs on the main thread. map is null when the scan failed or was cancelled.
         */
        void onLoaded(HashMap<StorageLocation, Entry> map);
    }

    /**
     * Figures of one library location. libraryTotal is the size on main storage and libraryUsed
     * the size on the SD card; recentCount and recentSize cover the files of the new-files window.
     */
    public static class Entry {
        public int count;
        public long size;
        public int recentCount;
        public long recentSize;
        public long libraryTotal;
        public long libraryUsed;
    }

    /**
     * Per-folder totals of one library kind.
     */
    private static class FolderStat {
        final File dir;
        final StorageVolume2 volume;
        int count;
        long size;
        File newest;

        FolderStat(File dir, StorageVolume2 volume) {
            this.dir = dir;
            this.volume = volume;
        }
    }

    private final Context context;
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private long startTime;
    private boolean delivered;

    private HiddenPathConfig(Context context) {
        super(Priority.FILE_SCAN);
        this.context = context.getApplicationContext();
    }

    public static Set<String> getVisibleDataPaths() {
        return visibleDataPaths;
    }

    /**
     * Starts a scan, or joins the one that is running or still valid. The callback runs when that
     * scan has finished.
     */
    public static HiddenPathConfig load(Context context, Callback callback) {
        return startScan(context, callback);
    }

    public static synchronized HiddenPathConfig startScan(Context context, Callback callback) {
        HiddenPathConfig scan = lastScan;
        boolean reusable = scan != null && !scan.isCancelled() && lastScanValid
                && System.currentTimeMillis() - scan.startTime < MAX_AGE;
        if (reusable) {
            if (callback != null) {
                scan.addCallback(callback);
            }
            return scan;
        }
        scan = new HiddenPathConfig(context);
        if (callback != null) {
            scan.callbacks.add(callback);
        }
        scan.startTime = System.currentTimeMillis();
        lastScan = scan;
        lastScanValid = true;
        scan.executeParallel();
        return scan;
    }

    /**
     * The next load or startScan walks the storage again.
     */
    public static synchronized void invalidate(Context context) {
        lastScanValid = false;
    }

    /**
     * A finished scan answers a late callback at once (on the main thread, through the same
     * handler as onPostExecute); a running one adds it to the list.
     */
    private void addCallback(final Callback callback) {
        synchronized (callbacks) {
            if (!delivered) {
                callbacks.add(callback);
                return;
            }
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HashMap<StorageLocation, Entry> result = null;
                try {
                    result = getResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onLoaded(result);
            }
        });
    }

    private void deliver(HashMap<StorageLocation, Entry> result) {
        List<Callback> list;
        synchronized (callbacks) {
            list = new ArrayList<Callback>(callbacks);
            callbacks.clear();
            delivered = true;
        }
        for (Callback callback : list) {
            callback.onLoaded(result);
        }
    }

    @Override
    protected void onPostExecute(HashMap<StorageLocation, Entry> result) {
        deliver(result);
    }

    @Override
    protected void onCancelled(HashMap<StorageLocation, Entry> result) {
        super.onCancelled(result);
        deliver(null);
    }

    /**
     * Local midnight ten days back, the same window as NewFilesLocation.
     */
    private static long recentCutoff() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -10);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static List<StorageVolume2> getScanVolumes() {
        List<StorageVolume2> volumes = new ArrayList<StorageVolume2>();
        HashSet<String> paths = new HashSet<String>();
        for (StorageVolume2 volume : new StorageVolume2[]{StorageVolume2.mainStorage, StorageVolume2.sdCard}) {
            String path = volume.getPath();
            if (path != null && new File(path).isDirectory() && paths.add(path)) {
                volumes.add(volume);
            }
        }
        return volumes;
    }

    @Override
    protected HashMap<StorageLocation, Entry> doInBackground(Void... params) {
        long cutoff = recentCutoff();
        HashMap<StorageLocation, Entry> result = new HashMap<StorageLocation, Entry>();
        HashMap<StorageLocation, HashMap<String, FolderStat>> folders = new HashMap<StorageLocation, HashMap<String, FolderStat>>();
        for (StorageLocation type : LIBRARY_TYPES) {
            result.put(type, new Entry());
            folders.put(type, new HashMap<String, FolderStat>());
        }
        HashMap<String, FileEntry.Visibility> visibilityMap = new HashMap<String, FileEntry.Visibility>();

        for (StorageVolume2 volume : getScanVolumes()) {
            boolean onMain = volume.getType() == StorageLocation.MAINSTORAGE;
            Stack<File> pending = new Stack<File>();
            pending.push(new File(volume.getPath()));
            while (!pending.isEmpty()) {
                if (isCancelled()) {
                    return null;
                }
                File dir = pending.pop();
                File[] children;
                try {
                    children = dir.listFiles();
                } catch (OutOfMemoryError e) {
                    children = null;
                }
                if (children == null) {
                    continue;
                }
                boolean visible = HiddenAwareFile.getHiddenState(volume, dir, visibilityMap) == FileEntry.Visibility.VISIBLE;
                for (File child : children) {
                    if (child.isDirectory()) {
                        if (!PathUtils.isDotOrDotDot(child.getName())) {
                            pending.push(child);
                        }
                        continue;
                    }
                    StorageLocation type = FileTypes.getGroup(FileTypes.getCategory(PathUtils.getExtensionLower(child.getName())));
                    HashMap<String, FolderStat> typeFolders = type != null ? folders.get(type) : null;
                    if (typeFolders == null) {
                        continue;
                    }
                    String key = dir.getAbsolutePath();
                    FolderStat stat = typeFolders.get(key);
                    if (stat == null) {
                        stat = new FolderStat(dir, volume);
                        typeFolders.put(key, stat);
                    }
                    long length = child.length();
                    long modified = child.lastModified();
                    stat.count++;
                    stat.size += length;
                    if (stat.newest == null || modified > stat.newest.lastModified()) {
                        stat.newest = child;
                    }
                    // Hidden folders are listed (the views filter them) but not counted.
                    if (visible) {
                        Entry entry = result.get(type);
                        entry.count++;
                        entry.size += length;
                        if (onMain) {
                            entry.libraryTotal += length;
                        } else {
                            entry.libraryUsed += length;
                        }
                        if (modified >= cutoff) {
                            entry.recentCount++;
                            entry.recentSize += length;
                        }
                    }
                }
            }
        }

        HashMap<String, HiddenAwareFile> allFolders = new HashMap<String, HiddenAwareFile>();
        for (StorageLocation type : LIBRARY_TYPES) {
            LibraryStorage storage = getLibrary(type);
            if (storage == null) {
                continue;
            }
            List<FileItem> rootList = new ArrayList<FileItem>();
            for (FolderStat stat : folders.get(type).values()) {
                HiddenAwareFile folder = (HiddenAwareFile) storage.createFileInfo(stat.dir, stat.volume);
                folder.setVisibility(HiddenAwareFile.getHiddenState(stat.volume, stat.dir, visibilityMap));
                folder.setSize(stat.size);
                folder.setItemCount(stat.count);
                if (stat.newest != null) {
                    folder.setLabel(stat.newest.getName());
                }
                rootList.add(folder);
                allFolders.put(stat.dir.getAbsolutePath(), folder);
            }
            FileListCache.getInstance().putCachedList(storage.getFileInfo(storage.getRootDirectory()), rootList);
        }

        LibraryStorage newFiles = getLibrary(StorageLocation.NEW_FILES);
        if (newFiles instanceof NewFilesLocation) {
            ((NewFilesLocation) newFiles).scanRecentFiles(context, allFolders);
        }
        return result;
    }

    private static LibraryStorage getLibrary(StorageLocation type) {
        FileSession session = FileSessionFactory.getSession(StorageVolume2.getOrCreate(type, 0));
        if (session == null || !(session.getFileSystem() instanceof LibraryStorage)) {
            return null;
        }
        return (LibraryStorage) session.getFileSystem();
    }
}

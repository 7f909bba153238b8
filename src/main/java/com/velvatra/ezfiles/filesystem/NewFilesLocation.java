/*
 * Gathers recently modified media and document files into a cached list that serves as the root
 * listing of this library storage. scanRecentFiles walks each non-hidden folder in the map, keeps
 * files modified since midnight ten days ago, and stores the result in FileListCache under the
 * root item. listFiles waits for the scan task from HiddenPathConfig and then returns what that
 * cache holds. moveFile and deleteFile call the base operation first, then remove the item from
 * the cached list.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;

import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NewFilesLocation extends LibraryStorage {

    private static boolean isModifiedSince(File file, long timestamp) {
        // Inclusive: a file modified exactly at the cutoff still counts as new.
        return file.lastModified() >= timestamp;
    }

    /**
     * A directory is entered only if its own timestamp passes, and only its direct non-directory
     * children are visited. Files in subfolders are therefore never reached, and a recent file
     * inside an older folder is skipped. A file is added only if its name passes
     * FileTypes.isMediaOrDocumentMime.
     */
    private void collectNewFiles(File file, List<FileItem> newFilesLocationChildList, long timestamp, StorageVolume2 location) {
        if (isModifiedSince(file, timestamp)) {
            if (file.isDirectory()) {
                if (PathUtils.isDotOrDotDot(file.getName())) {
                    return;
                }
                try {
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (!child.isDirectory()) {
                                collectNewFiles(child, newFilesLocationChildList, timestamp, location);
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    ReportBuilder rb = Reporter.create();
                    rb.error("searchNewFile : OutOfMemory");
                    rb.send();
                }
            } else {
                if (FileTypes.isMediaOrDocumentMime(file.getName())) {
                    newFilesLocationChildList.add(new LocalFileEntry2(this, file, location));
                }
            }

        }
    }

    public void scanRecentFiles(Context context, HashMap<String, HiddenAwareFile> map) {
        // The cutoff is midnight ten days back. For example, a call at 15:30 on the 20th yields
        // 00:00:00.000 on the 10th, and Calendar.add carries correctly across month boundaries.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -10);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        long timestamp = c.getTimeInMillis();

        List<FileItem> newFilesLocationChildList = new ArrayList<FileItem>();
        for (HiddenAwareFile hsf : map.values()) {
            if (!hsf.isHidden()) {
                collectNewFiles(hsf.getFile(), newFilesLocationChildList, timestamp, hsf.getBaseLocation());
            }
        }
        // The whole list replaces any earlier cache entry. The key is the root item from
        // getFileInfo, which removeFromNewFiles rebuilds the same way.
        FileItem location = getFileInfo(getRootPath());
        FileListCache.getInstance().putCachedList(location, newFilesLocationChildList);
    }

    /**
     * Edits a copy of the cached list and writes it back only when an equal item was actually
     * removed. With no cached list, nothing happens.
     */
    void removeFromNewFiles(FileItem newf) {
        FileItem newes = getFileInfo(getRootPath());
        List<FileItem> list = FileListCache.getInstance().getCachedList(newes);
        if (list != null) {
            List<FileItem> newList = new ArrayList<FileItem>(list);
            if (newList.remove(newf)) {
                FileListCache.getInstance().putCachedList(newes, newList);
            }
        }
    }

    @Override
    public void moveFile(FileItem src, FileItem dst, Cancellable cancellable, ProgressCallback progressReporter)
            throws FileException, BareException {
        super.moveFile(src, dst, cancellable, progressReporter);
        // A move to the same path keeps the entry; only a real relocation drops it.
        if (!src.getPath().equals(dst.getPath())) {
            removeFromNewFiles(src);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem location) throws FileException {
        // Only the root can be listed, and the call blocks on the scan task's result. A null task,
        // an interruption or a failed scan is reported and surfaces as FileException.
        if (PathUtils.isRoot(location)) {
            try {
                PriorityAsyncTask scanTask = HiddenPathConfig.startScan(getContext(), null);
                if (scanTask == null) {
                    throw new FileException("New files exception : scanTask");
                }
                scanTask.getResult();
                return FileListCache.getInstance().getCachedList(location);
            } catch (InterruptedException e) {
                e.printStackTrace();
                ReportBuilder rb = Reporter.create();
                rb.error("NF1L");
                rb.setThrowable(e);
                rb.send();
                throw new FileException("New files exception 1");
            } catch (ExecutionException e) {
                e.printStackTrace();
                ReportBuilder rb = Reporter.create();
                rb.error("NF2L");
                rb.setThrowable(e);
                rb.send();
                throw new FileException("New files exception 2");
            }
        } else {
            ReportBuilder rb = Reporter.create();
            rb.error("NF3L:");
            rb.setData(location.getPath());
            rb.send();
            throw new FileException("New files not reachable");
        }

    }

    @Override
    public String getThumbnailPath(FileItem fileEntry) {
        if (fileEntry == null) return null;
        return FileUtils.buildLocalUri(fileEntry);
    }

    @Override
    public FileItem getFileInfo(String path) {
        File file = new File(path);
        // Entries built here have a null base location, unlike scanned entries, which carry their
        // watched folder's location.
        return new LocalFileEntry2(this, file, null);
    }

    @Override
    public void deleteFile(FileItem f) throws FileException {
        // If the base delete throws, the cached list is left unchanged.
        super.deleteFile(f);
        removeFromNewFiles(f);
    }
}

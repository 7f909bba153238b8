package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Counts the files and bytes a delete (or a properties view) covers before it runs. Folders are
 * walked depth-first; each top-level item gets an ItemResult with its own file count and size,
 * keyed by its key, so the delete can reuse the sizes without walking again. With skipRecycled the
 * hidden recycle-bin entries inside folders are left out, as the delete leaves them too.
 * Callbacks arrive on the main thread; nothing arrives after cancel().
 */
public class BatchDeleter extends PriorityAsyncTask<Void, Long, Map<String, BatchDeleter.ItemResult>> {

    /** Files and bytes counted under one item. */
    public static class ItemResult {
        public int count;
        public long size;
    }

    public interface BatchProgressCallback {
        /** done of total items (files and folders) counted so far, with the bytes of the files. */
        void onProgress(int done, int total, long size);

        /** itemCount items counted, fileCount of them files, size bytes; results by item key. */
        void onFinished(int itemCount, int fileCount, long size, Map<String, ItemResult> results);
    }

    private final FileSession session;
    private final List<FileItem> items;
    private final boolean skipRecycled;
    private final BatchProgressCallback callback;

    private int done;
    private int total;
    private int fileCount;
    private long size;
    private long lastUpdate;

    public BatchDeleter(FileSession session, List<FileItem> items, boolean skipRecycled,
                        BatchProgressCallback callback) {
        super(Priority.HIGH);
        this.session = session;
        this.items = items;
        this.skipRecycled = skipRecycled;
        this.callback = callback;
    }

    @Override
    protected Map<String, ItemResult> doInBackground(Void... params) {
        Map<String, ItemResult> results = new HashMap<String, ItemResult>();
        if (items == null) {
            return results;
        }
        total = items.size();
        for (FileItem item : items) {
            if (isCancelled()) {
                break;
            }
            ItemResult result = new ItemResult();
            Stack<FileItem> stack = new Stack<FileItem>();
            stack.push(item);
            while (!stack.isEmpty() && !isCancelled()) {
                FileItem current = stack.pop();
                done++;
                if (current.isDirectory()) {
                    try {
                        List<FileItem> children = session.listFiles(current);
                        if (children != null) {
                            for (FileItem child : children) {
                                if (skipRecycled && RecycleBinProvider.isRecycleBinEntry(child)) {
                                    continue;
                                }
                                stack.push(child);
                                total++;
                            }
                        }
                    } catch (FileException e) {
                        // An unreadable folder counts with what could be listed.
                        e.printStackTrace();
                    }
                } else {
                    long length = current.getSize();
                    result.count++;
                    result.size += length;
                    fileCount++;
                    size += length;
                }
                long now = System.currentTimeMillis();
                if (now - lastUpdate >= 100) {
                    lastUpdate = now;
                    publishProgress((long) done, (long) total, size);
                }
            }
            results.put(item.getKey(), result);
        }
        return results;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        callback.onProgress(values[0].intValue(), values[1].intValue(), values[2]);
    }

    @Override
    protected void onPostExecute(Map<String, ItemResult> results) {
        callback.onProgress(done, total, size);
        callback.onFinished(done, fileCount, size, results);
    }
}

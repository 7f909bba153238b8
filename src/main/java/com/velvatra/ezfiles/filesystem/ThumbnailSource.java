/*
 * Base for item sources that produce thumbnail streams. Images are copied whole into a local cache
 * file and opened from there. Videos are decoded through a media data source into an in-memory
 * PNG. Three synchronized path sets coordinate the work: removing a path from loadingPaths stops
 * its transfer, cancelledPaths marks that stop, and failedPaths keeps openThumbnail from retrying
 * empty results until clearFailures runs. init must run before any root accessor, because root and
 * context start as null. It also supplies a stack-based tree search for subclasses.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.search.SearchCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Item source that serves thumbnail streams for images and videos. Paths that produced no
 * thumbnail, other than by a cancel, are remembered and skipped. Paths currently loading double
 * as cancel flags.
 */
public abstract class ThumbnailSource implements ItemSource {
    private Set<String> failedPaths = Collections.synchronizedSet(new HashSet<String>());
    private Set<String> loadingPaths = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Paths whose running load cancelLoading stopped. Such a load did not fail, so openThumbnail
     * does not record it in failedPaths.
     */
    private Set<String> cancelledPaths = Collections.synchronizedSet(new HashSet<String>());

    private StorageVolume2 root;
    private Context appContext;

    protected ThumbnailSource() {
    }

    /**
     * Reuses the cache file when FileUtils reports it valid, and touches it. Otherwise it copies
     * the whole item into the file. The path is in loadingPaths only during the copy, and the
     * Cancellable treats its removal as a cancel. Any exception gives null.
     */
    private InputStream loadImage(final String path) {
        try {
            FileItem item = getFileInfo(path);
            File targetFile = item.toFile();

            if (FileUtils.isCacheValid(targetFile, item)) {
                FileUtils.touchIfOld(targetFile);
            } else {
                loadingPaths.add(path);
                try {
                    InputStream inStream = openInputStreamAt(item, 0);
                    StreamUtils.copyToFile(inStream, targetFile, item.getSize(), new Cancellable() {
                        @Override
                        public boolean isCancelled() {
                            return !loadingPaths.contains(path);
                        }
                    });
                } finally {
                    // Removing the path in finally means a failed copy cannot leave it marked as
                    // loading.
                    loadingPaths.remove(path);
                }
            }

            return new FileInputStream(targetFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Builds the thumbnail by reading the item through RemoteMediaDataSource. The path is marked
     * as loading while bitmapToStream decodes, so cancelLoading can stop the read partway. Only
     * FileException is caught here.
     */
    private InputStream loadVideo(final String path) {
        try {
            FileItem item = getFileInfo(path);
            loadingPaths.add(path);
            InputStream pipeIn = bitmapToStream(new RemoteMediaDataSource(this, item, new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return !loadingPaths.contains(path);
                }
            }));
            return pipeIn;
        } catch (FileException e) {
            e.printStackTrace();
        } finally {
            loadingPaths.remove(path);
        }
        return null;
    }

    public String getRootPath() {
        return root.getPath();
    }

    public StreamSource createItemStream(FileItem item) {
        return new ItemStream(item);
    }

    public int getRootIndex() {
        return root.getIndex();
    }

    public StorageLocation getRootType() {
        return root.getType();
    }

    public StorageVolume2 getRoot() {
        return root;
    }

    /**
     * Returns null when the source is disabled or the path failed before. The category comes from
     * the lowercased extension: images go to loadImage, videos go to loadVideo when the SDK check
     * passes, and anything else reaches an unreachable assertion.
     */
    protected InputStream openThumbnail(String absolutePath, String path) {
        if (!isEnabled()) {
            return null;
        }

        if (failedPaths.contains(path)) {
            return null;
        }

        InputStream result = null;
        final String ext = PathUtils.getExtensionLower(path);
        FileCategory2 type = FileTypes.getCategory(ext);

        if (type == FileCategory2.IMAGE) {
            result = loadImage(path);
        } else if (type == FileCategory2.VIDEO ) {
            if (SdkVersions.isSdkAtLeast23()) {
                result = loadVideo(path);
            } else {
                AssertUtils.reportUnreachable("not reachable");
            }
        } else {
            AssertUtils.failUnreachable();
        }

        // cancelledPaths.remove runs first and consumes the cancel mark, so a cancelled load
        // returns null without being recorded. A null result with no cancel is added and skipped
        // on later calls.
        if (!cancelledPaths.remove(path) && result == null) {
            failedPaths.add(path);
        }

        return result;
    }

    public String getRootDirectory() {
        return root.getPath();
    }

    /**
     * Opens the item at any offset through openInputStreamAt, which is why it reports itself as
     * seekable.
     */
    protected class ItemStream extends StreamSource {
        FileItem item;

        ItemStream(FileItem item) {
            super();
            this.item = item;
        }

        @Override
        public InputStream open(long offset) throws FileException {
            return openInputStreamAt(item, offset);
        }

        public StorageVolume2 getStorage() {
            return getRoot();
        }

        @Override
        public boolean isSeekable() {
            return true;
        }
    };

    /**
     * Asks for a thumbnail with the value 512 and returns null if none is produced. PNG is
     * lossless, so the quality argument 0 is ignored. The buffer starts at 32 KiB and grows as
     * needed.
     */
    protected InputStream bitmapToStream(MediaDataSource dataSource) {
        Bitmap bitmap = AndroidUtils.getThumbnailFromDataSource(dataSource, 512);

        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * When the source is enabled, this background task clears the failure set, so thumbnails that
     * failed before are tried again.
     */
    protected static class ThumbnailTask extends PriorityAsyncTask<Long, Long, Long> {
        ThumbnailSource owner;

        public ThumbnailTask(ThumbnailSource owner) {
            super(Priority.HIGH);
            this.owner = owner;
        }

        @Override
        protected Long doInBackground(Long... params) {
            if (owner.isEnabled()) {
                owner.clearFailures();
            }
            return null;
        }
    }

    public void init(Context ctx, StorageVolume2 root) {
        this.appContext = ctx;
        this.root = root;
    }

    /**
     * A path counts as cancelled only if it was actually loading. A cancel for an idle path
     * therefore leaves no stale mark that could later hide a real failure.
     */
    public void cancelLoading(String itemId) {
        if (loadingPaths.remove(itemId)) {
            cancelledPaths.add(itemId);
        }
    }

    public void clearFailures() {
        failedPaths.clear();
    }

    public FileStats getRootItem() throws FileException {
        return null;
    }

    public void traverse(TraversalCallback callback) {
        traverseTree(null /*root*/, null, callback);
    }

    /**
     * Works only for an item without attributes. It writes a zero-byte stream with the item's MIME
     * type. A FileException or BareException gives false.
     */
    protected boolean createFile(FileItem newFile) {
        if (newFile.hasAttributes()) {
            return false;
        }

        try {
            writeFile(newFile, StreamUtils.fromBytes(new byte[0]), newFile.getMimeType(), 0, null, true, null, null);
            return true;
        } catch (FileException e) {
            e.printStackTrace();
        } catch (BareException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean supportsSearch() {
        return false;
    }

    /*package*/ void searchTree(FileItem rootItem, String search, boolean includeHidden, SearchCallback callback, Cancellable canceller) {
        // Depth-first walk with an explicit stack: each popped folder produces one onItemsFound
        // batch, and its subfolders are pushed to be visited later.
        Stack<FileItem> pending = new Stack<>();
        pending.push(rootItem);

        while (!pending.isEmpty()) {
            FileItem folder = pending.pop();
            // Cancellation is checked once per folder, after the folder is popped.
            if (canceller.isCancelled()) return;

            try {
                List<FileItem> children;

                // Editable locations read through FileListCache and fill it on a miss. Other
                // locations are listed fresh each time.
                boolean editable = StorageLocation.isEditable(folder.getLocation(), folder);
                if (editable) {
                    children = FileListCache.getInstance().getCachedList(folder);
                    if (children == null) {
                        children = listFiles(folder);
                        FileListCache.getInstance().putCachedList(folder, children);
                    }
                } else {
                    children = listFiles(folder);
                }

                // A null listing ends the whole search without a final onItemsFound call.
                if (children == null) {
                    // Directory could not be listed
                    return;
                }

                // Sorting comes before filtering, so batch order follows the "Search" order. The
                // stack is last-in, first-out, so subfolders are visited in reverse of that order.
                children = FileUtils.sortEntries(children, SortOrder.fromName("Search"));
                boolean isLocal = FileUtils.isLocalFile(folder);
                List<FileItem> filtered = FileUtils.filterEntries(children, search, includeHidden, isLocal);
                // A null search keeps every entry allowed by includeHidden. Folders are therefore
                // entered even when their own names do not match.
                List<FileItem> folders = FileUtils.filterEntries(children, null, includeHidden, isLocal);

                for (FileItem item : folders) {
                    if (item.isDirectory()) {
                        pending.push(item);
                    }
                }

                // The second argument is true only when no folders remain to visit, which marks
                // the final batch.
                callback.onItemsFound(filtered, pending.isEmpty());

            } catch (FileException e) {
                // A folder that fails to list is skipped, and the search continues with the rest
                // of the stack; if it was the last one, an empty final batch ends the search.
                e.printStackTrace();
                if (pending.isEmpty()) {
                    callback.onItemsFound(new ArrayList<FileItem>(), true);
                }
            }
        }
    }

    abstract void scanDirectory(FileItem dirPath, String search, boolean includeHidden, SearchCallback callback, Cancellable canceller)
            throws FileException;

    public Context getContext() {
        return appContext;
    }

    public boolean accepts(FileItem item) {
        return true;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean supportsThumbnails() {
        return true;
    }
}

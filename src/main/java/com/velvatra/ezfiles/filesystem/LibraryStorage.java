/*
 * Presents a media library for one category, chosen from the root type, on top of the document
 * file system. Every item is a HiddenAwareFile that carries a CategoryFilter, which accepts
 * single-segment names whose extension belongs to the category. Listing the root waits for a
 * HiddenPathConfig scan and then returns the FileListCache entry; other folders are listed by the
 * superclass and filtered. Writes, moves and deletes keep the cached root list in step. They do
 * this either by replacing or removing entries in a copy of the list, or by marking the cached
 * folder entry in place. For a directory key, openStream and compareNames work on one
 * representative file chosen by getPlayableFile.
 */
package com.velvatra.ezfiles.filesystem;

import android.annotation.SuppressLint;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache.ContentStreamFetcher;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

public class LibraryStorage extends DocumentFileSystem
{
    private static final Logger logger = Logger.getLogger("FileManager.LibraryFileHelper");
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    /**
     * Filled lazily by getCategory() from the root type, then reused.
     */
    private FileCategory2 category;

    /**
     * One shared filter per listed category. Categories missing from the map get a null filter,
     * which listFiles and deliverFiltered treat as "accept everything".
     */
    private static final Map<FileCategory2, CategoryFilter> categoryFilters = new HashMap<>();

    static {
        categoryFilters.put(FileCategory2.IMAGE, new CategoryFilter(FileCategory2.IMAGE));
        categoryFilters.put(FileCategory2.VIDEO, new CategoryFilter(FileCategory2.VIDEO));
        categoryFilters.put(FileCategory2.AUDIO, new CategoryFilter(FileCategory2.AUDIO));
        categoryFilters.put(FileCategory2.TEXT, new CategoryFilter(FileCategory2.TEXT));
        categoryFilters.put(FileCategory2.PRESENTATION, new CategoryFilter(FileCategory2.PRESENTATION));
        categoryFilters.put(FileCategory2.SPREADSHEET, new CategoryFilter(FileCategory2.SPREADSHEET));
        categoryFilters.put(FileCategory2.ARCHIVE, new CategoryFilter(FileCategory2.ARCHIVE));
        categoryFilters.put(FileCategory2.GROUP_DOCUMENT, new CategoryFilter(FileCategory2.GROUP_DOCUMENT));
    }

    static class CategoryFilter implements FilenameFilter
    {
        FileCategory2 category;

        public CategoryFilter(FileCategory2 category)
        {
            this.category = category;
        }

        public boolean accepts(String filename)
        {
            // Any name that PathUtils.isSingleSegment rejects is refused before its extension is
            // looked at.
            if (!PathUtils.isSingleSegment(filename)) {
                return false;
            }
            String ext = PathUtils.getExtensionLowerCase(filename);
            return FileTypes.hasExtension(ext, category);
        }

        @Override
        @SuppressLint("DefaultLocale")
        public boolean accept(File dir, String filename)
        {
            return accepts(filename);
        }
    }

    /**
     * The cached root list is copied before the entry is removed, so the list held by the cache is
     * never changed in place. The copy is stored only if an equal entry was actually removed; with
     * no cached list, nothing happens.
     */
    public static void removeFromRecent(ThumbnailSource file, FileItem dirEntry) throws FileException
    {
        FileItem rootItem = file.getFileInfo(file.getRootDirectory());
        List<FileItem> cache = FileListCache.getInstance().getCachedList(rootItem);
        if (cache != null) {
            List<FileItem> newCache = new ArrayList<>(cache);
            boolean changed = newCache.remove(dirEntry);
            if (changed) {
                FileListCache.getInstance().putCachedList(rootItem, newCache);
            }
        }
    }

    /**
     * Item must be a HiddenAwareFile, or the cast throws ClassCastException. If the item has a
     * label and a child with that name exists, that child is returned without listing the folder.
     * Otherwise the filtered children are sorted by DateDown and the first is returned. The result
     * is null when listing fails or finds nothing.
     */
    private FileItem getFirstFileInDirectory(FileItem item)
    {
        CategoryFilter filter = categoryFilters.get(getCategory());
        HiddenAwareFile dirFileInfo = (HiddenAwareFile) item;
        String dirLabel = dirFileInfo.getLabel();
        StorageVolume2 storage = dirFileInfo.getBaseLocation();

        if (dirLabel != null) {
            File file = new File(dirFileInfo.getFile(), dirLabel);
            if (file.exists()) {
                return new HiddenAwareFile(this, file, filter, storage);
            }
        }

        logger.fine("WARN : GetFirstFileInfoFromDirectory ListFiles");
        File[] files = dirFileInfo.getFile().listFiles(filter);
        if (files == null) {
            return null;
        }
        List<FileItem> allFiles = new ArrayList<>();
        for (File f : files) {
            allFiles.add(new HiddenAwareFile(this, f, filter, storage));
        }

        List<FileItem> sortedList = FileUtils.sortEntries(allFiles, SortOrder.fromName("DateDown"));
        if (sortedList != null && sortedList.size() > 0) {
            return sortedList.get(0);
        }

        return null;
    }

    /**
     * Linear search of the cached root list by exact path equality. It returns null when nothing
     * is cached or nothing matches.
     */
    private HiddenAwareFile findFileByName(String name)
    {
        HiddenAwareFile rootItem = (HiddenAwareFile) getFileInfo(getRootDirectory());
        List<FileItem> cached = FileListCache.getInstance().getCachedList(rootItem);
        if (cached != null) {
            for (FileItem file: cached) {
                if (file.getPath().equals(name)) {
                    return (HiddenAwareFile) file;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first image in File.listFiles order, which is unsorted, unlike the date-sorted
     * choice in getFirstFileInDirectory.
     */
    private FileItem getFirstImageFile(FileItem item)
    {
        CategoryFilter filter = categoryFilters.get(FileCategory2.IMAGE);
        FileEntry hidden = (HiddenAwareFile) item;

        File[] files = hidden.getFile().listFiles(filter);
        if (files != null && files.length > 0) {
            return new HiddenAwareFile(this, files[0], filter, hidden.getBaseLocation());
        }
        return null;
    }

    /**
     * Sets the item count of the cached root entry with this path to -3. The cached object is
     * changed in place, and missing entries are ignored.
     */
    private void markFileStale(String dir)
    {
        FileItem item = findFileByName(dir);
        if (item != null) {
            item.setItemCount(-3);
        }
    }

    public FileItem getPlayableFile(FileItem parent)
    {
        FileItem file = getFirstFileInDirectory(parent);
        // For audio roots the chosen file is probed by opening a stream. A file that opens nothing
        // is replaced by the folder's first image file. A probe that succeeds is closed at once.
        if (getRootType() == StorageLocation.AUDIO && file != null) {
            InputStream is = openStream(file.getPath());
            if (is == null) {
                return getFirstImageFile(parent);
            }
            else {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }


    public FileItem createFileInfo(File src, StorageVolume2 volume)
    {
        // Uses the filter of this storage's category; the volume is passed through unchanged.
        return new HiddenAwareFile(this, src, categoryFilters.get(getCategory()), volume);
    }

    public FileCategory2 getCategory()
    {
        if (category == null) {
            category = FileTypes.getCategoryForGroup(getRootType());
        }
        return category;
    }

    @Override
    protected void deliverFiltered(FileItem dirPath, List<FileItem> fileList, boolean manual, String query, boolean includeDir, SearchCallback listener)
    {
        // A null filter result means the listener is never called for this directory.
        List<FileItem> results = FileUtils.filterEntries(fileList, query, includeDir, true);
        if (results == null) {
            return;
        }

        // Results are filtered a second time with the directory's own CategoryFilter. A directory
        // of any other type reaches failUnreachable.
        if (dirPath instanceof HiddenAwareFile) {
            CategoryFilter filter = ((HiddenAwareFile) dirPath).getFilter();
            if (filter != null) {
                Iterator<FileItem> iterator = results.iterator();
                while (iterator.hasNext()) {
                    if (!filter.accepts(iterator.next().getName())) {
                        iterator.remove();
                    }
                }
            }
        } else {
            AssertUtils.failUnreachable();
        }

        listener.onItemsFound(results, manual);
    }

    @Override
    public void moveFile(FileItem srcFile, FileItem targetFile, Cancellable signal, ProgressCallback listener) throws FileException, BareException {
        // The real move runs first, so the cache is updated only when it did not throw.
        super.moveFile(srcFile, targetFile, signal, listener);
        // With equal parents, the cached root list gets the source entry swapped for fresh info on
        // the target path, in a copy. This happens only if the cache holds the source. With
        // different parents, both parent folders are marked instead.
        if (srcFile.getParentPath().equals(targetFile.getParentPath())) {
            FileItem rootItem = getFileInfo(getRootDirectory());

            List<FileItem> cache = FileListCache.getInstance().getCachedList(rootItem);
            if (cache != null && cache.contains(srcFile)) {
                List<FileItem> newCache = new ArrayList<>(cache);
                newCache.remove(srcFile);

                FileItem dstFile = getFileInfo(targetFile.getPath());
                newCache.add(dstFile);
                FileListCache.getInstance().putCachedList(rootItem, newCache);
            }
        }
        else {
            markFileStale(srcFile.getParentPath());
            markFileStale(targetFile.getParentPath());
        }
    }

    @Override
    public int compareNames(String src, String dest)
    {
        if (src != null) {
            // A directory key compares against the representative file of the dest folder. The
            // cached entry is preferred, with fresh info as the fallback. The result is 0 when the
            // folder has no such file.
            if (FileUtils.isDirectoryKey(src)) {
                HiddenAwareFile file = findFileByName(dest);
                FileItem parent = file != null ? file : (HiddenAwareFile) getFileInfo(dest);
                FileItem firstFile = getPlayableFile(parent);
                if (firstFile != null) {
                    return super.compareNames(src, firstFile.getPath());
                }
                return 0;
            }
        }

        return super.compareNames(src, dest);
    }

    @Override
    public List<FileItem> listFiles(FileItem item) throws FileException
    {
        HiddenAwareFile parent = (HiddenAwareFile) item;
        List<FileItem> list = new ArrayList<>();
        // The root blocks until the HiddenPathConfig scan completes and then returns the cached
        // list. If the wait is interrupted or the scan fails, the method falls through to the
        // empty list.
        if (PathUtils.isRoot(item)) {
            try {
                HiddenPathConfig.startScan(getContext(), null).getResult();
                return FileListCache.getInstance().getCachedList(item);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            List<FileItem> fileList = super.listFiles(parent);
            if (fileList != null) {
                // Each accepted child is rewrapped with the parent's filter, so deeper listings
                // keep the same category. A null filter accepts every child.
                CategoryFilter filter = parent.getFilter();
                for (FileItem file: fileList) {
                    if (filter == null || filter.accepts(file.getName())) {
                        HiddenAwareFile fileInfo = new HiddenAwareFile(this, (FileEntry) file, filter);
                        list.add(fileInfo);
                    }
                }
            }
        } 

        return list;
    }

    @Override
    public InputStream openStream(String mimeType, String path)
    {
        // Directory keys get the stream of the folder's representative file. A folder without one
        // gets the placeholder stream from ContentStreamFetcher.
        if(mimeType != null && FileUtils.isDirectoryKey(mimeType)) {
            HiddenAwareFile file = findFileByName(path);
            FileItem parent = file != null ? file : (HiddenAwareFile) getFileInfo(path);

            FileItem firstFile = getPlayableFile(parent);
            if (firstFile != null) {
                return super.openStream(mimeType, firstFile.getPath());
            } else {
                return ContentStreamFetcher.createPlaceholderStream();
            }
        } else {
            return super.openStream(mimeType, path);
        }
    }

    @Override
    public String getThumbnailPath(FileItem item)
    {
        // Non-media roots have no thumbnails. Media directories get an info URI and media files a
        // local URI.
        if (!StorageLocation.isImageVideoAudio(getRootType())) {
            return null;
        }

        if (item.isDirectory()) {
            return FileUtils.buildInfoUri(item);
        }
        else {
            return FileUtils.buildLocalUri(item);
        }
    }

    @Override
    public void writeFile(FileItem targetFile, StreamSource input, String name,
                          long size, Long lastModified, boolean useTemp, Cancellable signal,
                          ProgressCallback listener) throws FileException, BareException
    {
        super.writeFile(targetFile, input, name, size, lastModified, useTemp, signal, listener);
        // Runs only after the superclass write returned, so a failed write leaves the cache
        // untouched.
        markFileStale(targetFile.getParentPath());
    }

    @Override
    public FileItem getFileInfo(String path)
    {
        // Builds the item straight from the path with a null volume. There is no filesystem or
        // cache lookup, so it cannot fail.
        return new HiddenAwareFile(this, new File(path), categoryFilters.get(getCategory()), null);
    }

    @Override
    public void deleteFile(FileItem fileItem) throws FileException
    {
        // An empty directory is dropped from the cached root list even when it is the volume root.
        // The volume root itself is then left undeleted. Deleting a plain file marks its parent
        // folder in the cache first.
        if (fileItem.isDirectory()) {
            if (listFiles(fileItem).size() == 0) {
                removeFromRecent(this, fileItem);
            }
            if (fileItem instanceof FileEntry) {
                FileEntry entry = (FileEntry) fileItem;
                StorageVolume2 volume = entry.getBaseLocation();
                if (fileItem.getPath().equals(volume.getPath())) {
                    return;
                }
            }
        }
        else {
            markFileStale(fileItem.getParentPath());
        }

        super.deleteFile(fileItem);
    }
}

/*
 * Measures how space on a local storage volume is used: the recursive size of each directory
 * (keyed by volume-relative path), totals per file category, files over 10 MiB, directories whose
 * own files exceed 50 MiB, and folders matched by ApkInfoReader.isCachedPath. One instance per
 * volume lives in a static map. analyze() fills a fresh AnalysisResult by walking the volume root.
 * The walk reuses a cache file with one line per directory, so unchanged directories are read from
 * it instead of listed. It then lists the newest recycle-bin entries. Getters read the last
 * result, the subtract methods patch it after deletions, and acquire/release count users.
 */
package com.velvatra.ezfiles;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.cache2.LineReader;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.AssertUtils;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class StorageAnalysis {

    private static final Logger LOG = FileManagerLog.getLogger(StorageAnalysis.class);

    /**
     * Totals for the files directly inside one folder, with subfolders excluded. The same fields,
     * in this order, make up the '/'-separated third field of a cache line, so adding or
     * reordering fields means changing both writeDirectoryEntry and parseCacheLine.
     */
    public static class FileSummary {
        public File file;
        public long size = 0;
        public long imageSize = 0;
        public long audioSize = 0;
        public long videoSize = 0;
        public long documentSize = 0;
        public long archiveSize = 0;
        public long otherSize = 0;
        /**
         * Set when at least one direct file exceeds 10 MiB. When restoring from cache, it tells
         * applyFileSummary to list the folder again to rebuild the large-file entries, which the
         * cache line does not store one by one.
         */
        public boolean hasLargeFile = false;
        public long largeFilesSize = 0;
        public long lastModified = 0;
    }

    /**
     * Recycle-bin listing: entries holds at most five items, while totalSize covers every item
     * listed.
     */
    static class ListingResult {
        ArrayList<SizedEntry> entries = new ArrayList<>();
        long totalSize = 0;
    }

    /**
     * Output of one analysis. pathSizes maps each volume-relative directory path to the size of
     * all files beneath it, nested folders included, because each folder's own-file total is added
     * to the folder and to every ancestor.
     */
    static class AnalysisResult {
        File root;
        long capacity;
        FileStats volume;
        HashMap<String, Long> pathSizes = new HashMap<>();
        /**
         * Holds specific categories after a fresh scan, but summary buckets (IMAGE, AUDIO, VIDEO,
         * GROUP_DOCUMENT, ARCHIVE, OTHERS) when restored from cache; getCategorySizeFor adds both
         * forms for document groups.
         */
        HashMap<FileCategory2, Long> categorySizes = new HashMap<>();
        ArrayList<SizedEntry> largeDirs = new ArrayList<>();
        ArrayList<SizedEntry> largeFiles = new ArrayList<>();
        /**
         * Entries start with size 0 and get their recursive size from pathSizes only after the
         * walk ends, when every descendant has been counted.
         */
        ArrayList<SizedEntry> mediaFolders = new ArrayList<>();
        ArrayList<SizedEntry> topDirs = new ArrayList<>();
        long largeFilesSize = 0;
        long largeDirsSize = 0;
        /**
         * Sum of the media folder sizes, not of the whole volume.
         */
        long usedSize = 0;
    }

    /**
     * The path is volume-relative for analysis lists, but is built from the recycle-bin entry's
     * resolved path and name in loadTopFiles. The size is writable so media folders can be filled
     * in later.
     */
    public static class SizedEntry {
        String path;

        public String getPath() {
            return path;
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return directory;
        }

        long size;
        boolean directory;

        SizedEntry(String path, long size, boolean directory) {
            this.path = path;
            this.size = size;
            this.directory = directory;
        }
    }

    /**
     * One analysis per volume key. Entries are created on demand and never removed, so an instance
     * and its last result persist across calls.
     */
    private static HashMap<StorageVolume2, StorageAnalysis> instances = new HashMap<StorageVolume2, StorageAnalysis>();
    /**
     * Counts active users; release clears completed when the count drops to zero.
     */
    final AtomicInteger refCount = new AtomicInteger(0);
    final StorageVolume2 location;
    AnalysisResult result;
    ListingResult topFilesResult;
    boolean completed;
    /**
     * Set by markDirty and cleared only by a successful analyze or refreshTopFiles.
     */
    boolean dirty;
    /**
     * Puts larger sizes first by comparing the second entry to the first; sizes 5 and 9 sort as 9,
     * 5.
     */
    Comparator<SizedEntry> sizeDescending = new Comparator<SizedEntry>() {
        public int compare(SizedEntry file1, SizedEntry file2) {
            return Long.valueOf(file2.size).compareTo(file1.size);
        }
    };

    StorageAnalysis(StorageVolume2 location) {
        this.location = location;
        completed = false;
    }

    /**
     * Unlike getInstance, creates its entry without the local-storage check, under the recycle-bin
     * key with index 0.
     */
    public static StorageAnalysis getRecycleBinAnalysis() {
        StorageVolume2 recycleBinKey = StorageVolume2.getOrCreate(StorageLocation.RECYCLE_BIN, 0);
        StorageAnalysis instance = instances.get(recycleBinKey);
        if (instance == null) {
            instance = new StorageAnalysis(recycleBinKey);
            instances.put(recycleBinKey, instance);
        }

        return instance;
    }

    /**
     * The index from locationToKey selects the recycle bin: 1 for main storage, 2 for the SD card,
     * 0 for any other volume.
     */
    public static StorageVolume2 toRecycleBinKey(StorageVolume2 location) {
        return StorageVolume2.getOrCreate(StorageLocation.RECYCLE_BIN, locationToKey(location));
    }

    private String encodeInfo(FileItem fileInfo) {
        return PathUtils.toRelativePath(location, fileInfo.getPath(), fileInfo.isDirectory());
    }

    private String encodeFile(File file) {
        return PathUtils.toRelativePath(location, file.getAbsolutePath(), file.isDirectory());
    }

    private String encodePathString(String path, boolean isDirectory) {
        return PathUtils.toRelativePath(location, path, isDirectory);
    }

    /**
     * Non-local volumes report false without creating an instance; a local one is created on first
     * query and reports false until analyzed.
     */
    public static boolean isAnalysisComplete(StorageVolume2 location) {
        if (!StorageLocation.isLocalStorage(location.getType())) return false;

        StorageAnalysis analysis = getInstance(location);
        return analysis.isCompleted();
    }

    /**
     * Walks root and writes a new cache beside the old one as <name>.tmp, reading the old cache in
     * step so unchanged directories are copied rather than listed. The old file is deleted and the
     * temp file renamed over it only after the walk finishes, so an exception mid-walk leaves the
     * previous cache file in place. The lists are then sorted and media folder sizes filled in.
     */
    private synchronized void writeIncrementalCache(AnalysisResult result, File root, File newCacheFile) throws IOException {
        BufferedReader oldReader = null;
        BufferedWriter newWriter = null;

        try {
            String newCachePath = newCacheFile.getAbsolutePath();

            if (newCacheFile.exists()) {
                oldReader = new BufferedReader(new FileReader(newCachePath));
            }

            newWriter = new BufferedWriter(new FileWriter(newCachePath + ".tmp"));

            // cache format version; a cache of another version is discarded
            String firstLine = oldReader != null ? oldReader.readLine() : null;
            // With no old file, firstLine is null and nothing is closed. Otherwise the old file is
            // deleted before the walk so it cannot be read again.
            if (!"6".equals(firstLine)) {

                if (oldReader != null) {
                    oldReader.close();
                    oldReader = null;
                    newCacheFile.delete();
                }
            }

            newWriter.write("6" + "\n");

            // Skips the old root line, because scanDirectory writes the root's entry from a fresh
            // listing; this leaves the cache positioned on the first subfolder line.
            if (oldReader != null) {
                oldReader.readLine();
            }

            LineReader lineReader = new LineReader(oldReader);
            scanDirectory(result, root, newWriter, lineReader);

            if (oldReader != null) {
                oldReader.close();
                oldReader = null;
            }

            if (newWriter != null) {
                newWriter.close();
                newWriter = null;
            }

            newCacheFile.delete();
            new File(newCachePath + ".tmp").renameTo(newCacheFile.getAbsoluteFile());

            sortBySize(result.topDirs);
            sortBySize(result.largeFiles);
            sortBySize(result.largeDirs);
            // Media folder sizes can only be taken now, once pathSizes holds every descendant. An
            // entry whose path has no size keeps 0 and adds nothing to usedSize.
            for (SizedEntry file : result.mediaFolders) {
                Long s = result.pathSizes.get(file.getPath());
                if (s != null) {
                    file.size = s;
                    result.usedSize += file.size;
                }
            }

            sortBySize(result.mediaFolders);
        } finally {
            try {
                if (oldReader != null) {
                    oldReader.close();
                }
                if (newWriter != null) {
                    newWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * Merges a fresh listing of root with the old cache, both in ascending absolute-path order.
     * Root's own files are summarized anew, while each subfolder is either restored from cache,
     * rescanned against the cache, or scanned without it. Cached lines under root that match no
     * current subfolder are consumed, so the caller's cursor ends past root's subtree.
     */
    private void scanDirectory(AnalysisResult result, File root, BufferedWriter writer, LineReader cache) throws IOException {
        if (!root.exists()) {
            return;
        }

        File[] files = root.listFiles();
        if (files == null) {
            return;
        }

        ArrayList<File> childFolders = new ArrayList<>();
        ArrayList<File> fileList = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) {
                childFolders.add(f);
            } else {
                fileList.add(f);
            }
        }

        // Sorted ascending to match the order in which cache lines were written.
        Collections.sort(childFolders, new Comparator<File>() {
            public int compare(File lhs, File rhs) {
                return lhs.getAbsolutePath().compareTo(rhs.getAbsolutePath());
            }
        });

        writeDirectoryEntry(result, root, fileList, writer);

        // A folder with no subfolders: any cached lines still under its path belong to folders
        // that no longer exist.
        if (childFolders.size() == 0) {
            skipCachedEntries(root, cache);
            return;
        }

        String cached = cache.peekLine();
        int i = 0;
        while (i < childFolders.size()) {

            File next = childFolders.get(i);
            String nextPath = next.getAbsolutePath();
            int compare;
            String cachedFile = null;

            String[] parsed = null;
            // Cache exhausted: each remaining subfolder has no cached line and is scanned in full.
            if (cached == null) {
                compare = -1;
            } else {
                // Fields are split on '\0', which cannot occur in the first field because
                // Uri.encode escapes it. The path is then decoded back to absolute form for
                // comparison.
                parsed = cached.split("\0");
                cachedFile = Uri.decode(parsed[0]);
                compare = nextPath.compareTo(cachedFile);
            }

            // For the same folder, the cached line and its subtree are reused only when the
            // folder's lastModified equals the stored value.
            if (compare == 0) {
                long cachedLastModified = Long.valueOf(parsed[1]);
                if (cachedLastModified == next.lastModified()) {

                    // use cached data
                    writer.write(cached + "\n");
                    parseCacheLine(result, cachedFile, parsed);
                    // Consumes the line just copied, so restoreCachedTree starts at the folder's
                    // first cached descendant.
                    cache.reset();

                    restoreCachedTree(result, cachedFile, writer, cache);
                    cached = cache.peekLine();

                } else {
                    // cache invalidated
                    cache.reset();
                    scanDirectory(result, next, writer, cache);
                    cached = cache.peekLine();
                }
            } else if (compare < 0) {
                scanTree(result, next, writer);
            } else {
                // stale cached entry: drop it and compare the same folder again
                cache.reset();
                cached = cache.peekLine();
                // i is not advanced, so the same subfolder meets the next cached line. With cached
                // /s/a and current /s/b, the /s/a line is dropped and /s/b is compared again.
                continue;
            }
            i++;
        }

        // Drops leftover cached descendants of root that the loop did not consume.
        skipCachedEntries(root, cache);
    }

    /**
     * One step of the cache-free walk: pops a folder, writes its line from its own files and
     * pushes its subfolders. Folders flagged by RecycleBinProvider.isRecycleBinFile are skipped
     * with no line written and their contents not visited.
     */
    private void scanNextDirectory(AnalysisResult result, Stack<File> stack, Writer writer) throws IOException {
        File next = stack.pop();

        if (RecycleBinProvider.isRecycleBinFile(next)) {
            return;
        }

        File[] files = null;
        try {
            files = next.listFiles();
        } catch (OutOfMemoryError e) {
            ReportBuilder c = Reporter.create();
            c.error("Analysis: listFiles OUT OF MEMORY");
            c.send();
        }

        ArrayList<File> childFolders = new ArrayList<>();
        ArrayList<File> fileList = new ArrayList<>();

        // An unreadable folder still gets a cache line and a pathSizes entry, with zero sizes.
        if (files == null) {
            writeDirectoryEntry(result, next, fileList, writer);
            return;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                childFolders.add(f);
            } else {
                fileList.add(f);
            }
        }

        writeDirectoryEntry(result, next, fileList, writer);

        Collections.sort(childFolders, new Comparator<File>() {
            public int compare(File lhs, File rhs) {
                // Descending order so the stack pops folders in ascending order
                return rhs.getAbsolutePath().compareTo(lhs.getAbsolutePath());
            }
        });
        for (File f : childFolders) {
            stack.push(f);
        }
    }

    /**
     * Depth-first walk with an explicit stack that uses no cached data; it writes lines in the
     * ascending order scanDirectory expects when this cache is read on the next analysis.
     */
    private void scanTree(AnalysisResult result, File root, Writer writer) throws IOException {
        Stack<File> stack = new Stack<>();
        stack.push(root);

        while (!stack.isEmpty()) {
            scanNextDirectory(result, stack, writer);
        }
    }


    /**
     * Replays the cached subtree of rootPath by calling restoreCachedEntries until the stack
     * empties. Each call either descends into a child or returns so the next level up is popped.
     */
    private void restoreCachedTree(AnalysisResult result, String rootPath, BufferedWriter writer, LineReader cache) throws IOException {
        Stack<String> stack = new Stack<>();
        stack.push(rootPath);

        while (!stack.isEmpty()) {
            restoreCachedEntries(result, stack, writer, cache);
        }
    }

    /**
     * Pops a folder and consumes cached lines for its direct children. An unchanged child is
     * copied, applied and consumed, then the parent and child are pushed, so the child's own
     * children are read next and the parent is resumed afterward. A changed child is rescanned
     * against the cache. The first line that is not a direct child ends this level and stays
     * unconsumed.
     */
    private void restoreCachedEntries(AnalysisResult result, Stack<String> stack, BufferedWriter writer, LineReader cache) throws IOException {
        String parentPath = stack.pop();

        while ((true)) {
            String nextLine = cache.peekLine();

            if (nextLine == null) {
                return;
            }
            String[] parsed = nextLine.split("\0");
            String entryPath = Uri.decode(parsed[0]);
            // A line whose path is not normalized is reported and dropped, and the next line is
            // examined.
            if (!PathUtils.isNormalized(entryPath)) {
                ReportBuilder c = Reporter.create();
                c.error("ANALYSIS ISCD:");
                c.setData(entryPath + ":" + nextLine.length() + ":" + nextLine);
                c.send();
                cache.reset();
                continue;
            }
            String entryParent = PathUtils.getParentPath(entryPath);

            // A null parentPath accepts any line as a child.
            if (entryParent.equals(parentPath) || parentPath == null) {
                File entryFile = new File(entryPath);
                long cachedLastModified = Long.valueOf(parsed[1]);
                if (entryFile.lastModified() == cachedLastModified) {

                    writer.write(nextLine + "\n");
                    parseCacheLine(result, entryPath, parsed);
                    cache.reset();

                    // The parent is pushed below the child so its remaining children are looked
                    // for once the child's level returns. Example: restoring /a with cached /a/b,
                    // /a/b/c, /a/d visits /a/b, then /a/b/c, then returns to /a for /a/d.
                    stack.push(parentPath);
                    stack.push(entryPath);

                    return;
                } else {
                    // Consumes the changed child's line. scanDirectory then writes a fresh line
                    // for it and merges its subtree with the cache, after which this loop looks
                    // for the next sibling.
                    cache.reset();
                    scanDirectory(result, entryFile, writer, cache);
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Consumes each consecutive cached line whose decoded path begins with the directory's
     * absolute path, using a plain string-prefix test. It stops at the first line that does not
     * match, or at the end of the cache.
     */
    private void skipCachedEntries(File directory, LineReader cache) throws IOException {
        while (true) {
            String peek = cache.peekLine();
            if (peek != null) {
                String[] parsed = peek.split("\0");
                String cachedFile = Uri.decode(parsed[0]);
                if (cachedFile.startsWith(directory.getAbsolutePath())) {
                    cache.reset();
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Replays a cached folder summary into result with the same thresholds as writeDirectoryEntry.
     * Category sizes go under the summary buckets instead of specific categories, and large files
     * are rebuilt by listing the folder again.
     */
    private void applyFileSummary(AnalysisResult result, FileSummary summary) {
        String path = encodeFile(summary.file);

        addSizeToAncestors(result, path, summary.size);

        // 50 * 1024 * 1024 is 52,428,800 bytes. Only the folder's own files are compared, so a
        // folder holding only subfolders is never listed here.
        if (summary.size > 50 * 1024 * 1024) {
            result.largeDirs.add(new SizedEntry(path, summary.size, true));
            result.largeDirsSize += summary.size;
        }

        if (ApkInfoReader.isCachedPath(path)) {
            result.mediaFolders.add(new SizedEntry(path, 0, true));
        }
        if (summary.imageSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.IMAGE, summary.imageSize);
        if (summary.audioSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.AUDIO, summary.audioSize);
        if (summary.videoSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.VIDEO, summary.videoSize);
        if (summary.documentSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.GROUP_DOCUMENT, summary.documentSize);
        if (summary.archiveSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.ARCHIVE, summary.archiveSize);
        if (summary.otherSize > 0) addSizeByCategory(result.categorySizes, FileCategory2.OTHERS, summary.otherSize);

        // Individual large files are not in the cache line, so the folder is listed again and each
        // direct file over 10,485,760 bytes is re-added with its current length.
        if (summary.hasLargeFile) {

            File[] children = summary.file.listFiles();
            if (children != null) {
                ArrayList<File> fileList = new ArrayList<>();

                for (File f : children) {
                    if (f.isDirectory()) {
                        // Do nothing
                    } else {
                        fileList.add(f);
                    }
                }

                for (File file : fileList) {
                    long size = file.length();
                    if (size > 10 * 1024 * 1024) {
                        result.largeFiles.add(new SizedEntry(encodePathString(file.getAbsolutePath(), false), size, false));
                        result.largeFilesSize += size;
                    }
                }
            }
        }
    }

    /**
     * Adds size to path and each ancestor up to "/", creating missing entries. For example, 5
     * added at /DCIM/Camera raises /DCIM/Camera, /DCIM and / by 5 each. Reaching "/" is the only
     * exit, so path must be a relative path whose parent chain ends there.
     */
    private void addSizeToAncestors(AnalysisResult result, String path, long size) {
        do {
            Long cached = result.pathSizes.get(path);
            if (cached != null) {
                result.pathSizes.put(path, cached + size);
            } else {
                result.pathSizes.put(path, size);
            }

            if ("/".equals(path)) break;
            path = PathUtils.getParentPath(path);
        } while (true);
    }

    /**
     * Looks up the category from the given string (callers pass an extension) and adds size to it;
     * unknown types count as OTHERS.
     */
    private void addSizeByPathCategory(HashMap<FileCategory2, Long> categorySizes, String path, long size) {
        FileCategory2 category = FileTypes.getCategory(path);
        if (category == null) {
            category = FileCategory2.OTHERS;
        }

        Long cached = categorySizes.get(category);
        if (cached != null) {
            categorySizes.put(category, cached + size);
        } else {
            categorySizes.put(category, size);
        }
    }

    /**
     * Same accumulation for a known category; null is counted as OTHERS.
     */
    private void addSizeByCategory(HashMap<FileCategory2, Long> categorySizes, FileCategory2 category, long size) {
        if (category == null) {
            category = FileCategory2.OTHERS;
        }

        Long cached = categorySizes.get(category);
        if (cached != null) {
            categorySizes.put(category, cached + size);
        } else {
            categorySizes.put(category, size);
        }
    }

    /**
     * Turns the third field of a cache line into a FileSummary, reading the ten '/'-separated
     * values in the order writeDirectoryEntry appended them. A short or non-numeric line throws
     * ArrayIndexOutOfBoundsException or NumberFormatException; analyzeWithRetry handles either by
     * deleting the cache and scanning again.
     */
    private void parseCacheLine(AnalysisResult result, String path, String[] parsed) {
        String[] stat = parsed[2].split("/");
        FileSummary summary = new FileSummary();
        summary.size = Long.valueOf(stat[0]);
        summary.imageSize = Long.valueOf(stat[1]);
        summary.audioSize = Long.valueOf(stat[2]);
        summary.videoSize = Long.valueOf(stat[3]);
        summary.documentSize = Long.valueOf(stat[4]);
        summary.archiveSize = Long.valueOf(stat[5]);
        summary.otherSize = Long.valueOf(stat[6]);
        summary.hasLargeFile = Boolean.valueOf(stat[7]);
        summary.largeFilesSize = Long.valueOf(stat[8]);
        summary.lastModified = Long.valueOf(stat[9]);

        // The path is absolute here; applyFileSummary converts it to the volume-relative key.
        summary.file = new File(path);

        applyFileSummary(result, summary);
    }

    private void sortBySize(List<SizedEntry> items) {
        Collections.sort(items, sizeDescending);
    }

    /**
     * Lists the recycle bin that belongs to location, newest first by the "DateDownNoSeparate"
     * order. The first five items become entries, while totalSize sums every item, so eight items
     * of 1 MB each give five entries and a totalSize of 8 MB.
     */
    private void loadTopFiles(ListingResult result, StorageVolume2 location) throws FileException {
        StorageVolume2 recycleBinKey = toRecycleBinKey(location);
        FileSession fsr = FileSessionFactory.getSession(recycleBinKey);

        List<FileItem> entries = fsr.listFiles(fsr.getItem(recycleBinKey.getPath()));

        int limit = 5;
        int count = 0;
        long totalSize = 0;

        List<FileItem> sorted = FileUtils.sortEntries(entries, SortOrder.fromName("DateDownNoSeparate"));
        for (FileItem recycleBinFile : sorted) {
            long size = recycleBinFile.getSize();
            totalSize += size;

            if (count++ < limit) {
                String entryPath = PathUtils.joinPath(PathUtils.resolvePath(recycleBinFile), recycleBinFile.getName());
                result.entries.add(new SizedEntry(entryPath, size, recycleBinFile.isDirectory()));
            }
        }
        result.totalSize = totalSize;
    }


    /**
     * Runs the incremental scan. If it fails with any of the caught exceptions, the partly filled
     * result is emptied and the cache deleted, so a second scan lists every folder afresh.
     * Clearing is required because the first attempt may already have added sizes and entries that
     * the second pass would count again.
     */
    private void analyzeWithRetry(Context context, AnalysisResult result, File root) {
        File cacheFile = getCacheFile(context, location);
        boolean success = false;
        try {
            writeIncrementalCache(result, root, cacheFile);
            success = true;
        } catch (IOException e1) {
            e1.printStackTrace();
        }  catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            ReportBuilder c = Reporter.create();
            c.error("ANALYSIS1:");
            c.setThrowable(e);
            c.setData("location:" + location.toString());
            c.send();
        }  catch (IllegalStateException e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(e.getMessage())) {
                ReportBuilder c = Reporter.create();
                c.error("ANALYSIS2:");
                c.setThrowable(e);
                c.setData("location:" + location.toString());
                c.send();
            } else {
                ReportBuilder c = Reporter.create();
                c.error("ANALYSIS2-2");
                c.setData(e.getMessage());
                c.send();
            }
        }catch (NumberFormatException e) {
            e.printStackTrace();
            ReportBuilder c = Reporter.create();
            c.error("ANALYSIS3");
            c.setThrowable(e);
            c.setData("location:" + location.toString());
            c.send();
        }
        catch (StackOverflowError e) {
            e.printStackTrace();
            ReportBuilder c = Reporter.create();
            c.error("ANALYSIS STACK!!!");
            c.setThrowable(e);
            c.setData("location:" + location.toString());
            c.send();
        }  catch (IllegalArgumentException e) {
            e.printStackTrace();
            ReportBuilder c = Reporter.create();
            c.error("ANALYSIS4");
            c.setThrowable(e);
            c.setData("location:" + location.toString());
            c.send();
        }
        if (!success) {
            LOG.severe("Retry Incremental Scan.");

            // The second attempt catches only IOException and IndexOutOfBoundsException; any other
            // exception from it reaches the caller of analyze.
            try {
                result.pathSizes.clear();
                result.categorySizes.clear();
                result.largeDirs.clear();
                result.largeFiles.clear();
                result.mediaFolders.clear();
                result.topDirs.clear();
                result.largeFilesSize = 0;
                result.largeDirsSize = 0;
                result.usedSize = 0;
                // With the file gone, writeIncrementalCache finds no old cache and scans every
                // folder.
                cacheFile.delete();
                writeIncrementalCache(result, root, cacheFile);
            } catch (IOException e1) {
                LOG.severe("Incremental Analysis Failed.");
                e1.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                LOG.severe("Incremental Scan Failed.");
                e.printStackTrace();
                ReportBuilder c = Reporter.create();
                c.error("ANALYSIS OOB");
                c.setThrowable(e);
                c.setData(location.toString());
                c.send();
            }
        }
    }

    /**
     * Summarizes the files directly inside folder, records them in result and writes the folder's
     * cache line. The document-group test runs first. categorySizes receives each file's specific
     * category rather than the summary bucket.
     */
    private void writeDirectoryEntry(AnalysisResult result, File folder, List<File> fileList, Writer writer) throws IOException {
        String parentFolderPath = encodeFile(folder);

        FileSummary summary = new FileSummary();
        summary.file = folder;
        summary.lastModified = folder.lastModified();

        for (File file : fileList) {
            long size = file.length();

            FileCategory2 category = FileTypes.getCategory(PathUtils.getExtension(file.getName()));
            FileCategory2 groupCategory = FileTypes.getGroupCategory(category);

            summary.size += size;
            if (FileCategory2.GROUP_DOCUMENT == groupCategory) {
                summary.documentSize += size;
            } else if (FileCategory2.IMAGE == category) {
                summary.imageSize += size;
            } else if (FileCategory2.AUDIO == category) {
                summary.audioSize += size;
            } else if (FileCategory2.VIDEO == category) {
                summary.videoSize += size;
            } else if (FileCategory2.ARCHIVE == category) {
                summary.archiveSize += size;
            } else {
                summary.otherSize += size;
            }

            addSizeByCategory(result.categorySizes, category, size);

            // Files over 10,485,760 bytes are listed one by one and flag the folder, so a later
            // restore from cache knows to list it again.
            if (size > 10 * 1024 * 1024) {
                summary.hasLargeFile = true;
                summary.largeFilesSize += size;

                result.largeFiles.add(new SizedEntry(encodePathString(file.getAbsolutePath(), false), size, false));
                result.largeFilesSize += size;
            }
        }

        // Cache line: encoded path \0 lastModified \0 sizes and flags separated by '/'
        StringBuffer sb = new StringBuffer();
        // Uri.encode escapes '/' and '\0', so the separators never clash with the path. Example:
        // two files of 30 MiB and 25 MiB, of a type outside the named categories, give size and
        // otherSize 57671680, hasLargeFile true and largeFilesSize 57671680; since 57671680
        // exceeds 52428800, the folder also enters largeDirs.
        sb.append(Uri.encode(folder.getAbsolutePath()));
        sb.append("\0");
        sb.append(String.valueOf(summary.lastModified));
        sb.append("\0");
        sb.append(summary.size);
        sb.append("/");
        sb.append(summary.imageSize);
        sb.append("/");
        sb.append(summary.audioSize);
        sb.append("/");
        sb.append(summary.videoSize);
        sb.append("/");
        sb.append(summary.documentSize);
        sb.append("/");
        sb.append(summary.archiveSize);
        sb.append("/");
        sb.append(summary.otherSize);
        sb.append("/");
        sb.append(summary.hasLargeFile);
        sb.append("/");
        sb.append(summary.largeFilesSize);
        sb.append("/");
        sb.append(summary.lastModified);

        if (ApkInfoReader.isCachedPath(parentFolderPath)) {
            result.mediaFolders.add(new SizedEntry(parentFolderPath, 0, true));
        }


        if (summary.size > 50 * 1024 * 1024) {
            result.largeDirs.add(new SizedEntry(parentFolderPath, summary.size, true));
            result.largeDirsSize += summary.size;
        }

        addSizeToAncestors(result, parentFolderPath, summary.size);

        sb.append("\n");

        // A null writer still updates result; only the cache line is skipped.
        if (writer != null) {
            writer.write(sb.toString());
        }
    }

    /**
     * Records root, capacity and volume stats before the walk; a retry in analyzeWithRetry does
     * not clear these fields.
     */
    private void analyzeStorage(AnalysisResult result, FileSession fsr) throws FileException {
        result.root = ((FileEntry) fsr.getItem(fsr.getRootPath())).getFile();
        result.capacity = getCapacity();
        result.volume = fsr.getStats();

        long analyzeStartTime = System.currentTimeMillis();
        analyzeWithRetry(fsr.getContext(), result, result.root);
        LOG.fine("AnalyzeStorage time :" + (System.currentTimeMillis() - analyzeStartTime));
    }

    private long getCapacity() {
        return Long.MAX_VALUE;
    }

    /**
     * Sizes one item through the FileSession API without the cache and adds its totals to those
     * already in result rather than replacing them; it then re-sorts the lists and recomputes
     * usedSize from the media folders. A directory sums its own files and pushes its subfolders
     * for later. A plain file adds its size to its parent folder's path and ancestors.
     */
    private synchronized void computeSizes(AnalysisResult result, FileSession fsr, FileItem nextInfo) {
        Stack<FileItem> stack = new Stack<FileItem>();

        stack.push(nextInfo);


        getCapacity();

        while (stack.size() > 0) {
            FileItem fileInfo = stack.pop();

            long folderSize = 0;
            String folderRelativePath = null;

            final List<FileItem> entries;
            if (fileInfo.isDirectory()) {
                folderSize = 0;
                try {
                    entries = fsr.listFiles(fileInfo);
                    if (entries != null) {
                        for (FileItem entry : entries) {
                            // Recycle-bin entries are left out of every total.
                            if (RecycleBinProvider.isRecycleBinEntry(entry)) {
                                continue;
                            }

                            if (entry.isDirectory()) {
                                stack.push(entry);
                            } else {
                                long size = entry.getSize();
                                folderSize += size;
                                addSizeByPathCategory(result.categorySizes, entry.getExtension(), size);

                                if (size > 10 * 1024 * 1024) {
                                    result.largeFiles.add(new SizedEntry(encodeInfo(entry), size, false));
                                    result.largeFilesSize += size;
                                }
                            }
                        }
                    }
                } catch (FileException e1) {
                    LOG.severe("getDirectorySize Error!");
                }

                // Each popped folder adds only its own files, so recursive totals come from
                // addSizeToAncestors, as in the cache walk. If listing throws, whatever was summed
                // before the error is still recorded.
                folderRelativePath = encodeInfo(fileInfo);
                if (folderSize > 50 * 1024 * 1024) {
                    result.largeDirs.add(new SizedEntry(folderRelativePath, folderSize, true));
                    result.largeDirsSize += folderSize;
                }
                if (ApkInfoReader.isCachedPath(folderRelativePath)) {
                    result.mediaFolders.add(new SizedEntry(folderRelativePath, 0, true));
                }
            } else {
                folderRelativePath = PathUtils.getParentPath(encodeInfo(fileInfo));
                long size = fileInfo.getSize();
                folderSize += size;
                addSizeByPathCategory(result.categorySizes, fileInfo.getExtension(), size);
                if (size > 10 * 1024 * 1024) {
                    result.largeFiles.add(new SizedEntry(encodeInfo(fileInfo), size, false));
                    result.largeFilesSize += size;
                }
            }

            addSizeToAncestors(result, folderRelativePath, folderSize);
        }

        sortBySize(result.topDirs);
        sortBySize(result.largeFiles);
        sortBySize(result.largeDirs);
        // Reset before summing; writeIncrementalCache instead adds onto the value the new result
        // starts with.
        result.usedSize = 0;
        for (SizedEntry file : result.mediaFolders) {
            Long s = result.pathSizes.get(file.getPath());
            if (s != null) {
                file.size = s;
                result.usedSize += file.size;
            }
        }

        sortBySize(result.mediaFolders);
    }

    public List<SizedEntry> getLargeFiles() {
        // These getters return null or 0 until analyze has created a result.
        if (result == null) return null;
        return result.largeFiles;
    }

    public long getLargeFilesSize() {
        if (result == null) return 0;
        return result.largeFilesSize;
    }

    public StorageVolume2 getLocation() {
        return location;
    }

    /**
     * Directories answer from the last analysis through pathSizes, so a folder that was never
     * analyzed reports 0; files report their own size.
     */
    public long getSize(FileItem fileInfo) {
        if (fileInfo.isDirectory()) {
            return getDirectorySize(fileInfo);
        }
        return fileInfo.getSize();
    }

    public List<SizedEntry> getTopFiles() {
        if (topFilesResult == null) return null;
        return topFilesResult.entries;
    }

    public long getTopFilesSize() {
        if (topFilesResult == null) return 0;
        return topFilesResult.totalSize;
    }

    public FileStats getVolumeInfo() {
        if (result == null) return null;
        return result.volume;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Only flags the data as stale; nothing in this class rescans because of it.
     */
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Clears only the completed flag; the last result and its getters stay available.
     */
    public void reset() {
        completed = false;
    }


    /**
     * Encodes the volume as index 1 or 2 (0 for others) under the STORAGE_ANALYSIS type;
     * forFileInfo decodes it with locationFromKey.
     */
    public static StorageVolume2 toStorageAnalysisKey(StorageVolume2 location) {
        return StorageVolume2.getOrCreate(StorageLocation.STORAGE_ANALYSIS, locationToKey(location));
    }

    /**
     * Returns the analysis for a local volume directly, or, for a storage-analysis item, for the
     * volume named by its location key. Any other type is reported and yields null.
     */
    public static StorageAnalysis forFileInfo(FileItem fileInfo) {
        StorageVolume2 location = fileInfo.getStorageVolume();
        if (StorageLocation.isLocalStorage(location.getType())) {
            return StorageAnalysis.getInstance(location);
        } else if (StorageLocation.isStorageAnalysis(location.getType())) {
            return StorageAnalysis.getInstance(locationFromKey(fileInfo.getLocationKey()));
        } else {
            AssertUtils.reportUnreachable("NOT REACHABLE : invalid fileinfo");
            return null;
        }
    }

    /**
     * Only local-storage volumes may create a new instance, since Preconditions.checkArgument
     * rejects others. An existing entry, such as a recycle-bin one, is returned without the check.
     */
    public static StorageAnalysis getInstance(StorageVolume2 location) {
        StorageAnalysis instance = instances.get(location);
        if (instance == null) {
            Preconditions.checkArgument(StorageLocation.isLocalStorage(location.getType()));

            instance = new StorageAnalysis(location);
            instances.put(location, instance);
        }

        return instance;
    }


    /**
     * Inverse of locationToKey for 1 and 2; any other key, including 0, is reported and falls back
     * to main storage.
     */
    public static StorageVolume2 locationFromKey(int key) {
        if (key == 1) {
            return StorageVolume2.mainStorage;
        } else if (key == 2) {
            return StorageVolume2.sdCard;
        } else {
            ReportBuilder c = Reporter.create();
            c.error("INVALID LOCATION KEY");
            c.withStackTrace();
            c.setData(key);
            c.send();

            return StorageVolume2.mainStorage;
        }
    }

    public static int locationToKey(StorageVolume2 location) {
        if (StorageVolume2.mainStorage.equals(location)) {
            return 1;
        } else if (StorageVolume2.sdCard.equals(location)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * One cache file per volume in the app files directory, named from the type code, plus ':' and
     * the index when the index is nonzero.
     */
    static File getCacheFile(Context context, StorageVolume2 location) {
        File cacheDir = StorageVolumes.getFilesDirOrDefault(context);

        String cacheFileName;
        if (location.getIndex() == 0) {
            cacheFileName = "analysis_" + location.getType().getCode();
        } else {
            cacheFileName = "analysis_" + location.getType().getCode() + ":" + location.getIndex();
        }
        return new File(cacheDir.getAbsolutePath(), cacheFileName);
    }

    /**
     * The decrement and reset hold the same refCount lock as acquire, so no acquire can run
     * between them. When analyze's own release brings the count to zero, completed is cleared
     * again; it stays true only while another user holds a reference.
     */
    public void release() {
        synchronized (refCount) {
            int refs = refCount.decrementAndGet();
            if (refs == 0) {
                LOG.fine("analysis instance all released : clear");
                reset();
            }
        }
    }

    /**
     * Adds fileInfo's sizes to the current result, which is used as is, so analyze must already
     * have created it.
     */
    public void analyzeInfo(FileItem fileInfo) {
        FileSession fsr = FileSessionFactory.getSession(location);
        computeSizes(result, fsr, fileInfo);
    }

    public void deleteCache(Context context) {
        File cacheFile = getCacheFile(context, location);
        cacheFile.delete();
    }

    public void acquire() {
        synchronized (refCount) {
            refCount.getAndIncrement();
        }
    }

    /**
     * Builds a fresh result, then the recycle-bin listing, and only then marks the analysis
     * complete and clean. A FileException from either step propagates and leaves completed and
     * dirty unchanged, but result and topFilesResult have already been replaced by new, partly
     * filled objects.
     */
    public void analyze() throws FileException {
        if (location.getPath() == null) {
            throw new FileException("ROOT PATH IS NULL");
        }

        try {
            acquire();
            FileSession fsr = FileSessionFactory.getSession(this.location);
            result = new AnalysisResult();
            topFilesResult = new ListingResult();
            analyzeStorage(result, fsr);
            loadTopFiles(topFilesResult, this.location);
            completed = true;
            dirty = false;
        } finally {
            release();
        }
    }

    /**
     * Adjusts the stored total directly; no rescan happens.
     */
    public void subtractUsedSize(long size) {
        if (result == null) return;
        result.usedSize -= size;
    }

    /**
     * Reloads only the recycle-bin listing. Passing null makes locationToKey return 0, so the bin
     * with index 0 is read whatever this instance's volume is. It sets completed and clears dirty
     * without touching result.
     */
    public boolean refreshTopFiles() {
        try {
            acquire();

            topFilesResult = new ListingResult();
            loadTopFiles(topFilesResult, null);

            completed = true;
            dirty = false;
        } catch (FileException e) {
            return false;
        } finally {
            release();
        }

        return true;
    }

    public void subtractLargeFilesSize(long size) {
        if (result == null) return;
        result.largeFilesSize -= size;
    }

    /**
     * Subtracts size from fileInfo's path and each ancestor up to "/". Paths with no entry stay
     * absent rather than being created with a negative value. Requires a result from analyze.
     */
    public void subtractSize(FileItem fileInfo, long size) {
        AnalysisResult result = this.result;

        String path = encodeInfo(fileInfo);
        do {
            Long cached = result.pathSizes.get(path);
            if (cached != null) {
                result.pathSizes.put(path, cached - size);
            }

            if ("/".equals(path)) break;
            path = PathUtils.getParentPath(path);
        } while (true);
    }

    /**
     * Joins the volume's root path with path through PathUtils.concatPath.
     */
    public String toRelativePath(String path) {
        StorageVolume2 location = getLocation();
        String locationPath = location.getPath();

        return PathUtils.concatPath(locationPath, path);
    }

    public List<SizedEntry> getMediaFolders() {
        if (result == null) return null;
        return result.mediaFolders;
    }

    public long getUsedSize() {
        if (result == null) return 0;
        return result.usedSize;
    }

    /**
     * Looks up the recursive total by volume-relative path; a path never recorded gives 0.
     */
    public long getDirectorySize(FileItem fileInfo) {
        if (result == null) return 0;

        String path = encodeInfo(fileInfo);
        Long size = result.pathSizes.get(path);
        return size != null ? size : 0;
    }

    /**
     * Reports the capacity of the partition holding the file through File.getTotalSpace. The
     * preconditions reject null and non-local items before the cast to FileEntry.
     */
    public long getTotalSpace2(FileItem fileInfo) {
        Preconditions.checkNotNull(fileInfo);
        Preconditions.checkArgument(FileUtils.isLocalFile(fileInfo));

        return ((FileEntry) fileInfo).getFile().getTotalSpace();
    }

    public long getCategorySize(FileCategory2 category) {
        return getCategorySizeFor(result, category);
    }

    /**
     * Plain categories read one entry. When FileTypes.isGroupDocument holds, it sums every member
     * category plus the category's own key, because fresh scans record member categories while
     * cache restores record GROUP_DOCUMENT. For example, members of 3 and 4 plus a group entry of
     * 10 give 17. A group with no member list yields 0.
     */
    public long getCategorySizeFor(AnalysisResult result, FileCategory2 category) {
        if (result == null) return 0;

        if (!FileTypes.isGroupDocument(category)) {
            Long size = result.categorySizes.get(category);
            return size != null ? size : 0;
        } else {
            long sumOfSizes = 0;
            List<FileCategory2> allGroups = FileTypes.getGroupCategories(category);
            if (allGroups == null) return 0;

            for (FileCategory2 c : allGroups) {
                Long size = result.categorySizes.get(c);
                if (size != null) sumOfSizes += size;
            }

            Long size = result.categorySizes.get(category);
            if (size != null) sumOfSizes += size;
            return sumOfSizes;
        }
    }

    /**
     * Directories whose own files exceed 50 MiB, largest first after a completed scan.
     */
    public List<SizedEntry> getLargeDirectories() {
        if (result == null) return null;
        return result.largeDirs;
    }
}

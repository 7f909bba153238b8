/*
 * Moves files and folders into a per-volume hidden recycle bin, lists them back, restores them and
 * empties the bin. A recycled item is two things: the renamed data (either beside the original or
 * under the bin's dirs/files subfolders) and a small index file in the bin folder named
 * <type>_<time>_<size>_<n>. That index holds a version line, the original path and the recycled
 * path. moveToRecycleBin, restoreItem and the listing code all build or read these index files
 * under indexLock, so index creation and deletion do not interleave within the process. Emptying
 * the bin wipes the bin folder at once, then runs one low-priority background walk per volume to
 * delete stray recycled data older than the wipe.
 */
package com.velvatra.ezfiles.filesystem;

import android.net.Uri;
import android.os.Build;

import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache.ContentStreamFetcher;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.EmptyFileException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.RetryableException;
import com.velvatra.ezfiles.operation.CommandTask.ConflictAction;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RecycleBinProvider extends DocumentFileSystem {

    /**
     * Public static slot for the bin's Uri; nothing in this class assigns or reads it.
     */
    public static Uri recycleBinUri;

    /**
     * Volumes that already have a RecycleCleanupTask running. It is guarded by cleanupLock;
     * cleanLocation adds a volume and the task removes it when done.
     */
    private static HashSet<StorageVolume2> pendingCleanups = new HashSet<>();
    private static final Object cleanupLock = new Object();

    /**
     * Empties the bin for the volume whose index the argument carries; any nonzero index is mapped
     * to a volume through StorageAnalysis.locationFromKey. listFiles chooses volumes by the same
     * rule.
     */
    public static void emptyRecycleBin(StorageVolume2 targetLocation) {
        // index 0 cleans the main storage and, if available, the sd card
        if(targetLocation.getIndex()==0) {
            cleanLocation(StorageVolume2.mainStorage);
            if(LocalManager.getInstance().isSdcardRecycleAvailable()){
                cleanLocation(StorageVolume2.sdCard);
            }
        }else
            cleanLocation(StorageAnalysis.locationFromKey(targetLocation.getIndex()));
    }

    /**
     * Synchronously deletes the bin's contents, then may start a background sweep for recycled
     * data that lives outside the bin folder. A FileException at any step stops the wipe and is
     * only printed.
     */
    private static void cleanLocation(StorageVolume2 location){
        try {
            // Captured before any deletion, so the background sweep only removes entries modified
            // before this wipe began and leaves items recycled afterwards alone.
            long deleteTime = System.currentTimeMillis();

            FileSession session = FileSessionFactory.getSession(location);
            FileItem dir = session.getItem(getRecycleBinPath(location));
            if (!dir.exists())
                return;
            // The dirs and files folders are emptied but kept, and .nomedia is kept, so the bin
            // layout that createRecycleBin sets up survives. If dirs or files is a plain file
            // instead, it is deleted. Every other child, index files included, is deleted
            // outright.
            List<FileItem> fi = session.listFiles(dir);

            for (FileItem tmp : fi) {
                String name = tmp.getName();
                if("dirs".equals(name)||"files".equals(name)){
                    if(tmp.isDirectory()){
                        List<FileItem> uids = session.listFiles(tmp);
                        for (FileItem uid : uids) {
                            session.deleteFile(uid);
                        }
                    }else
                        session.deleteFile(tmp);
                }else if(!".nomedia".equals(name))
                    session.deleteFile(tmp);
            }

            // refresh storage analysis as we just wipe the recycle bin.
            StorageAnalysis.getInstance(location).markDirty();
            StorageAnalysis.getRecycleBinAnalysis().markDirty();

            // SD card data recycled outside document storage sits next to the original files, so
            // the sweep walks the whole volume root. On main storage it is only started on the SDK
            // gate, and it walks only Android/obb. The pendingCleanups check means a second wipe
            // while a sweep runs starts no second sweep.
            if (location.getType() == StorageLocation.SDCARD && !session.isDocumentBacked(dir)) {
                synchronized (cleanupLock) {
                    if(!pendingCleanups.contains(location)) {
                        new RecycleCleanupTask(deleteTime, location, location.getPath()).executeParallel();
                        pendingCleanups.add(location);
                    }
                }
            }else if (location.getType() == StorageLocation.MAINSTORAGE && SdkVersions.isSdkAtLeast26Gate5()) {
                synchronized (cleanupLock) {
                    if(!pendingCleanups.contains(location)) {
                        String fullPath = PathUtils.concatPath(location.getPath(), "/Android/obb");
                        new RecycleCleanupTask(deleteTime, location, fullPath)
                                .executeParallel();
                        pendingCleanups.add(location);
                    }
                }
            }
        } catch (FileException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure the bin folder and its three fixed children exist. Only a failure to create the
     * bin folder itself throws. reportDir only sends a one-time diagnostic report, whether the
     * folder was created or already there.
     */
    public static void createRecycleBin(FileSession session, StorageVolume2 location, boolean reportDir)
            throws FileException{
        String recyclePath = getRecycleBinPath(location);
        FileEntry dir = (FileEntry) session.getItem(recyclePath);

        if(!dir.exists()){
            if (!session.createDirectory(dir, false)) {
                throw new FileException("Could not create Recycle Bin folder!");
            }
            if(reportDir) {
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.debug("CREATE RECYCLE BIN FOLDER");
                report.setData(recyclePath
                        + ",writable:" + LocalManager.getInstance().isLocationReady(location)
                        + ",useDocumentFile:" + DocumentFileSystem.isSafBacked(dir)
                        + ",loc:" + dir.getLocation().getCode()
                        + ",location:" + location.toString()
                        + ",baseloc:" + dir.getBaseLocation().toString());
                report.send();
            }
        } else if(reportDir) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.debug("CREATE RECYCLE BIN REPORT DIR EXIST");
            report.setData(recyclePath);
            report.send();
        }
        // The .nomedia marker sits inside the bin folder, and the dirs and files subfolders
        // receive document-backed recycled items in moveToRecycleBin.
        FileItem fi = session.getItem(PathUtils.joinPath(recyclePath, ".nomedia"));
        if(!fi.exists()){
            session.createFile(fi);
        }
        fi = session.getItem(PathUtils.joinPath(recyclePath, "dirs"));
        if(!fi.exists()){
            session.createDirectory(fi, false);
        }
        fi = session.getItem(PathUtils.joinPath(recyclePath, "files"));
        if(!fi.exists()){
            session.createDirectory(fi, false);
        }
    }

    /**
     * Returns the base volume of a local entry, allowing only SD card or main storage. Any other
     * base type sends a critical report and throws, so nothing is recycled onto an unsupported
     * volume.
     */
    private static StorageVolume2 getRecycleBase(FileEntry fileInfo) throws FileException {
        StorageVolume2 ret = fileInfo.getBaseLocation();
        switch (ret.getType()) {
            case SDCARD:
            case MAINSTORAGE:
                break;
            default:
                ReportBuilder report = Reporter.create();
                report.setOnce();
                report.critical("Invalid Recycle Bin Base location");
                report.withStackTrace();
                report.setData("loc:" + fileInfo.getDisplayPath().toString() + ",base:" + ret.toString());
                report.send();
                throw new FileException("Invalid base location");
        }
        return ret;
    }

    /**
     * Sums file sizes under an item with an explicit stack instead of recursion, so deep trees do
     * not grow the call stack. A folder that cannot be listed adds 0 and the walk continues. A
     * plain file argument simply returns its own size.
     */
    private static long computeSize(FileSession session, FileItem item) {
        Stack<FileItem> stack = new Stack<>();
        long size = 0;
        stack.push(item);

        while (!stack.isEmpty()) {
            item  = stack.pop();
            if(item.isDirectory()) {
                try {
                    List<FileItem> list = session.listFiles(item);
                    for(FileItem f : list)
                        stack.push(f);
                } catch (FileException e) {
                    // An unreadable folder is skipped, so the total can be lower than the true
                    // size.
                    e.printStackTrace(); // skip
                }
            } else
                size += item.getSize();
        }
        return size;
    }

    /**
     * The bin is the .$recycle_bin$ folder directly under the volume root. A root path that is not
     * normalized is reported once, but the path is still built from it.
     */
    public static String getRecycleBinPath(StorageVolume2 volume) {
        if(!PathUtils.isNormalized(volume.getPath())) {
            ReportBuilder report = Reporter.create();
            report.setOnce();
            report.critical("Not normalized root path in recycle bin :" + volume.getPath());
            report.send();
        }
        return PathUtils.joinPath(volume.getPath(), ".$recycle_bin$");
    }

    /**
     * Serializes creating, reading, rewriting and deleting index files across threads in this
     * process.
     */
    private static final Object indexLock = new Object();

    /**
     * Tells index files apart from the recycled data itself. For example, F_1000_2048_0 passes,
     * with a single-letter prefix and numeric time and size. A data name such as
     * .$recycle_bin$_1000_0 splits into .$recycle, bin$, 1000 and 0, so its first part is longer
     * than one letter and it is rejected.
     */
    private static boolean isRecycledIndexFile(FileItem item) {
        if(item.isDirectory()) return false;
        String[] parts = item.getName().split("_");
        if(parts.length < 4) return false; // must be <X>_<time>_<size>_<id>
        if(parts[0].length() != 1) return false; // must be a single-letter type prefix
        try {
            Long.valueOf(parts[1]);
            Long.valueOf(parts[2]);
        } catch(NumberFormatException e) {
            return false;
        }
        // should we check part[3]?
        return true;
    }

    /**
     * True only for RecycleBinFileInfo objects that report themselves as recycled; any other
     * FileItem type gives false.
     */
    public static boolean isRecycledItem(FileItem item) {
        return item instanceof RecycleBinFileInfo && ((RecycleBinFileInfo)item).isRecycled();
    }

    /**
     * Same test that moveToRecycleBin uses for documentFile; it is also sent as the limited flag
     * in the move-failure report.
     */
    public static boolean requiresDocumentFile(FileItem item) {
        return SdkVersions.isSdkAtLeast26Gate5() && DocumentFileSystem.isSafBacked(item);
    }

    /**
     * Non-local items never count, whatever their name; only the name prefix is checked, not the
     * path.
     */
    public static boolean isRecycleBinEntry(FileItem item) {
        if(!FileUtils.isLocalFile(item))
            return false;

        return hasRecycleBinPrefix(item.getName());
    }

    public static boolean isRecycleBinFile(File file) {
        return hasRecycleBinPrefix(file.getName());
    }

    public static boolean hasRecycleBinPrefix(String fileName) {
        return fileName.startsWith(".$recycle_bin$");
    }

    /**
     * Matches either a name with the bin prefix or any path that contains the bin folder name.
     * This covers both data renamed beside its original and data stored under the bin's dirs/files
     * folders.
     */
    private boolean isInRecycleBin(FileItem item) {
        if(isRecycleBinEntry(item))
            return true;
        // also check the path.
        return item.getPath().contains(".$recycle_bin$");
    }

    /**
     * Turns each index file in one volume's bin into a RecycleBinFileInfo and appends it to list
     * only if its recycled data still exists. If the index is unusable or the data is missing, the
     * index is deleted once it is older than one hour. Younger ones are only reported, since they
     * may still be in the middle of being written or moved.
     */
    private void collectRecycledItems(List<FileItem> list, StorageVolume2 base) {
        String recyclePath = getRecycleBinPath(base);

        FileItem indexDir = getFileInfo(recyclePath, base);
        if (!indexDir.exists()) return;

        List<FileItem> indexChildren = null;
        try {
            indexChildren = super.listFiles(indexDir);
        } catch (FileException e) { }

        if (indexChildren == null) return;

        // One hour is 60 * 60 * 1000 = 3,600,000 ms. An index last modified at now - 3,600,001 is
        // old enough to delete; at now - 3,599,999 it is kept.
        long now = System.currentTimeMillis();
        for (FileItem child : indexChildren) {
            if (child.isDirectory())
                continue;

            if (isRecycledIndexFile(child)) {
                synchronized (indexLock) {
                    try {
                        // Created under indexLock, so it does not read an index that
                        // moveToRecycleBin or restoreRecycledItems is writing or replacing at the
                        // same moment.
                        RecycleBinFileInfo rbfi = new RecycleBinFileInfo(this, (FileEntry) child, base, true);
                        // A null metadata means the index gave no recycled path.
                        if (rbfi.getMetadata() == null) {
                            if(child.getLastModified() < (now - 60 * 60 * 1000)) {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE PATH == null 1-1");
                                report.setData("location:" + base.toString()
                                        + ",size:" + child.getSize()
                                        + ",exists:" + child.exists()
                                        + "," + (now - child.getLastModified()));
                                report.send();
                                try {
                                    deleteFile(child);
                                } catch (FileException ee) {
                                }
                            } else {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE PATH == null 1-2");
                                report.setData("location:" + base.toString()
                                        + ",size:" + child.getSize()
                                        + ",exists:" + child.exists()
                                        + "," + (now - child.getLastModified()));
                                report.send();
                            }
                        } else {
                            // Resolves the recycled data path on the index's own base volume to
                            // check that it really points into the bin and still exists.
                            FileItem baseMetadata = getFileInfo(rbfi.getMetadata(), rbfi.getBaseLocation());
                            // A recycled path outside the bin is only reported and never listed or
                            // deleted, so a bad index cannot expose or remove a regular file.
                            if(!isInRecycleBin(baseMetadata)) {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.critical("INVALID RECYCLED FILE");
                                report.setData("location:" + base.toString() + "," + baseMetadata.getPath());
                                report.send();
                            } else if(baseMetadata.exists())
                                list.add(rbfi);
                            else if(rbfi.getLastModified() < (now - 60 * 60 * 1000)) {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE DELETED");
                                report.setData("location:" + base.toString());
                                report.send();
                                // This delete is not guarded on its own; if it throws, the outer
                                // catch gets the exception and only acts on it when its message
                                // matches.
                                deleteFile(child); // base file does not exist.
                            } else {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE SKIPPED");
                                report.setData("location:" + base.toString());
                                report.send();
                            }
                        }
                    } catch (FileException e) {
                        // Only this message prefix is treated as a corrupt index and gets the same
                        // one-hour delete rule. Any other FileException drops this child without
                        // deleting it.
                        if (e.getMessage() != null && e.getMessage().startsWith("Invalid RecycleBin Index")) {
                            if(child.getLastModified() < (now - 60 * 60 * 1000)) {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE PATH == null 2-1");
                                report.setData("location:" + base.toString()
                                        + ",size:" + child.getSize()
                                        + ",exists:" + child.exists()
                                        + "," + (now - child.getLastModified()));
                                report.send();
                                try {
                                    deleteFile(child);
                                } catch (FileException ee) {
                                }
                            } else {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.debug("RECYCLED FILE PATH == null 2-2");
                                report.setData("location:" + base.toString()
                                        + ",size:" + child.getSize()
                                        + ",exists:" + child.exists()
                                        + "," + (now - child.getLastModified()));
                                report.send();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Reads an index written by writeRecycleIndex: line one is the version, line two the original
     * path and line three the recycled path. Through the constructor's parameter order, line two
     * ends up in RecycleIndex.originalPath and line three in RecycleIndex.recyclePath. Missing
     * lines still return an index with null fields, after an error report. Only an IOException
     * becomes a FileException.
     */
    public static RecycleIndex readRecycleIndex(FileItem index, StorageVolume2 base) throws FileException {
        String indexName = null;
        FileSession session = FileSessionFactory.getSession(base);
        BufferedReader r = null;
        IOException ex;

        try {
            // The session is taken from base, and the index is read from offset 0.
            r = new BufferedReader(new InputStreamReader(session.openInputStream(index, 0)));
            indexName = r.readLine();
            String recyclePath = r.readLine();
            String originalPath = r.readLine();

            if(indexName == null && originalPath != null) {
                r.close();
                r = new BufferedReader(new InputStreamReader(session.openInputStream(index, 0)));
                indexName = r.readLine();
                recyclePath = r.readLine();
                originalPath = r.readLine();
            }
            if(originalPath == null || indexName == null) {
                long delta = System.currentTimeMillis() - index.getLastModified();
                // justModified marks an index changed within the last 5000 ms, which helps tell a
                // half-written file from a corrupt one in the report. A negative delta, meaning a
                // timestamp in the future, counts as not just modified.
                boolean justModified = delta < 5000 && delta >= 0;
                if(base != null) {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.error("LOAD RECYCLE INDEX");
                    report.withStackTrace();
                    report.setData("exists:" + index.exists() + "just mod :" + justModified + ","+ "1:" + indexName + ",2:" + recyclePath + ",3:" + originalPath + ",base:" + base.toString());
                    report.send();
                } else {
                    ReportBuilder report = Reporter.create();
                    report.setOnce();
                    report.error("LOAD RECYCLE INDEX");
                    report.withStackTrace();
                    report.setData("exists:" + index.exists() + "just mod :" + justModified + ","+ "1:" + indexName + ",2:" + recyclePath + ",3:" + originalPath);
                    report.send();
                }
            }
            // Returned even when fields are null; callers check recyclePath or use isValid.
            return new RecycleIndex(indexName, recyclePath, originalPath);
        } catch (IOException e) {
            ex = e;
        } finally {
            if(r != null)
                try { r.close(); } catch(IOException e) {}
        }
        throw new FileException(ex);
    }

    /**
     * Moves a folder by a single move when it can, otherwise by merging it child by child. The
     * caller must pass a folder as src.
     */
    private static void moveDirectory(FileSession session, FileItem src, FileItem dst,
                               Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {

        com.norvoro.sodex.gms.common.internal.Preconditions.checkArgument(src.isDirectory());

        if(!dst.exists()) {
            // A single move is used when dst is missing and either the source is document-backed
            // or both paths share a parent, as in a plain rename.
            if(session.isDocumentBacked(src) || src.getParentPath().equals(dst.getParentPath())) {
                session.move(src, dst, cancellable, progress);
                return;
            }

            // Otherwise the target folder is created with parents, and the item is fetched again
            // so that it reflects the folder now on disk.
            if(!session.createDirectory(dst, true))
                throw new FileException("Create folder failed in move directory");
            dst = session.getItem(dst.getPath());
        }

        // An existing dst that is a file cannot take the merge.
        if(!dst.isDirectory())
            throw new EmptyFileException();

        // Each child goes to the same name under dst. Subfolders recurse, so an existing target
        // folder is merged into instead of replaced.
        List<FileItem> list = session.listFiles(src);
        for(FileItem child : list) {
            FileItem childDst = session.getItem(PathUtils.joinPath(dst.getPath(), child.getName()));
            if(child.isDirectory())
                moveDirectory(session, child, childDst, cancellable, progress);
            else
                session.move(child, session, childDst, true, cancellable, progress);
        }
    }

    /**
     * Recycles one item and returns the path of its new index file. The index is written first and
     * the data moved second. If the move fails and the recycled target is confirmed absent, the
     * index is deleted again so no index is left pointing at nothing. Folder sizes come from
     * sizeMap when it has the item's key, otherwise from a full walk.
     */
    public static String moveToRecycleBin(FileSession session, FileItem file, Map<String, BatchDeleter.ItemResult> sizeMap)
            throws FileException, BareException {
        long time = System.currentTimeMillis();

        boolean isDirectory = file.isDirectory();
        String prefix;
        long size;
        // The D/F prefix and the size become part of the index name, so listing can tell type and
        // size apart without opening the index.
        if(isDirectory){
            prefix = "D";
            size = sizeMap == null || !sizeMap.containsKey(file.getKey()) ?
                    computeSize(session, file) : sizeMap.get(file.getKey()).size;
        }
        else {
            prefix = "F";
            size = file.getSize();
        }
        // Throws for items whose base is not SD card or main storage, before anything is written.
        String recycleDir = getRecycleBinPath(getRecycleBase((FileEntry)file));
        String oriPath = file.getPath();

        FileItem recycledFile = null;
        String recycledPath;

        // If the item is document-backed but not on the SDK-gated SAF path, its data goes into the
        // bin's dirs or files folder. In every other case it is renamed in its own parent folder,
        // which is why cleanLocation later sweeps whole volume areas.
        boolean documentBacked = session.isDocumentBacked(file);
        boolean documentFile = SdkVersions.isSdkAtLeast26Gate5() && DocumentFileSystem.isSafBacked(file);

        String dstParentPath;
        if(documentBacked && !documentFile) {
            String parentDir;
            if (isDirectory)
                parentDir = PathUtils.joinPath(recycleDir, "dirs");
            else
                parentDir = PathUtils.joinPath(recycleDir, "files");
            FileItem parent = session.getItem(parentDir);
            if (!parent.exists()) {
                if (!session.createDirectory(parent, false)) {
                    throw new FileException("Could not create recycle bin taret parent!");
                }
            }
            dstParentPath = parentDir;
        } else
            dstParentPath = file.getParentPath();
        FileItem index;

        // Held across choosing both names and writing the index, so two threads recycling at the
        // same millisecond do not claim the same index or data name.
        synchronized (indexLock) {
            int i = 0;
            while(true) {
                // Picks the first free name. For example, at time 1000 with .$recycle_bin$_1000_0
                // already present, the data goes to .$recycle_bin$_1000_1.
                recycledPath = PathUtils.joinPath(dstParentPath, ".$recycle_bin$_" + time + "_" + i);
                index = session.getItem(recycledPath);
                if(!index.exists()) {
                    recycledFile = index;
                    break;
                }
                i++;
            }

            i = 0;
            while(true) {
                // A 2048-byte file recycled at time 1000 gets index F_1000_2048_0, or _1, _2 and
                // so on if taken. The index counter is independent of the data-name counter.
                String indexPath = PathUtils.joinPath(recycleDir, prefix + "_" + time + "_" + size + "_" + i);
                index = session.getItem(indexPath);

                if(!index.exists()) {
                    try {
                        // Writes the index before moving anything, so the data is not left in the
                        // bin with no index.
                        writeRecycleIndex(session, index, oriPath, recycledPath);
                    } catch(FileException e) {
                        FileItem recycleDirFW = session.getItem(recycleDir);
                        ReportBuilder report = Reporter.create();
                        report.setOnce();
                        report.error("FAILED TO WRITE RECYCLEBIN INDEX");
                        report.setThrowable(e);
                        report.setData(recycleDir + ", exists=" + recycleDirFW.exists());
                        report.send();
                        throw e;
                    }
                    try {
                        // The data moves to the name chosen above; recycledFile is that first free
                        // data path.
                        session.move(file, recycledFile, null, null);
                    } catch(FileException e) {
                        String location = "";
                        Boolean srcExists = null, dstExists = null, existParent = null, existIdx = null, docObj = null;
                        try {
                            if(FileUtils.isLocalFile(file))
                                location = ((FileEntry) file).getBaseLocation().toString();
                            index = session.getItem(indexPath);
                            FileItem srcFW = session.getItem(file.getPath());
                            FileItem dstFW = session.getItem(recycledFile.getPath());
                            FileItem parentFW = session.getItem(PathUtils.getParentPath(recycledFile.getPath()));

                            srcExists = srcFW.exists();
                            dstExists = dstFW.exists();
                            existParent = parentFW.exists();
                            existIdx = index.exists();
                            docObj = requiresDocumentFile(file);
                        } catch(Exception dummy) { }

                        ReportBuilder report = Reporter.create();
                        report.setOnce();
                        report.error("FAILED MOVE TO RECYCLE BIN AFTER WRITING INDEX FILE");
                        report.setThrowable(e);
                        report.setData("from:" + file.getLocation().getCode() + "," + ((FileEntry) file).getBaseLocation().toString()
                                + ",to:" + recycledFile.getLocation().getCode() + "," + ((FileEntry) recycledFile).getBaseLocation().toString()
                                + ",base:" + location
                                + ",src:" + srcExists + ",dst:" + dstExists + ",index:" + existIdx + ",parent:" + existParent
                                + ",sdk:" + Build.VERSION.SDK_INT
                                + ",ext:" + file.getExtension() + ",limited:" + docObj);

                        report.send();

                        // The index is removed only when the target is known to be absent. If the
                        // check itself failed, dstExists stays null and the index is kept.
                        if(dstExists != null && !dstExists.booleanValue()) {
                            session.deleteFile(index);
                        }
                        throw new FileException("Failed to move to recyclebin", e);
                    }
                    break;
                }
                i++;
            }
        }

        // A recycled folder may contain items that were recycled earlier. Their index files still
        // hold recycled paths under oriPath, so those paths are rewritten to point under the
        // folder's new location.
        if(isDirectory && !documentBacked) {
            restoreRecycledItems(session, recycleDir, oriPath, recycledPath);
        }
        return index.getPath();
    }

    /**
     * Despite the name, this rewrites index files rather than restoring data. Each index whose
     * recycled path lies under oriPath gets recyclePath plus the same sub path. Index files that
     * cannot be read are printed and skipped, and an unlistable bin folder stops the whole pass
     * after a report.
     */
    static void restoreRecycledItems(FileSession session, String recycleDir, String oriPath, String recyclePath) {
        List<FileItem> indexes;
        try {
            indexes = session.listFiles(session.getItem(recycleDir));
        } catch (FileException e) {
            ReportBuilder rd = Reporter.create();
            rd.error("CANT GET RECYCLE BIN INDEX DIR");
            rd.setData(e.getMessage());
            rd.send();
            e.printStackTrace();
            return;
        }
        if (indexes == null) return;


        for(FileItem f: indexes) {
            FileEntry child = (FileEntry) f;
            if (child.isDirectory())
                continue;

            if (isRecycledIndexFile(child)) {
                try {
                    synchronized (indexLock) {
                        RecycleIndex indexInfo = readRecycleIndex(child, child.getBaseLocation());
                        // Entries with no recycled path are left as they are.
                        if (indexInfo.recyclePath != null) {
                            // A non-normalized recycled path is reported and skipped, so a
                            // sub-path comparison is never made on it.
                            if (!PathUtils.isNormalized(indexInfo.recyclePath)) {
                                ReportBuilder report = Reporter.create();
                                report.setOnce();
                                report.critical("!! INVALID RECYCLED FILE PATH !!");
                                report.setData("path : " + indexInfo.recyclePath);
                                report.send();
                                continue;
                            }

                            // For example, with oriPath /a, recyclePath /x/r and a stored path
                            // /a/b/.$recycle_bin$_5_0, the sub path is b/.$recycle_bin$_5_0 and
                            // the index is rewritten to /x/r/b/.$recycle_bin$_5_0.
                            if (PathUtils.isSubdirectory(oriPath, indexInfo.recyclePath)) {
                                String subdir = PathUtils.getSubPath(oriPath, indexInfo.recyclePath);
                                String realPath = PathUtils.concatPath(recyclePath, subdir);
                                // The index is deleted and written again in place under the same
                                // name, keeping the original path and the new recycled path.
                                session.deleteFile(child);
                                writeRecycleIndex(session, child, indexInfo.originalPath, realPath);
                            }
                        }
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves a recycled item from its recycled path to the path given by getIndexPath, then deletes
     * its index file. Conflicts follow action: RENAME picks a unique name, OVERWRITE goes ahead,
     * and anything else throws.
     */
    public static void restoreItem(FileSession session, RecycleBinFileInfo fi, ConflictAction action, Cancellable cancel)
            throws FileException, BareException {

        FileItem src = session.getItem(fi.getMetadata());
        FileItem dst = session.getItem(fi.getIndexPath());
        FileItem index = session.getItem(fi.getAbsolutePath());

        // Missing data makes the index useless, so it is removed before failing, and the entry
        // stops showing in the bin.
        if (!src.exists()) {
            session.deleteFile(index);
            throw new FileException("Recycled file does not exist");
        }
        if (dst.exists()) {
            if(action == ConflictAction.RENAME) {
                dst = session.getUniqueFile(dst, false);
            } else if(action != ConflictAction.OVERWRITE) {
                // The flag tells the caller whether the conflict is between a file and a folder.
                throw new RetryableException(dst.isDirectory() != src.isDirectory());
            }
        }
        // Missing parent folders of the target are created first, since the move does not create
        // them.
        FileItem dstParent = session.getItem(dst.getParentPath());
        if (!dstParent.exists()) {
            if (!session.createDirectory(dstParent, true)) {
                throw new FileException("Create parent failed");
            }
        }

        // Taken from the recycled entry's own isDirectory before the move.
        boolean isDirectory = fi.isDirectory();

        if(isDirectory)
            moveDirectory(session, src, dst, cancel, null);
        else
            session.move(src, session, dst,true, cancel, null);

        // The index is deleted only after the move succeeded; if the move throws, the index stays
        // and the item is still listed.
        synchronized(indexLock) {
            session.deleteFile(index);
        }

        // Index files of items recycled inside this folder are rewritten to point under the
        // restored location, the reverse of the step in moveToRecycleBin.
        if(isDirectory && !session.isDocumentBacked(fi)) {
            StorageVolume2 base = getRecycleBase(fi);

            restoreRecycledItems(session, getRecycleBinPath(base), fi.getMetadata(), dst.getPath());

        }
    }

    /**
     * Writes the three-line UTF-8 index that readRecycleIndex reads: the version 1, the original
     * path, then the recycled path. There is no trailing newline. The write goes through the
     * session's DocumentFileSystem, and its BareException is wrapped into a FileException.
     */
    private static void writeRecycleIndex(FileSession session, FileItem file, String originPath, String recyclePath)
            throws FileException {
        // Paths containing a newline would shift the lines that readRecycleIndex reads back.
        byte[] content = ("1\n" + originPath + "\n" + recyclePath).getBytes(Charset.forName("UTF-8"));
        StreamSource source = StreamUtils.fromBytes(content);
        try {
            ((DocumentFileSystem)session.getFileSystem()).writeFile(file, source, "text/plain", content.length,
                    null, true, null, null);
        } catch (BareException e) {
            throw new FileException("Failed to write recycle bin index", e);
        }
    }

    /**
     * Accepts only names that pass the index-name check; the info object is created under
     * indexLock like the other index reads.
     */
    public RecycleBinFileInfo toRecycledItem(FileItem index) throws FileException {
        if (!isRecycledIndexFile(index)) {
            throw new FileException("invalid recycle bin index path");
        }
        synchronized(indexLock) {
            return new RecycleBinFileInfo(this, (FileEntry) index, null, true);
        }
    }

    public RecycleBinFileInfo getRecycledItemByPath(String path) throws FileException {
        return toRecycledItem(getFileInfo(path));
    }

    /**
     * For index files, reports the status of the recycled data, using a MIME type taken from the
     * extension of getIndexPath and defaulting to application/octet-stream. All other paths use
     * the parent's status.
     */
    @Override
    public int getFileStatus(String authority, String path) {
        FileItem fi = getFileInfo(path);
        if (!isRecycledIndexFile(fi))
            return super.getFileStatus(authority, path);

        try {
            RecycleBinFileInfo rbfi = toRecycledItem(fi);

            String targetPath = rbfi.getMetadata();
            String mime = FileUtils.mimeFromExtension(PathUtils.getExtension(rbfi.getIndexPath()));
            if (mime == null) {
                mime = "application/octet-stream";
            }
            return getStatusForMime(authority, targetPath, mime);
        } catch (FileException e) {
            // Any failure to read the index gives -1.
            return -1;
        }
    }

    /**
     * Opens the recycled data behind an index file instead of the index's own text; other paths
     * open normally.
     */
    @Override
    public InputStream openStream(String authority, String path) {
        FileItem fi = getFileInfo(path);
        if (!isRecycledIndexFile(fi))
            return super.openStream(authority, path);

        try {
            RecycleBinFileInfo rbfi = toRecycledItem(fi);

            String targetPath = rbfi.getMetadata();
            String extension = PathUtils.getExtension(rbfi.getIndexPath());
            String mime = FileUtils.mimeFromExtension(extension);
            if (mime == null) {
                mime = "application/octet-stream";
            }
            return openStreamForMime(targetPath, extension, mime);
        } catch (FileException e) {
            // A broken index gives a placeholder stream instead of throwing.
            return ContentStreamFetcher.createPlaceholderStream();
        }
    }

    /**
     * At the root, lists recycled items collected from the bins of the selected volumes; below the
     * root, it lists normally.
     */
    @Override
    public List<FileItem> listFiles(FileItem file) throws FileException {
        // Root index 0 combines main storage with the SD card when SD recycling is available, as
        // emptyRecycleBin does.
        if (PathUtils.isRoot(file)) {
            ArrayList<FileItem> ret = new ArrayList<>();
            if (getRootIndex() == 0) {
                collectRecycledItems(ret, StorageVolume2.mainStorage);
                if (LocalManager.getInstance().isSdcardRecycleAvailable()) {
                    collectRecycledItems(ret, StorageVolume2.sdCard);
                }
            } else
                collectRecycledItems(ret, StorageAnalysis.locationFromKey(getRootIndex()));
            return ret;
        }
        return super.listFiles(file);
    }

    /**
     * Recycled items get a media Uri, and all other items a local Uri; null gives null.
     */
    @Override
    public String getDisplayPath(FileItem fi) {
        if (fi == null) {
            return null;
        }

        if (isRecycledItem(fi)) {
            return FileUtils.buildMediaUri(fi);
        } else
            return FileUtils.buildLocalUri(fi);
    }

    /**
     * Low-priority background sweep started by cleanLocation. It deletes entries with the bin
     * prefix older than cutoffTime under recycleDir, then frees the volume's slot in
     * pendingCleanups.
     */
    private static class RecycleCleanupTask extends PriorityAsyncTask<Void, Void, Void> {
        /**
         * The time the wipe started; only entries modified strictly before it are deleted.
         */
        long cutoffTime;
        StorageVolume2 location;
        String recycleDir;

        private RecycleCleanupTask(long cutoffTime, StorageVolume2 location, String recycleDir) {
            super(Priority.LOW);
            this.cutoffTime = cutoffTime;
            this.location = location;
            this.recycleDir = recycleDir;
        }

        /**
         * Walks folders with an explicit stack, starting at item. Entries with the bin prefix are
         * deleted, not entered, while other folders are entered. A listing failure throws and ends
         * the whole sweep.
         */
        private void deleteExpiredEntries(FileSession session, String cleanPath, FileItem item)
                throws FileException {
            Stack<FileItem> stack = new Stack<>();
            stack.push(item);

            while (stack.size() > 0) {
                item = stack.pop();
                if (!item.exists()) continue;

                List<FileItem> list = session.listFiles(item);
                for (FileItem fi : list) {
                    // The bin folder itself has the prefix, so it is excluded by path and must be
                    // compared against the same string that getRecycleBinPath returns.
                    if (hasRecycleBinPrefix(fi.getName())) {
                        // be safe - do not delete cleanPath
                        if (!fi.getPath().equals(cleanPath) &&
                                fi.getLastModified() < cutoffTime) {
                            session.deleteFile(fi);
                        }
                    } else if (fi.isDirectory()) {
                        // Plain files are ignored; only folders are searched further.
                        stack.push(fi);
                    }
                }
            }
        }
        /**
         * Runs off the main thread; a FileException stops the sweep but is only printed.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                FileSession session = FileSessionFactory.getSession(location);
                FileItem dir = session.getItem(recycleDir);

                deleteExpiredEntries(session, RecycleBinProvider.getRecycleBinPath(location), dir);
            } catch (FileException e) {
                e.printStackTrace();
            }
            // Always reached, even after a failure, so a later wipe can start a new sweep for this
            // volume.
            synchronized (cleanupLock) {
                pendingCleanups.remove(location);
            }
            return null;
        }
    }


    /**
     * Parsed content of one index file; fields may be null when the file was short or empty.
     */
    public static class RecycleIndex {
        String version;
        String originalPath;
        String recyclePath;

        public RecycleIndex(String version, String originalPath, String recyclePath) {
            this.version = version;
            this.originalPath = originalPath;
            this.recyclePath = recyclePath;
        }

        /**
         * Valid only when all three fields are present and both paths are normalized.
         */
        boolean isValid() {
            return !(recyclePath == null || version == null ||
                    originalPath == null || !PathUtils.isNormalized(originalPath) ||
                    !PathUtils.isNormalized(recyclePath));
        }
    }

}

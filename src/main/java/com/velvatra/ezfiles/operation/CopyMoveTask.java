package com.velvatra.ezfiles.operation;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.dialog.ConfirmDialog2;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.HiddenAwareFile;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

public class CopyMoveTask extends CommandTask {
    private static final Logger LOG = FileManagerLog.getLogger(CopyMoveTask.class);

    /**
     * Passed to collectSubtree for the rescans made during a transfer pass, so those scans never
     * throw BareException for cancellation.
     */
    private static final Cancellable NOT_CANCELLED = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * Both sessions are acquired in the constructor and released in onCleanup.
     */
    private FileSession sourceFs;
    private FileSession targetFs;
    /**
     * Top-level items chosen by the caller. When sourceInTarget is set, their count also sizes the
     * extra deletion steps.
     */
    private List<FileItem> sourceItems;
    private FileItem targetFolder;
    private boolean isMove;
    /**
     * Work queue shared by the transfer passes. PrepareTask appends the top-level sources in
     * order, and folder children are pushed onto the front, so a folder's contents are handled
     * before the next top-level item.
     */
    private LinkedList<FileItem> pendingSources;

    /**
     * Maps the path of each queued item to the parent path of the top-level source it came from;
     * resolveTargetName cuts that prefix off to build the relative target path.
     */
    private HashMap<String, String> sourceParents;

    /**
     * Hash codes of source keys that were copied rather than moved, or whose folders were set up
     * in move mode; deleting source items is limited to members of this set.
     */
    private HashSet<Integer> handledHashes = new HashSet<Integer>();

    /**
     * Answers from the conflict dialog, kept separately for files and for folders. A mode is
     * reused without asking while the matching applyToAll flag is set.
     */
    private ConflictAction fileConflictMode;
    private ConflictAction folderConflictMode;
    private boolean applyToAllFiles;
    private boolean applyToAllFolders;

    /**
     * Free space reported by the target, set only for library locations or for archive targets
     * backed by a HiddenAwareFile. Null means unknown, and isOutOfSpace then never triggers.
     */
    private Long requiredBytes;

    /**
     * Path of the folder most recently created by addFolder; it is read only for the
     * missing-parent report in copyFile.
     */
    private String lastCreatedFolder;

    /**
     * The item being processed and its resolved target. Retries after a dialog reuse this pair,
     * and the getters at the end expose it for progress display.
     */
    private FileItem currentSource;
    private FileItem currentTarget;

    /**
     * Set in move mode when at least one source cannot be moved directly. The whole job then
     * copies every item and deletes the source trees at the end, and each top-level source adds
     * one extra item to the total.
     */
    private boolean sourceInTarget;

    /**
     * Source folders whose contents were queued during a direct move. Entries are inserted at the
     * front, so deeper folders come before their ancestors and deleteStaleEntries can remove them
     * bottom-up.
     */
    private List<FileItem> pendingCleanup;

    /**
     * Location codes recorded in onLaunch for the analytics event. The source code comes from the
     * first source item, or is "-" when there are no sources.
     */
    private String targetRootPath;
    private String sourceRootPath;

    /**
     * Per-folder stats from collectSubtree, keyed by FileItem key; sumStats folds a folder's whole
     * subtree from these entries.
     */
    private HashMap<String, FolderStats> folderStats;

    /**
     * Totals for the thumbnail folder found during a move. addSubFiles subtracts them when it
     * reaches that folder and counts again what is actually there.
     */
    private int thumbnailCount;
    private long thumbnailBytes;

    /**
     * Reused accumulator for getFileCount, which is synchronized because this object is shared.
     */
    private FolderStats scratchStats = new FolderStats();

    /**
     * Set once the transfer loop has ended; after that, getType reports a different value for
     * moves.
     */
    private boolean finished2;
    /**
     * Marks failures that recordResult would not show, such as a folder failing with zero files
     * below it; onComplete treats it as a failed run.
     */
    private boolean hadFailure;

    private PrepareTask prepareTask;
    private TransferTask transferTask;

    /**
     * Both dialogs are kept so that onAbort can dismiss whichever one is open.
     */
    private FileConflictDialogFragment progressDialog;

    private ConfirmDialog2 confirmDialog;
    /**
     * Target folders created in this run, each paired with its source's last-modified time; the
     * times are applied after the transfer loop ends.
     */
    private List<Map.Entry<FileItem, Long>> folderTimestamps = new ArrayList<Map.Entry<FileItem, Long>>();
    /**
     * Stack of folder renames made during the run; findRenamedPath checks the newest first.
     */
    private LinkedList<PathRename> renames;

    /**
     * Result of one transfer step. FAILURE_NETWORK is not counted as a failure, because the user
     * is asked whether to retry.
     */
    private enum Outcome {
        SUCCESS,
        FAILURE,
        CANCELLED,
        FAILURE_NETWORK
    }

    /**
     * Direct contents of one folder: the count and bytes of its own files, plus the keys of its
     * subfolders, which hold their own entries. For example, a folder with two files of 10 bytes
     * and a subfolder holding three files of 5 bytes sums to 5 files and 15 bytes through
     * sumStats.
     */
    static class FolderStats {
        int fileCount;
        long byteCount;
        ArrayList<String> childKeys = new ArrayList<String>();

        void reset() {
            fileCount = 0;
            byteCount = 0;
            childKeys.clear();
        }
    }

    /**
     * Acquires both sessions, balanced by the releases in onCleanup, and registers both volumes
     * with addItem; no work starts until onLaunch.
     */
    public CopyMoveTask(Command.CommandListener listener, List<FileItem> sources,
                        FileSession source, FileSession target, FileItem targetFolder,
                        boolean isMove) {
        super(listener);
        sourceItems = sources;
        sourceFs = source;
        targetFs = target;
        this.targetFolder = targetFolder;
        this.isMove = isMove;

        sourceFs.acquire();
        targetFs.acquire();
        addItem(sourceFs.getVolume());
        addItem(targetFs.getVolume());
    }

    /**
     * Called on each failure. It drops the failed item, and every cleanup entry that is an
     * ancestor of it, from pendingCleanup, so no folder that still holds a failed item is deleted.
     */
    private void removeCleanupEntries(FileItem sourceItem) {
        if (pendingCleanup == null)
            return;
        String path = sourceItem.getPath();
        Iterator<FileItem> iterator = pendingCleanup.iterator();
        while (iterator.hasNext()) {
            String candidate = iterator.next().getPath();
            if (candidate.equals(path) || PathUtils.isSubdirectory(candidate, path)) {
                iterator.remove();
            }
        }
    }

    /**
     * A direct move needs move mode, FileUtils.isSameItem to hold for the target and the source,
     * and the source session to report the item as movable.
     */
    private boolean isMoveAllowed(FileItem src, FileItem tgt) {
        return isMove && FileUtils.isSameItem(tgt, src) && sourceFs.isMovable(src);
    }

    /**
     * A folder is moved as a whole only when its target does not exist yet; otherwise it is merged
     * item by item.
     */
    private boolean canMoveFile(FileItem src, FileItem tgt) {
        return isMoveAllowed(src, tgt) && !tgt.exists();
    }

    /** True when some source cannot be moved directly and has to be copied, then deleted. */
    private boolean hasUnmovableSource() {
        // The loop stops at the first source that fails isMoveAllowed.
        boolean allMovable = true;
        for (FileItem item : sourceItems) {
            if (!isMoveAllowed(item, targetFolder)) {
                allMovable = false;
                break;
            }
        }
        return !allMovable;
    }

    /**
     * Reads the target's free bytes into requiredBytes. Archive targets that wrap a
     * HiddenAwareFile query a session opened on the real absolute path instead, and other archive
     * targets fall through to the library check. Lookup errors and a zero or missing value leave
     * requiredBytes null.
     */
    private void loadRequiredSize() {
        if (StorageLocation.isArchiveType(targetFs.getLocation())) {
            if (targetFolder instanceof HiddenAwareFile) {
                try {
                    FileSession realSession = FileSessionFactory
                            .forPath(((HiddenAwareFile) targetFolder).getAbsolutePath());
                    FileStats stats = realSession.getStats();
                    if (stats != null && stats.freeBytes > 0) {
                        requiredBytes = stats.freeBytes;
                    }
                } catch (FileException e) {
                }
                return;
            }
        }

        if (!StorageLocation.isLibrary(targetFs.getLocation())) {
            return;
        }

        try {
            FileStats stats = targetFs.getStats();
            if (stats != null && stats.freeBytes > 0) {
                requiredBytes = stats.freeBytes;
            }
        } catch (FileException e) {
        }
    }

    /**
     * Iterative depth-first walk of one source tree. It adds each file's size, and a count of one,
     * to the task totals and stores a FolderStats entry for every folder; a root that is a file is
     * counted directly. Cancellation is checked on each pop and ends the walk with BareException,
     * leaving the totals partial.
     */
    private void collectSubtree(FileSession session, FileItem subtreeRoot,
                                HashMap<String, FolderStats> dirMap, Cancellable op) throws BareException {
        Stack<FileItem> stack = new Stack<FileItem>();
        stack.push(subtreeRoot);
        boolean containsThumbFolder = false;
        while (stack.size() > 0) {
            if (op.isCancelled()) {
                throw new BareException();
            }
            FileItem current = stack.pop();
            if (current == null) {
                break;
            }
            if (current.isDirectory()) {
                FolderStats info = new FolderStats();
                // A folder whose listing fails still gets an entry, possibly empty, so later
                // lookups find it.
                try {
                    List<FileItem> children = session.listFiles(current);
                    if (children != null && children.size() > 0) {
                        for (FileItem child : children) {
                            if (!child.isDirectory()) {
                                long size = child.getSize();
                                getStats().addTotalBytes(size);
                                getStats().addTotalItems(1);
                                info.fileCount++;
                                info.byteCount += size;
                            } else {
                                stack.push(child);
                                info.childKeys.add(child.getKey());
                            }
                        }
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
                dirMap.put(current.getKey(), info);
                if (isThumbnailFolder(current)) {
                    containsThumbFolder = true;
                }
            } else {
                getStats().addTotalBytes(current.getSize());
                getStats().addTotalItems(1);
            }
        }

        // Only moves look for the thumbnail folder. Its file count and bytes are summed from
        // folderStats so that addSubFiles can later swap them for a fresh count.
        if (!isMove || !containsThumbFolder) {
            return;
        }
        String thumbPath = thumbnailPath(subtreeRoot.getStorageVolume());
        if (folderStats.containsKey(thumbPath)) {
            FolderStats thumbStats = sumStats(thumbPath, null);
            thumbnailCount = thumbStats.fileCount;
            thumbnailBytes = thumbStats.byteCount;
            LOG.fine("Thumbnail Detected :" + thumbnailCount + "/" + thumbnailBytes);
        }
    }

    /**
     * Total files under a folder, subfolders included, taken from folderStats. It returns 0 for a
     * folder with no entry, and callers then set hadFailure.
     */
    private synchronized int getFileCount(String rootKey) {
        sumStats(rootKey, scratchStats);
        return scratchStats.fileCount;
    }

    /**
     * Folds a folder's subtree into accumulator, resetting it first, or into a new object when
     * accumulator is null. The walk stops at the first key with no entry in folderStats, so an
     * unknown root gives zero counts.
     */
    private FolderStats sumStats(String rootKey, FolderStats accumulator) {
        Stack<FolderStats> stack = new Stack<FolderStats>();
        FolderStats folderInfo = folderStats.get(rootKey);
        if (accumulator != null) {
            accumulator.reset();
        } else {
            accumulator = new FolderStats();
        }
        stack.push(folderInfo);
        while (stack.size() > 0) {
            FolderStats current = stack.pop();
            if (current == null) {
                break;
            }
            accumulator.fileCount += current.fileCount;
            accumulator.byteCount += current.byteCount;
            for (String childKey : current.childKeys) {
                stack.push(folderStats.get(childKey));
            }
        }
        return accumulator;
    }


    /**
     * Maps a path under a folder renamed in this run to the same relative path under the new name.
     * For example, a rename from /s/dir to /t/dir2 turns /s/dir/f into /t/dir2/f. Returns null
     * when no rename covers the path.
     */
    private String findRenamedPath(String path) {
        for (PathRename rename : renames) {
            if (PathUtils.isSubdirectory(rename.sourceName, path)) {
                String relative = PathUtils.getSubPath(rename.sourceName, path);
                return PathUtils.concatPath(rename.targetName, relative);
            }
        }
        return null;
    }

    /**
     * Builds the target path. When the target folder is the source's recorded top-level parent,
     * the source path itself is returned, which is the same-folder case. Otherwise the part of the
     * source path below that parent is appended to the target folder: parent /a, source /a/b/c and
     * target /x give /x/b/c. Empty paths throw IllegalArgumentException. A source outside its
     * recorded parent is reported once, and the join is still attempted.
     */
    private String resolveTargetName(FileItem source, FileItem target) {
        String targetName = target.getPath();
        String parent = sourceParents.get(source.getPath());
        String sourceName = source.getPath();
        if (!targetName.equals(parent)) {
            if (TextUtils.isEmpty(sourceName) || TextUtils.isEmpty(parent)
                    || TextUtils.isEmpty(targetName)) {
                throw new IllegalArgumentException();
            }
            if (!PathUtils.isSubdirectoryOf(parent, sourceName,
                    source.getLocation().isSyncable())) {
                ReportBuilder b = Reporter.create();
                b.setOnce();
                b.error("COGTFP!!:");
                b.setData(parent + ":" + sourceName + ":" + source.getStorageVolume());
                b.send();
            }
            String relative = PathUtils.extractSubPath(parent, sourceName,
                    source.getLocation().isSyncable());
            sourceName = PathUtils.concatPath(targetName, relative);
        }
        return sourceName;
    }


    /**
     * Resolved path of the volume's /DCIM/.thumbnails folder, used as a folderStats key.
     */
    private String thumbnailPath(StorageVolume2 vol) {
        return FileUtils.resolveStoragePath(vol,
                PathUtils.resolveRootPath(vol, "/DCIM/.thumbnails"));
    }

    /**
     * Only quick-list items qualify, and only when they sit directly in the volume's thumbnail
     * folder.
     */
    private boolean isThumbnailFile(FileItem item) {
        if (!StorageLocation.isQuickList(item.getLocation())) {
            return false;
        }
        String parent = item.getParentPath();
        return isThumbnailPath(item.getStorageVolume(), parent);
    }

    /**
     * Only root-storage folders whose own path is the thumbnail folder qualify.
     */
    private boolean isThumbnailFolder(FileItem item) {
        if (!StorageLocation.isRootStorage(item.getLocation())) {
            return false;
        }
        if (!item.isDirectory()) {
            return false;
        }
        return isThumbnailPath(item.getStorageVolume(), item.getPath());
    }

    /**
     * True when the part of the path below the volume root is exactly /DCIM/.thumbnails.
     */
    private boolean isThumbnailPath(StorageVolume2 vol, String path) {
        if (!PathUtils.isSubdirectory(vol.getPath(), path)) {
            return false;
        }
        String relative = PathUtils.getSubPath(vol.getPath(), path);
        if ("/DCIM/.thumbnails".equals(relative)) {
            return true;
        }
        return false;
    }

    /**
     * Runs after preparation and after each transfer pass that returns 0. A new TransferTask
     * starts while queued items remain; otherwise the final progress is pushed and complete()
     * runs, with a logged mismatch if processed bytes differ from the total.
     */
    private void continueOrFinish() {
        if (pendingSources != null && !pendingSources.isEmpty()) {
            transferTask = new TransferTask();
            transferTask.executeParallel(new Void[]{});
        } else {
            notifyProgress(true);
            if (getStats().getTotalBytes() != getStats().getProcessedBytes()) {
                LOG.severe("Total : " + getStats().getTotalBytes() + " != Progress : " + getStats().getProcessedBytes());
            }
            complete();
        }
    }

    /**
     * Thrown by applyConflictMode to leave the transfer loop, so the user can be asked to retry
     * the current item.
     */
    private static class NetworkFailureException extends Exception {

    }

    /**
     * One pass of the transfer loop on a background thread. A pass ends with a code: 0 hands off
     * to continueOrFinish, 11 to the retry confirmation, and anything else to the conflict dialog.
     * The constructor arguments decide whether the first step replays currentSource and
     * currentTarget with a chosen mode instead of taking the next queued item.
     */
    private class TransferTask extends PriorityAsyncTask<Void, Void, Integer> {
        /**
         * Each retry flag is cleared as soon as it is used, so only the first step of a pass
         * replays the current pair.
         */
        boolean retryWithMode;
        ConflictAction retryMode;
        boolean retryNormal;

        public TransferTask() {
            this(false, ConflictAction.NORMAL);
        }

        public void setRetryAsNormal(boolean retry) {
            retryNormal = retry;
        }

        public TransferTask(boolean retryWithMode, ConflictAction retryMode) {
            super(PriorityAsyncTask.Priority.NORMAL);
            this.retryWithMode = retryWithMode;
            this.retryMode = retryMode;
        }

        /**
         * Decides whether the item about to be processed is the last one: the count value plus one
         * must equal the total, less the extra per-source deletion items when sourceInTarget is
         * set. With 5 items in total and 4 counted so far, the fifth is the last.
         */
        private boolean allItemsDone() {
            if (sourceInTarget) {
                return getStats().getTotalItems() - sourceItems.size() == getStats().getCountValue() + 1;
            }
            return getStats().getTotalItems() == getStats().getCountValue() + 1;
        }

        /** Keeps a 2 MiB margin; only checked when the free space is known. */
        private boolean isOutOfSpace() {
            // Direct moves need no room for the data, only the 2,097,152-byte margin. Copying, or
            // moving by copy, needs the whole total on top of that margin: 10 MiB of sources
            // against 11 MiB free fails, because 11 < 12.
            if (isMove && !sourceInTarget) {
                return requiredBytes != null && requiredBytes < 2 * 1024 * 1024;
            }
            return requiredBytes != null && requiredBytes < getStats().getTotalBytes() + 2 * 1024 * 1024;
        }

        /**
         * Transfers one file. Plain copies and moves done by copy use sourceFs.copy and, in move
         * mode, record the source key's hash so the final deletion may remove the source; direct
         * moves use sourceFs.move. The lastFile flag is false for main locations, true for
         * USB-family targets on direct moves, and otherwise comes from allItemsDone.
         */
        private Outcome copyFile(FileItem source, FileItem target, Cancellable op) {
            Outcome result;
            try {
                if (!isMove || sourceInTarget) {

                    boolean lastFile;
                    if (StorageLocation.isMain(target.getLocation())) {
                        lastFile = false;
                    } else {
                        lastFile = allItemsDone();
                    }
                    sourceFs.copy(source, targetFs, target,
                            lastFile, op, new ProgressListener());

                    if (isMove) {
                        handledHashes.add(source.getKey().hashCode());
                    }
                    result = Outcome.SUCCESS;
                } else {
                    boolean lastFile;
                    // During a move that found a thumbnail folder, a thumbnail file that no longer
                    // exists is counted as skipped instead of as an error.
                    if (thumbnailCount != 0 && isThumbnailFile(source) && !source.exists()) {
                        getStats().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                        LOG.fine("Thumbnail file skipped!!");
                        return Outcome.SUCCESS;
                    }
                    if (StorageLocation.isUsbFamily(target.getLocation())) {
                        lastFile = true;
                    } else if (StorageLocation.isMain(target.getLocation())) {
                        lastFile = false;
                    } else {
                        lastFile = allItemsDone();
                    }
                    sourceFs.move(source, targetFs, target, lastFile,
                            op, new ProgressListener());

                    result = Outcome.SUCCESS;
                }
            } catch (FileException e) {
                // handleException turns the exception into a code; 50 becomes FAILURE_NETWORK and
                // every other code becomes FAILURE.
                int code = handleException(e);
                e.printStackTrace();
                result = (code == 50
                        ? Outcome.FAILURE_NETWORK : Outcome.FAILURE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String debug = source != null
                            ? "sourceLocation : " + source.getStorageVolume()
                            : "sourceFile null";

                    debug += target != null
                            ? ",targetLocation : " + target.getStorageVolume()
                            : ",targetFile null";

                    // Codes 10, 100 and 50 send no report; the remaining branches choose a report
                    // by code, by message text or by network location.
                    if (!(code == 10
                            || code == 100
                            || code == 50)) {

                        if (code == 60
                                || code == 70
                                || code == 40
                                || code == 80
                                || code == 30
                                || code == 90) {
                            ReportBuilder b = Reporter.create();
                            b.setOnce();
                            b.error("PASTE FAILED HAS KNOWN REASON");
                            b.setData(debug + "," + code);
                            b.send();
                        } else if (code == 20) {
                            ReportBuilder b = Reporter.create();
                            b.setOnce();
                            b.error("PASTE FAILED : FILE NOT FOUND");
                            b.setData(debug);
                            b.setThrowable(e);
                            b.send();
                        } else if (e.getMessage() != null
                                && e.getMessage().contains("CreateDocument Parent not exists")) {
                            // An unsafe name on the target, or on its parent folder, sets error
                            // code 40 instead of sending a report.
                            String sourceParent = sourceParents.get(source.getPath());
                            if (target != null && (!PathUtils.isSafeName(target.getName())
                                    || !PathUtils.isSafeName(PathUtils.getFileName(target.getParentPath())))) {
                                setErrorCode(40);
                            } else {
                                try {
                                    debug = "target:" + targetFolder.getPath() + ",currentTarget:" + target.getPath()
                                            + ",lastCreatedFolder:" + lastCreatedFolder + ",currentSource:" + source.getPath()
                                            + ",sourceParent:" + sourceParent;
                                    ReportBuilder b = Reporter.create();
                                    b.setOnce();
                                    b.error("PASTE FAILED NO PARENT");
                                    b.setData(debug);
                                    b.send();
                                } catch (Exception ignored) {
                                }
                            }
                        } else if ((e.getMessage() != null && e.getMessage().contains("EIO"))
                                || (e.getCause() != null && e.getCause().getMessage() != null
                                && e.getCause().getMessage().contains("EIO"))) {
                            // nothing to do.
                        } else if (source != null
                                && StorageLocation.isNetwork(source.getLocation())) {
                            ReportBuilder b = Reporter.create();
                            b.setOnce();
                            b.error("PASTE FAILED : SOURCE NETWORK");
                            b.setThrowable(e);
                            b.setData(debug);
                            b.send();
                        } else if (target != null
                                && StorageLocation.isNetwork(target.getLocation())) {
                            ReportBuilder b = Reporter.create();
                            b.setOnce();
                            b.error("PASTE FAILED : TARGET NETWORK");
                            b.setThrowable(e);
                            b.setData(debug);
                            b.send();
                        } else {
                            ReportBuilder b = Reporter.create();
                            b.setOnce();
                            b.error("PASTE FAILED");
                            b.setThrowable(e);
                            b.setData(debug);
                            b.send();
                        }
                    }
                }
            } catch (BareException e) {
                result = Outcome.CANCELLED;
            }

            // Each file counts as one unit: a success, or, for FAILURE and CANCELLED, a failure
            // entry under the target's name. A network failure records nothing here, so it can be
            // retried.
            if (result == Outcome.SUCCESS) {
                getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
            } else if (result != Outcome.FAILURE_NETWORK) {
                reportFailure(source, target.getName(), 1);
            }
            return result;
        }

        /**
         * Runs one source and target pair with the given mode. NORMAL and OVERWRITE both go
         * through transferItem. RENAME first asks the target session for a unique name and, for
         * folders, records the rename so queued children follow it. SKIP counts the file, or every
         * file under a folder, as skipped. CANCEL aborts the whole command.
         */
        private void applyConflictMode(FileItem source, FileItem target, ConflictAction mode) throws NetworkFailureException {
            Outcome result;

            // Processed bytes before the attempt, restored on a network failure so the retry does
            // not count the partial transfer twice.
            long progress = getStats().getProcessedBytes();

            switch (mode) {
                case NORMAL:
                case OVERWRITE:
                    result = transferItem(source, target);
                    break;

                case RENAME:
                    try {
                        final boolean sameDir = source.getPath().equals(target.getPath());
                        FileItem renamed = targetFs.getUniqueFile(target, sameDir);
                        setCurrentTarget(renamed);

                        if (source.isDirectory()) {
                            addRename(source.getPath(), renamed.getPath());
                        }

                        result = transferItem(source, renamed);
                    } catch (FileException e) {
                        // A folder that fails counts every file below it; when that count is zero,
                        // hadFailure is set so the failure still shows.
                        int fileCount = source.isDirectory() ? getFileCount(source.getKey()) : 1;
                        if (fileCount == 0) {
                            hadFailure = true;
                        }
                        reportFailure(source, target.getName(), fileCount);
                        e.printStackTrace();
                        result = Outcome.FAILURE;
                    }
                    break;

                case SKIP:
                    int skipped = source.isDirectory() ? getFileCount(source.getKey()) : 1;
                    getStats().recordResult(TaskProgress.TaskResult.SKIPPED, skipped);
                    result = Outcome.SUCCESS;
                    break;

                case CANCEL:
                    abort();
                    result = Outcome.CANCELLED;
                    break;

                default:
                    AssertUtils.reportUnreachable("invalid overwrite type");
                    result = Outcome.FAILURE;
            }

            if (result == Outcome.FAILURE_NETWORK) {
                getStats().setProcessedBytes(progress);
                throw new NetworkFailureException();
            }
        }

        /**
         * Queues a folder's children at the front of pendingSources and copies the folder's
         * top-level-parent entry in sourceParents to each child, so resolveTargetName works for
         * nested items. Children are pushed one by one in the order sortEntries returns, so they
         * are popped in the reverse of that order.
         */
        private void addSubFiles(FileSession fs, FileItem folder) {
            if (folder != null && folder.isDirectory()) {
                boolean isThumbnail = false;
                // For the thumbnail folder found during preparation, the earlier totals are
                // removed and each current child is counted again, so the totals match what is
                // listed now.
                if (thumbnailCount != 0 && isThumbnailFolder(folder)) {
                    getStats().setTotalItems(getStats().getTotalItems()
                            - thumbnailCount);
                    getStats().setTotalBytes(getStats().getTotalBytes()
                            - thumbnailBytes);
                    isThumbnail = true;
                }
                try {
                    List<FileItem> results = fs.listFiles(folder);
                    results = FileUtils.sortEntries(results,
                            SortOrder.fromName("DateDown"));
                    for (FileItem child : results) {
                        if (isThumbnail) {
                            try {
                                collectSubtree(fs, child, folderStats, NOT_CANCELLED);
                            } catch (BareException e) {
                            }
                        }
                        pendingSources.push(child);
                        String oldName = sourceParents.get(folder.getPath());
                        if (!TextUtils.isEmpty(oldName)) {
                            sourceParents.put(child.getPath(), oldName);
                        }
                    }

                } catch (FileException e) {
                    // A failed listing counts every file recorded below the folder as failed.
                    e.printStackTrace();
                    int failCount = getFileCount(folder.getKey());
                    if (failCount == 0) {
                        hadFailure = true;
                    }
                    reportFailure(folder, folder.getName(), failCount);
                }
            }
        }

        /**
         * Creates the target folder when it is missing, then queues the source's children. New
         * folders have their source time stored for the final timestamp pass. In move mode the
         * source folder is added to pendingCleanup and to handledHashes, so it can be deleted once
         * empty.
         */
        private void addFolder(FileItem source, FileItem target) throws FileException {
            boolean exists = target.exists();
            if (!exists) {
                if (!targetFs.createDirectory(target, false)) {
                    throw new FileException("Could not create folder in addSubFiles");
                }
                folderTimestamps.add(new AbstractMap.SimpleEntry<FileItem, Long>(target, source.getLastModified()));
                // On quick-access targets, a folder created under an unsafe name may exist under
                // its sanitized name instead; when that folder is found, a rename sends the queued
                // children there.
                if (StorageLocation.isQuickAccess(target.getLocation())) {
                    String name = target.getName();
                    if (!PathUtils.isSafeName(name) && !targetFs.getItem(target.getPath()).exists()) {
                        String altPath = PathUtils.joinPath(target.getParentPath(), PathUtils.sanitizeName(name));
                        FileItem altFile = targetFs.getItem(altPath);
                        if (altFile.exists()) {
                            addRename(source.getPath(), altFile.getPath());
                        }
                    }
                }
                lastCreatedFolder = target.getPath();
            }
            addSubFiles(sourceFs, source);
            if (isMove) {
                if (pendingCleanup == null) {
                    pendingCleanup = new ArrayList<FileItem>();
                }
                // Inserted at the front: parents are set up before their subfolders, so subfolders
                // end up earlier in the list and are deleted first.
                pendingCleanup.add(0, source);
                handledHashes.add(source.getKey().hashCode());
            }
        }

        /**
         * Archive sources are listed through a session opened from the folder's own path rather
         * than through sourceFs.
         */
        private boolean hasChildren(FileItem folder) throws FileException {
            if (StorageLocation.isArchiveType(sourceFs.getLocation())) {
                FileSession fs = FileSessionFactory.forPath(folder.getPath());
                FileItem item = fs.getItem(folder.getPath());
                return fs.listFiles(item).size() != 0;
            } else {
                return sourceFs.listFiles(folder).size() != 0;
            }
        }

        /**
         * Deletes each pending source folder that has no children left, deepest first, then clears
         * the list. A folder that still holds an item left behind stays, and errors are only
         * printed.
         */
        private void deleteStaleEntries() {
            if (pendingCleanup == null) return;
            Iterator<FileItem> it = pendingCleanup.iterator();
            while (it.hasNext()) {
                FileItem folder = it.next();
                try {
                    if (!hasChildren(folder)) {
                        sourceFs.deleteFile(folder);
                    }
                } catch (FileException e) {
                    e.printStackTrace();
                }
            }
            pendingCleanup.clear();
        }

        /**
         * Moves a whole folder in one call, then counts every file recorded under it in
         * folderStats as succeeded or failed together; a failure with zero files sets hadFailure.
         */
        private Outcome moveFile(FileItem source, FileItem target, Cancellable op) {
            Preconditions.checkState(source.isDirectory());
            Outcome result;
            try {
                sourceFs.move(source, targetFs, target, op, null);
                result = Outcome.SUCCESS;
            } catch (FileException e) {
                result = Outcome.FAILURE;
            } catch (BareException e) {
                result = Outcome.CANCELLED;
            }

            int count = getFileCount(source.getKey());
            if (result == Outcome.SUCCESS) {
                getStats().recordResult(TaskProgress.TaskResult.SUCCESS, count);
            } else {
                if (count == 0) {
                    hadFailure = true;
                }
                reportFailure(source, target.getName(), count);
            }
            return result;
        }

        /**
         * Removes a copied source. Uses a single call when the source file system
         * supports it, otherwise walks the tree.
         */
        boolean deleteSourceTree(FileItem root) {
            // With an item-list session, the root is deleted in one call, but only if it was
            // handled; an unhandled root still counts as success.
            if (sourceFs.usesItemList()) {
                try {
                    if (handledHashes.contains(root.getKey().hashCode())) {
                        sourceFs.deleteFile(root);
                    }
                    return true;
                } catch (FileException ignored) {
                    return false;
                }
            }

            // Any FileException, or a cancellation during the walk, counts as a failed deletion.
            try {
                return processTree(root);
            } catch (FileException | BareException e) {
                return false;
            }
        }

        /** Depth-first removal of the handled files, then of the emptied folders. */
        private boolean processTree(FileItem subtreeRoot)
                throws FileException, BareException {
            // Each folder is popped twice. The first time, it is pushed back marked visited with
            // its children above it. The second time, its children have been handled, and it is
            // deleted if it was handled and is empty.
            Stack<DeleteOperator.DeleteEntry> deleteStack = new Stack<DeleteOperator.DeleteEntry>();
            deleteStack.push(new DeleteOperator.DeleteEntry(subtreeRoot));
            boolean allOk = true;

            while (deleteStack.size() > 0) {
                if (isCancelled()) {
                    throw new BareException();
                }
                DeleteOperator.DeleteEntry entry = deleteStack.pop();
                FileItem node = entry.item;

                if (!node.isDirectory()) {
                    try {
                        if (handledHashes.contains(node.getKey().hashCode())) {
                            sourceFs.deleteFile(node);
                        }
                    } catch (FileException e) {
                        // exists is set true when a fresh lookup shows the file is gone, and the
                        // failed deletion is then ignored; a failed lookup, or a file still
                        // present, makes the whole result false.
                        FileItem probe = null;
                        boolean exists;
                        try {
                            probe = sourceFs.getItem(node.getPath());
                            exists = !probe.exists();
                        } catch (FileException e1) {
                            exists = false;
                        }
                        if (!exists) {
                            allOk = false;
                        }
                    }
                } else {
                    if (!entry.visited) {
                        entry.visited = true;
                        deleteStack.push(entry);

                        List<FileItem> listing = sourceFs.listFiles(node);
                        if (listing != null && listing.size() > 0) {
                            for (FileItem child : listing) {
                                deleteStack.push(new DeleteOperator.DeleteEntry(child));
                            }
                        }
                    } else {
                        try {
                            if (handledHashes.contains(node.getKey().hashCode()) && !hasChildren(node)) {
                                sourceFs.deleteFile(node);
                            }
                        } catch (FileException e) {
                            // A failed folder deletion stops the walk at once.
                            allOk = false;
                            break;
                        }
                    }
                }
            }
            return allOk;
        }

        /** Returns 0 when done, 11 on a network failure, otherwise the conflict code for the dialog. */
        @Override
        protected Integer doInBackground(Void... args) {
            try {
                // The loop runs one step per queued item until the queue empties, the pass is
                // cancelled, or a step returns a code that needs a dialog.
                routine:
                while (!isCancelled()) {
                    // When space is short, every item is recorded as failed, the queue is cleared
                    // and code 10 is set; returning 0 then leads continueOrFinish to complete().
                    if (isOutOfSpace()) {
                        LOG.severe("not enough free space. free : " + requiredBytes + ", total:" + getStats().getTotalBytes());
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, getStats().getTotalItems());
                        pendingSources.clear();
                        setErrorCode(10);
                        return 0;
                    }
                    step:
                    {
                        FileItem source, target;
                        // A retry replays the stored current pair and does not touch the queue.
                        if (retryWithMode) {
                            retryWithMode = false;
                            applyConflictMode(currentSource, currentTarget, retryMode);
                        } else if (retryNormal) {
                            retryNormal = false;
                            applyConflictMode(currentSource, currentTarget, ConflictAction.NORMAL);
                        } else {
                            // pop takes from the front. The queue is not empty here, because
                            // passes start only with queued items, the loop ends as soon as the
                            // queue empties, and retry steps do not pop.
                            source = pendingSources.pop();
                            setCurrentSource(source);

                            String sourcePath = source.getPath();

                            int errType = 0;
                            // Paths that are not normalized, and the root path itself, are
                            // reported and never transferred; the item is then counted as failed
                            // with error code 40.
                            if (!PathUtils.isNormalized(sourcePath)) {
                                if (sourcePath.endsWith("/")) {
                                    String pPath = source.getParentPath();
                                    String name = source.getName();
                                    ReportBuilder b = Reporter.create();
                                    b.critical("Illegal File Path 1");
                                    b.setData(sourceFs.getVolume().toString()
                                            + ",parent=" + pPath + ",path=" + sourcePath + ",name=" + name);
                                    b.send();
                                } else {
                                    ReportBuilder b = Reporter.create();
                                    b.critical("Illegal File Path 2");
                                    b.setData("loc=" + sourceFs.getVolume().toString() + ",path=" + sourcePath);
                                    b.send();
                                }
                                errType = 1;

                            } else if ("/".equals(sourcePath)) {
                                errType = 1;
                                ReportBuilder b = Reporter.create();
                                b.error("!!ROOTSRC");
                                b.setData(sourceFs.getVolume().toString());
                                b.send();
                            }

                            String targetName = null;
                            FileException resolveException = null;
                            target = null;
                            if (errType == 0) {
                                // A path under a folder renamed during this run maps into the
                                // renamed folder first; only otherwise is the path built from the
                                // top-level parent.
                                targetName = findRenamedPath(source.getPath());
                                if (TextUtils.isEmpty(targetName)) {
                                    targetName = resolveTargetName(source, targetFolder);
                                }
                                try {
                                    target = targetFs.getItem(targetName);
                                    setCurrentTarget(target);
                                } catch (FileException e) {
                                    resolveException = e;
                                    resolveException.printStackTrace();
                                }
                            }

                            if (target == null) {
                                if (resolveException != null) {
                                    handleException(resolveException);
                                }
                                if (errType != 0) {
                                    setErrorCode(40);
                                } else {
                                    if (resolveException == null) {
                                        ReportBuilder b = Reporter.create();
                                        b.error("CTNUL2");
                                        b.setData(targetFs.getVolume().toString() + ":" + targetName);
                                        b.send();
                                    }
                                }
                                // The failure count is one for a file, or every file recorded
                                // under a folder.
                                int failureCount = source.isDirectory() ? getFileCount(source.getKey()) : 1;
                                if (failureCount == 0) {
                                    hadFailure = true;
                                }
                                reportFailure(source, source.getName(), failureCount);
                            } else {
                                notifyProgress(true);
                                // Handles a source that FileUtils.isEquivalentEntry matches with
                                // the target folder. A folder that is the target, or that contains
                                // it, returns 3. A source whose parent is the target folder
                                // returns 4 when moving, and is copied under a new name when
                                // copying.
                                if (FileUtils.isEquivalentEntry(source, targetFolder)) {
                                    if (isNestedInTarget(source, targetFolder)) {
                                        return 3;
                                    } else if (PathUtils.isSameFilePath(
                                            targetFolder.getPath(), source.getParentPath())) {
                                        if (isMove) {
                                            return 4;
                                        } else {
                                            applyConflictMode(
                                                    source, target, ConflictAction.RENAME);
                                            break step;
                                        }
                                    }
                                }

                                // For existing targets, a file/folder mismatch goes to the dialog
                                // with code 2, an applyToAll choice for that kind is reused, and
                                // otherwise code 1 asks the user.
                                boolean targetExists = target.exists();
                                if (!targetExists) {
                                    applyConflictMode(source, target, ConflictAction.NORMAL);
                                } else {
                                    boolean folderTypeMismatch = (source.isDirectory() != target.isDirectory());
                                    if (folderTypeMismatch) {
                                        return 2;
                                    } else if (source.isDirectory() && applyToAllFolders) {
                                        applyConflictMode(source, target, folderConflictMode);
                                    } else if (!source.isDirectory() && applyToAllFiles) {
                                        applyConflictMode(source, target, fileConflictMode);
                                    } else {
                                        return 1;
                                    }
                                }
                            }
                        }
                    }

                    // Stopping here when the queue is empty keeps pop from running on an empty
                    // list.
                    if (pendingSources.isEmpty()) {
                        break routine;
                    }
                }
            } catch (NetworkFailureException e) {
                return 11;
            }

            // Also reached when the loop ends through cancellation; the source-tree deletion below
            // checks for cancellation itself.
            finished2 = true;

            // Move by copy: the progress limits are reset to count one step per top-level source.
            // Sources are deleted only when nothing failed and the pass was not cancelled, and
            // each source whose tree cannot be fully deleted adds a failure and error code 130.
            if (sourceInTarget) {
                getStats().setLimits(getStats().getCountValue(),
                        sourceItems.size());

                boolean firstItem = true;
                if (getStats().getFailureCount() == 0 && !hadFailure && !isCancelled()) {
                    Iterator<FileItem> it = sourceItems.iterator();
                    while (it.hasNext()) {
                        FileItem source = it.next();
                        setCurrentTarget(source);
                        if (firstItem) {
                            notifyProgress(true);
                            firstItem = false;
                        } else {
                            notifyProgress(false);
                        }
                        if (deleteSourceTree(source)) {
                            getStats().recordResult(
                                    TaskProgress.TaskResult.SUCCESS, 1);
                        } else {
                            getStats().recordResult(
                                    TaskProgress.TaskResult.FAILURE, 1);
                            getStats().addFailedName(source.getName());
                            setErrorCode(130);
                        }
                    }
                }
            } else {
                deleteStaleEntries();
            }

            // For file-category targets, the saved last-modified times are written onto the
            // created folders now that the loop has finished; each such folder must be a local
            // FileEntry.
            if (StorageLocation.isFileCategory(targetFs.getLocation())) {
                for (Map.Entry<FileItem, Long> entry : folderTimestamps) {
                    FileItem item = entry.getKey();
                    Long modShift = entry.getValue();
                    if (FileUtils.isLocalFile(item)) {
                        FileEntry localInfo = (FileEntry) item;
                        DocumentFileSystem dfs = (DocumentFileSystem) targetFs.getFileSystem();
                        dfs.setLastModified(localInfo, modShift);
                    } else {
                        AssertUtils.failUnreachable();
                    }
                }
            }
            return 0;
        }

        /**
         * True for a folder source when the target path equals it or lies below it.
         */
        boolean isNestedInTarget(FileItem src, FileItem tgt) {
            if (!src.isDirectory()) {
                return false;
            }
            return PathUtils.isSameFilePath(tgt.getPath(), src.getPath())
                    || PathUtils.isSubdirectory(src.getPath(), tgt.getPath());
        }

        /**
         * finish() here completes a cancellation that onAbort started without finishing.
         */
        @Override
        protected void onCancelled(Integer integer) {
            finish();
        }

        /**
         * A status of 0 continues or completes. 11 asks whether to retry after a network failure,
         * and other codes open the conflict dialog for the current pair.
         */
        @Override
        protected void onPostExecute(Integer result) {
            int status = result.intValue();
            if (status == 0) {
                continueOrFinish();
            } else {
                if (status == 11) {
                    showConfirmDialog(currentSource, currentTarget);
                } else {
                    showConflictDialog(currentSource, currentTarget, status);
                }
            }
        }

        /**
         * Files go to copyFile. Folders are moved whole when canMoveFile allows it; otherwise
         * addFolder recreates them and queues their children. notifyProgress(true) runs first, so
         * the display shows the item being worked on.
         */
        Outcome transferItem(FileItem source, FileItem target) {
            notifyProgress(true);
            if (source.isDirectory()) {
                if (canMoveFile(source, target)) {
                    return moveFile(source, target, this);
                }
                try {
                    addFolder(source, target);
                    return Outcome.SUCCESS;
                } catch (FileException e) {
                    e.printStackTrace();
                    int failCount = getFileCount(source.getKey());
                    if (failCount == 0) {
                        hadFailure = true;
                    }
                    reportFailure(source, target.getName(), failCount);
                    return Outcome.FAILURE;
                }
            } else {
                return copyFile(source, target, this);
            }
        }
    }

    /**
     * Builds the shared state on a background thread before any transfer: the queue, per-folder
     * stats, totals, sourceParents and the renames stack. A cancellation during the walk is
     * swallowed and leaves the totals partial; onPostExecute then starts the command and the first
     * pass.
     */
    private class PrepareTask extends PriorityAsyncTask<Void, Void, Void> {
        public PrepareTask() {
            super(PriorityAsyncTask.Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... args) {
            folderStats = new HashMap<String, FolderStats>();
            pendingSources = new LinkedList<FileItem>();
            renames = new LinkedList<PathRename>();
            sourceParents = new HashMap<String, String>();

            try {
                for (FileItem source : sourceItems) {
                    // offer appends, keeping the chosen order, and each top-level source records
                    // its own parent.
                    pendingSources.offer(source);
                    sourceParents.put(source.getPath(), source.getParentPath());
                    collectSubtree(sourceFs, source, folderStats, this);
                }
            } catch (BareException e) {
            }

            // In move mode, this check decides whether sources are deleted after copying. If so,
            // the limits cover the transfer items plus one item per source for the later
            // deletions: 20 files from 2 sources give a total of 22.
            if (isMove) {
                sourceInTarget = hasUnmovableSource();
                if (sourceInTarget) {
                    getStats().setLimits(0, getStats().getTotalItems());
                    getStats().addTotalItems(sourceItems.size());
                }
            }

            loadRequiredSize();
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            finish();
        }

        @Override
        protected void onPostExecute(Void result) {
            start();
            continueOrFinish();
        }
    }

    /**
     * Maps a folder's source path to the path it was given on the target.
     */
    private static class PathRename {
        String sourceName;
        String targetName;

        PathRename(String sourceName, String targetName) {
            this.sourceName = sourceName;
            this.targetName = targetName;
        }
    }

    private void addRename(String src, String tgt) {
        renames.push(new PathRename(src, tgt));
    }

    private void setCurrentSource(FileItem item) {
        currentSource = item;
    }

    private void setCurrentTarget(FileItem item) {
        currentTarget = item;
    }

    /**
     * Shows the conflict dialog for the current pair; for a plain file name clash (code 1) it also
     * passes both files' sizes and dates. The answer is stored as the file or folder default,
     * along with its applyToAll flag, and a new pass replays the pair with that mode.
     */
    private void showConflictDialog(FileItem source, FileItem target, int errorCode) {
        FileConflictDialogFragment dialog = new FileConflictDialogFragment();
        final boolean isDir = source.isDirectory();

        Bundle args = new Bundle();
        args.putString("progressTypeString", getDescription());
        args.putString("fileName", source.getName());
        args.putBoolean("isDirectory", isDir);
        args.putInt("errCode", errorCode);
        args.putBoolean("applyToAll", true);
        args.putBoolean("useMergeForFolder", true);
        args.putBoolean("directoryRename", false);
        if (!isDir && errorCode == 1) {
            args.putLong("new_file_date", source.getLastModified());
            args.putLong("new_file_size", source.getSize());
            args.putLong("old_file_date", target.getLastModified());
            args.putLong("old_file_size", target.getSize());
        }
        dialog.setArguments(args);

        dialog.setListener(new FileConflictDialogFragment.ConflictListener() {
            @Override
            public void onAction(ConflictAction mode, boolean applyAll) {
                if (isDir) {
                    applyToAllFolders = applyAll;
                    folderConflictMode = mode;
                } else {
                    applyToAllFiles = applyAll;
                    fileConflictMode = mode;
                }
                transferTask = new TransferTask(true, mode);
                transferTask.executeParallel(new Void[]{});
            }
        });

        progressDialog = dialog;
        getService().showDialog(this, dialog);
    }

    /**
     * Records a failure of workUnits items under the given name, and keeps the source's ancestors
     * from being cleaned up.
     */
    private void reportFailure(FileItem sourceItem, String path, int workUnits) {
        removeCleanupEntries(sourceItem);
        getStats().recordResult(TaskProgress.TaskResult.FAILURE, workUnits);
        getStats().addFailedName(path);
    }

    /**
     * Asks whether to retry after a network failure; confirming starts a pass that replays the
     * current pair in NORMAL mode.
     */
    private void showConfirmDialog(final FileItem source, final FileItem target) {
        ConfirmDialog2 dialog = ConfirmDialog2.newInstance(source.getName());
        dialog.setResultCallback(new ConfirmDialog2.ResultCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    transferTask = new TransferTask();
                    transferTask.setRetryAsNormal(true);
                    transferTask.executeParallel(new Void[]{});
                } else {
                    // Declining counts the item as one failure and goes straight to complete(), so
                    // sources still queued are not transferred.
                    reportFailure(source, target.getName(), 1);
                    complete();
                }
            }
        });

        confirmDialog = dialog;
        getService().showDialog(this, dialog);
    }

    /**
     * Cancels whichever background pass is running and dismisses open dialogs, or marks them to be
     * dismissed when they resume. finish() is called here only when no task was running, because a
     * cancelled task calls finish() from onCancelled.
     */
    @Override
    protected void onAbort() {
        boolean prepareTaskHandled = false;

        if (isRunning(prepareTask)) {
            prepareTask.cancel();
            prepareTaskHandled = true;
        }

        if (isRunning(transferTask)) {
            transferTask.cancel();
            prepareTaskHandled = true;
        }

        if (progressDialog != null && progressDialog.isAdded()) {
            if (progressDialog.isResumed()) {
                progressDialog.dismiss();
            } else {
                progressDialog.setDismissPending(true);
            }
        }
        if (confirmDialog != null && confirmDialog.isAdded()) {
            if (confirmDialog.isResumed()) {
                confirmDialog.dismiss();
            } else {
                confirmDialog.setDismissOnResume(true);
            }
        }

        setResult(Command.CommandResult.CANCELLED);
        cancel();

        if (!prepareTaskHandled) {
            finish();
        }
    }

    /**
     * The run succeeds only when every counted item succeeded or was skipped and hadFailure is
     * unset. For example, 10 items with 8 successes and 2 skips is a success; 8 successes and 1
     * skip is a failure.
     */
    @Override
    protected void onComplete() {
        int finished = getStats().getSuccessCount();
        int skipped = getStats().getSkippedCount();
        if (getStats().getTotalItems() == finished + skipped && !hadFailure) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        markFinished();
        finish();
    }

    /**
     * Records the location codes for analytics and starts PrepareTask; everything else follows
     * from its onPostExecute.
     */
    @Override
    public void onLaunch() {
        markPrepared();
        targetRootPath = targetFolder.getLocation().getCode();
        if (sourceItems != null && sourceItems.size() > 0) {
            sourceRootPath = sourceItems.get(0).getLocation().getCode();
        } else {
            sourceRootPath = "-";
        }
        hadFailure = false;
        prepareTask = new PrepareTask();
        prepareTask.executeParallel(new Void[]{});
    }

    /**
     * Sends one analytics event per run with the result, both location codes and the count value.
     */
    @Override
    public void onFinish() {
        String result = AnalyticsTracker.ResultText.toText(getResult());
        String eventName = isMove ? "file_move" : "file_copy";

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        AnalyticsTracker.EventBuilder builder = tracker.createEvent("command", eventName);
        builder.putString("result", result);
        builder.putString("src", sourceRootPath);
        builder.putString("tgt", targetRootPath);
        builder.setTimestamp(getStats().getCountValue());
        builder.send();
    }

    @Override
    public void onCleanup() {
        sourceFs.release();
        targetFs.release();
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    /**
     * Move runs report 1 while transferring and 13 once the loop has finished; copies report 0.
     */
    @Override
    public int getType() {
        if (isMove) {
            if (finished2) {
                return 13;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public String getDescription() {
        if (isMove) {
            return getContext().getString(R.string.rv);
        } else {
            return getContext().getString(R.string.ro);
        }
    }

    /**
     * Builds the result message. A success with no succeeded item among a non-zero total gives an
     * empty string. A single source is named along with the target path, and several sources use a
     * plural string with the count.
     */
    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                if (getStats().getSuccessCount() == 0 && getStats().getTotalItems() != 0) {
                    return "";
                } else {
                    int size = sourceItems.size();
                    if (size == 1) {
                        String name = sourceItems.get(0).getName();
                        if (isMove) {
                            return getContext().getResources().getString(R.string.oq,
                                    name, targetFolder.getPath());
                        } else {
                            return getContext().getResources().getString(R.string.o9,
                                    name, targetFolder.getPath());
                        }
                    } else {
                        if (isMove) {
                            return getContext().getResources().getQuantityString(
                                    R.plurals.g, size, size,
                                    targetFolder.getPath());
                        } else {
                            return getContext().getResources().getQuantityString(
                                    R.plurals.d, size, size,
                                    targetFolder.getPath());
                        }
                    }
                }
            case FAILURE:
                if (isMove) {
                    return getContext().getResources().getString(R.string.op);
                }
                return getContext().getResources().getString(R.string.o_);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cf);
            default:
                return null;
        }
    }

    /**
     * Only failures produce target text, and the error text depends on whether the target is the
     * SD card location.
     */
    @Override
    public String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                return getErrorText(targetFs.getLocation() == StorageLocation.SDCARD);
            default:
                return "";
        }
    }

    /**
     * These getters describe the current pair, and return null or an empty string before the first
     * item is taken.
     */
    @Override
    public StorageVolume2 getSourceItem() {
        return currentSource == null ? null : currentSource.getStorageVolume();
    }

    @Override
    public String getSourcePath() {
        return currentSource == null ? "" : currentSource.getDisplayPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        return currentTarget == null ? null : currentTarget.getStorageVolume();
    }

    @Override
    public String getTargetPath() {
        return currentTarget == null ? "" : currentTarget.getDisplayPath();
    }
}

/*
 * Runs a delete command on a background DeleteTask and reports its progress and outcome. onLaunch
 * seeds the stats with the expected total, which is items1.size() in item-count mode and count
 * otherwise, then starts the task. The task walks items1 in order, deleting each entry as a single
 * file in item-count mode or as a whole tree through deleteTree otherwise. After each items1 entry
 * it also deletes the items2 entry at the same index. onComplete compares successes with the
 * expected total to pick SUCCESS or FAILURE, while onAbort sets CANCELLED and lets the task's
 * onCancelled finish. The session is acquired in the constructor and released in onCleanup.
 */
package com.velvatra.ezfiles.operation;

import android.os.Build;
import android.os.SystemClock;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

public class DeleteOperator extends CommandTask {

    private static final Logger log = Logger.getLogger("FileManager.DeleteOperator");

    // Task.
    private DeleteTask task;

    /**
     * Shared by every list, lookup and delete call in the task. It is acquired in the constructor
     * and balanced by release() in onCleanup.
     */
    private FileSession session;
    /**
     * Entries to delete, in processing order. In item-count mode its size is the number of
     * successes onComplete expects.
     */
    private List<FileItem> items1;
    /**
     * Paired with items1 by index: once items1[i] has been handled, items2[i] is deleted too. It
     * may be shorter than items1, and an empty list simply pairs nothing.
     */
    private List<FileItem> items2;
    /**
     * Expected success total outside item-count mode. Only plain files deleted inside deleteTree
     * add to the success count; directories add nothing.
     */
    private int count;
    private long totalSize;
    private boolean useItemCount;
    private boolean skipSpecial;
    private boolean cleanupParent;

    /**
     * Item being worked on, written by the background task and read by getTargetItem and
     * getTargetPath. It is null until the first item starts.
     */
    private FileItem current;

    public DeleteOperator(Command.CommandListener listener,
                          FileSession session,
                          List<FileItem> items1, List<FileItem> items2,
                          int count, long totalSize,
                          boolean skipSpecial, boolean cleanupParent) {
        super(listener);

        // Param.
        this.session = session;
        this.items1 = items1;
        this.items2 = items2;
        this.count = count;
        this.totalSize = totalSize;
        // Must follow the session assignment because it reads this.session. The value is read once
        // and then fixes both the delete strategy and the total onComplete compares against.
        useItemCount = this.session.usesItemList();
        this.skipSpecial = skipSpecial;
        this.cleanupParent = cleanupParent;

        // Add volume.
        this.session.acquire();
        addItem(this.session.getVolume());
    }

    @Override
    protected void onAbort() {
        // UI.
        boolean shown = false;
        // When a task was running, its cancellation ends in onCancelled, which calls finish();
        // finish() is called here only when no task ran, so the command never finishes twice.
        if (isRunning(task)) {
            task.cancel();
            shown = true;
        }

        // Cancel.
        setResult(Command.CommandResult.CANCELLED);
        cancel();

        if (!shown) {
            finish();
        }
    }

    /**
     * Decides the result by exact equality of successes with the expected total. For example, with
     * count 5, four deletes that succeed and one that fails give 4 != 5, so the result is FAILURE.
     */
    @Override
    protected void onComplete() {
        if ((useItemCount
                ? getStats().getSuccessCount() == items1.size()
                : getStats().getSuccessCount() == count)) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        markFinished();
        finish();
    }

    /**
     * The totals are set before start() and before the task exists, so every progress update the
     * task sends is measured against them. totalSize is used as the byte total in both modes.
     */
    @Override
    public void onLaunch() {
        markPrepared();

        // Stats.
        getStats().setCountMode(true);
        if (useItemCount) {
            getStats().setTotalBytes(totalSize);
            getStats().setTotalItems(items1.size());
        } else {
            getStats().setTotalBytes(totalSize);
            getStats().setTotalItems(count);
        }
        start();

        task = new DeleteTask();
        task.executeParallel();
    }

    /**
     * Sends one analytics event carrying the result text, the session location code and the stats
     * count value as its timestamp.
     */
    @Override
    public void onFinish() {
        String result = AnalyticsTracker.ResultText.toText(getResult());
        AnalyticsTracker.EventBuilder builder =
                AnalyticsTracker.getInstance().createEvent("command", "file_delete");
        builder.putString("result", result);
        builder.putString("loc", session.getLocation().getCode());
        builder.setTimestamp(getStats().getCountValue());
        builder.send();
    }

    @Override
    public void onCleanup() {
        // Close session.
        session.release();
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.rq);
    }

    /**
     * On SUCCESS the text names the single item, or else gives a plural count from items1.size().
     * For example, three items give getQuantityString(R.plurals.e, 3, 3). Results other than
     * SUCCESS, FAILURE and CANCELLED return null.
     */
    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                int size = items1.size();
                if (size == 1) {
                    String name = items1.get(0).getName();
                    return getContext().getResources().getString(R.string.og, name);
                } else {
                    return getContext().getResources().getQuantityString(
                            R.plurals.e, size, size);
                }
            case FAILURE:
                return getContext().getString(R.string.of);
            case CANCELLED:
                return getContext().getString(R.string.cf);
            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        // Only FAILURE produces text, and its form depends on whether the session location is
        // SDCARD. Every other result gives an empty string.
        switch (getResult()) {
            case FAILURE:
                boolean enoughSpace = session.getLocation() == StorageLocation.SDCARD;
                return getErrorText(enoughSpace);
            default:
                return "";
        }
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public StorageVolume2 getSourceItem() {
        return null;
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    /**
     * Reports the volume of the item being processed, or null before the first one.
     */
    @Override
    public StorageVolume2 getTargetItem() {
        if (current == null) {
            return null;
        } else {
            return current.getStorageVolume();
        }
    }

    @Override
    public String getTargetPath() {
        if (current == null) {
            return "";
        } else {
            return current.getPath();
        }
    }

    /**
     * Stack frame for deleteTree. visited marks a directory whose children have already been
     * pushed, so the next time it is popped it is deleted instead of listed again.
     */
    static class DeleteEntry {
        FileItem item;
        boolean visited;

        DeleteEntry(FileItem item) {
            this.item = item;
            visited = false;
        }
    }

    private class DeleteTask extends PriorityAsyncTask<Void, Void, Integer> {

        /**
         * Uptime in milliseconds of the last throttled progress notification. It starts at 0, so
         * the first check passes.
         */
        long lastUpdate;

        public DeleteTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;

            // Process items.
            for (int i = 0; i < items1.size(); i++) {
                FileItem item = items1.get(i);
                // Cancellation is checked before each items1 entry, so entries already handled
                // stay deleted.
                if (isCancelled()) {
                    result = 0;
                    break;
                }

                // Current.
                current = item;

                // Item-count mode does one deleteFile per entry. It records the entry's bytes and
                // one success, or one failure plus the entry's name.
                if (useItemCount) {
                    try {
                        session.deleteFile(item);

                        getStats().addProcessedBytes(item.getSize());
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } catch (FileException e) {
                        handleException(e);

                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getStats().addFailedName(item.getName());
                    }
                } else {
                    try {
                        // A FileException here can only come from listing a directory; the item is
                        // recorded as a failure and the loop goes on with the next one.
                        deleteTree(item);
                    } catch (FileException e) {
                        e.printStackTrace();
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    } catch (BareException e) {
                        // 已经完成了Cancelled处理，不用再处理
                    }
                }

                // Progress.
                notifyProgress(true);


//record
                if (i < items2.size()) {
                    // items2[i] is deleted whether or not items1[i] succeeded. A failure here is
                    // only reported once and leaves the stats untouched, so it does not affect
                    // onComplete.
                    try {
                        session.deleteFile(items2.get(i));
                    } catch (FileException e) {
                        ReportBuilder reportBuilder = Reporter.create();
                        reportBuilder.setOnce();
                        reportBuilder.debug("INDEX FILE DELETE FAILED");
                        reportBuilder.send();
                    }
                }
            }

            // Cleanup.
            if (cleanupParent && getStats().getFailureCount() == 0 && !isCancelled()) {
                // Runs only when nothing failed and the task was not cancelled. checkState throws
                // unless the session volume is the recycle bin, and only then is that bin emptied.
                com.norvoro.sodex.gms.common.internal.Preconditions.checkState(
                        session.getVolume().getType() == StorageLocation.RECYCLE_BIN);
                RecycleBinProvider.emptyRecycleBin(session.getVolume());
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Normal completion hands control back to the command, which decides the result from
            // the stats.
            DeleteOperator.this.complete();
        }

        /**
         * Cancellation goes straight to finish(), keeping the CANCELLED result set in onAbort.
         */
        @Override
        protected void onCancelled(Integer result) {
            DeleteOperator.this.finish();
        }

        /**
         * Deletes a tree depth-first without recursion. A directory is popped twice: the first
         * time it is pushed back with visited set and its children are pushed above it, and the
         * second time it is deleted. For a directory D holding files a and b, the pops are D
         * (list), b, a, D (delete). Only files record bytes and successes. The method returns
         * false when a file delete truly fails or a directory delete fails, and abandons whatever
         * is left on the stack.
         */
        private boolean deleteTree(FileItem item) throws FileException, BareException {
            boolean result = true;
            int sdkInt = Build.VERSION.SDK_INT;
            Stack<DeleteEntry> stack = new Stack<DeleteEntry>();
            stack.push(new DeleteEntry(item));

            while (stack.size() > 0) {
                // Checked before every pop. The BareException unwinds to doInBackground, which
                // ignores it.
                if (isCancelled()) {
                    throw new BareException();
                }

                // Count.
                DeleteEntry top = stack.pop();
                item = top.item;
                current = item;

                if (item.isDirectory()) {
                    if (!top.visited) {
                        top.visited = true;

                        // Re-pushed before its children so that it sits beneath them and is popped
                        // only after they are all gone.
                        stack.push(top);
                        List<FileItem> children = session.listFiles(item);
                        // A null or empty listing leaves the directory on top with visited set, so
                        // it is deleted on the very next pop.
                        if (children != null && children.size() > 0) {
                            for (FileItem child : children) {
                                // TODO: skip child which is recycle yet????????
                                if (skipSpecial
                                        && RecycleBinProvider.isRecycleBinEntry(child)) {
                                    continue;
                                }
                                stack.push(new DeleteEntry(child));
                            }
                        }
                    } else {
                        try {
                            // A directory delete records nothing in the stats, whether it succeeds
                            // or fails.
                            session.deleteFile(item);
                        } catch (FileException e) {
                            result = false;
                            break;
                        }
                    }
                } else {
                    // The size is read before the delete, since it is needed for the byte count
                    // afterwards.
                    long length = item.getSize();
                    try {
                        session.deleteFile(item);
                        getStats().addProcessedBytes(length);
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } catch (FileException e) {
                        //score file is locked but it is deleted indeed
                        //count and show delete file success
                        boolean isExsit = true;
                        // After a failed delete, the item is looked up again by absolute path to
                        // see whether it is actually gone. If the lookup itself throws, the item
                        // is treated as still present.
                        try {
                            FileItem s = session.getItem(item.getAbsolutePath());
                            isExsit = s.exists();
                        } catch (FileException ex) {
                            isExsit = true;
                        }

                        //check whether can read the file which has been deleted
                        if (!isExsit) {
                            if (FileUtils.isLocalFile(item)) {
                                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                                    ReportBuilder report = Reporter.create();
                                    report.setOnce();
                                    report.error("DELETE NOT EXIST!");
                                    report.setThrowable(e);
                                    report.setData(((FileEntry) item).getBaseLocation() == null ? "null" : ((FileEntry) item).getBaseLocation().toString());
                                    report.send();
                                }
                            }
                            getStats().addProcessedBytes(length);
                            getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        } else {
                            // A file that is still present is a real failure. handleException
                            // supplies an error code, and local files on Lollipop or later report
                            // either a known-reason event or a generic one with the throwable
                            // attached. The report data is the location code followed by ",base:"
                            // and the base location, or "null" when there is none.
                            int errorCode = handleException(e);
                            if (FileUtils.isLocalFile(item)) {
                                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                                    FileEntry lfi = (FileEntry) item;
                                    String code = item.getLocation().getCode();
                                    String baseStr = code + ",base:" + (lfi.getBaseLocation() == null ? "null" : lfi.getBaseLocation().toString());
                                    if (errorCode == 10
                                            || errorCode == 50
                                            || errorCode == 60
                                            || errorCode == 40
                                            || errorCode == 100
                                            || errorCode == 90
                                            || errorCode == 30) {
                                        ReportBuilder report = Reporter.create();
                                        report.setOnce();
                                        report.error("DELETE FAILED HAS KNOWN REASON");
                                        report.setData(baseStr + "," + errorCode);
                                        report.send();
                                    } else {
                                        ReportBuilder report = Reporter.create();
                                        report.setOnce();
                                        report.error("DELETE FAILED!");
                                        report.setThrowable(e);
                                        report.setData(baseStr);
                                        report.send();
                                    }
                                }
                            }

                            getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                            getStats().addFailedName(item.getName());
                            // Returns at once, so siblings still on the stack and their parent
                            // directories are neither deleted nor counted.
                            return false;
                        }

                    }
                }

                // Show progress.
                long now = SystemClock.uptimeMillis();
                // Limits unforced progress updates to one per 100 ms. For example, with now at
                // 1050 and lastUpdate at 1000, the 50 ms gap is below 100, so the update is
                // skipped.
                if (now - lastUpdate < 100) {
                    continue;
                }
                lastUpdate = now;

                // Refresh UI.
                notifyProgress(false);
            }
            return result;
        }
    }
}

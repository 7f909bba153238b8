/*
 * Restores recycle-bin entries in one session, one at a time, in the order produced by the sort in
 * the constructor. onLaunch queues every entry in pending and starts a RestoreWorker that drains
 * the queue; when an entry raises a RetryableException the worker stops with a non-zero code and
 * onPostExecute opens a conflict dialog for that entry. The user's choice starts a new worker that
 * first applies the action to currentItem and then keeps draining the queue, so pending,
 * currentItem, oldItem and newItem carry state across workers and the dialog. A worker that
 * returns 0 calls complete(), and the session acquired in the constructor is released in
 * onCleanup.
 */
package com.velvatra.ezfiles.operation;

import android.os.Bundle;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.RetryableException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.RecycleBinFileInfo;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RestoreOperation extends CommandTask {

    private FileSession session;

    private List<RecycleBinFileInfo> items;

    /**
     * Entries not yet tried; each entry is removed before its restore runs, so one that hits a
     * conflict is no longer queued and is finished only through applyAction.
     */
    private ConcurrentLinkedQueue<RecycleBinFileInfo> pending;

    FileConflictDialogFragment conflictDialog;

    private RestoreOperation.RestoreWorker worker;

    private RecycleBinFileInfo currentItem;

    /**
     * Last entry restored successfully; getSourceName names it when exactly one entry was
     * restored.
     */
    private RecycleBinFileInfo restoredItem;

    /**
     * The two entries compared by the conflict dialog; cleared at the start of each restoreItem so
     * a dialog never shows details from an earlier entry.
     */
    private FileItem oldItem, newItem;

    /**
     * Sum of the entry sizes, used as the byte total in onLaunch.
     */
    private long totalSize;

    public RestoreOperation(Command.CommandListener listener, FileSession session, List<FileItem> items) {
        super(listener);

        pending = new ConcurrentLinkedQueue<>();
        this.session = session;
        this.session.acquire();

        // Sort entries by date
        this.items = new ArrayList<>();
        // Every item must be a RecycleBinFileInfo, or the cast below throws ClassCastException.
        List<FileItem> sortedEntries = FileUtils.sortEntries(items, SortOrder.fromName("DateUpNoSeparate"));
        for (FileItem item : sortedEntries) {
            this.items.add((RecycleBinFileInfo) item);
            totalSize += item.getSize();
        }

        addItem(this.session.getVolume());
    }

    private void showConflictDialog(boolean isDir, int errCode) {
        this.conflictDialog = new FileConflictDialogFragment();

        Bundle cargs = new Bundle();
        cargs.putString("progressTypeString", getDescription());
        cargs.putString("fileName", getName());
        cargs.putBoolean("isDirectory", isDir);
        cargs.putInt("errCode", errCode);
        cargs.putBoolean("applyToAll", false);
        cargs.putBoolean("directoryRename", true);
        // Dates and sizes are added only for a file conflict with code 1 where both entries were
        // found; otherwise the dialog gets no comparison data.
        if (!isDir && errCode == 1 &&
                oldItem != null && newItem != null) {
            cargs.putLong("new_file_date", newItem.getLastModified());
            cargs.putLong("new_file_size", newItem.getSize());
            cargs.putLong("old_file_date", oldItem.getLastModified());
            cargs.putLong("old_file_size", oldItem.getSize());
        }

        conflictDialog.setArguments(cargs);
        conflictDialog.setListener(new FileConflictDialogFragment.ConflictListener() {
            @Override
            public void onAction(ConflictAction action, boolean isForAll) {
                // Each choice starts a fresh worker that resolves currentItem with the chosen
                // action before continuing with the queue.
                worker = new RestoreOperation.RestoreWorker(true, action);
                worker.executeParallel(new Void[0]);
            }
        });

        getService().showDialog(this, conflictDialog);
    }

    @Override
    protected void onAbort() {
        boolean inProgress = isRunning(worker);
        if (inProgress) {
            worker.cancel();
        }

        // A shown dialog is dismissed at once only while resumed; otherwise it is flagged so the
        // dismissal happens later.
        if (conflictDialog != null && conflictDialog.isAdded()) {
            if (conflictDialog.isResumed()) {
                conflictDialog.dismiss();
            } else {
                conflictDialog.setDismissPending(true);
            }
        }

        setResult(Command.CommandResult.CANCELLED);

        cancel();

        if (!inProgress) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        // Skipped entries count as done: with 5 entries, 3 restored and 2 skipped give SUCCESS,
        // while a single recorded failure gives FAILURE.
        if (getStats().getSuccessCount() + getStats().getSkippedCount() == items.size()) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }

        markFinished();
        finish();
    }

    @Override
    public void onLaunch() {
        markPrepared();

        getStats().setCountMode(true);
        getStats().setTotalBytes(totalSize);
        getStats().setTotalItems(items.size());
        start();

        // The queue is filled here rather than in the constructor, so restoring starts only on
        // launch.
        pending.addAll(items);

        worker = new RestoreOperation.RestoreWorker(false, ConflictAction.NORMAL);
        worker.executeParallel(new Void[0]);
    }

    @Override
    public void onFinish() {
        String result = AnalyticsTracker.ResultText.toText(getResult());

        AnalyticsTracker.EventBuilder ev = AnalyticsTracker.getInstance().createEvent("command", "file_restore");
        ev.putString("result", result);
        ev.putString("loc", session.getLocation().getCode());
        ev.setTimestamp(getStats().getCountValue());
        ev.send();
    }

    @Override
    public void onCleanup() {
        session.release();
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.ry);
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS: {
                int successCount = getStats().getSuccessCount();
                // restoredItem is set on every success, so it is non-null whenever exactly one
                // entry was restored; zero successes, such as when every entry was skipped, take
                // the plural branch.
                if (successCount == 1) {
                    String itemName = PathUtils.getFileName(restoredItem.getIndexPath());
                    return getContext().getResources().getString(R.string.p0, itemName);
                } else {
                    return getContext().getResources().getQuantityString(R.plurals.i,
                            successCount, successCount);
                }
            }

            case FAILURE: {
                return getContext().getString(R.string.oz);
            }

            case CANCELLED: {
                return getContext().getString(R.string.cf);
            }

            default: {
                return null;
            }
        }
    }

    @Override
    protected String getTargetName() {
        return "";
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public StorageVolume2 getSourceItem() {
        return null;
    }

    @Override
    public String getTargetPath() {
        return currentItem == null ? "" : currentItem.getIndexPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        return null;
    }

    @Override
    public int getType() {
        return 10;
    }

    private class RestoreWorker extends PriorityAsyncTask<Void, Void, Integer> {

        boolean resolveConflict;

        ConflictAction action;

        public RestoreWorker(boolean resolveConflict, ConflictAction action) {
            super(Priority.NORMAL);

            this.resolveConflict = resolveConflict;
            this.action = action;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A non-zero result from resolving the conflict is reported, and the queue is then
            // drained as usual.
            if (resolveConflict) {
                int ret = applyAction(currentItem, action);
                if (ret != 0) {
                    ReportBuilder report = Reporter.create();
                    report.error("PROCCED OVERWRITE RECYCLE BIN ERROR");
                    report.setData(ret);
                    report.send();
                }
            }

            while (!pending.isEmpty()) {
                // check if operation has been cancelled
                if (isCancelled()) {
                    return 0;
                }

                RecycleBinFileInfo src = pending.remove();

                // Queued entries always start with NORMAL; other actions only come from the dialog
                // through applyAction.
                int retval = restoreItem(src, CommandTask.ConflictAction.NORMAL);
                if (retval != 0) {
                    // Stops this worker so onPostExecute can show the dialog; the remaining
                    // entries stay queued for the next worker.
                    return retval;
                }
            }

            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            finish();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                RestoreOperation.this.complete();
            } else {
                // The non-zero code, 1 or 2 from restoreItem, becomes the dialog's errCode.
                showConflictDialog(currentItem.isDirectory(), result);
            }
        }

        int applyAction(RecycleBinFileInfo item, ConflictAction action) {
            int retcode;

            switch (action) {
                // A skipped entry is counted, and onComplete treats it as done.
                case SKIP: {
                    getStats().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                    retcode = 0;
                    break;
                }

                case OVERWRITE: {
                    retcode = restoreItem(item, CommandTask.ConflictAction.OVERWRITE);
                    break;
                }

                case RENAME: {
                    retcode = restoreItem(item, CommandTask.ConflictAction.RENAME);
                    break;
                }

                case CANCEL: {
                    // abort() runs onAbort, which cancels this still-running worker, so the loop
                    // in doInBackground returns at its isCancelled check; the conflicting entry is
                    // still counted as skipped.
                    abort();
                    getStats().recordResult(TaskProgress.TaskResult.SKIPPED, 1);
                    retcode = 0;
                    break;
                }

                default: {
                    retcode = 0;
                    break;
                }
            }

            return retcode;
        }

        // Returns 0 when done, otherwise the error code shown by the conflict dialog
        int restoreItem(RecycleBinFileInfo item, CommandTask.ConflictAction action) {
            // currentItem is set before the restore so the conflict dialog and getTargetPath refer
            // to this entry.
            currentItem = item;
            oldItem = newItem = null;

            try {
                RecycleBinProvider.restoreItem(session, item, action, this);
                getStats().addProcessedBytes(item.getSize());
                getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                restoredItem = item;
            } catch (RetryableException e) {
                // A retryable conflict returns 2 with no comparison data; a non-retryable one
                // looks up both entries and returns 1.
                if (e.isRetryable()) {
                    return 2;
                }
                try {
                    oldItem = session.getItem(item.getIndexPath());
                    newItem = session.getItem(item.getMetadata());
                } catch (FileException ex) {
                    // If either lookup fails both stay null, and showConflictDialog then omits the
                    // dates and sizes.
                    oldItem = newItem = null;
                }
                return 1;
            } catch (FileException | BareException e) {
                getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                getStats().addFailedName(item.getName());
            }

            // Reached only when the entry was restored or failed; a conflict returns earlier
            // without recording a result, which applyAction records later.
            notifyProgress(true);

            return 0;
        }
    }
}

/*
 * Copies a file from a source session into a target session, then pushes the copy's last-modified
 * time forward. onLaunch sets up the progress stats and starts an UpdateWorker in the background.
 * The worker's result decides what happens next: it either asks the user to confirm write access
 * or calls complete(), and onComplete turns the success count into the final result. The two
 * sessions are acquired in the constructor and released in onCleanup, so they must stay held for
 * the whole life of the task. onAbort cancels a running worker and leaves the final finish() to
 * that worker.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.dialog.ConfirmDialog2;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command.CommandResult;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TouchFileOperation extends CommandTask {
    private FileSession source;
    private FileSession target;
    private File file;
    private FileItem item;
    private UpdateWorker scanTask;

    public TouchFileOperation(Command.CommandListener listener, FileSession source, File file, FileSession target,
                              FileItem fileItem) {
        super(listener);

        // These acquire() calls are paired with the release() calls in onCleanup.
        source.acquire();
        target.acquire();
        this.source = source;
        this.target = target;
        this.file = file;
        this.item = fileItem;

        addItem(source.getVolume());
        addItem(target.getVolume());
    }

    @Override
    protected void onAbort() {
        // If a worker is still running, it is cancelled and finish() is left to its
        // onCancelledCleanup. Otherwise finish() is called here directly.
        boolean waitFinish = false;
        if (isRunning(scanTask)) {
            scanTask.cancel();
            waitFinish = true;
        }
        setResult(CommandResult.CANCELLED);
        cancel();
        if (!waitFinish) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        // The total is set to 1 in onLaunch, so the result is SUCCESS only when that one item was
        // recorded as a success. A failure, a declined confirmation or no recorded result at all
        // gives FAILURE.
        if (getStats().getTotalItems() == getStats().getSuccessCount())
            setResult(CommandResult.SUCCESS);
        else
            setResult(CommandResult.FAILURE);
        markFinished();
        finish();
    }

    @Override
    public void onLaunch() {
        markPrepared();
        TaskProgress stats = getStats();
        // Progress counts a single item whose byte total is the file's current length. onTick is
        // given that same length.
        stats.setTotalBytes(file.length());
        stats.setTotalItems(1);
        stats.onTick(file.length());
        start();
        scanTask = new UpdateWorker();
        scanTask.executeParallel();//do in background
    }

    @Override
    public void onFinish() {
        String result = AnalyticsTracker.ResultText.toText(getResult());
        AnalyticsTracker.EventBuilder builder = AnalyticsTracker.getInstance().createEvent(
                "command", "file_update");
        builder.putString("result", result);
        builder.putString("loc", target.getLocation().getCode());
        builder.send();
    }

    @Override
    public void onCleanup() {
        source.release();
        target.release();
    }

    /**
     * Shows a confirmation dialog named after the file. The worker reaches this method only when
     * it returns 11, which it does after error code 50.
     */
    private void confirmWriteAccess() {
        ConfirmDialog2 dialog = ConfirmDialog2.newInstance(file.getName());

        dialog.setResultCallback(new ConfirmDialog2.ResultCallback() {
            @Override
            public void onResult(boolean action) {
                // Confirming starts a fresh worker. Declining records the item as failed and
                // finishes through complete().
                if (action) {
                    scanTask = new UpdateWorker();
                    scanTask.executeParallel();
                } else {
                    getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    complete();
                }
            }
        });

        getService().showDialog(this, dialog);
    }

    private class UpdateWorker extends PriorityAsyncTask<Void, Void, Integer> {
        public UpdateWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected void onCancelledCleanup() {
            finish();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The session item is looked up by absolute path. The worker itself and a new
                // ProgressListener are passed into copy.
                FileItem fileInfo = source.getItem(file.getAbsolutePath());
                source.copy(fileInfo, target, item, this, new ProgressListener());
                long time = System.currentTimeMillis();
                // The new time is the current second rounded down, plus two seconds. For example,
                // time 1234567 gives 1234567 + 2000 - 567 = 1236000, which is 1433 ms ahead.
                long modiTime = time + 2000 - time % 1000;
                file.setLastModified(modiTime);

                long newTime = file.lastModified();
                if (modiTime != newTime) {// timestamp not applied: wait, then force a write by resizing
                    try {
                        // The sleep lands 50 ms past the target second. With time%1000 = 567 it
                        // sleeps 2000 - 567 + 50 = 1483 ms. Growing the file by one byte and
                        // shrinking it back then writes to the file without changing its length,
                        // and sync flushes that write. Any IOException here is swallowed, so the
                        // item is still recorded as a success.
                        Thread.sleep((2000 - time % 1000) + 50);
                    } catch (InterruptedException e) {
                    }
                    RandomAccessFile fis = null;
                    try {
                        fis = new RandomAccessFile(file, "rw");
                        long prevLength = fis.length();
                        fis.setLength(prevLength + 1);
                        fis.setLength(prevLength);
                        fis.getFD().sync();
                    } catch (IOException e) {

                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
                getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                notifyProgress(true);
            } catch (FileException e) {
                // For error code 50, processed bytes are reset and 11 is returned so that
                // onPostExecute asks for confirmation. Any other FileException, and every
                // BareException, records a failure and returns 0.
                int errorCode = handleException(e);
                if (errorCode == 50) {
                    getStats().setProcessedBytes(0);
                    return 11;
                }
                getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
            } catch (BareException e) {
                getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer arg) {
            // 11 is returned only for error code 50. Every other outcome goes straight to
            // complete().
            if (arg == 11) {
                confirmWriteAccess();
            } else {
                TouchFileOperation.this.complete();
            }
        }
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    @Override
    public String getDescription() {
        Context context = getContext();
        return context.getString(R.string.g4);
    }

    @Override
    public String getSourcePath() {
        // When there is no file, the source path is an empty string instead of null.
        if (file == null) {
            return "";
        }
        return file.getAbsolutePath();
    }

    @Override
    public StorageVolume2 getSourceItem() {
        return null;
    }

    @Override
    public String getTargetPath() {
        // When there is no target item, the target path is an empty string and the target volume
        // is null.
        if (item == null) {
            return "";
        }
        return item.getPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        if (item == null) {
            return null;
        }
        return item.getStorageVolume();
    }

    @Override
    protected String getTargetName() {
        CommandResult result = getResult();
        // Only a FAILURE result produces text here, namely the error text. Every other result
        // gives an empty string.
        switch (result) {
            case FAILURE:
                return getErrorText(false);
        }
        return "";
    }

    @Override
    public String getSourceName() {
        CommandResult result = getResult();
        // Each of the three final results maps to its own string resource. Any other result
        // returns null.
        switch (result) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.p8);
            case FAILURE:
                return getContext().getResources().getString(R.string.p9);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cf);
        }
        return null;
    }

    @Override
    public int getType() {
        return 5;
    }
}

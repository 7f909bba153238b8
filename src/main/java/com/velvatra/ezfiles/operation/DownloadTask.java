/*
 * Downloads a list of file items from a file session into the local files they map to, one at a
 * time on a background priority task, and keeps per-item success and failure counts in the task
 * stats. The constructor acquires the session and onCleanup releases it. onLaunch fills the byte
 * and item totals, then starts the background loop. When the loop ends normally, onPostExecute
 * calls complete, so onComplete sets SUCCESS or FAILURE and finishes; a cancel from onAbort ends
 * through onCancelled instead. The display getters read the item the loop is currently on.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.List;

public class DownloadTask extends CommandTask {

    private FileSession storage;

    private List<FileItem> files;

    /**
     * Set by the background loop before each item and null until the first item starts, which the
     * source getters check.
     */
    FileItem currentFile;
    private DownloadAsyncTask task;

    private class DownloadAsyncTask extends PriorityAsyncTask<Void, Void, Boolean> {

        public DownloadAsyncTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            for (FileItem item: files) {

                if (isCancelled()) {
                    return false;
                }

                currentFile = item;

                // Progress is announced at the top of each item, so items later skipped by
                // continue still trigger an update.
                notifyProgress(true);
                boolean success = false;
                try {
                    FileItem sourceInfo;
                    // A fresh lookup gives the current existence and type; if it throws, the item
                    // as passed in is used instead.
                    try {
                        sourceInfo = storage.getItem(item.getPath());
                    } catch (FileException e) {
                        // ignore.
                        sourceInfo = item;
                    }
                    if (!sourceInfo.exists()) {
                        // A missing source sets error code 20 and counts as one failure, then the
                        // loop moves on to the next item.
                        setErrorCode(20);
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE,1);
                        continue;
                    }
                    // Directories are not downloaded: a critical report with the location code and
                    // directory flag is sent and the item counts as a failure.
                    if (sourceInfo.isDirectory()) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.critical("DOWNLOAD DIRECTORY ERROR");
                        builder.setData("location:" + item.getLocation().getCode()
                                + ",dir:" + item.isDirectory());
                        builder.send();
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE,1);
                        continue;
                    }

                    File dest = sourceInfo.toFile();
                    // When the cached local copy is valid, the item counts as a success without
                    // downloading, and the local file's length is added to the processed bytes.
                    if (FileUtils.isCacheValid(dest, sourceInfo)) {
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        getStats().addProcessedBytes(dest.length());
                        continue;
                    }
                    ProgressListener downloadListener = new ProgressListener();
                    // The session gets this async task and a new progress listener; if it throws,
                    // the permission changes below are skipped and success stays false.
                    storage.download(sourceInfo, dest, this, downloadListener);

                    // With ownerOnly false, the downloaded file is made readable and writable by
                    // all users, not only the owner.
                    dest.setReadable(true, false);
                    dest.setWritable(true, false);
                    success = true;
                } catch (BareException e) {
                } catch (FileException e) {
                    // A BareException is swallowed without a report but still counts as a failure
                    // below. For a FileException, a nonzero result from handleException sends the
                    // "known reason" report, otherwise the generic one; both count as failure.
                    if (handleException(e) != 0) {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.error("DOWNLOAD FAILED KNOWN REASON");
                        builder.setThrowable(e);
                        builder.setData("location:" + item.getLocation().getCode()
                        );
                        builder.send();
                    } else {
                        ReportBuilder builder = Reporter.create();
                        builder.setOnce();
                        builder.error("DOWNLOAD FAILED");
                        builder.setThrowable(e);
                        builder.setData("location:" + item.getLocation().getCode()
                        );
                        builder.send();
                    }
                }

                // Reached by items that did not continue: downloads that finished and ones that
                // threw.
                if (success) {
                    getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                }
            }

            // A final update after the loop reports the finished counts.
            notifyProgress(true);
            return true;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Cancelled runs end with finish directly, skipping onComplete, so the CANCELLED
            // result set in onAbort is kept.
            DownloadTask.this.finish();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            DownloadTask.this.complete();
        }
    }

    /**
     * Acquires the session, matched by release in onCleanup, and registers the session's volume as
     * an item of this task.
     */
    public DownloadTask(Command.CommandListener  listener, FileSession session,
                        List<FileItem> files) {
        super(listener);

        this.storage = session;
        this.files = files;

        storage.acquire();

        addItem(this.storage.getVolume());
    }

    @Override
    protected void onAbort() {
        boolean running = false;
        // A running loop is cancelled and finishes through its onCancelled; when no loop is
        // running, finish is called here instead.
        if (isRunning(task)) {
            task.cancel();

            running = true;
        }

        setResult(Command.CommandResult.CANCELLED);
        cancel();

        if (!running) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        // The total is set in onLaunch from the list size. With 4 items and 3 successes the result
        // is FAILURE.
        boolean success = getStats().getTotalItems() == getStats().getSuccessCount();
        if (success) {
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

        // Totals come from the list as given, so each item counts toward the item total even if it
        // is later skipped as missing or as a directory.
        for(FileItem item: files) {
            getStats().addTotalBytes(item.getSize());
        }
        getStats().setTotalItems(files.size());

        start();
        task = new DownloadAsyncTask();
        task.executeParallel();
    }

    @Override
    public void onFinish() {

        // Sends one analytics event carrying the final result text and the session's location
        // code.
        String result = AnalyticsTracker.ResultText.toText(getResult());

        AnalyticsTracker.EventBuilder builder
                = AnalyticsTracker.getInstance().createEvent("command", "file_download");

        builder.putString("result", result);
        builder.putString("loc", storage.getLocation().getCode());

        builder.send();
    }

    @Override
    public void onCleanup() {
        storage.release();
    }

    @Override
    public String getName() {
        return getSourceDisplay();
    }

    @Override
    public String getDescription() {
        Context context = getContext();
        return context.getString(R.string.rr);
    }

    @Override
    public String getSourceName() {
        // Gives a status string for SUCCESS, FAILURE and CANCELLED; any other result returns null.
        Command.CommandResult result = getResult();
        switch (result) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.oh);
            case FAILURE:
                return getContext().getResources().getString(R.string.oi);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cf);
            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        Command.CommandResult result = getResult();
        switch (result) {
            case FAILURE:
                // getErrorText receives false for each failure, whatever the item's location.
                boolean local = false;
                return getErrorText(local);
            case SUCCESS:
            case CANCELLED:
            default:
                return "";
        }
    }

    @Override
    public StorageVolume2 getSourceItem() {

        // Null until the loop reaches its first item.
        if (currentFile == null) {
            return null;
        }

        return currentFile.getStorageVolume();
    }

    @Override
    public String getSourcePath() {

        if (currentFile == null) {
            return "";
        }

        return currentFile.getDisplayPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        return null;
    }

    @Override
    public String getTargetPath() {
        return "";
    }

    @Override
    public int getType() {
        return 4;
    }
}

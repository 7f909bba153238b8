/*
 * Moves a list of file items into a recycle bin through the file session on a background priority
 * task, counting each item as recycled or failed in the task stats. The bins are prepared first;
 * if that fails nothing is moved and a diagnostic report is sent. The constructor acquires the
 * session and onCleanup releases it. onLaunch sets the item and byte totals in count mode and
 * starts the loop, which ends through onPostExecute and complete on normal completion, or through
 * onCancelled and finish after onAbort. Failed moves send diagnostic reports about the SD card and
 * bin paths, and failed item names are kept in the stats.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.filesystem.BatchDeleter;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.storage.DocumentResolver;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RecycleTask extends CommandTask {

    private FileSession storage;
    private List<FileItem> files;
    /**
     * Byte total supplied by the caller and used as given in onLaunch, not summed from the items.
     */
    private long totalSize;

    /**
     * Passed to RecycleBinProvider.moveToRecycleBin for each item.
     */
    private Map<String, BatchDeleter.ItemResult> pathMap;

    /**
     * Item being processed; null until the loop starts, which the target getters check.
     */
    private FileItem currentFile;

    private RecycleAsyncTask task;

    public RecycleTask(Command.CommandListener listener,
                       FileSession storage, List<FileItem> files,
                       int fileCount, long totalSize,
                       Map<String, BatchDeleter.ItemResult> pathMap) {
        super(listener);
        this.storage = storage;
        this.files = files;
        this.totalSize = totalSize;
        this.pathMap = pathMap;

        // The session acquired here is released in onCleanup.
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
        // Items found already missing also count as successes. For example, 5 items with 4 moved
        // and 1 failed give FAILURE, and 4 moved plus 1 already gone give SUCCESS.
        boolean success = getStats().getSuccessCount() == files.size();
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

        getStats().setCountMode(true);
        getStats().setTotalBytes(totalSize);
        // The item total is the list size, so each item, including ones later found missing, is
        // expected to record one result.
        getStats().setTotalItems(files.size());

        start();
        task = new RecycleAsyncTask();
        task.executeParallel();
    }

    @Override
    public void onFinish() {

        String result = AnalyticsTracker.ResultText.toText(getResult());

        AnalyticsTracker.EventBuilder builder
                = AnalyticsTracker.getInstance().createEvent("command", "file_recycle");

        builder.putString("result", result);
        builder.putString("loc", storage.getLocation().getCode());
        // The stats' count value is placed in the event's timestamp field.
        builder.setTimestamp(getStats().getCountValue());

        builder.send();
    }

    @Override
    public void onCleanup() {
        storage.release();
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    @Override
    public String getDescription() {
        Context context = getContext();
        return context.getString(R.string.rw);
    }

    @Override
    public String getSourceName() {
        Command.CommandResult result = getResult();
        switch (result) {
            case SUCCESS:
                Context context = getContext();
                // With exactly one success, the single-item message shows the first listed file's
                // name; otherwise a quantity string is used, so 3 successes give the plural form
                // for 3 with 3 filled in. An empty list completes with SUCCESS and a count of 0,
                // which takes the plural branch.
                int count = getStats().getSuccessCount();
                if (count == 1) {
                    return context.getResources().getString(R.string.ov,
                            files.get(0).getName());
                }
                return context.getResources().getQuantityString(
                        R.plurals.h, count, count);
            case FAILURE:
                return getContext().getString(R.string.op);
            case CANCELLED:
                return getContext().getString(R.string.cf);
            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        Command.CommandResult result = getResult();
        switch (result) {
            case FAILURE:
                // The failure text depends on whether the session's location is the SD card.
                boolean sdcard = storage.getLocation() == StorageLocation.SDCARD;
                return getErrorText(sdcard);
            case SUCCESS:
            case CANCELLED:
            default:
                return "";
        }
    }

    @Override
    public StorageVolume2 getSourceItem() {
        // Recycling reports only a target side, so the source getters are empty.
        return  null;
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public StorageVolume2 getTargetItem() {

        // Null until the loop reaches its first item.
        if (currentFile == null) {
            return null;
        }

        return currentFile.getStorageVolume();
    }

    @Override
    public String getTargetPath() {

        if (currentFile == null) {
            return "";
        }

        return currentFile.getDisplayPath();
    }

    @Override
    public int getType() {
        return 9;
    }

    private class RecycleAsyncTask extends PriorityAsyncTask<Void, Void, Integer> {

        public RecycleAsyncTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Read once; the per-item diagnostic reports below are sent only on API level 21 or
            // higher.
            final int v = Build.VERSION.SDK_INT;
            try {
                // Bin creation has to succeed before any file is moved.
                prepareRecycleBin();
            } catch (FileException e) {
                // No file is moved when the bin cannot be created. With a non-empty list no
                // success is recorded, so onComplete reports FAILURE.
                String result = "";
                // The report data stays empty when the SD card path is unknown, reads "sdroot
                // exists = exception" when the root lookup throws, and otherwise carries the
                // root's existence flag.
                String sdcard = StorageVolume2.sdCard.getPath();
                if (sdcard != null) {
                    FileSession session = FileSessionFactory.forPath(sdcard);
                    result = "sdroot exists = exception";
                    try {
                        FileItem file = session.getItem(sdcard);
                        result = "sdroot exists = " + file.exists();
                    } catch (FileException ee) {
                        // ignore
                    }
                }
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.error("INIT RECYCLE BIN FOLDER FAIL!!");
                builder.setThrowable(e);
                builder.setData(result);
                builder.send();
                // Leaving here skips the loop, and onPostExecute still calls complete.
                return 1;
            }

            for (FileItem item : files) {

                // A cancel stops before the next item; items already moved stay in the bin, and
                // onCancelled finishes the task.
                if (isCancelled()) {
                    return 0;
                }

                currentFile = item;

                // The size is read up front so the same value can be added to the processed bytes
                // in whichever branch counts the item as recycled.
                long size = item.getSize();
                try {
                    // Existence is checked through a fresh session lookup, so an item whose file
                    // is already gone is caught here.
                    boolean exist = storage.getItem(item.getPath()).exists();
                    if (exist) {
                        // The returned source path is recorded in the stats along with one success
                        // and the item's bytes.
                        String source = RecycleBinProvider.moveToRecycleBin(storage, item, pathMap);
                        getStats().addProcessedBytes(size);
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        getStats().addRecycledPath(source);
                    } else {
                        // A file that is already gone counts as recycled with its bytes; for local
                        // files on API 21 or higher, a report with its base location is sent as
                        // well.
                        getStats().addProcessedBytes(size);
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                        if (FileUtils.isLocalFile(item)) {
                            if (v >= 21) {
                                ReportBuilder builder = Reporter.create();
                                builder.setOnce();
                                builder.error("DELETE RECYCLEBIN NOT EXIST");
                                FileEntry in = (FileEntry) item;
                                String data = in.getBaseLocation().toString();
                                builder.setData(data);
                                builder.send();
                            }
                        }
                    }
                } catch (BareException e) {
                    // A BareException counts as a failure and records the name, but adds no bytes
                    // and sends no report.
                    getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    getStats().addFailedName(item.getName());
                } catch (FileException e) {
                    e.printStackTrace();
                    // Existence is checked again after the failure; if that lookup throws, the
                    // flag stays false and the item is handled as a failed move.
                    boolean targetNotExist = false;
                    try {
                        FileItem target = storage.getItem(item.getPath());
                        targetNotExist = !target.exists();
                    } catch (FileException e2) {
                        // ignore
                    }
                    if (targetNotExist) {
                        if (FileUtils.isLocalFile(item)) {
                            if (v >= 21) {
                                ReportBuilder builder = Reporter.create();
                                builder.setOnce();
                                builder.error("DELETE RECYCLEBIN NOT EXIST AFTER MOVE???");
                                builder.setThrowable(e);
                                FileEntry in = (FileEntry) item;
                                String data = in.getBaseLocation().toString();
                                builder.setData(data);
                                builder.send();
                            }
                        }

                        // The file is already gone, so it counts as recycled.
                        getStats().addProcessedBytes(size);
                        getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    } else {
                        // Still present after the exception: handleException is given the error,
                        // and the item is counted as failed after the diagnostic report for local
                        // files.
                        handleException(e);

                        if (FileUtils.isLocalFile(item)) {
                            if (v >= 21) {
                                FileEntry in = (FileEntry) item;
                                // The data starts with the base location, or "null" when there is
                                // none, and SD card items then get further probes appended.
                                String data = "null";
                                if (in.getBaseLocation() != null) {
                                    data = in.getBaseLocation().toString();
                                }
                                StorageLocation location = in.getBaseLocation() == null
                                        ? null : in.getBaseLocation().getType();
                                if (location == StorageLocation.SDCARD) {
                                    // Records whether the SD card root path is unknown.
                                    data += ",rootpath null:" + (StorageVolume2.sdCard.getPath() == null);
                                    try {
                                        String recycleBinPath =
                                                RecycleBinProvider.getRecycleBinPath(in.getBaseLocation());
                                        // Compares the bin's existence as seen through the session
                                        // and through java.io.File, followed by the bin's base
                                        // location.
                                        FileEntry target = (FileEntry) storage.getItem(recycleBinPath);
                                        File file = new File(recycleBinPath);
                                        data += ",recycleBinPath exists:" + target.exists() + ","
                                                + file.exists() + "," + target.getBaseLocation().toString();
                                        // When the bin is missing, the data adds whether the card
                                        // root exists and, if it does, whether its Android folder
                                        // exists.
                                        if (!target.exists()) {
                                            String root = StorageVolume2.sdCard.getPath();
                                            if (root != null) {
                                                FileEntry rootItem = (FileEntry) storage.getItem(root);
                                                data += ",root exist:" + rootItem.exists();
                                                if (rootItem.exists()) {
                                                    data += ",android exist:"
                                                            + ((FileEntry) storage.getItem(root + "/Android")).exists();
                                                }
                                            }

                                            try {
                                                // For a bin backed by the storage access framework,
                                                // its document URI is checked; if that check throws,
                                                // a separate report is sent with whether the card
                                                // root exists and how many children it lists.
                                                if (DocumentFileSystem.isSafBacked(target)) {
                                                    Uri documentFileUri = SafUtils.getDocumentUri(target);
                                                    DocumentResolver.checkDocument(getContext(), documentFileUri);
                                                }
                                            } catch (FileException e2) {
                                                String existInfo = "existInfo";
                                                if (root != null) {
                                                    existInfo += ",sdcard not null";
                                                    try {
                                                        FileItem rootItem = storage.getItem(root);
                                                        existInfo += ",sdcardrootexists:" + rootItem.exists();
                                                        if (rootItem.exists()) {
                                                            List<FileItem> list = storage.listFiles(rootItem);
                                                            if (list != null) {
                                                                existInfo += ",root children:" + list.size();
                                                            }
                                                        }
                                                    } catch (FileException e3) {
                                                        existInfo += ",exception:" + e3.getMessage();
                                                    }
                                                }

                                                ReportBuilder builder = Reporter.create();
                                                builder.error("DELETE TO RECYCLE BIN : DOCUMENT EXISTS");
                                                builder.setThrowable(e2);
                                                builder.setData(existInfo);
                                                builder.send();
                                            }
                                        }
                                    } catch (FileException fe) {
                                        // ignore.
                                    }
                                    // A FileException in any probe above ends the probing early,
                                    // and the data gathered so far is still sent. For a
                                    // StorageException, the source's current existence is appended
                                    // too.
                                    if (e instanceof StorageException) {
                                        // check exist
                                        try {
                                            FileEntry src = (FileEntry) storage.getItem(item.getPath());
                                            data += ",source not exist??:" + src.exists();
                                        } catch (FileException fe) {
                                            // ignore
                                        }
                                    }
                                }
                                // Sent for each local item that failed and still exists, on API 21
                                // or higher; only SD card items carry the extra probe data.
                                ReportBuilder builder = Reporter.create();
                                builder.setOnce();
                                builder.error("DELETE TO RECYCLEBIN FAILED");
                                builder.setThrowable(e);
                                builder.setData(data);
                                builder.send();
                            }
                        }

                        // The failure is counted with the item's name and no bytes, so the
                        // processed bytes end below the total.
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getStats().addFailedName(item.getName());
                    }
                }

                // Progress is updated after each item, whichever branch handled it.
                notifyProgress(true);
            }

            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            // The cancelled path ends without complete, so the CANCELLED result set in onAbort
            // stays.
            RecycleTask.this.finish();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Normal completion goes to complete; the cancelled path above calls finish instead.
            RecycleTask.this.complete();
        }

        /**
         * Every item is cast to FileEntry, so the list must hold only that type. The main
         * storage bin is created whenever its path is known. The SD card bin is created only if at
         * least one file is on the SD card and the card path is known.
         */
        public void prepareRecycleBin() throws FileException {
            StorageVolume2 storageVolume = StorageVolume2.mainStorage;
            String root = storageVolume.getPath();
            if (root != null) {
                // A FileException from either createRecycleBin call propagates to doInBackground,
                // which then moves nothing.
                RecycleBinProvider.createRecycleBin(storage, storageVolume, false);
            }

            // test if we have items from sd card.
            boolean sdcardFile = false;
            // Stops at the first SD card item, since one is enough to need the card's bin.
            for (FileItem item : files) {
                FileEntry local = (FileEntry) item;
                if (local.isSdcardStorage()) {
                    sdcardFile = true;
                    break;
                }
            }

            if (sdcardFile) {
                storageVolume = StorageVolume2.sdCard;
                root = storageVolume.getPath();
                if (root != null) {
                    RecycleBinProvider.createRecycleBin(storage, storageVolume, false);
                }
            }
        }
    }

}

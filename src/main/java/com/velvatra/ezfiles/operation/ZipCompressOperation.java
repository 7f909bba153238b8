/*
 * Builds a zip archive of the chosen items on a background CompressWorker. The worker first walks
 * the items with collect to get a flat entry list and the file and byte totals, and only then
 * chooses the target with getUniqueFile and calls start. A second thread runs writeArchive into a
 * PipedOutputStream while the worker thread passes the matching PipedInputStream to
 * session.writeFile, and the worker joins that thread before checking the outcome. currentFile is
 * set on the writer thread and read by getSourceItem and getSourcePath. archive is set only after
 * a complete write, and onComplete checks it together with the success and failure counts.
 */
package com.velvatra.ezfiles.operation;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.InputStreamSource;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.StreamUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Compresses the selected files and folders into "name.zip" in the folder destinationName, with
 * paths relative to that folder. A name already taken gets a free "name (n).zip". The archive is
 * written by commons-compress into a pipe that the session writes to the target, so any storage
 * the session can write to takes it. A file that cannot be read fails on its own and the rest is
 * still archived; a cancel or a failed write removes the partial archive.
 */
public class ZipCompressOperation extends CommandTask {

    private final FileSession session;
    /**
     * The top-level selected items; their own names become the top-level entry names in the
     * archive.
     */
    private final List<FileItem> files;
    private final String destinationName;
    private final String name;

    /**
     * Stays null unless the write finished without error or cancel; getTargetPath and onComplete
     * depend on that.
     */
    private FileItem archive;
    /**
     * The item writeArchive is currently on; it is null until the first entry.
     */
    private FileItem currentFile;
    private CompressWorker worker;

    public ZipCompressOperation(Command.CommandListener listener, FileSession session,
                                List<FileItem> files, String destinationName, String name) {
        super(listener);
        this.session = session;
        this.files = files;
        this.destinationName = destinationName;
        this.name = name;

        // Opened here and closed in onCleanup.
        this.session.acquire();
        addItem(this.session.getVolume());
    }

    @Override
    protected void onAbort() {
        // If the worker is still running, it is cancelled and its onCancelled calls finish.
        // Otherwise finish is called here.
        boolean inProgress = isRunning(worker);
        if (inProgress) {
            worker.cancel();
        }
        setResult(Command.CommandResult.CANCELLED);
        cancel();
        if (!inProgress) {
            finish();
        }
    }

    @Override
    protected void onComplete() {
        // Unreadable files and unlistable folders each add a failure. For example, with three
        // files of which one cannot be opened, the total is 3, successes 2 and failures 1, so the
        // result is FAILURE even though the archive exists and holds the other two.
        if (archive != null && getStats().getFailureCount() == 0
                && getStats().getSuccessCount() == getStats().getTotalItems()) {
            setResult(Command.CommandResult.SUCCESS);
        } else {
            setResult(Command.CommandResult.FAILURE);
        }
        markFinished();
        finish();
    }

    @Override
    public void onLaunch() {
        // start is not called here but in the worker, once the totals and the target are known.
        markPrepared();
        worker = new CompressWorker();
        worker.executeParallel(new Void[0]);
    }

    @Override
    public void onFinish() {
        AnalyticsTracker.EventBuilder ev = AnalyticsTracker.getInstance().createEvent("command", "file_compress");
        ev.putString("result", AnalyticsTracker.ResultText.toText(getResult()));
        ev.putString("loc", session.getLocation().getCode());
        ev.send();
    }

    @Override
    public void onCleanup() {
        session.release();
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                // Success shows the path actually written. Failure shows the requested name plus
                // ".zip", which may differ from a unique "name (n).zip".
                return getContext().getString(R.string.p8) + ": " + getTargetDisplay();
            case FAILURE:
                return getContext().getString(R.string.p9) + ": " + name + ".zip";
            case CANCELLED:
                return getContext().getString(R.string.cf);
            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        if (getResult() == Command.CommandResult.FAILURE) {
            return getErrorText(session.getLocation() == StorageLocation.SDCARD);
        }
        return "";
    }

    @Override
    public String getName() {
        return getTargetDisplay();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.fq);
    }

    @Override
    public StorageVolume2 getSourceItem() {
        // These report the item being written, and give null and "" before the first entry.
        return currentFile == null ? null : currentFile.getStorageVolume();
    }

    @Override
    public String getSourcePath() {
        return currentFile == null ? "" : currentFile.getPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        return session.getVolume();
    }

    @Override
    public String getTargetPath() {
        // Before success this is the requested name; afterwards it is the unique path actually
        // written.
        return archive == null ? PathUtils.joinPath(destinationName, name + ".zip") : archive.getPath();
    }

    /** One item to put in the archive, with its path inside the archive. */
    private static class Entry {
        final FileItem item;
        final String entryName;

        Entry(FileItem item, String entryName) {
            this.item = item;
            this.entryName = entryName;
        }
    }

    private class CompressWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        /**
         * Set on the writer thread and read only after writer.join, which makes the value visible
         * to the worker thread.
         */
        private Exception writeError;

        CompressWorker() {
            super(Priority.NORMAL);
        }

        /** Lists every item depth-first, folders before their content, and counts files and bytes. */
        private List<Entry> collect() throws BareException {
            List<Entry> entries = new ArrayList<Entry>();
            Stack<Entry> stack = new Stack<Entry>();
            // Pushed in reverse, so the first selected item pops first and the archive keeps the
            // selection order. Children are pushed in list order, so they come out last-listed
            // first.
            for (int i = files.size() - 1; i >= 0; i--) {
                stack.push(new Entry(files.get(i), files.get(i).getName()));
            }
            while (!stack.isEmpty()) {
                // The BareException thrown on cancel is caught in doInBackground, which then
                // returns false.
                if (isCancelled()) {
                    throw new BareException();
                }
                Entry entry = stack.pop();
                entries.add(entry);
                // Folders get an entry but add nothing to the totals; only files count as items
                // and bytes.
                if (entry.item.isDirectory()) {
                    try {
                        List<FileItem> children = session.listFiles(entry.item);
                        // A null listing keeps the folder as an empty entry and is not counted as
                        // a failure.
                        if (children != null) {
                            for (FileItem child : children) {
                                stack.push(new Entry(child, entry.entryName + "/" + child.getName()));
                            }
                        }
                    } catch (FileException e) {
                        // A folder that cannot be listed counts as one item that failed, so the
                        // totals and the failure count grow together.
                        handleException(e);
                        getStats().addTotalItems(1);
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getStats().addFailedName(entry.item.getName());
                    }
                } else {
                    getStats().addTotalItems(1);
                    getStats().addTotalBytes(entry.item.getSize());
                }
            }
            return entries;
        }

        /** Writes the archive into out; runs on its own thread while the session reads the pipe. */
        private void writeArchive(List<Entry> entries, OutputStream out) throws IOException, BareException {
            ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out);
            try {
                for (Entry entry : entries) {
                    if (isCancelled()) {
                        throw new BareException();
                    }
                    // Set before the directory check, so progress also shows folders.
                    currentFile = entry.item;
                    if (entry.item.isDirectory()) {
                        // The trailing slash marks a directory entry in zip, which carries no
                        // data.
                        ZipArchiveEntry dirEntry = new ZipArchiveEntry(entry.entryName + "/");
                        dirEntry.setTime(entry.item.getLastModified());
                        zip.putArchiveEntry(dirEntry);
                        zip.closeArchiveEntry();
                        continue;
                    }
                    InputStream in;
                    try {
                        in = session.openInputStream(entry.item, 0);
                    } catch (FileException e) {
                        // A file that cannot be opened gets no entry. It was already counted in
                        // the totals by collect, so here it is only marked as failed.
                        handleException(e);
                        getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                        getStats().addFailedName(entry.item.getName());
                        continue;
                    }
                    try {
                        ZipArchiveEntry fileEntry = new ZipArchiveEntry(entry.entryName);
                        fileEntry.setTime(entry.item.getLastModified());
                        zip.putArchiveEntry(fileEntry);
                        StreamUtils.copyWithProgress(in, zip, entry.item.getSize(), this, new ProgressListener());
                        zip.closeArchiveEntry();
                    } finally {
                        // The input is closed even if the copy throws. The IOException then leaves
                        // the loop and ends the whole archive.
                        StreamUtils.closeQuietly(in);
                    }
                    // Success is counted only after the entry has been closed in the archive.
                    getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                    notifyProgress(false);
                }
                // finish writes the zip central directory; without it the archive cannot be read.
                // close then closes the pipe stream it wraps.
                zip.finish();
            } finally {
                zip.close();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final List<Entry> entries;
            FileItem target;
            try {
                entries = collect();
                // Walking the items and choosing the target both happen before start, so the
                // totals are complete when progress begins.
                target = session.getUniqueFile(
                        session.getItem(PathUtils.joinPath(destinationName, name + ".zip")), false);
            } catch (FileException e) {
                // collect counts listing errors itself, so a FileException here comes from getItem
                // or getUniqueFile, and the task ends with no archive.
                handleException(e);
                return false;
            } catch (BareException e) {
                // Cancelled while collecting; nothing has been written yet.
                return false;
            }
            start();

            final PipedInputStream pipeIn;
            final PipedOutputStream pipeOut;
            try {
                // With a 64 KiB pipe buffer, the writer blocks whenever the buffer is full until
                // writeFile reads more.
                pipeIn = new PipedInputStream(64 * 1024);
                pipeOut = new PipedOutputStream(pipeIn);
            } catch (IOException e) {
                return false;
            }
            // Closing pipeOut in finally, even after an error or cancel, marks the end of the
            // stream for the reader, so writeFile's read of the pipe can end.
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeArchive(entries, pipeOut);
                    } catch (IOException | BareException e) {
                        writeError = e;
                    } finally {
                        StreamUtils.closeQuietly(pipeOut);
                    }
                }
            }, "ZipCompressOperation");
            writer.start();

            boolean written = false;
            try {
                // Runs on this thread and reads the pipe until the writer closes it or the write
                // fails.
                session.writeFile(target, new InputStreamSource(pipeIn, -1), "application/zip", -1,
                        null, false, this, null);
                written = true;
            } catch (FileException e) {
                handleException(e);
            } catch (BareException e) {
            } finally {
                // A reader that stops early closes the pipe, so the writer cannot block on it.
                StreamUtils.closeQuietly(pipeIn);
                try {
                    // Waiting here means writeError and currentFile are final before the checks
                    // below.
                    writer.join();
                } catch (InterruptedException e) {
                }
            }

            // A failed writeFile, a writer error (an IOException or a cancel inside writeArchive),
            // or a later cancel all lead to the cleanup below.
            if (written && writeError == null && !isCancelled()) {
                archive = target;
                return true;
            }
            // A partial archive is not left behind.
            try {
                // The target is looked up again by path before the exists check; a FileException
                // while deleting is ignored and the result is still false.
                FileItem partial = session.getItem(target.getPath());
                if (partial.exists()) {
                    session.deleteFile(partial);
                }
            } catch (FileException e) {
            }
            return false;
        }

        @Override
        protected void onCancelled(Boolean done) {
            // On cancel the worker calls finish directly, keeping the CANCELLED result set by
            // onAbort.
            finish();
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Hands over to the task's complete after success or failure.
            ZipCompressOperation.this.complete();
        }
    }
}

/*
 * Renames a list of items within one session, pairing each item with the new name at the same
 * index. onLaunch sets up item-count progress in getStats() and starts a RenameWorker, which
 * renames the items in order on a background thread, records a success or failure for each and
 * calls complete() when its loop ends. The worker writes currentItem, currentName and nameExists,
 * and the display getters read them to describe the item in progress and why the batch failed. The
 * session is acquired in the constructor and released in onCleanup.
 */
package com.velvatra.ezfiles.operation;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.util.List;

public class RenameOperation extends CommandTask {

    private FileSession session;

    private List<FileItem> items;

    private List<String> newNames;

    /**
     * Kept so onAbort can tell whether a worker is still running and cancel it.
     */
    private RenameWorker worker;

    private FileItem currentItem;

    private String currentName;

    /**
     * Set when an item's target name is already taken; once set it stays true for the rest of the
     * run, so the FAILURE message reflects it even if other items failed for other reasons.
     */
    private boolean nameExists;

    public RenameOperation(Command.CommandListener listener, FileSession session, List<String> newNames,
                           List<FileItem> items, RenameTask.RenameMode mode) {
        super(listener);

        this.session = session;
        this.newNames = newNames;
        this.items = items;

        this.session.acquire();

        addItem(this.session.getVolume());
    }

    @Override
    protected void onAbort() {
        // A running worker calls finish from its own onCancelled, so finish is called here only
        // when no worker is running.
        boolean inProgress = isRunning(worker);
        if (inProgress) {
            // Request worker to stop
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
        // SUCCESS only when every item was renamed, counting unchanged names; totalItems comes
        // from items.size() in onLaunch.
        if (getStats().getTotalItems() == getStats().getSuccessCount()) {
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

        // Progress counts items rather than bytes, and paused makes getSizeSummary return an empty
        // string, since a rename has no byte total.
        getStats().setCountMode(true);
        getStats().setPaused(true);
        getStats().setTotalItems(items.size());
        start();

        // Stored in the field before it starts so that onAbort can reach it.
        worker = new RenameOperation.RenameWorker();
        worker.executeParallel(new Void[0]);
    }

    @Override
    public void onFinish() {
        String result = AnalyticsTracker.ResultText.toText(getResult());

        AnalyticsTracker.EventBuilder ev = AnalyticsTracker.getInstance().createEvent("command", "file_rename");
        ev.putString("result", result);
        ev.putString("loc", session.getLocation().getCode());
        ev.send();
    }

    @Override
    public void onCleanup() {
        session.release();
    }

    @Override
    public String getName() {
        return getSourceDisplay();
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.g2);
    }

    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS: {
                return getContext().getResources().getString(R.string.oy);
            }

            case FAILURE: {
                // A taken target name gets its own message in place of the general failure
                // message.
                if (nameExists) {
                    return getContext().getResources().getString(R.string.ol);
                } else {
                    return getContext().getResources().getString(R.string.ox);
                }
            }

            case CANCELLED: {
                return getContext().getResources().getString(R.string.cf);
            }

            default: {
                return null;
            }
        }
    }

    @Override
    protected String getTargetName() {
        switch (getResult()) {
            case FAILURE: {
                StorageLocation location = session.getLocation();
                // The error text depends on whether the session's location is SDCARD.
                return getErrorText(location == StorageLocation.SDCARD);
            }

            default: {
                return "";
            }
        }
    }

    @Override
    public StorageVolume2 getSourceItem() {
        // Source and target report the same volume because the renamed item stays in its parent
        // folder.
        return currentItem == null ? null : currentItem.getStorageVolume();
    }

    @Override
    public String getSourcePath() {
        return currentItem == null ? "" : currentItem.getPath();
    }

    @Override
    public StorageVolume2 getTargetItem() {
        return currentItem == null ? null : currentItem.getStorageVolume();
    }

    @Override
    public String getTargetPath() {
        // Joins the current item's parent path with its new name; empty until the worker picks its
        // first item.
        return currentItem == null ? "" :
                PathUtils.joinPath(PathUtils.getParentPath(currentItem.getPath()), currentName);
    }

    @Override
    public int getType() {
        return 8;
    }

    private class RenameWorker extends PriorityAsyncTask<Void, Void, Boolean> {

        public RenameWorker() {
            super(Priority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Item i is paired with newNames.get(i), so newNames must hold at least items.size()
            // entries or the loop throws IndexOutOfBoundsException.
            nameExists = false;
            for (int i = 0; i < items.size(); i++) {
                currentItem = items.get(i);
                currentName = newNames.get(i);
                // Reports before each rename so the display shows the item being renamed; the call
                // after the loop reports the final counts.
                notifyProgress(true);
                if (renameItem(currentItem, currentName)) {
                    getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    getStats().addFailedName(currentItem.getName());
                }
            }

            notifyProgress(true);

            return Boolean.TRUE;
        }

        @Override
        protected void onCancelled(Boolean renamed) {
            // Pairs with onAbort, which leaves finish to this callback when the worker was
            // running.
            finish();
        }

        @Override
        protected void onPostExecute(Boolean renamed) {
            RenameOperation.this.complete();
        }

        boolean renameItem(FileItem entry, String newName) {
            if (entry.getName().equals(newName)) {
                // No need for renaming
                return true;
            }

            FileItem srcItem = entry;
            // For example, renaming file.txt to File.TXT takes two renames: first to a free
            // temporary entry, then from there to the new name.
            if (PathUtils.isSameIgnoreCase(entry.getName(), newName)) {
                // Case-only change: move through a temporary entry first
                try {
                    FileItem tmpPath = FileUtils.findFreeTempEntry(session, entry);
                    // With no free temporary entry the item is counted as failed and left
                    // untouched.
                    if (tmpPath == null) {
                        return false;
                    }

                    session.rename(entry, tmpPath, this, null);

                    // The item now lives at the temporary path, so the second rename must start
                    // from the entry looked up there rather than from the original entry.
                    srcItem = session.getItem(tmpPath.getAbsolutePath());
                    if (srcItem == null) {
                        return false;
                    }
                } catch (FileException e) {
                    handleException(e);
                    return false;
                } catch (BareException ignored) {
                    return false;
                }
            }

            try {
                // The target is resolved in the original parent folder whether or not the
                // temporary step ran.
                String newPath = PathUtils.joinPath(entry.getParentPath(), newName);
                FileItem destEntry = session.getItem(newPath);
                if (destEntry == null) {
                    return false;
                }

                // An existing target is never overwritten; the flag lets getSourceName show the
                // name-taken message.
                if (destEntry.exists()) {
                    nameExists = true;
                    return false;
                }

                session.rename(srcItem, destEntry, this, null);
            } catch (FileException exp) {
                exp.printStackTrace();
                handleException(exp);
                return false;
            } catch (BareException ignored) {
                return false;
            }

            return true;
        }
    }
}

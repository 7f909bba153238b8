/*
 * Creates one new file or folder as a command. init stores the session, parent folder, kind and
 * listener, setName supplies the name afterwards, and createTask copies all of these into a
 * CreateFileTask. The task holds the session open from its constructor until onCleanup. On launch
 * it runs one CreateWorker in the background, which asks the session for the target item and
 * creates it only when it does not exist yet. The worker records one success or one failure in the
 * stats, and onComplete turns that count into the result that getSourceName, getTargetName and the
 * analytics event in onFinish report.
 */
package com.velvatra.ezfiles.operation;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

/**
 * Holds the inputs for creating one new file or folder in a parent folder. The name is set once the
 * user has entered it; createTask then gives a task that makes the item.
 */
public class CreateFileBuilder extends Command {

    /**
     * Set by init; every task made by createTask uses this same session object.
     */
    private FileSession session;

    private String parentPath;

    private boolean isFolder;

    /**
     * Null until setName is called, and createTask passes whatever is set at that moment, so
     * setName must come before createTask.
     */
    private String name;

    public static CreateFileBuilder create() {
        return new CreateFileBuilder();
    }

    @Override
    public CommandTask createTask() {
        // Takes the current values, so calling setName after this does not change a task already
        // made.
        return new CreateFileTask(getListener(), session, parentPath, name, isFolder);
    }

    /**
     * Marks the command FILLED although the name is still unset; the name arrives later through
     * setName.
     */
    public void init(FileSession session, String parentPath, boolean isFolder, CommandListener listener) {
        this.session = session;
        this.parentPath = parentPath;
        this.isFolder = isFolder;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Makes the item in one background step. An item that already exists fails, so nothing is
     * overwritten.
     */
    static class CreateFileTask extends CommandTask {

        private final FileSession session;
        private final String parentPath;
        private final String name;
        private final boolean isFolder;
        private CreateWorker worker;

        CreateFileTask(Command.CommandListener listener, FileSession session, String parentPath,
                       String name, boolean isFolder) {
            super(listener);
            this.session = session;
            this.parentPath = parentPath;
            this.name = name;
            this.isFolder = isFolder;

            // Opened here and closed in onCleanup.
            this.session.acquire();
            addItem(this.session.getVolume());
        }

        /**
         * If the worker is still running, it is cancelled and its onCancelled calls finish.
         * Otherwise finish is called here, so the task still finishes when there is no worker left
         * to do it.
         */
        @Override
        protected void onAbort() {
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
            // The total is one item, so a success count of 1 means the file or folder was made. A
            // zero count, from any failure path in the worker, gives FAILURE.
            if (getStats().getSuccessCount() == 1) {
                setResult(Command.CommandResult.SUCCESS);
            } else {
                setResult(Command.CommandResult.FAILURE);
            }
            markFinished();
            finish();
        }

        @Override
        public void onLaunch() {
            // The stats are set up for a single item before start, and the worker is launched only
            // after that.
            markPrepared();
            getStats().setCountMode(true);
            getStats().setPaused(true);
            getStats().setTotalItems(1);
            start();

            worker = new CreateWorker();
            worker.executeParallel(new Void[0]);
        }

        @Override
        public void onFinish() {
            AnalyticsTracker.EventBuilder ev = AnalyticsTracker.getInstance().createEvent("command",
                    isFolder ? "folder_create" : "file_create");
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
            // Any result other than these three gives null.
            switch (getResult()) {
                case SUCCESS:
                    return getContext().getString(R.string.p8);
                case FAILURE:
                    return getContext().getString(R.string.p9);
                case CANCELLED:
                    return getContext().getString(R.string.cf);
                default:
                    return null;
            }
        }

        @Override
        protected String getTargetName() {
            if (getResult() == Command.CommandResult.FAILURE) {
                // On failure the second line shows getErrorText, which is told whether the session
                // is on the SD card.
                return getErrorText(session.getLocation() == StorageLocation.SDCARD);
            }
            return "";
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getType() {
            return 6;
        }

        @Override
        public String getDescription() {
            return getContext().getString(isFolder ? R.string.g1 : R.string.g0);
        }

        @Override
        public StorageVolume2 getSourceItem() {
            // Creating has no source, only a target, so there is no source volume and the source
            // path is empty.
            return null;
        }

        @Override
        public String getSourcePath() {
            return "";
        }

        @Override
        public StorageVolume2 getTargetItem() {
            return session.getVolume();
        }

        @Override
        public String getTargetPath() {
            // The new item's full path, built from the parent folder and the entered name with
            // PathUtils.joinPath.
            return PathUtils.joinPath(parentPath, name);
        }

        private class CreateWorker extends PriorityAsyncTask<Void, Void, Boolean> {

            CreateWorker() {
                super(Priority.NORMAL);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean made = false;
                try {
                    // A null item and an item that already exists are both left alone and counted
                    // as failures below. So is a false return from createDirectory or createFile.
                    FileItem item = session.getItem(getTargetPath());
                    if (item != null && !item.exists()) {
                        made = isFolder ? session.createDirectory(item, false) : session.createFile(item);
                    }
                } catch (FileException e) {
                    // made stays false, so after handleException the item is also counted as
                    // failed.
                    handleException(e);
                }
                if (made) {
                    getStats().recordResult(TaskProgress.TaskResult.SUCCESS, 1);
                } else {
                    getStats().recordResult(TaskProgress.TaskResult.FAILURE, 1);
                    // The entered name is recorded, so the failure report can show which item was
                    // not made.
                    getStats().addFailedName(name);
                }
                notifyProgress(true);
                return made;
            }

            @Override
            protected void onCancelled(Boolean made) {
                // On cancel the worker calls finish directly instead of complete, so the CANCELLED
                // result set by onAbort stands.
                finish();
            }

            @Override
            protected void onPostExecute(Boolean made) {
                // Hands over to the task's complete once the item has been made or has failed.
                CreateFileTask.this.complete();
            }
        }
    }
}

/*
 * Builds and starts a restore command from recycle-bin paths. execute runs a RestoreLoader in the
 * background, which looks up each path through the recycle-bin file system and keeps the entries
 * it finds, then wraps them in a RestoreTask through init and hands it to the callback's
 * startCommand. init stores the session and entries that createTask passes to a new
 * RestoreOperation.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.fragment.ListCallback;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class RestoreTask extends Command {

    private FileSession session;

    private List<FileItem> items;

    public static RestoreTask create() {
        return new RestoreTask();
    }

    @Override
    public CommandTask createTask() {
        // init must have run first, or the session and items passed here are null.
        return new RestoreOperation(getListener(), session, items);
    }

    public void init(FileSession session, List<FileItem> entries, CommandListener listener) {
        setListener(listener);

        this.session = session;
        this.items = entries;

        setState(CommandState.FILLED);
    }

    public static void execute(ListCallback callback, FileSession session, List<String> paths,
                               CommandListener listener) {
        RestoreLoader loader = new RestoreLoader(callback, session, paths, listener);
        loader.executeParallel(new Void[0]);
    }

    static class RestoreLoader extends PriorityAsyncTask<Void, Void, List<FileItem>> {

        ListCallback callback;

        FileSession session;

        CommandListener listener;

        List<String> paths;

        RestoreLoader(ListCallback callback, FileSession session, List<String> paths,
                      CommandListener listener) {
            // Runs at HIGH priority, above the NORMAL priority of the restore workers.
            super(Priority.HIGH);

            this.callback = callback;
            this.session = session;
            this.listener = listener;
            this.paths = paths;
        }

        @Override
        protected List<FileItem> doInBackground(Void... voids) {
            // The recycle-bin session's file system must be a RecycleBinProvider, or this cast
            // throws ClassCastException.
            RecycleBinProvider recProvider =
                    (RecycleBinProvider) FileSessionFactory.getSession(StorageLocation.RECYCLE_BIN, 0).getFileSystem();

            ArrayList<FileItem> entries = new ArrayList<>();
            for (String path : paths) {
                try {
                    FileItem entry = recProvider.getRecycledItemByPath(path);
                    entries.add(entry);
                } catch (FileException exp) {
                    //fail reporting
                    ReportBuilder report = Reporter.create();
                    // A path that cannot be resolved is reported, at most once through setOnce,
                    // and dropped, so the restore goes on with the remaining paths.
                    report.setOnce();
                    report.error("RESTORE TASK BUILD INFO");
                    report.setThrowable(exp);
                    report.send();
                }
            }

            return entries;
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            // When no path resolved, no command starts and neither the callback nor the listener
            // is called.
            if (result.size() > 0) {
                RestoreTask restoreTask = RestoreTask.create();
                // The command uses the session passed to execute, not the recycle-bin session used
                // for the lookups.
                restoreTask.init(session, result, listener);
                callback.startCommand(restoreTask, true);
            }
        }
    }
}

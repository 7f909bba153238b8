/*
 * Runs one search under a directory of a storage volume and reports to a callback, while acting as
 * the Cancellable that the session's search polls. searchDirectory holds a session from the
 * factory for the whole search, checks that the start path is a directory and reports errors and
 * cancellation through the callback.
 */
package com.velvatra.ezfiles.search;

import android.content.Context;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.Cancellable;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class DirectorySearchTask implements Cancellable {

    Context context;
    StorageVolume2 root;
    private SearchCallback callback;
    boolean cancelled;

    public DirectorySearchTask(Context context, StorageVolume2 root,
                               SearchCallback callback) {
        this.context = context;
        this.root = root;
        this.callback = callback;
    }

    /**
     * Only sets the flag, which the running search reads through isCancelled; the return value is
     * always true.
     */
    public synchronized boolean cancel() {
        cancelled = true;
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public void searchDirectory(String directory, String query) {
        final FileSession session = FileSessionFactory.getSession(root);
        session.acquire();
        if (directory == null) {
            // A null directory means the volume's root path.
            directory = root.getPath();
        }
        // The flag is cleared at the start, so a cancel made before this call has no effect on the
        // search.
        cancelled = false;
        try {
            FileItem item = session.getItem(directory);
            if (item == null) {
                throw new FileException();
            }
            boolean showHidden = ViewPrefs.isShowHidden(context, root.getType(), root.getIndex(),
                    item.getPath(), false);
            if (!item.isDirectory()) {
                ReportBuilder report = Reporter.create();
                report.setName("SEARCH NOT DIRECTORY");
                report.setContent(root.toString() + ":" + directory);
                report.send();
                throw new FileException();
            }
            session.search(item, query, showHidden, callback, this);
            // onCancelled is sent only after search returns, and only when the flag was set in the
            // meantime.
            if (isCancelled()) {
                callback.onCancelled();
            }

        } catch (FileException e) {
            // Any FileException, including a missing item or a start path that is not a directory,
            // reaches the callback as a generic error. The release in finally balances the acquire
            // above.
            callback.showError();
        } finally {
            session.release();
        }
    }
}

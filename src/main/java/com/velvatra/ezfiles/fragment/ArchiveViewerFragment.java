/*
 * Shows the entries of one archive as a browsable file list and lets the user extract some or all
 * of them. On attach it reads the launch arguments, or an existing session for type 4, to fix the
 * archive's uri, name, type, descriptor and path, and getOperator later builds the matching
 * FileSession from them. When the fragment is asked to finish and the archive source reports
 * pending work, an ArchiveListTask first calls loadContents behind a blocking progress dialog, and
 * only then exits. The ArchiveState field orders this: NOT_STARTED, then UPDATING while the task
 * runs, then FINISHED.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.AnalyticsTracker.EventBuilder;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.operation.ArchiveTask.ArchiveFormat;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.NoSpaceException;
import com.velvatra.ezfiles.filesystem.ArchiveSource;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.provider.MyFileProvider;
import com.velvatra.ezfiles.service.CommandESFileService;
import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.PriorityAsyncTask.Priority;
import com.telralix.utilsone.reporter.Reporter;
import com.telralix.utilsone.reporter.ReportBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveViewerFragment extends FileListFragment {

    private static final Logger LOGGER = Logger.getLogger("FileManager.ArchiveFileHelper");

    /**
     * Raw descriptor of the opened archive; 0 means none, which getOperator and extractEntries
     * both test for.
     */
    private int fileDescriptor;
    /**
     * Source kind of the archive: 1 and 2 are path based and resolved to archiveRoot, 3 is
     * descriptor based, and 4 names an existing session whose source gives the real kind in
     * onAttach.
     */
    private int archiveFileType;
    private ArchiveFormat archiveType;

    private Uri archiveUri;
    private String archiveName;
    private String archivePath;
    /**
     * Returned as the location type; for type 4 it is the id taken from the uri, otherwise the
     * value from ArchiveSource.detectType.
     */
    private int archiveKind;

    /**
     * Built or looked up once and acquired at that point; onDestroyView releases it and sets it
     * back to null.
     */
    private FileSession archiveSession;

    /**
     * Gates finishSelf: a finish request while UPDATING is ignored, so the screen cannot close
     * halfway through the background load.
     */
    private ArchiveState state = ArchiveState.NOT_STARTED;

    /**
     * Set in onCreate when there is a saved bundle, so onConnectionChanged can log instead of
     * showing a toast for an archive that was reopened only through a descriptor.
     */
    private boolean fromSavedState;

    /**
     * Stays null for descriptor-based archives, or when looking up the path in onAttach threw a
     * FileException.
     */
    private FileEntry archiveRoot;

    /**
     * Runs loadContents on the archive source off the main thread, then finishes the fragment
     * whatever the result.
     */
    class ArchiveListTask extends PriorityAsyncTask<Long, Integer, Boolean> {

        ProgressDialog progressDialog;
        Throwable error;

        public ArchiveListTask() {
            super(Priority.HIGHER);
        }

        @Override
        protected void onPreExecute() {
            // Marking UPDATING here, before the background work starts, makes any further
            // finishSelf call a no-op until onPostExecute.
            state = ArchiveState.UPDATING;

            if (getActivity() != null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.g5, archiveName));
                // The dialog cannot be cancelled, so the user must wait for the load to end.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // The pending check is repeated because work may already have been handled between the
            // finish request and this point; in that case it returns false without loading.
            if (!hasPendingOperation()) return false;

            boolean succ = false;
            FileSession fo = archiveSession;
            // Holds its own reference on the session for the load, matched by release in the
            // finally block, so the session stays usable even if onDestroyView releases the
            // fragment's reference meanwhile.
            fo.acquire();

            // weak synchronization: wait while other file operations are still running.
            int retry = 0;
            while (CommandESFileService.hasRunningOperation(getFolderInfo())) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // 20 retries of 500 ms gives up after about 10 seconds; it then reports once and
                // loads anyway instead of waiting forever.
                if (++retry > 20) {
                    ReportBuilder r = Reporter.create();
                    r.setOnce();
                    r.critical("ARCHIVE WAIT OPERATION TIMEOUT");
                    r.send();
                    break;
                }
            }

            try {
                // Only NoSpaceException and FileException are caught; either leaves succ false and
                // keeps the exception for onPostExecute.
                succ = ((ArchiveSource) (fo.getFileSystem())).loadContents();
            } catch (NoSpaceException e) {
                e.printStackTrace();
                error = e;
            } catch (FileException e) {
                e.printStackTrace();
                ReportBuilder r = Reporter.create();
                r.error("UAERR:");
                r.setThrowable(e);
                r.send();
                error = e;
            } finally {
                fo.release();
            }

            return succ;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            if (!succ) {
                Context context = getAppContext();
                // A lack of space adds a second, shorter toast after the general failure message.
                if (error instanceof NoSpaceException) {
                    Toast.makeText(context, R.string.j2, Toast.LENGTH_LONG).show();
                    Toast.makeText(context, R.string.h9, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.j2, Toast.LENGTH_LONG).show();
                }
            }
            try {
                // the dialog is only created when an activity was attached.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                ReportBuilder r = Reporter.create();
                r.error("ILLEGAL STATUS ARCHIVE LIST");
                r.setThrowable(e);
                r.send();
            }

            // FINISHED is set before exiting, so a later finishSelf call goes to the report branch
            // instead of starting the task again.
            state = ArchiveState.FINISHED;
            dispatchExit("archive_update");

        }
    }

    /**
     * Finishes through the parent implementation.
     * @param reason reason of the finish.
     */
    protected void dispatchExit(String reason) {
        super.finishSelf(reason);
    }

    /**
     * Intercepts every finish request: with no session work it exits at once, with pending work it
     * runs the task first, once FINISHED it reports and exits only while the activity is still
     * live, and during UPDATING it does nothing.
     */
    @Override
    protected void finishSelf(String reason) {
        if (state == ArchiveState.NOT_STARTED) {
            if (hasPendingOperation()) {
                new ArchiveListTask().executeParallel();
            } else {
                dispatchExit(reason);
            }
        } else if (state == ArchiveState.FINISHED) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                ReportBuilder r = Reporter.create();
                r.error("!! ARCHIVE FINISH !!");
                r.withStackTrace();
                r.setData("from : " + reason);
                r.send();
                dispatchExit(reason);
            }
        }
    }

    @Override
    protected String getRootLabel() {
        return archiveName;
    }

    @Override
    protected void setMenuFlags(Menu menu) {
        menu.findItem(R.id.menu_extract_all).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.findItem(R.id.menu_view_settings).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * A false answer from the parent is taken as the back key, so finishing is routed through
     * finishSelf and its pending-work check; the method itself always answers true.
     */
    @Override
    public boolean canSelect() {
        if (!super.canSelect()) {
            finishSelf("hw_back");
        }
        return true;
    }

    /**
     * Creates the session lazily from the fields set in onAttach: type 3 builds it from the
     * descriptor and name, types 1 and 2 from archiveRoot, and type 4 is expected to have been
     * acquired already in onAttach.
     */
    @Override
    public FileSession getOperator() {
        if (archiveSession == null) {
            switch (archiveFileType) {
                case 3:
                    if (fileDescriptor == 0) {
                        AssertUtils.failUnreachable();
                    }
                    archiveSession = FileSessionFactory.createFromDescriptor(getFolderInfo(),
                            archiveUri, archiveName, fileDescriptor, archiveFileType);
                    break;
                case 1:
                case 2:
                    if (archiveRoot == null) AssertUtils.failUnreachable();
                    archiveSession = FileSessionFactory.createFromRoot(getFolderInfo(),
                            archiveUri, archiveRoot, archiveFileType);
                    break;
                case 4:
                    AssertUtils.failUnreachable();
                    break;
                default:
                    AssertUtils.failUnreachable();
            }

            // The single acquire for a newly built session; onDestroyView holds the matching
            // release.
            archiveSession.acquire();
        }

        return archiveSession;
    }

    /**
     * Receives the result of opening the archive: a new connection refreshes the list, anything
     * else is shown or reported and then ends the viewer.
     */
    @Override
    protected void onConnectionChanged(boolean isNew, Object object) {
        // Results that arrive once the fragment is gone are dropped.
        if (!isAdded()) return;

        if (isNew) {
            refreshList();
        } else {
            if (object instanceof IOException) {
                ((IOException) object).printStackTrace();
                IOException e = (IOException) object;

                // FileNotFoundException is a subclass of IOException.

                String msg = e.getMessage();

                // in case of it is restored from savedstate.
                if (fromSavedState && archivePath == null
                        && fileDescriptor != 0) {
                    // error.
                    LOGGER.severe("ArchiveViewer restored from saved state!");
                } else if (msg != null && msg.startsWith("archive is not a ZIP archive")) {
                    // corrupted.
                    Toast.makeText(getActivity(),
                            R.string.aq, Toast.LENGTH_LONG).show();
                } else if (msg != null && (msg.contains("ENOENT") || msg.contains("No such file or directory"))) {
                    // not found?
                    Toast.makeText(getActivity(),
                            R.string.gv, Toast.LENGTH_LONG).show();
                } else {
                    String err;
                    // The reported data ends with the archive's path, or a fixed marker when the
                    // archive was opened only through a descriptor.
                    if (archiveRoot != null) err = e.getClass().getSimpleName() + ":" + e.getMessage() + ":" + archiveRoot.getPath();
                    else err = e.getClass().getSimpleName() + ":" + e.getMessage() + ":" + "ParcelFileDescriptor";

                    // real error.
                    Toast.makeText(getActivity(), R.string.h4, Toast.LENGTH_LONG).show();

                    ReportBuilder r = Reporter.create();
                    r.error("ARCHIVE LOADING");
                    r.setData(err);
                    r.send();
                }
            } else {
                AssertUtils.failUnreachable();
                Toast.makeText(getActivity(), R.string.h4, Toast.LENGTH_LONG).show();
            }

            // Every error branch ends here, and with state still NOT_STARTED this closes the
            // viewer unless the source reports pending work.
            finishSelf("archive_get_operator");
        }
    }

    @Override
    protected boolean dispatchMenuAction(int id, List<FileItem> items, boolean isActionMode) {
        if (id == R.id.menu_extract) {
            EventBuilder e = AnalyticsTracker.getInstance().createEvent("menu_folder", "extract");
            e.putString("loc", getFileLocation().getCode());
            e.send();

            // A copy of the selection is passed, so clearing the selection in finishActionMode on
            // the next line does not empty the list being extracted.
            extractEntries(new ArrayList<FileItem>(items));
            finishActionMode();
            return true;
        } else {
            return super.dispatchMenuAction(id, items, isActionMode);
        }
    }

    /**
     * Gathers what the extract dialog needs; items is null when the whole archive is extracted
     * from the options menu.
     */
    private void extractEntries(List<FileItem> items) {
        ParcelFileDescriptor fd = null;

        if (fileDescriptor != 0) {
            try {
                // fd stays null when there is no descriptor or wrapping it fails; the failure is
                // reported only once and extraction goes on with the path.
                fd = ParcelFileDescriptor.fromFd(fileDescriptor);
            } catch (IOException e) {
                ReportBuilder r = Reporter.create();
                r.setOnce();
                r.critical("ARCHIVE GET FD ERROR");
                r.setThrowable(e);
                r.setData("haspath:" + (archivePath != null));
                r.send();
            }
        }

        StorageVolume2 vol = null;
        // The target volume comes from archiveRoot only for type 1; otherwise a provider file uri
        // is mapped to its location, and vol can stay null.
        if (archiveFileType == 1 && archiveRoot != null) {
            vol = archiveRoot.getStorageVolume();
        } else if (MyFileProvider.isFileUri(archiveUri) || MyFileProvider.isLegacyFileUri(archiveUri)) {
            // resolve the provider uri to its storage location.
            FileUri furi = MyFileProvider.getFileUri(archiveUri);
            if (furi != null) vol = furi.getLocation();
        }

        chooseExtractDirectory(vol, archiveType, archiveName, fd,
                            archivePath, items);
    }

    /**
     * Hides the cut, delete and rename items from the bottom menu, used when the archive is
     * read-only.
     */
    private void hideEditMenuItems() {
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_delete, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
    }

    @Override
    protected void updateMultiSelectMenu(List<FileItem> list) {
        if (!isWritable()) {
            hideEditMenuItems();
        } else {
            // Rename stays hidden for a multi selection even when the archive is writable.
            getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        }

        getBottomMenu().inflateMenu(R.menu.a4);
    }

    @Override
    protected void updateSingleSelectMenu(FileItem item) {
        if (item == null) return;

        if (!isWritable()) {
            // hide edit menus.
            hideEditMenuItems();
        } else {
            getBottomMenu().setItemVisible(R.id.bottom_menu_rename, true);
        }

        getBottomMenu().inflateMenu(R.menu.a5);

        // Sharing is disabled when the selected entry is itself an archive.
        if (item.isArchive()) {
            getBottomMenu().setItemEnabled(R.id.menu_share, false);
        } else {
            getBottomMenu().setItemEnabled(R.id.menu_share, true);
        }
    }

    @Override
    protected boolean hasFloatingButton() {
        return false;
    }

    enum ArchiveState {
        NOT_STARTED, UPDATING, FINISHED
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.x);

        setupSearch(menu);
        setMenuFlags(menu);
    }

    @Override
    public void onAttach(Activity activity) {
        // Always set to ZIP and passed to the extract dialog as the format.
        archiveType = ArchiveFormat.ZIP;
        archiveUri = getArguments().getParcelable("archive_uri");
        archiveFileType = getArguments().getInt("archive_file_type", 0);

        // Type 4 reuses a session registered under the uri's id and takes the real type, uri,
        // descriptor and name from its archive source, which replaces the 4 read from the
        // arguments.
        if (archiveFileType == 4) {
            archiveKind = FileUri.fromUri(archiveUri).getId();
            archiveSession = FileSessionFactory.getSession(StorageLocation.ARCHIVE_VIEWER, archiveKind);
            archiveSession.acquire();

            ArchiveSource as = (ArchiveSource) (archiveSession.getFileSystem());
            archiveUri = as.getArchiveUri();
            archiveFileType = as.getArchiveType();
            fileDescriptor = as.getFileDescriptor();
            archiveName = as.getArchiveName();
        } else {
            archiveKind = ArchiveSource.detectType(archiveUri);
            fileDescriptor = getArguments().getInt("file_descriptor", 0);
            archiveName = getArguments().getString("archive_name");
        }

        switch (archiveFileType) {
            case 1:
            case 2:
                // For path-based types the uri path is kept as archivePath, and a FileException on
                // lookup is swallowed, leaving archiveRoot null.
                String uriPath = archiveUri.getPath();
                archivePath = uriPath;
                if (uriPath != null) {
                    try {
                        archiveRoot = (FileEntry) FileSessionFactory.forPath(archivePath)
                                .getItem(archivePath);
                    } catch (FileException e) {
                    }
                } else {
                    AssertUtils.failUnreachable();
                }

                break;
            case 3:
                break;
            default:
                AssertUtils.reportUnreachable("unknown archive file type : " + archiveFileType);
        }

        // The parent's attach runs last, so every archive field is already set by then.
        super.onAttach(activity);
    }

    @Override
    public int getLocationType() {
        return archiveKind;
    }

    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.ARCHIVE_VIEWER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only whether a bundle exists matters; its contents are not read here.
        if (savedInstanceState != null) fromSavedState = true;
        else fromSavedState = false;
    }

    @Override
    protected boolean supportsBookmark() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_extract_all) {
            EventBuilder e = AnalyticsTracker.getInstance().createEvent("menu_folder", "extract_all");
            e.putString("loc", getFileLocation().getCode());
            e.send();

            // null asks extractEntries and the extract dialog for the whole archive.
            extractEntries(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Releases the reference taken when the session was acquired in onAttach or getOperator,
        // and clears it so a new view would rebuild it.
        if (archiveSession != null) {
            archiveSession.release();
            archiveSession = null;
        }

        super.onDestroyView();
    }

    @Override
    public boolean allowsMultiSelect() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pathBar.setIsArchiveFile(true);
    }

    /**
     * False when no session exists yet, so finishSelf exits at once without running the task.
     */
    boolean hasPendingOperation() {
        if (archiveSession == null) return false;
        return ((ArchiveSource) (archiveSession.getFileSystem())).hasPending();
    }
}

/*
 * Shows one media library location (audio, video, images or documents) as a file list, and keeps
 * the library's entries in a FileListCache list keyed by the library root. New folders are made
 * under the public directory that matches the location. Once a folder exists it is appended to
 * that cached list instead of the list being reloaded, and a name that already exists is added the
 * same way without running a command. Deletes that include folders first pass through a background
 * task that can swap a folder for its listed children, then go to the parent delete. The location
 * comes lazily from the fragment arguments and decides the folder, the menu and the player
 * refresh.
 */
package com.velvatra.ezfiles.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AnalyticsTracker;
import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.FileListCache;
import com.velvatra.ezfiles.dialog.CreateItemDialog;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.LibraryStorage;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.musicplayer.PlaybackResumer;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.CreateFileBuilder;
import com.velvatra.ezfiles.operation.TransferClipboard;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.storage.StorageUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LibraryFragment extends FileListFragment {
    static {
        FileManagerLog.getLogger(FileListFragment.class);
    }

    /**
     * Filled on the first getFileLocation call from the "location" argument and reused after that.
     */
    private StorageLocation location;

    /**
     * Appends newItem to the cached list of the library root only if no entry there has the same
     * path, and returns true only when it stored a list. For example, with [A, B] cached, adding B
     * returns false and adding C stores [A, B, C] and returns true. With no list cached for the
     * root, nothing is stored and it returns false.
     */
    private boolean addToLibrary(FileItem newItem) {
        FileItem root = libraryRoot();
        List<FileItem> cachedList = FileListCache.getInstance().getCachedList(root);
        if (cachedList != null) {
            boolean exists = false;
            for (FileItem f : cachedList) {
                if (f.getPath().equals(newItem.getPath())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Stores a fresh copy, so the list the cache handed out earlier stays unchanged.
                List<FileItem> newList = new ArrayList<FileItem>(cachedList);
                newList.add(newItem);
                FileListCache.getInstance().putCachedList(root, newList);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the public directory that matches the location and creates it with mkdirs when
     * missing. Any other location falls back to the external storage root and sends an error
     * report with the location code. Returns the absolute path of the chosen folder.
     */
    private String defaultFolderPath() {
        File folder;
        if (getFileLocation() == StorageLocation.AUDIO) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        } else if (getFileLocation() == StorageLocation.VIDEO) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else if (getFileLocation() == StorageLocation.IMAGE) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (getFileLocation() == StorageLocation.DOCUMENT) {
            // DIRECTORY_DOCUMENTS exists only from API level 19, so older builds use a "Documents"
            // folder under the primary storage directory.
            if (SdkVersions.isSdkAtLeast19Gate2()) {
                folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            } else {
                folder = new File(StorageUtils.getPrimaryStorageDir(), "Documents");
            }
        } else {
            folder = Environment.getExternalStorageDirectory();
            ReportBuilder report = Reporter.create();
            report.error("UNKNOWN LIBRARY LOCATION!!!!!!");
            report.setData(getFileLocation().getCode());
            report.send();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * At the root, the current file is the library root. Otherwise the folder info path is looked
     * up through the operator, and a lookup failure is reported and yields null.
     */
    private FileItem libraryRoot() {
        if (getCurrentFile() != null && PathUtils.isRoot(getCurrentFile())) {
            return getCurrentFile();
        }
        try {
            return getOperator().getItem(getFolderInfo().getPath());
        } catch (FileException e) {
            ReportBuilder report = Reporter.create();
            report.error("GET LIBRARY ROOT FAILED");
            report.send();
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTwoDepth(true);
    }

    @Override
    protected void showCreateDialog(final CreateFileBuilder builder, boolean isDirectory) {
        // Sends an analytics event naming the action and the location code before the dialog
        // opens.
        AnalyticsTracker.EventBuilder event = AnalyticsTracker.getInstance().createEvent("menu_folder", isDirectory ? "new_folder" : "new_file");
        event.putString("loc", getFileLocation().getCode());
        event.send();
        CreateItemDialog dialog = new CreateItemDialog();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectory);
        dialog.setArguments(args);
        // Rejects a name only when the current adapter already lists it, and that check runs only
        // while a title is set. An item that already exists at the joined path is added to the
        // library list and the list is refreshed. A missing one is created by running the builder.
        // Both of these branches return true.
        dialog.setValidator(new CreateItemDialog.NameValidator() {
            @Override
            public boolean validate(final String name) {
                // An empty name fails the precondition check, so the path below is never joined
                // with an empty name.
                Preconditions.checkArgument(!TextUtils.isEmpty(name));
                final String path = PathUtils.joinPath(builder.getParentPath(), name);
                if (getCurrentTitle() != null) {
                    final boolean exists = currentAdapter.containsName(name);
                    if (exists) {
                        return false;
                    }
                }
                FileItem fileItem = null;
                try {
                    // A failed lookup leaves fileItem null, which sends the name down the create
                    // branch.
                    fileItem = getOperator().getItem(path);
                } catch (FileException e) {
                    // do nothing
                }
                if (fileItem != null && fileItem.exists()) {
                    addToLibrary(fileItem);
                    refreshList();
                } else {
                    builder.setName(name);
                    startCommand(builder, false);
                }
                return true;
            }
        });
        showDialog(dialog, "createFileName", true);
    }

    @Override
    protected String getRootLabel() {
        return getFolderInfo().getDisplayName(getContext());
    }

    @Override
    public StorageLocation getFileLocation() {
        if (location == null) {
            location = (StorageLocation) getArguments().getSerializable("location");
        }
        return location;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.z);
        setupSearch(menu);
        setMenuFlags(menu);
    }

    @Override
    public boolean isTitleVisible() {
        // The title is hidden whenever the parent hides it, and also when the current title is the
        // library folder path itself.
        if (!super.isTitleVisible()) {
            return false;
        }
        if (getCurrentTitle() != null && getCurrentTitle().equals(getFolderInfo().getPath())) {
            return false;
        }
        // Otherwise visibility follows the clipboard's allMatch check against the file category
        // for this location.
        return TransferClipboard.getInstance().allMatch(FileTypes.getCategoryForGroup(getFileLocation()));
    }

    @Override
    protected void onOperationFinished(Command.CommandResult result) {
        // A failed or cancelled operation hides search; only SUCCESS refreshes the list.
        if (result != Command.CommandResult.SUCCESS) {
            setSearchVisible(false);
        } else {
            refreshList();
        }
    }

    @Override
    protected void refreshPlayer() {
        if (getMainActivity() == null) {
            return;
        }
        // Only audio libraries touch the player, and they pass 0L to the stale-playback resume.
        if (getFileLocation() == StorageLocation.AUDIO) {
            PlaybackResumer.resumeIfStale(this, 0L);
        }
    }

    @Override
    protected void createNew(boolean isDirectory) {
        if (!isDirectory) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.error("CREATE NEW FILE IN LIBRARY");
            reportBuilder.setData("location:" + getFileLocation().getCode());
            reportBuilder.send();
            return;
        }
        // Holds the name the user chose, captured when the command starts, because the result
        // callback must rebuild the path from it.
        final AtomicReference<String> nameHolder = new AtomicReference<String>();
        final String folderPath = defaultFolderPath();
        final CreateFileBuilder builder = CreateFileBuilder.create();
        builder.init(getOperator(), folderPath, isDirectory, new Command.CommandListener() {
            public void onStart() {
                nameHolder.set(builder.getName());
            }

            @Override
            public void onResult(Command.CommandResult result, String path, String errorMsg, ArrayList<String> errorList) {
                // For example, folderPath ".../Music" and the name "Live" give ".../Music/Live",
                // which is then looked up.
                String folderName = nameHolder.get();
                String newPath = PathUtils.joinPath(folderPath, folderName);
                FileItem fileItem = null;
                boolean added = false;
                try {
                    fileItem = getOperator().getItem(newPath);
                } catch (FileException e) {
                    // do nothing
                }
                // If the folder exists and was newly appended to the cached list, the refresh
                // stands in for the result message. A folder that is already listed, or missing,
                // still shows the normal message.
                if (fileItem != null && fileItem.exists()) {
                    added = addToLibrary(fileItem);
                    refreshList();
                    if (added) {
                        return;
                    }
                }
                showResultMessage(result, path, errorMsg, errorList);
            }

            @Override
            public void onLaunched() {
                // A launch records the name the same way a start does.
                onStart();
            }
        });
        showCreateDialog(builder, isDirectory);
    }

    @Override
    protected void onNetworkChanged(boolean changed) {
        super.onNetworkChanged(changed);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_new_folder);
        // The menu may not contain this item, so it is only toggled when found.
        if (menuItem != null) {
            // only root dir can add new folder
            if (getCurrentFile() != null && PathUtils.isRoot(getCurrentFile())) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }
    }

    @Override
    protected void runDelete(List<FileItem> files, final int mode) {
        // Any directory in the selection sends the whole list through the background expansion. A
        // selection of files only is deleted directly.
        boolean hasDir = false;
        for (FileItem item : files) {
            if (item.isDirectory()) {
                hasDir = true;
            }
        }
        if (!hasDir) {
            super.runDelete(files, mode);
        } else {
            new ExpandFoldersTask(files, new ExpandCallback() {
                @Override
                public void onExpanded(List<FileItem> files) {
                    // Goes through LibraryFragment.super so the expanded list reaches the parent
                    // delete and not this override, which would expand it again.
                    LibraryFragment.super.runDelete(files, mode);
                }
            }).executeParallel();
        }
    }

    /**
     * For each folder, compares the child count from the raw FileSession with the operator's
     * listing. If they match, the folder stays as one item. If they differ, the operator's
     * children replace it and the folder is removed from recents. For example, 5 children on disk
     * but 3 listed puts those 3 items in the folder's place. Plain files, and folders that fail to
     * list, pass through unchanged.
     */
    private class ExpandFoldersTask extends PriorityAsyncTask<Void, Integer, List<FileItem>> {

        List<FileItem> items;
        ExpandCallback callback;

        ExpandFoldersTask(List<FileItem> items, ExpandCallback listener) {
            super(Priority.HIGHER);
            this.items = items;
            callback = listener;
        }

        @Override
        protected void onPreExecute() {
            // The refresh indicator stays on until onPostExecute clears it, just before the
            // callback runs.
            setRefreshing(true);
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            List<FileItem> newItems = new ArrayList<FileItem>();
            for (FileItem item : items) {
                if (item.isDirectory()) {
                    try {
                        String path = item.getPath();
                        FileSession fileSystem = FileSessionFactory.forPath(path);
                        int origSize = fileSystem.listFiles(fileSystem.getItem(path)).size();
                        List<FileItem> fileItems = getOperator().listFiles(item);
                        if (fileItems.size() == origSize) {
                            newItems.add(item);
                        } else {
                            newItems.addAll(fileItems);
                            LibraryStorage.removeFromRecent(getOperator().getFileSystem(), item);
                        }
                    } catch (FileException e) {
                        newItems.add(item);
                    }
                } else {
                    newItems.add(item);
                }
            }
            return newItems;
        }

        @Override
        protected void onPostExecute(List<FileItem> newItems) {
            setRefreshing(false);
            callback.onExpanded(newItems);
        }
    }

    /**
     * Receives the possibly expanded list once the background task finishes.
     */
    interface ExpandCallback {
        public void onExpanded(List<FileItem> items);
    }
}

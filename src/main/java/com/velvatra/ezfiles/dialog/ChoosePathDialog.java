/*
 * Runs a two-level picker inside an AlertDialog: at the local root the list shows storage
 * locations, and picking one opens a file session and switches the same ListView to that storage's
 * folders. Entering a location goes through two background tasks in turn: ResolveFileTask turns a
 * path into a FileItem, then ListFilesTask lists, filters and sorts that folder and makes it
 * currentFile. The click handlers, up button, back key and both tasks share currentLocation,
 * currentStorage, currentFile and fileItems. The mode read in onAttach must be set before
 * buildDialog, which derives the title, buttons and location list from it.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SftpFileHelper;
import com.velvatra.ezfiles.filesystem.SortOrder;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.CreateFileBuilder;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.ui.StorageIcons;
import com.velvatra.ezfiles.user.ViewPrefs;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to browse storage locations and choose a folder or a file.
 */
public class ChoosePathDialog extends BaseDialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Must be set through setListener before the user can act, because the confirm, neutral,
     * cancel and private-key paths call it directly.
     */
    private ChoosePathListener listener;

    // UI
    private ListView directoryList;
    /**
     * Shown by openDirectory while a listing runs and hidden at the end of
     * ListFilesTask.onPostExecute.
     */
    private ProgressBar loadingBar;
    private ImageButton upButton;
    /**
     * Its enabled state and alpha are driven by setConfirmEnabled; buildDialog hides it in extract
     * mode.
     */
    private ImageButton newFolderButton;
    /**
     * Holds the folder path relative to its storage volume, set after each successful listing and
     * cleared at the location list.
     */
    private TextView currentPathText;
    private TextView emptyText;
    /**
     * Path bar container, hidden at the location list and shown once a storage is opened.
     */
    private View currentPathView;

    /**
     * Location being browsed; the LOCAL type means the root list of locations is shown instead of
     * a storage.
     */
    private StorageVolume2 currentLocation;
    /**
     * Session for currentLocation, null while the location list is shown; createNewFolder returns
     * early on that null.
     */
    private FileSession currentStorage;

    /**
     * Backing list of fileAdapter, so fileAdapter.clear() in ListFilesTask also empties it;
     * promptCreateFile checks new names against it.
     */
    private List<FileItem> fileItems;
    private FileAdapter fileAdapter;
    /**
     * Lists the locations from buildLocations, built once in buildDialog.
     */
    private LocationAdapter locationAdapter;

    /**
     * Path from the latest resolvePath call; it can run ahead of currentFile while a lookup is
     * pending, and is read only by the folder-creation report.
     */
    private String currentPath;
    // The file item corresponding to the currentPath.
    private FileItem currentFile;

    /**
     * SAVE_DIALOG or EXTRACT_DIALOG from the arguments; 0 when none was passed, which matches
     * neither mode, so no title and no confirm or neutral button are chosen.
     */
    private int dialogType;

    private static final int SAVE_DIALOG = 1;
    private static final int EXTRACT_DIALOG = 2;

    /**
     * Location passed in the arguments.
     */
    private StorageVolume2 initialLocation;
    /**
     * Cancelled by openDirectory before a new listing starts and by onDestroy.
     */
    private ListFilesTask listTask;
    /**
     * Cancelled by resolvePath before a new lookup starts and by onDestroy.
     */
    private ResolveFileTask resolveTask;

    /**
     * Title shown at the location list; changeLocation restores it on return, because a listing
     * replaces the title with the location's display name.
     */
    private int titleRes;
    /**
     * A value of 0 means buildDialog adds no such button: save mode gets only a positive button
     * and extract mode only a neutral one, besides Cancel.
     */
    private int positiveRes;
    private int neutralRes;

    /**
     * Does nothing before the dialog exists, since getDialog() is null until the fragment creates
     * it.
     */
    private void setDialogTitle(String title) {
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(title);
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the list and the empty message so exactly one of them is visible.
     */
    private void showEmptyState(boolean empty) {
        if (empty) {
            directoryList.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
            directoryList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches the list between the two levels. For LOCAL it drops the session, shows the location
     * list, clears the old folder entries and restores the title; otherwise it gets a session for
     * the location, opens it with prepare when not connected, and shows the file adapter, which a
     * later resolve and listing fill.
     */
    private void changeLocation(StorageVolume2 location) {
        currentLocation = location;
        if (currentLocation.getType() == StorageLocation.LOCAL) {
            currentStorage = null;
            directoryList.setAdapter(locationAdapter);
            currentPathView.setVisibility(View.GONE);
            currentPathText.setText("");
            // Clear items for local bookmarks.
            fileItems.clear();
            setDialogTitleRes(titleRes);
            showEmptyState(false);
        } else {
            currentStorage = FileSessionFactory.getSession(currentLocation);
            if (!currentStorage.isConnected()) {
                // Open the session if it is not open yet.
                currentStorage.prepare(null);
            }

            directoryList.setAdapter(fileAdapter);
            currentPathView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables the positive button only for a non-null folder whose canWrite is true; callers pass
     * null while navigating so nothing can be confirmed mid-load. The second null check covers
     * getButton before the dialog's views exist.
     */
    private void updateConfirmButton(FileItem file) {
        if (getDialog() == null) {
            return;
        }

        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton == null) {
            return;
        }

        if (file == null) {
            positiveButton.setEnabled(false);
        } else if (file.canWrite()) {
            positiveButton.setEnabled(true);
        } else {
            positiveButton.setEnabled(false);
        }
    }

    private boolean isSaveMode() {
        return (dialogType == SAVE_DIALOG);
    }

    /**
     * Looks up a path on currentStorage, cancelling any earlier lookup first, and keeps the
     * positive and new-folder buttons off until the following listing ends; a null path is
     * ignored. For example goUp passes currentFile.getParentPath(), and ResolveFileTask then opens
     * that folder.
     */
    private void resolvePath(String path) {
        if (path != null) {

            if (resolveTask != null && !resolveTask.isCancelled()) {
                resolveTask.cancel();
            }

            currentPath = path;

            updateConfirmButton(null);
            setConfirmEnabled(false);
            resolveTask = new ResolveFileTask(currentStorage, path);
            resolveTask.execute();
        }
    }

    /**
     * Creates a save-mode dialog; a non-null location becomes an extra entry in the location list,
     * and the fragment becomes the target that folder creation runs through. A null location adds
     * no arguments beyond the mode.
     */
    public static ChoosePathDialog newInstance(
            FileListFragment fragment, StorageVolume2 location) {
        ChoosePathDialog dialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", SAVE_DIALOG);

        if (location != null) {
            // Stored as type and index rather than as the object, and rebuilt with
            // StorageVolume2.getOrCreate in onAttach.
            args.putSerializable("location", location.getType());
            args.putSerializable("key", location.getIndex());
        }

        dialog.setArguments(args);
        // promptCreateFile needs a BaseFileFragment target; without one the new-folder button does
        // nothing.
        dialog.setTargetFragment(fragment, 0);

        return dialog;
    }

    /**
     * Creates an extract-mode dialog with no target fragment or initial location; here the
     * new-folder button is hidden and a file is returned only when it passes the private-key check
     * in onItemClick.
     */
    public static ChoosePathDialog newExtractInstance() {
        ChoosePathDialog dialog = new ChoosePathDialog();
        Bundle args = new Bundle();
        args.putInt("dialog_type", EXTRACT_DIALOG);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Asks for a folder name and creates it inside currentFile. At the location list there is no
     * session, so it does nothing; with a session but no resolved folder it sends a critical
     * report with the last requested path instead.
     */
    private void createNewFolder() {
        if (currentStorage == null) {
            return;
        }

        if (currentFile == null) {
            // Report the missing current folder.
            ReportBuilder builder = Reporter.create();
            builder.setOnce();
            builder.critical("CREATE NEW FOLDER IN CHOOSEFILE");
            String pathInfo = "PATH : " + currentPath;
            builder.setData(pathInfo);
            builder.send();

            return;
        }

        final CreateFileBuilder builder = CreateFileBuilder.create();
        // On completion the listener re-resolves the current folder so the new entry appears, and
        // shows the returned name in a toast.
        builder.init(currentStorage, currentFile.getPath(), true, new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult error, String name, String path, ArrayList<String> data) {
                // The result can arrive after the dialog is gone; without a context there is
                // nothing to reload or toast.
                if (getContext() == null) {
                    return;
                }

                reloadCurrentDirectory();
                Toast.makeText(getContext(), name, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLaunched() {
            }
        });

        // true makes the name prompt ask for a folder.
        promptCreateFile(builder, true);
    }

    /**
     * Enables or disables the new folder button.
     */
    private void setConfirmEnabled(boolean enable) {
        // Only the new-folder button is affected; resolvePath and openDirectory turn it off while
        // loading and ListFilesTask turns it back on.
        newFolderButton.setEnabled(enable);

        // Dim the new folder button while it is disabled.
        if (enable) {
            newFolderButton.setAlpha(1f);
        } else {
            newFolderButton.setAlpha(0.1f);
        }
    }

    /**
     * Builds the location list fresh each time: main storage, the SD card when available, extra SD
     * volumes in save mode on newer SDKs, downloads, then the initial location when it qualifies.
     * refreshAll runs first so the availability checks below use refreshed state.
     */
    private List<StorageVolume2> buildLocations() {
        List<StorageVolume2> paths = new ArrayList<>();
        paths.add(StorageVolume2.mainStorage);

        LocalManager.getInstance().refreshAll();
        if (LocalManager.getInstance().isSdcardRecycleAvailable()) {
            paths.add(StorageVolume2.sdCard);
        }

        if (isSaveMode() && SdkVersions.isSdkAtLeast24Gate8()) {
            List<StorageVolume2> volumes = LocalManager.getInstance().getSdcardVolumes();
            if (volumes != null) {
                paths.addAll(volumes);
            }
        }

        paths.add(StorageVolume2.download);
        // contains keeps a location from being listed twice, for example an initial location equal
        // to the download location added just above.
        if (initialLocation != null && initialLocation != StorageVolume2.system
                && !paths.contains(initialLocation)) {

            // The initial location is added if its type is listed in the quick list,
            // or, in save mode, if it is a document type.
            if (StorageLocation.isQuickList(initialLocation.getType())) {
                paths.add(initialLocation);
            } else if (isSaveMode() && StorageLocation.isDocumentType(initialLocation.getType())) {
                paths.add(initialLocation);
            }
        }

        return paths;
    }

    /**
     * Moves one level up. At the location's root path, or with no resolved folder, it returns to
     * the location list and disables the positive button; at "/" it stays put; otherwise it
     * resolves the parent folder. For a location rooted at /r, going up from /r/a resolves its
     * parent, and from /r it returns to the list.
     */
    private void goUp() {
        if (currentFile == null
                || currentLocation.getPath() == null
                || currentLocation.getPath().equals(currentFile.getPath())) {
            changeLocation(
                    StorageVolume2.getOrCreate(StorageLocation.LOCAL, 0));
            updateConfirmButton(null);
        } else if ("/".equals(currentFile.getPath())) {
            // "/" has no parent to resolve, so nothing changes, and the back key is still consumed
            // by the key listener.
            return;
        } else {
            resolvePath(currentFile.getParentPath());
        }
    }

    private void hideLoading() {
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Compared by identity, so this holds only while getOrCreate returns the same instance that
     * changeLocation stored for LOCAL index 0.
     */
    private boolean isAtLocalRoot() {
        return currentLocation == StorageVolume2.getOrCreate(
                StorageLocation.LOCAL, 0);
    }

    /**
     * Re-lists the folder by resolving its path again; with nothing resolved yet there is nothing
     * to reload.
     */
    private void reloadCurrentDirectory() {
        if (currentFile == null) {
            return;
        }

        resolvePath(currentFile.getPath());
    }

    /**
     * Starts listing a folder; items that are not folders are ignored. Any running listing is
     * cancelled first, and the positive and new-folder buttons stay off until
     * ListFilesTask.onPostExecute.
     */
    private void openDirectory(FileSession storage, FileItem file) {
        if (!file.isDirectory()) {
            return;
        }

        if (listTask != null && !listTask.isCancelled()) {
            // Cancel a running listing before starting a new one.
            listTask.cancel();
        }

        // Unselect view while navigate to a new folder.
        updateConfirmButton(null);

        showLoading();
        setConfirmEnabled(false);

        // Create and run a task.
        listTask = new ListFilesTask(storage, file);
        listTask.execute();
    }

    private void setDialogTitleRes(int title) {
        if (getDialog() == null) {
            return;
        }
        getDialog().setTitle(title);
    }

    /**
     * Shows a name prompt through the target fragment and starts the creation there. It does
     * nothing unless this fragment is added, has a fragment manager and has a BaseFileFragment as
     * target, which newExtractInstance never sets.
     */
    protected void promptCreateFile(final CreateFileBuilder builder, boolean isDirectory) {
        if (!isAdded()) {
            return;
        }

        if (getFragmentManager() == null) {
            return;
        }

        if (!(getTargetFragment() instanceof BaseFileFragment)) {
            return;
        }

        final BaseFileFragment fragment = (BaseFileFragment) getTargetFragment();
        CreateItemDialog promptCreateFileDialog =
                CreateItemDialog.newInstance(isDirectory, new CreateItemDialog.NameValidator() {
                    @Override
                    public boolean validate(String name) {
                        Preconditions.checkArgument(!TextUtils.isEmpty(name));

                        // Check duplicate file.
                        if (fileItems != null) {
                            // The full path of the new item is compared with each listed item's
                            // path; a match returns false so the prompt rejects the name.
                            // Comparison is exact string equality, so names differing only in
                            // letter case are not treated as duplicates.
                            String newFileName = PathUtils.joinPath(builder.getParentPath(), name);

                            for (FileItem oldFile : fileItems) {
                                if (newFileName.equals(oldFile.getPath())) {
                                    return false;
                                }
                            }
                        }

                        // Only a name that passed the check is set on the builder and run by the
                        // target fragment; returning true tells the prompt the name was accepted.
                        builder.setName(name);
                        fragment.startCommand(builder, false);
                        return true;
                    }
                });

        fragment.showDialog(promptCreateFileDialog, "createFileName", true);
    }

    /**
     * Callback for the result of the dialog.
     */
    public interface ChoosePathListener {
        /**
         * Sent by the neutral button, which exists only in extract mode, just before the dialog
         * dismisses itself.
         */
        void onNeutralClick();

        /**
         * Sent from the dialog's cancel listener; the Cancel button itself is added with a null
         * listener.
         */
        void onCancel2();

        /**
         * Receives the session and the chosen item: the current folder from the positive button in
         * save mode, or a picked private key file in extract mode.
         */
        void onConfirm(FileSession storage, FileItem file);
    }

    @Override
    public void readArguments() {
        super.readArguments();
    }

    /**
     * Creates the views and adapters and wires every control; the list gets its first adapter only
     * when onStart calls changeLocation.
     */
    @Override
    public Dialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(com.explorer.filemanager.file.explorer.ex.R.layout.dialog_choose_path, null);

        currentPathView =
                layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_rl_current_path);
        directoryList =
                (ListView) layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_lv_directory);
        upButton = (ImageButton) layout.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_ib_up);
        newFolderButton =
                (ImageButton) layout
                        .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_ib_new_folder);
        currentPathText =
                (TextView) layout
                        .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_tv_current_path);
        emptyText =
                (TextView) layout
                        .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_tv_empty);
        loadingBar =
                (ProgressBar) layout
                        .findViewById(com.explorer.filemanager.file.explorer.ex.R.id.dialog_choose_extract_path_pb_loading);

        // Start at the location list; onStart passes this to changeLocation.
        currentLocation = StorageVolume2.getOrCreate(StorageLocation.LOCAL, 0);

        // dialogType comes from onAttach, which has already run.
        if (dialogType == SAVE_DIALOG) {
            titleRes = com.explorer.filemanager.file.explorer.ex.R.string.fm;
            positiveRes = com.explorer.filemanager.file.explorer.ex.R.string.dw;
            neutralRes = 0;
        } else if (dialogType == EXTRACT_DIALOG) {
            titleRes = com.explorer.filemanager.file.explorer.ex.R.string.fn;
            positiveRes = 0;
            neutralRes = com.explorer.filemanager.file.explorer.ex.R.string.mh;
            // Extract mode cannot create folders, so its button is hidden.
            newFolderButton.setVisibility(View.GONE);
        }

        fileItems = new ArrayList<>();
        // The adapter is backed by fileItems itself, so changes to the list show after
        // notifyDataSetChanged.
        fileAdapter = new FileAdapter(getActivity(), fileItems);
        directoryList.setOnItemClickListener(this);
        currentPathView.setVisibility(View.GONE);

        // buildLocations reads both dialogType and initialLocation, so onAttach must have set
        // them.
        List<StorageVolume2> paths = buildLocations();
        locationAdapter = new LocationAdapter(getActivity(), paths);

        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, new ClickOnceListener() {
                @Override
                public void handleClick(DialogInterface dialog, int which) {
                    // Hands over the session and folder as they are at click time, then closes
                    // even if the fragment state was already saved.
                    listener.onConfirm(currentStorage, currentFile);
                    dismissAllowingStateLoss();
                }
            });
        }

        if (neutralRes != 0) {
            builder.setNeutralButton(neutralRes, new ClickOnceListener() {
                @Override
                public void handleClick(DialogInterface dialog, int which) {
                    listener.onNeutralClick();
                    dismissAllowingStateLoss();
                }
            });
        }

        upButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                goUp();
            }
        });

        newFolderButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                createNewFolder();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel2();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back at the location list is left unconsumed so the dialog handles it as usual;
                // inside a storage it goes up one level instead of closing.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isAtLocalRoot()) {
                        return false;
                    } else {
                        goUp();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        });

        builder.setView(layout);
        builder.setTitle(titleRes);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            dialogType = args.getInt("dialog_type", 0);
            // Type and index are turned back into a StorageVolume2; without a stored type
            // initialLocation stays null and buildLocations adds nothing extra.
            StorageLocation location =
                    (StorageLocation) args.getSerializable("location");

            if (location != null) {
                int key = args.getInt("key");
                initialLocation = StorageVolume2.getOrCreate(
                        location, key);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Both tasks touch this fragment's views and fields on completion, so they are cancelled
        // first; their onCancelled releases the session they acquired.
        if (listTask != null && !listTask.isCancelled()) {
            listTask.cancel();
        }
        if (resolveTask != null && !resolveTask.isCancelled()) {
            resolveTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // At the location list the row is a location: switch to it and resolve its root path,
        // which then lists it. Inside a storage, folders open directly without a lookup; plain
        // files are picked only in extract mode and ignored in save mode.
        if (currentLocation.getType() == StorageLocation.LOCAL) {
            StorageVolume2 location = locationAdapter.getItem(position);
            changeLocation(location);

            resolvePath(location.getPath());
        } else {
            FileItem file = fileAdapter.getItem(position);
            if (file.isDirectory()) {
                openDirectory(currentStorage, file);
            } else if (dialogType == EXTRACT_DIALOG) {
                // Check if selected file is private key
                if (SftpFileHelper.isPrivateKeyFile(currentStorage, file)) {
                    listener.onConfirm(currentStorage, file);
                    dismissAllowingStateLoss();
                } else {
                    // A file that fails the check keeps the dialog open and shows the message with
                    // an example key generation command.
                    String msg = getString(com.explorer.filemanager.file.explorer.ex.R.string.h2);
                    msg += "\n\n(e.g. ssh-keygen -t rsa -m PEM)";
                    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * super.onStart() shows the dialog, so the adapter can now be set and the positive button
     * exists to be disabled; on a later restart this reapplies the current location, reopening its
     * session if needed, without reloading the list.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            changeLocation(currentLocation);
            updateConfirmButton(null);
        }
    }

    public void setListener(ChoosePathListener listener) {
        this.listener = listener;
    }

    /**
     * Lists one folder in the background while holding the session through acquire and release. On
     * completion it checks currentLocation again, because the user may have returned to the
     * location list meanwhile.
     */
    private class ListFilesTask
            extends PriorityAsyncTask<Void, Void, List<FileItem>> {
        private FileException loadError;
        private FileItem folder;
        private FileSession storage;
        private Context context;

        public ListFilesTask(FileSession storage, FileItem folder) {
            super(PriorityAsyncTask.Priority.HIGHER);

            this.folder = folder;
            this.storage = storage;
            // Used for the location's display name in the title.
            this.context = storage.getContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Keep the session in use while loading.
            storage.acquire();

            // Clean old adapter.
            fileAdapter.clear();
        }

        @Override
        protected List<FileItem> doInBackground(Void... args) {
            try {
                // Listing happens only inside a storage; at LOCAL the result is null and
                // onPostExecute shows the location list again.
                if (currentLocation.getType() != StorageLocation.LOCAL) {
                    // Nothing to list.
                    if (folder == null) {
                        return null;
                    }

                    List<FileItem> loadedFiles =
                            storage.listFiles(folder);

                    // Filter the entries, respecting the hidden files setting.
                    boolean isShowHide = ViewPrefs.isShowHidden(
                            getActivity(), currentLocation.getType(),
                            currentLocation.getIndex(), folder.getPath(), false);
                    // Hidden entries stay only when the per-location, per-folder setting allows
                    // them.
                    List<FileItem> filterFiles =
                            FileUtils.filterEntries(loadedFiles, null, isShowHide, true);

                    // A fixed sort order named NameUp is used, not a per-folder preference.
                    SortOrder sortOrder = SortOrder.fromName("NameUp");
                    return FileUtils.sortEntries(filterFiles, sortOrder);
                }

                return null;
            } catch (PermissionDeniedException e) {
                e.printStackTrace();
                // Kept so onPostExecute can tell a permission problem from other failures; the
                // method then returns null.
                loadError = e;
            } catch (FileException e) {
                e.printStackTrace();
                loadError = e;
            }

            return null;
        }

        /**
         * Only the session hold is undone; views and fields are left as they are.
         */
        @Override
        protected void onCancelled(List<FileItem> result) {
            storage.release();
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            // Released first so each completed listing balances the acquire in onPreExecute.
            storage.release();

            // If currentLocation is LOCAL now, the result is dropped and the location list is
            // shown again.
            if (currentLocation.getType() == StorageLocation.LOCAL) {
                // The local root shows the location list.
                currentFile = null;
                currentPath = null;
                directoryList.setAdapter(locationAdapter);
                updateConfirmButton(null);
            } else {
                // The folder counts as current even when listing failed, so going up and reloading
                // still start from it.
                currentFile = folder;

                if (result != null) {
                    fileItems.clear();
                    fileItems.addAll(result);
                    fileAdapter.notifyDataSetChanged();
                    // Scrolls back to the top for the new folder.
                    directoryList.setSelectionAfterHeaderView();

                    // Update title, view and path text after finishing the loading task.
                    String relativePath = PathUtils.toRelativePath(
                            currentFile.getStorageVolume(), currentFile.getPath(), true);
                    String title = currentLocation.getDisplayName(context);

                    setDialogTitle(title);
                    currentPathText.setText(relativePath);

                    if (fileItems.size() > 0) {
                        showEmptyState(false);
                    } else {
                        showEmptyState(true);
                    }
                } else {
                    // Loading failed.
                    showEmptyState(true);

                    // Permission failures get their own message; any other null result gets the
                    // generic one.
                    if (loadError instanceof PermissionDeniedException) {
                        Toast.makeText(getActivity(), com.explorer.filemanager.file.explorer.ex.R.string.gp, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(getActivity(), com.explorer.filemanager.file.explorer.ex.R.string.go, Toast.LENGTH_LONG).show();
                    }
                }

                // The positive button follows the folder's write permission, even after a failed
                // listing.
                updateConfirmButton(folder);
            }

            hideLoading();
            // Re-enables the new-folder button for this folder.
            setConfirmEnabled(true);
        }
    }

    /**
     * Shows folder entries; rows are recycled through a view holder kept in the view's tag.
     */
    private class FileAdapter extends ArrayAdapter<FileItem> {
        private Context context;

        public FileAdapter(Context context, List<FileItem> files) {
            super(context, 0, files);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FileItem file = getItem(position);

            FileViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(com.explorer.filemanager.file.explorer.ex.R.layout.item_choose_path, parent, false);
                holder = new FileViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (FileViewHolder) view.getTag();
            }

            holder.bind(file);

            return view;
        }

        class FileViewHolder {
            private ImageView iconView;
            private TextView nameView;
            // Key of the last bound item.
            private String lastName;

            public FileViewHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                iconView =
                        (ImageView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_icon);
                nameView =
                        (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_path);
            }

            private void setDimmed(ImageView view, boolean dimmed) {
                view.setAlpha(dimmed ? 0.5f : 1f);
            }

            void bind(FileItem file) {
                if (file == null) {
                    return;
                }

                // Rebind only when the item changed.
                if (lastName == null || !lastName.equals(file.getCacheKey())) {
                    // A recycled row bound again to the same cache key skips reloading icon, name
                    // and dimming; a row reused for another item is fully rebound.
                    lastName = file.getCacheKey();

                    iconView.setImageDrawable(file.getIcon(iconView.getContext()));
                    nameView.setText(file.getName());
                    // Hidden entries get a half-transparent icon.
                    setDimmed(iconView, file.isHidden());
                }
            }
        }
    }

    /**
     * Rows for the location list, each with the large icon for the location type and its display
     * name.
     */
    private class LocationAdapter extends ArrayAdapter<StorageVolume2> {
        private Context context;

        public LocationAdapter(Context context, List<StorageVolume2> list) {
            super(context, 0, list);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            StorageVolume2 location = getItem(position);

            LocationViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(com.explorer.filemanager.file.explorer.ex.R.layout.item_choose_path, parent, false);
                holder = new LocationViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (LocationViewHolder) view.getTag();
            }

            holder.bind(location);

            return view;
        }

        class LocationViewHolder {
            private ImageView iconView;
            private TextView pathView;

            public LocationViewHolder(View view) {
                findViews(view);
            }

            private void findViews(View view) {
                iconView =
                        (ImageView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_icon);
                pathView =
                        (TextView) view.findViewById(com.explorer.filemanager.file.explorer.ex.R.id.choose_path_item_iv_path);
            }

            void bind(StorageVolume2 location) {
                if (location == null) {
                    return;
                }

                int iconRes = StorageIcons.getLargeIconResId(location.getType(), null);
                iconView.setImageResource(iconRes);
                pathView.setText(location.getDisplayName(context));
            }
        }
    }

    /**
     * Turns a path into a FileItem in the background while holding the session; on success the
     * item goes to openDirectory, and on failure onPostExecute falls back.
     */
    private class ResolveFileTask extends PriorityAsyncTask<Void, Void, FileItem> {
        FileSession storage;
        private String fileName;

        public ResolveFileTask(FileSession storage, String path) {
            super(PriorityAsyncTask.Priority.HIGHER);

            this.storage = storage;
            this.fileName = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            storage.acquire();
        }

        @Override
        protected FileItem doInBackground(Void... voids) {
            try {
                FileItem targetFile = storage.getItem(fileName);
                StorageLocation location = storage.getLocation();

                // Only for the download location: a root that reports as missing is refreshed and
                // looked up once more, and the second result is used whatever its state.
                if (location == StorageLocation.DOWNLOAD &&
                        !targetFile.exists() && PathUtils.isRoot(targetFile)) {
                    // Refresh the download root before looking it up again.
                    storage.refresh(targetFile, true);
                    targetFile = storage.getItem(fileName);
                }

                return targetFile;
            } catch (FileException ex) {
                // Any lookup failure becomes null, which onPostExecute handles.
                return null;
            }
        }

        @Override
        protected void onCancelled(FileItem res) {
            storage.release();
        }

        @Override
        protected void onPostExecute(FileItem res) {
            if (res != null) {
                currentFile = res;
                // currentFile is set before openDirectory checks the type, so a result that is not
                // a folder becomes currentFile while the old listing stays on screen.
                openDirectory(storage, res);
            } else {
                // Resolving failed: go up when nothing was loaded yet, reload the current folder
                // when another path failed, and return to the location list when the current
                // folder itself failed.
                if (currentFile == null) {
                    goUp();
                } else if (fileName.equals(currentFile.getPath())) {
                    currentFile = null;
                    goUp();
                } else {
                    reloadCurrentDirectory();
                }
            }

            // Released only after openDirectory has started the listing task, which acquires the
            // same session again.
            storage.release();
        }
    }
}

/*
 * Confirmation dialog for a DeleteRequest that runs a BatchDeleter pass over the items before it
 * lets the user confirm. readArguments takes the command from CommandManager by id, and then keeps
 * either a volume (cleanup-parent commands) or the command's items and a session. When the dialog
 * is first shown, onDialogShown hides both buttons and starts one of three chains: LoadItemsTask
 * lists the recycle bin and hands off to RunCommandTask; RunCommandTask resolves recycle items and
 * then calls startDeletion; or startDeletion runs at once. When the BatchDeleter finishes, its
 * results are stored on the command and the buttons appear, and OK calls the ConfirmListener.
 */
package com.velvatra.ezfiles.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageAnalysis;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.BatchDeleter;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.operation.Command;
import com.velvatra.ezfiles.operation.CommandManager;
import com.velvatra.ezfiles.operation.DeleteRequest;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.List;
import java.util.Map;

public class EmptyRecycleBinDialog extends BaseDialogFragment {

    /**
     * Taken from CommandManager in readArguments; if it is null there, the fragment is dismissed
     * and onDialogShown returns early.
     */
    private DeleteRequest command;
    /**
     * Feeds buildMessage; copied from the command in readArguments, or for cleanup-parent commands
     * set from the listing in LoadItemsTask.
     */
    private List<FileItem> items;
    private TextView infoView;
    private TextView countView;
    private boolean showRecycleCheckbox;
    private CheckBox permanentCheckBox;
    /**
     * A string resource id; 0 means none was passed, and the built message is used instead.
     */
    private int customMessage;
    private int customTitle;
    private boolean defaultMoveToBin;
    /**
     * Keeps onDialogShown from starting the task chain again if the show listener fires more than
     * once.
     */
    private boolean started;
    private BatchDeleter deleteTask;
    /**
     * Both buttons are fetched in onDialogShown because an AlertDialog creates them only when it
     * is shown; they stay hidden until the BatchDeleter finishes.
     */
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Session given to BatchDeleter; it comes from the arguments for plain deletes, or from the
     * recycle bin session once LoadItemsTask succeeds.
     */
    private FileSession storage;
    /**
     * Set only for cleanup-parent commands, and null when no location argument was passed;
     * LoadItemsTask derives the recycle bin session from it.
     */
    private StorageVolume2 location;
    private EmptyRecycleBinDialog.ConfirmListener confirmListener;


    /**
     * @param recycle true for recycle, false for permanent
     * @return return title based on move to recycle option.
     */
    private int getTitleRes(boolean recycle){
        if(recycle){
            return R.string.n4;
        }else{
            return R.string.fs;
        }
    }

    /**
     * Needs items to be set first; for cleanup-parent commands that happens only after
     * LoadItemsTask succeeds. One item gives a named string, and any other count uses a plural
     * resource with the count as both quantity and argument; for example, 3 items picks the plural
     * form for 3 and fills in 3, and an empty list goes the same way with 0. The recycle flag
     * picks which of the two resource pairs is used.
     */
    private String buildMessage(boolean recycle){
        if(items.size() == 1){
            return getActivity().getResources().getString(
                    recycle ? R.string.db : R.string.d_,
                    items.get(0).getName());
        }else{
            return getActivity().getResources().getQuantityString(
                    recycle ? R.plurals.b : R.plurals.a,
                    items.size(),
                    items.size());
        }
    }

    private void onDialogShown(AlertDialog dialog){
        if(command == null) { return; }
        if(positiveButton==null){
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
        }

        if(negativeButton==null){
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setVisibility(View.GONE);
        }
        // Cleanup-parent commands must first list the recycle bin; commands on recycle-bin items
        // must resolve them in the background; any other command starts the BatchDeleter directly.
        if(!started){
            if(command.isCleanupParent()) {
                new EmptyRecycleBinDialog.LoadItemsTask().executeParallel();
            } else {
                if(command.isInRecycleBin()) {
                    new EmptyRecycleBinDialog.RunCommandTask().executeParallel();
                } else {
                    startDeletion();
                }
            }
            // Set after the chain is launched, so a repeat show event finds it true and starts
            // nothing.
            started = true;
        }
    }

    private void startDeletion(){
        // Both callbacks check isAdded and getActivity because they can arrive after the fragment
        // has left its activity, when getString or getActivity would fail.
        deleteTask = new BatchDeleter(storage, command.getItems(), command.isInRecycleBin(), new BatchDeleter.BatchProgressCallback() {
            @Override
            public void onProgress(final int current, final int total, final long size) {
                if(!isAdded()) { return; }
                if(getActivity() == null) { return; }
                String speedText = FileUtils.formatSizeShort(getActivity(), size);
                // One resource string is filled with current, total and the short size text from
                // FileUtils.
                String countText = getString(R.string.dn, current, total, speedText);
                countView.setText(countText);
            }

            @Override
            public void onFinished(final int successCount, final int processCount, final long size, final Map<String, BatchDeleter.ItemResult> resolveChoiceMap) {
                if(!isAdded()) return;
                if(getActivity() == null) return;
                // Stores the pass results on the command before the buttons appear, so count, size
                // and conflict choices are in place by the time OK can be pressed.
                command.setCount(processCount);
                command.setTotalSize(size);
                command.setConflictChoices(resolveChoiceMap);
                if(customMessage != 0) {
                    infoView.setText(customMessage);
                } else {
                    // Uses the command's current move-to-recycle flag, which the checkbox may have
                    // changed during the pass.
                    infoView.setText(buildMessage(command.isMoveToRecycle()));
                }
                // Until this point the dialog can only be closed with back or a touch outside,
                // because both buttons are hidden.
                positiveButton.setVisibility(View.VISIBLE);
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.requestFocus();
            }
        });
        deleteTask.executeParallel();
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // The command object is handed over through CommandManager by its id rather than inside
        // the Bundle.
        command = (DeleteRequest) CommandManager.removeCommand(getArguments().getLong("command_id"));
        if(command == null) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.critical("not existing command id");
            reportBuilder.send();
            // Turning off showsDialog before dismiss keeps the fragment from building a dialog for
            // a command that does not exist.
            setShowsDialog(false);
            dismiss();
            return;
        }
        // Cleanup-parent commands keep only the volume here; their session and items are resolved
        // later by LoadItemsTask.
        if(command.isCleanupParent()) {
            StorageLocation storageLocation = (StorageLocation) getArguments().getSerializable("location");
            if(storageLocation == null) {
                location = null;
            } else {
                location = StorageVolume2.getOrCreate(storageLocation, getArguments().getInt("location_key"));
            }
        } else {
            items = command.getItems();
            storage = FileSessionFactory.getSession((StorageLocation) getArguments().getSerializable("location"), getArguments().getInt("location_key"));
        }
        // Bundle.getInt returns 0 for a missing key, and 0 is treated as no custom title or
        // message.
        customTitle = getArguments().getInt("custom_title");
        customMessage = getArguments().getInt("custom_message");
        defaultMoveToBin = getArguments().getBoolean("default_move_to_recycle_bin", false);
        showRecycleCheckbox = getArguments().getBoolean("show_recycle_checkbox", false);
    }

    @Override
    public Dialog buildDialog() {
        View contentView= ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_empty_recycle_bin,null,false);
        infoView=contentView.findViewById(R.id.delete_tv_info);
        countView=contentView.findViewById(R.id.delete_tv_count);
        // The checkbox means delete permanently, so it starts checked when defaultMoveToBin is
        // false; the code makes it visible only when show_recycle_checkbox is set.
        permanentCheckBox=contentView.findViewById(R.id.check_permanently_delete);
        if(showRecycleCheckbox) {
            permanentCheckBox.setVisibility(View.VISIBLE);
        }
        permanentCheckBox.setChecked(!defaultMoveToBin);
        // Keeps the command flag, message and title in step with the checkbox; checked means the
        // items do not go to the recycle bin.
        permanentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                command.setMoveToRecycle(!isChecked);
                infoView.setText(buildMessage(!isChecked));
                getDialog().setTitle(getTitleRes(!isChecked));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(customTitle != 0) {
            builder.setTitle(customTitle);
        } else {
            builder.setTitle(getTitleRes(defaultMoveToBin));
        }
        // Placeholder text until onFinished replaces it with the real message.
        infoView.setText(R.string.fc);
        builder.setCancelable(true);
        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel, null);
        // ClickOnceListener stops a double tap from confirming twice; onConfirm always receives
        // true here.
        builder.setPositiveButton(android.R.string.ok, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface dialog, int which) {
                if(confirmListener != null) {
                    confirmListener.onConfirm(true);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Work starts from the show listener because onDialogShown needs the buttons, and they
        // exist only once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                onDialogShown(dialog);
            }
        });
        return dialog;
    }

    /**
     * Without a listener, OK only closes the dialog, since AlertDialog dismisses itself after a
     * button click.
     */
    public void setConfirmListener(EmptyRecycleBinDialog.ConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onDetach() {
        // Cancels the BatchDeleter started by startDeletion, if there is one, when the fragment
        // detaches.
        if(deleteTask != null) {
            deleteTask.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called with true when the user presses OK after the pass has finished.
     */
    public interface ConfirmListener {
        void onConfirm(boolean defaultMoveToBin);
    }

    /**
     * Lists the top level of the volume's recycle bin in the background; the result either fails
     * the command or initializes it with the listing and continues with RunCommandTask.
     */
    class LoadItemsTask extends PriorityAsyncTask<Void, Void, List<FileItem>> {

        FileSession storage;
        Exception error;
        Context context;

        LoadItemsTask() {
            super(Priority.HIGH);
            // The session and context are captured when the task is built on the calling thread,
            // before doInBackground runs.
            storage = FileSessionFactory.getSession(StorageAnalysis.toRecycleBinKey(location));
            context = getContext();
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            try {
                // Only the root's direct children are listed; a FileException leaves error set and
                // the result null.
                FileItem root = storage.getItem(storage.getRootPath());
                return storage.listFiles(root);
            } catch (FileException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileItem> items) {
            Command.CommandListener listener = command.getListener();
            if(items != null) {
                // If any listed item is in a restricted folder, the command fails with
                // NEED_STORAGE_PERMISSION and the dialog closes without deleting.
                boolean needPermission = DocumentFileSystem.findRestrictedFolder(storage.getContext(), items) != null;
                if(needPermission) {
                    listener.onResult(Command.CommandResult.FAILURE, "NEED_STORAGE_PERMISSION", null, null);
                    dismissAllowingStateLoss();
                } else {
                    // The listing replaces the dialog's storage and items, so startDeletion and
                    // buildMessage work on the recycle bin contents.
                    EmptyRecycleBinDialog.this.storage = storage;
                    EmptyRecycleBinDialog.this.items = items;
                    command.init(storage, items, true, listener);
                    new EmptyRecycleBinDialog.RunCommandTask().executeParallel();
                }
            } else {
                // A listing failure is reported with its exception, shown as a toast, and passed
                // to the command listener as FAILURE before the dialog closes.
                ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.error("EMPTY_RECYCLE BIN");
                reportBuilder.setThrowable(error);
                reportBuilder.send();
                String errorMessage = context.getString(R.string.of);
                Toast.makeText(context, R.string.go, Toast.LENGTH_LONG).show();
                listener.onResult(Command.CommandResult.FAILURE, errorMessage, null, null);
                // dismissAllowingStateLoss is used because this callback may run after the
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Runs resolveRecycleItems in doInBackground and then calls startDeletion from onPostExecute,
     * so the BatchDeleter sees the resolved items.
     */
    class RunCommandTask extends PriorityAsyncTask<Void, Void, Void> {

        RunCommandTask() {
            super(Priority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            command.resolveRecycleItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startDeletion();
        }
    }
}

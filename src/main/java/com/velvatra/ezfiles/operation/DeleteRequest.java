/*
 * Builds a delete command, picks its mode and decides whether a confirmation dialog comes before
 * it starts. The static entry points map a requested type to a delete type, then either start the
 * command through the ListCallback at once or store it and show an EmptyRecycleBinDialog whose
 * confirm callback starts it. createTask turns the stored settings into a RecycleTask for moving
 * to the recycle bin, or a DeleteOperator for permanent deletion. resolveRecycleItems rebuilds the
 * paired items and sourceItems lists for recycle-bin entries before a DeleteOperator consumes
 * them.
 */
package com.velvatra.ezfiles.operation;

import android.content.Context;
import android.os.Bundle;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.BatchDeleter.ItemResult;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileStats;
import com.velvatra.ezfiles.filesystem.RecycleBinFileInfo;
import com.velvatra.ezfiles.filesystem.RecycleBinProvider;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.dialog.EmptyRecycleBinDialog;
import com.velvatra.ezfiles.fragment.ListCallback;
import com.velvatra.ezfiles.user.AppPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteRequest extends Command {

    // config
    private boolean moveToRecycle;
    /**
     * Null unless init ran, as after confirmDelete, and isInRecycleBin treats a null session as
     * false.
     */
    private FileSession session;
    private List<FileItem> items;
    /**
     * Index-paired with items and handed to DeleteOperator. init leaves it empty, and
     * resolveRecycleItems fills it.
     */
    private List<FileItem> sourceItems;
    /**
     * init zeroes count and totalSize, and only the setters change them. They become the expected
     * totals for the task.
     */
    private int count;
    private long totalSize;
    /**
     * Only RecycleTask receives this; the permanent-delete path ignores it.
     */
    private Map<String, ItemResult> conflictChoices;
    private boolean cleanupParent;

    // deleteType: 1 delete, 2 move to recycle bin, 3 delete with recycle bin option, 4 delete and clean up.
    public static void startDelete(ListCallback callback, FileSession session,
                                   List<FileItem> list, int deleteType, boolean cleanupParent,
                                   int title, int message, CommandListener listener) {
        // Type 4 only turns on the cleanupParent flag passed to init. The separate cleanupParent
        // argument is passed on to startCommand. Types 1, 3 and 4 all delete permanently, and only
        // type 2 moves items to the recycle bin.
        Context context = session.getContext();
        DeleteRequest command = DeleteRequest.create();
        command.init(session, list, deleteType == 4, listener);

        boolean moveToRecycleBin = deleteType == 2;
        // The recycle checkbox is offered only for types 2 and 3.
        boolean showRecycleBinCheckbox = deleteType == 2 || deleteType == 3 ? true : false;
        command.setMoveToRecycle(moveToRecycleBin);

        // A confirmation dialog is shown unless the items are moving to the recycle bin and the
        // confirmation preference is off. For example, type 2 with that preference off starts
        // immediately, and the command is never stored.
        if (!moveToRecycleBin || AppPrefs.isRecycleBinConfirmation(context)) {
            // Confirmation.
            CommandManager.storeCommand(command);
            EmptyRecycleBinDialog dialog = new EmptyRecycleBinDialog();

            // Bundle.
            Bundle param = new Bundle();
            param.putLong("command_id", command.getId());
            param.putSerializable("location", session.getLocation());
            param.putInt("location_key", session.getLocationKey());
            // A value of 0 means no custom title or message is sent.
            if (title != 0) {
                param.putInt("custom_title", title);
            }
            if (message != 0) {
                param.putInt("custom_message", message);
            }
            param.putBoolean("default_move_to_recycle_bin", moveToRecycleBin);
            param.putBoolean("show_recycle_checkbox", showRecycleBinCheckbox);
            dialog.setArguments(param);

            // Listener.
            dialog.setConfirmListener(new EmptyRecycleBinDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean confirmed) {
                    if (confirmed) {
                        callback.startCommand(command, cleanupParent);
                    }
                }
            });
            // If the dialog cannot be shown, the stored command is removed so that it does not
            // linger.
            if (!callback.showDialog(dialog, "delete", true)) {
                CommandManager.removeCommand(command.getId());
            }
        } else {
            callback.startCommand(command, cleanupParent);
        }
    }

    public static void startDeleteAuto(FileSession session, List<FileItem> list, int type,
                                       boolean mode, ListCallback callback, boolean cleanupParent,
                                       CommandListener listener) {
        // Type 1 always deletes permanently. Type 2 requires mode, since checkState throws
        // otherwise. Any other type deletes permanently when mode is false. When mode is true it
        // chooses type 3 if the recycle bin is disabled, the stats are small or an item is
        // restricted, and type 2 otherwise. For example, mode true with the bin enabled, 10 MB
        // used and no restricted item gives type 2.
        int deleteType;
        switch (type) {
            case 1:
                deleteType = 1;
                break;
            case 2:
                com.norvoro.sodex.gms.common.internal.Preconditions.checkState(mode);
                deleteType = 2;
                break;
            default:
                if (!mode) {
                    deleteType = 1;
                } else if (!AppPrefs.isRecycleBinEnabled(session.getContext())
                        || isSmallFile(session) || hasRestrictedItem(list)) {
                    deleteType = 3;
                } else {
                    deleteType = 2;
                }
                break;
        }
        startDelete(callback, session, list, deleteType, cleanupParent, 0, 0, listener);
    }

    public static void confirmDelete(ListCallback callback,
                                     StorageVolume2 volume, CommandListener listener) {
        // init is skipped here, so session and items stay null and only the listener and
        // cleanupParent are set. Location arguments are added only when a volume is given.
        DeleteRequest command = DeleteRequest.create();
        CommandManager.storeCommand(command);
        command.setListener(listener);
        command.setCleanupParent(true);

        EmptyRecycleBinDialog dialog = new EmptyRecycleBinDialog();
        Bundle param = new Bundle();
        param.putLong("command_id", command.getId());
        if (volume != null) {
            param.putSerializable("location", volume.getType());
            param.putInt("location_key", volume.getIndex());
        }
        param.putInt("custom_title", R.string.ms);
        param.putInt("custom_message", R.string.gl);
        dialog.setArguments(param);
        dialog.setConfirmListener(new EmptyRecycleBinDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                if (confirmed) {
                    callback.startCommand(command, true);
                }
            }
        });
        if (!callback.showDialog(dialog, "delete", true)) {
            CommandManager.removeCommand(command.getId());
        }
    }

    public static DeleteRequest create() {
        return new DeleteRequest();
    }

    @Override
    public CommandTask createTask() {
        // Inside the recycle bin, DeleteOperator's skipSpecial is on, so it does not descend into
        // children that are recycle-bin entries.
        if (moveToRecycle) {
            return new RecycleTask(
                    getListener(), session,
                    items, count, totalSize, conflictChoices);
        } else {
            return new DeleteOperator(
                    getListener(), session,
                    items, sourceItems, count, totalSize, isInRecycleBin(), cleanupParent);
        }
    }

    /**
     * Rebuilds items and sourceItems as parallel lists: index i in sourceItems is the entry whose
     * data file is items[i], and DeleteOperator pairs them by that index. Every item must be a
     * RecycleBinFileInfo, since the cast is not caught. An entry whose index file no longer
     * exists is dropped. An entry whose data file is missing or lies outside ".$recycle_bin$" is
     * deleted itself and dropped. A FileException skips just that item.
     */
    public void resolveRecycleItems() {
        List<FileItem> tempItems1 = new ArrayList<>();
        List<FileItem> tempItems2 = new ArrayList<>();
        for (FileItem item : items) {
            try {
                RecycleBinFileInfo recycleFI = (RecycleBinFileInfo) item;
                FileItem parent = session.getItem(recycleFI.getAbsolutePath());
                if (!parent.exists()) {
                    continue;
                }
                FileItem dataFile = session.getItem(recycleFI.getMetadata());
                if (!dataFile.exists() || !dataFile.getAbsolutePath().contains(".$recycle_bin$")) {
                    // This delete can throw as well, in which case the catch below skips the item
                    // the same way.
                    session.deleteFile(parent);
                    continue;
                }
                tempItems1.add(dataFile);
                tempItems2.add(parent);
            } catch (FileException e) {
                continue;
            }
        }
        // Both lists are replaced together, which keeps their indices paired.
        items = tempItems1;
        sourceItems = tempItems2;
    }

    public DeleteRequest() {
        super();
    }

    /**
     * Resets every setting and marks the command FILLED. moveToRecycle is cleared here, so
     * setMoveToRecycle has to be called after init, as startDelete does.
     */
    public void init(FileSession session, List<FileItem> entries,
                     boolean cleanupParent, CommandListener listener) {
        setListener(listener);

        // Variables.
        this.session = session;
        moveToRecycle = false;
        count = 0;
        totalSize = 0;
        items = entries;
        sourceItems = new ArrayList<>();
        conflictChoices = null;
        this.cleanupParent = cleanupParent;

        // Filled.
        setState(CommandState.FILLED);
    }

    public boolean isMoveToRecycle() {
        return moveToRecycle;
    }

    public List<FileItem> getItems() {
        return items;
    }

    public boolean isCleanupParent() {
        return cleanupParent;
    }

    public boolean isInRecycleBin() {
        if (session == null) {
            return false;
        }
        return session.getLocation() == StorageLocation.RECYCLE_BIN ? true : false;
    }

    // Config.
    public void setConflictChoices(Map<String, ItemResult> conflictChoices) {
        this.conflictChoices = conflictChoices;
    }

    public void setCleanupParent(boolean cleanupParent) {
        this.cleanupParent = cleanupParent;
    }

    public void setMoveToRecycle(boolean recycleBin) {
        moveToRecycle = recycleBin;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Only quick-list locations are checked. Stats that are null or report no files give false,
     * and so does a FileException. For example, usedSize 1,000,000 is true, while 0 or 6,000,000
     * is false.
     */
    private static boolean isSmallFile(FileSession session) {
        if (StorageLocation.isQuickList(session.getLocation())) {
            try {
                FileStats statics = session.getStats();
                if (statics == null || statics.fileCount == 0) {
                    return false;
                }
                long size = statics.usedSize;
                // Smaller than 5 MB.
                if (size > 0 && size < 5242880L) {
                    return true;
                }
            } catch (FileException e) {
            }
        }
        return false;
    }

    /**
     * Returns true at the first item that needs document-file access. A null list gives false.
     */
    private static boolean hasRestrictedItem(List<FileItem> items) {
        if (items == null) {
            return false;
        }
        for (FileItem item : items) {
            if (RecycleBinProvider.requiresDocumentFile(item)) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Collects the session, items, mode and listener for a rename and turns them into a
 * RenameOperation through createTask, with the new names supplied separately through setNewNames.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;

import java.util.List;

public class RenameTask extends Command {

    private FileSession session;

    private List<FileItem> items;

    private List<String> newNames;

    private RenameMode mode;

    public static RenameTask create() {
        return new RenameTask();
    }

    public static enum RenameMode {
        SINGLE, BATCH
    }

    @Override
    public CommandTask createTask() {
        return new RenameOperation(getListener(), session, newNames, items, mode);
    }

    /**
     * Marks the command FILLED even though the new names may not be set yet.
     */
    public void init(FileSession session, List<FileItem> items, RenameMode mode,
                     CommandListener listener) {
        this.session = session;
        this.items = items;
        this.mode = mode;
        setListener(listener);
        setState(CommandState.FILLED);
    }

    /**
     * Must be called before createTask, with one name per item at the same index, because
     * RenameOperation reads the name for item i at index i.
     */
    public void setNewNames(List<String> newNames) {
        this.newNames = newNames;
    }
}

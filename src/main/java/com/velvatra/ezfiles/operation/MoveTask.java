/*
 * Holds the inputs for moving one file: init stores the source session and file, the destination
 * session and item and the listener, then marks the command FILLED, and createTask passes those
 * stored values to a new TouchFileOperation.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;

import java.io.File;

public class MoveTask extends Command {

    private FileSession session;

    private FileSession destSession;

    private File file;

    private FileItem destination;

    public static MoveTask create() {
        return new MoveTask();
    }

    @Override
    public CommandTask createTask() {
        return new TouchFileOperation(getListener(), session, file, destSession, destination);
    }

    public void init(FileSession session, File file, FileSession destSession,
                     FileItem destination, CommandListener listener) {
        this.session = session;
        this.file = file;
        this.destSession = destSession;
        this.destination = destination;

        setListener(listener);

        setState(CommandState.FILLED);
    }
}

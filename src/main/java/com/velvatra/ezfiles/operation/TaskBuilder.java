/*
 * Collects a file session, a listener and a file list for a download command. setup copies the
 * list while dropping null entries and marks the command FILLED; createTask then builds a
 * DownloadTask from the stored session and the filtered copy, so setup must run first.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class TaskBuilder extends Command {

    private FileSession storage;

    public static TaskBuilder create() {
        return new TaskBuilder();
    }

    @Override
    public CommandTask createTask() {
        return new DownloadTask(getListener(), storage, files);
    }

    private List<FileItem> files;

    public void setup(FileSession storage, List<FileItem> fileList,
                      Command.CommandListener listener) {

        this.storage = storage;

        setListener(listener);

        // A new list is built, so later changes to the caller's list do not reach the task. For
        // example, 5 entries with one null leave 4 files, and the report states size:5.
        files = new ArrayList<>();

        for (FileItem item: fileList) {
            if (item != null) {
                files.add(item);
            } else {
                ReportBuilder builder = Reporter.create();
                builder.setOnce();
                builder.error("FileInfo == null");
                builder.withStackTrace();
                builder.setData("Location:" + storage.getLocation().getCode()
                        + ",size:" + fileList.size());
                builder.send();
            }
        }

        setState(Command.CommandState.FILLED);
    }
}

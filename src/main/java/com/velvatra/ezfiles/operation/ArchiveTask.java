/*
 * Holds the settings for an archive job and turns them into a runnable task. A caller gets an
 * instance from create and passes format, password, output target, session, destination, files and
 * listener to init, which marks the command FILLED. createTask then hands those stored fields,
 * with the listener, to a new ArchiveExtractTask, so init must run before it. detectFormat picks a
 * format from a path's extension.
 */
package com.velvatra.ezfiles.operation;

import android.os.ParcelFileDescriptor;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.util.AssertUtils;

import java.util.List;

public class ArchiveTask extends Command {

    public enum ArchiveFormat {
        ZIP,
        XZ,
        GZ;
    }

    /**
     * Only the lowercased extension is compared: an extension of "tgz" gives GZ, "txz" gives XZ,
     * and "rar" or no extension at all falls through to ZIP.
     */
    public static ArchiveFormat detectFormat(String path) {
        final String ext = PathUtils.getExtensionLowerCase(path);
        if ("xz".equals(ext) || "txz".equals(ext)) {
            return ArchiveFormat.XZ;
        } else if ("gz".equals(ext) || "tgz".equals(ext)) {
            return ArchiveFormat.GZ;
        }
        return ArchiveFormat.ZIP;
    }

    public static ArchiveTask create() {
        return new ArchiveTask();
    }

    @Override
    public CommandTask createTask() {
        return new ArchiveExtractTask(getListener(), format,
                password, descriptor, outputPath, storage, destination, files);
    }

    private ParcelFileDescriptor descriptor;
    private String password;
    private String outputPath;

    private FileSession storage;
    private List<FileItem> files;
    private String destination;
    private ArchiveFormat format;

    public void init(ArchiveFormat format, String password,
                     ParcelFileDescriptor descriptor, String outputPath,
                     FileSession storage, String destination,
                     List<FileItem> files,
                     Command.CommandListener listener) {

        // At least one output target, a descriptor or a path, must be given; both may be set at
        // once.
        if (descriptor == null && outputPath == null) {
            AssertUtils.failUnreachable();
        }

        this.format = format;
        this.descriptor = descriptor;
        this.outputPath = outputPath;
        this.password = password;
        this.storage = storage;
        this.destination = destination;
        this.files = files;

        setListener(listener);

        setState(CommandState.FILLED);
    }

}

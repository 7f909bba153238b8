package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * A file opened through a local copy (FileListFragment.checkOpenedFileChanged) is edited
 * in another app; the MoveTask writes the copy back over the original.
 */
@RunWith(RobolectricTestRunner.class)
public class EditWriteBackTest {

    @Test
    public void editedCopyIsWrittenBack() throws Exception {
        OpsHost host = new OpsHost();
        File original = OpsHost.write(OpsHost.folder("WriteBack"), "todo.txt", "buy milk\n");
        FileSession folderSession = OpsHost.session(original);
        FileItem opened = OpsHost.item(original);

        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "open/todo.txt");
        copy.getParentFile().mkdirs();
        Files.copy(original.toPath(), copy.toPath());
        long before = copy.lastModified();
        Files.write(copy.toPath(), "buy milk\nbuy bread\n".getBytes("UTF-8"));

        MoveTask task = MoveTask.create();
        task.init(FileSessionFactory.forFile(copy), copy, folderSession, opened, host.listener());
        assertEquals(Command.CommandResult.SUCCESS, host.run(task, true));

        assertEquals("buy milk\nbuy bread\n", new String(Files.readAllBytes(original.toPath()), "UTF-8"));
        assertEquals("buy milk\nbuy bread\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // the copy is stamped after the write-back, so the same edit is not picked up again
        assertTrue(copy.lastModified() > before);
    }
}

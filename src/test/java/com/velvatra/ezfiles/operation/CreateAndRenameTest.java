package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.RenameDialogFragment;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.nio.file.Files;

/** Jobs 1 and 2: new folder / new file, and renaming one item and a batch. */
@RunWith(RobolectricTestRunner.class)
public class CreateAndRenameTest {

    @Test
    public void createsAFolderAndAFile() throws Exception {
        OpsHost host = new OpsHost();
        File dir = OpsHost.folder("Work");
        FileSession session = OpsHost.session(dir);

        CreateFileBuilder folder = CreateFileBuilder.create();
        folder.init(session, dir.getAbsolutePath(), true, host.listener());
        folder.setName("Reports");
        assertEquals(Command.CommandResult.SUCCESS, host.run(folder, true));
        assertTrue(new File(dir, "Reports").isDirectory());

        CreateFileBuilder file = CreateFileBuilder.create();
        file.init(session, dir.getAbsolutePath(), false, host.listener());
        file.setName("todo.txt");
        assertEquals(Command.CommandResult.SUCCESS, host.run(file, false));
        assertTrue(new File(dir, "todo.txt").isFile());

        // an existing name is not overwritten
        CreateFileBuilder again = CreateFileBuilder.create();
        again.init(session, dir.getAbsolutePath(), false, host.listener());
        again.setName("todo.txt");
        assertEquals(Command.CommandResult.FAILURE, host.run(again, false));
    }

    @Test
    public void renamesOneItemAndABatchWithNumberedNames() throws Exception {
        OpsHost host = new OpsHost();
        File dir = OpsHost.folder("Holiday");
        OpsHost.write(dir, "IMG_0001.jpg", "one");
        OpsHost.write(dir, "IMG_0002.jpg", "two");
        OpsHost.write(dir, "notes.txt", "plan");
        FileSession session = OpsHost.session(dir);

        RenameTask single = RenameTask.create();
        single.init(session, Collections.singletonList(OpsHost.item(new File(dir, "notes.txt"))),
                RenameTask.RenameMode.SINGLE, host.listener());
        single.setNewNames(Collections.singletonList("plan.txt"));
        assertEquals(Command.CommandResult.SUCCESS, host.run(single, false));
        assertFalse(new File(dir, "notes.txt").exists());
        assertEquals("plan", new String(Files.readAllBytes(new File(dir, "plan.txt").toPath()), "UTF-8"));

        // batch: the rename dialog previews numbered names, OK hands them to the task
        List<FileItem> photos = Arrays.asList(OpsHost.item(new File(dir, "IMG_0001.jpg")),
                OpsHost.item(new File(dir, "IMG_0002.jpg")));
        RenameTask batch = RenameTask.create();
        batch.init(session, photos, RenameTask.RenameMode.BATCH, host.listener());
        RenameDialogFragment dialog = RenameDialogFragment.newInstance(session.getLocation(), photos);
        int before = host.results.size();
        dialog.setValidator(names -> {
            batch.setNewNames(names);
            host.start(batch, true);
            return true;
        });
        dialog.show(host.screen.getSupportFragmentManager(), "rename");
        OpsHost.idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ((EditText) shown.findViewById(R.id.file_name)).setText("Beach");
        ListView preview = shown.findViewById(R.id.list);
        assertEquals("Beach (1).jpg", preview.getAdapter().getItem(0));
        assertEquals("Beach (2).jpg", preview.getAdapter().getItem(1));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(Command.CommandResult.SUCCESS, host.awaitResult(before));
        assertEquals("one", new String(Files.readAllBytes(new File(dir, "Beach (1).jpg").toPath()), "UTF-8"));
        assertEquals("two", new String(Files.readAllBytes(new File(dir, "Beach (2).jpg").toPath()), "UTF-8"));
        assertFalse(new File(dir, "IMG_0001.jpg").exists());
    }
}

/*
 * Creates and renames items on a folder screen, and checks each result both in the list and on
 * disk. The assertions expect each file that FolderScreen creates to hold "content of " followed
 * by its name, so a rename is proven by reading the file under its new name. The work runs in the
 * background through the bound command service, so list changes are waited for with timeouts.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.CreateItemDialog;
import com.velvatra.ezfiles.dialog.RenameDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 1 and 2 from a folder's menus: new folder / new file; rename one item and a batch. */
@RunWith(RobolectricTestRunner.class)
public class CreateAndRenameTest {

    @Test
    public void createsAFolderAndAFile() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsCreate", "todo.txt").open();

        // FolderMenus.create picks the menu item and types the name into the create dialog. The
        // new-folder item must give a directory and the new-file item a regular file.
        FolderMenus.create(screen, R.id.menu_new_folder, "Reports");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Reports"), 10000));
        assertTrue(new File(screen.folder, "Reports").isDirectory());

        FolderMenus.create(screen, R.id.menu_new_file, "notes.txt");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("notes.txt"), 10000));
        assertTrue(new File(screen.folder, "notes.txt").isFile());

        // a name already in the folder is refused: the dialog stays, the file keeps its content
        FolderMenus.create(screen, R.id.menu_new_file, "todo.txt");
        assertTrue(FolderMenus.dialog(screen.main, CreateItemDialog.class).getDialog().isShowing());
        assertEquals("content of todo.txt", FolderMenus.read(new File(screen.folder, "todo.txt")));
    }

    @Test
    public void renamesOneItemAndABatchWithNumberedNames() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsRename", "IMG_0001.jpg", "IMG_0002.jpg", "notes.txt").open();

        FolderMenus.rename(screen, "notes.txt", "plan.txt");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("plan.txt"), 10000));
        // The rename moves the file: the old name is gone and the content came along under the new
        // one.
        assertFalse(new File(screen.folder, "notes.txt").exists());
        assertEquals("content of notes.txt", FolderMenus.read(new File(screen.folder, "plan.txt")));

        // a batch: the dialog previews the numbered names, OK renames
        FolderMenus.select(screen, "IMG_0001.jpg", "IMG_0002.jpg");
        FolderMenus.bottom(screen, R.id.bottom_menu_rename);
        RenameDialogFragment batch = FolderMenus.dialog(screen.main, RenameDialogFragment.class);
        FolderMenus.type(batch, R.id.file_name, "Beach");
        ListView preview = batch.getDialog().findViewById(R.id.list);
        // The preview numbers the selection in order and keeps each extension, so IMG_0001.jpg
        // becomes Beach (1).jpg and IMG_0002.jpg becomes Beach (2).jpg.
        assertEquals("Beach (1).jpg", preview.getAdapter().getItem(0));
        assertEquals("Beach (2).jpg", preview.getAdapter().getItem(1));
        FolderMenus.ok(batch);
        // The wait is on the last previewed name; the reads after it assume both renames are done
        // by then.
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Beach (2).jpg"), 10000));
        assertEquals("content of IMG_0001.jpg", FolderMenus.read(new File(screen.folder, "Beach (1).jpg")));
        assertEquals("content of IMG_0002.jpg", FolderMenus.read(new File(screen.folder, "Beach (2).jpg")));
        assertFalse(new File(screen.folder, "IMG_0001.jpg").exists());
    }
}

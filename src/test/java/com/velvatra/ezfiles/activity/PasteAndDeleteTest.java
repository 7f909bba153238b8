/*
 * Moves files through the folder menus and checks the outcome on disk. The paste test seeds Inbox
 * and Archive with clashing names, copies three entries across and answers overwrite for all. It
 * then cuts one file across and answers rename, so both versions remain. The delete test sends one
 * file to the recycle bin, then removes a folder tree for good from the delete button's long-press
 * menu. Both tests bind the command service before building the screen and use go() to move
 * between sub-folders.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.EmptyRecycleBinDialog;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Jobs 3 and 4 from a folder's menus: copy / cut and paste with the conflict dialog; delete to the recycle bin and permanently. */
@RunWith(RobolectricTestRunner.class)
public class PasteAndDeleteTest {

    /**
     * Returns null instead of throwing when the file is missing or unreadable, so the same call
     * works inside waitFor conditions and in assertEquals.
     */
    private static String text(File file) {
        try {
            return FolderMenus.read(file);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens sub-folder name of the test folder (going back up first when another one is open). */
    private static void go(FolderScreen screen, String name) throws InterruptedException {
        // The title equals the test folder's own path only while that folder is open; otherwise
        // one of its direct sub-folders is shown, and one back press returns to the test folder.
        if (!screen.folder.getAbsolutePath().equals(screen.list.getCurrentTitle())) {
            screen.main.onBackPressed();
            assertTrue(AppLauncher.waitFor(() -> screen.names().contains(name), 10000));
        }
        screen.tap(name);
        String path = new File(screen.folder, name).getAbsolutePath();
        // The wait also needs a non-empty listing, so go() fits only sub-folders that have
        // entries; Inbox and Archive both hold files whenever it is called.
        assertTrue(AppLauncher.waitFor(() -> path.equals(screen.list.getCurrentTitle()) && !screen.names().isEmpty(), 10000));
    }

    @Test
    public void pastesCopiesAndMovesWithTheConflictChoice() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsPaste");
        File inbox = new File(screen.folder, "Inbox");
        File archive = new File(screen.folder, "Archive");
        FolderMenus.write(new File(inbox, "a.txt"), "new a");
        FolderMenus.write(new File(inbox, "b.txt"), "new b");
        FolderMenus.write(new File(inbox, "docs/c.txt"), "new c");
        FolderMenus.write(new File(archive, "a.txt"), "old a");
        FolderMenus.write(new File(archive, "b.txt"), "old b");
        screen.open();

        // copy three items, paste them over the same names: overwrite, applied to all
        go(screen, "Inbox");
        FolderMenus.select(screen, "a.txt", "b.txt", "docs");
        FolderMenus.bottom(screen, R.id.bottom_menu_copy);
        go(screen, "Archive");
        FolderMenus.click(screen.main.findViewById(R.id.bottom_menu_paste));
        FileConflictDialogFragment conflict = FolderMenus.dialog(screen.main, FileConflictDialogFragment.class);
        ((CheckBox) conflict.getDialog().findViewById(R.id.overwrite_file_dialog_cb_apply_to_all)).setChecked(true);
        FolderMenus.click(conflict.getDialog().findViewById(R.id.btn_overwrite));
        // docs/c.txt is the deepest copied file, so its new text shows the folder copy went
        // through; a.txt and b.txt are then read without a further wait.
        assertTrue(AppLauncher.waitFor(() -> "new c".equals(text(new File(archive, "docs/c.txt")))
                && screen.names().contains("docs"), 15000));
        assertEquals("new a", text(new File(archive, "a.txt")));
        assertEquals("new b", text(new File(archive, "b.txt")));
        assertEquals("new a", text(new File(inbox, "a.txt")));

        // cut: the conflict is resolved by keeping both under another name
        FolderMenus.write(new File(inbox, "a.txt"), "newer a");
        go(screen, "Inbox");
        FolderMenus.select(screen, "a.txt");
        FolderMenus.bottom(screen, R.id.bottom_menu_cut);
        go(screen, "Archive");
        FolderMenus.click(screen.main.findViewById(R.id.bottom_menu_paste));
        FolderMenus.click(FolderMenus.dialog(screen.main, FileConflictDialogFragment.class).getDialog().findViewById(R.id.btn_rename));
        // Archive held a.txt, b.txt and docs, so four names means the moved file was added under a
        // new name instead of replacing a.txt; the Inbox original must also be gone, as a cut
        // requires.
        assertTrue(AppLauncher.waitFor(() -> !new File(inbox, "a.txt").exists() && screen.names().size() == 4, 15000));
        assertEquals("new a", text(new File(archive, "a.txt")));
        boolean kept = false;
        // The new name is not asserted, so every entry in Archive is scanned for the moved text.
        for (File f : archive.listFiles()) {
            kept |= "newer a".equals(text(f));
        }
        assertTrue(kept);
    }

    /** Waits until the delete confirmation has counted the items, then confirms it. */
    static void confirmDelete(FolderScreen screen) throws InterruptedException {
        EmptyRecycleBinDialog dialog = FolderMenus.dialog(screen.main, EmptyRecycleBinDialog.class);
        Button ok = ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // The wait fails the test with this message if OK is not made visible within 15 seconds.
        assertTrue("the delete dialog offers OK", AppLauncher.waitFor(() -> ok.getVisibility() == View.VISIBLE, 15000));
        FolderMenus.click(ok);
    }

    @Test
    public void deletesToTheRecycleBinAndPermanently() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsDelete", "draft.txt");
        File cache = FolderMenus.write(new File(screen.folder, "tmp/cache.bin"), "cache");
        FolderMenus.write(new File(screen.folder, "tmp/more/log.txt"), "log");
        screen.open();

        // delete: to the recycle bin (asking first when the settings say so)
        FolderMenus.select(screen, "draft.txt");
        FolderMenus.bottom(screen, R.id.bottom_menu_delete);
        // The confirmation only appears under some settings, so it is answered only when a
        // fragment tagged delete exists.
        if (screen.main.getSupportFragmentManager().findFragmentByTag("delete") != null) {
            confirmDelete(screen);
        }
        assertTrue(AppLauncher.waitFor(() -> !screen.names().contains("draft.txt"), 15000));
        File recycled = null;
        for (File f : screen.folder.listFiles()) {
            // The recycled copy stays in the same folder under a name with this prefix; if several
            // names match, the last one listed is kept.
            if (f.getName().startsWith(".$recycle_bin$_")) {
                recycled = f;
            }
        }
        assertNotNull("the recycle bin keeps the file", recycled);
        assertEquals("content of draft.txt", text(recycled));
        // Besides that renamed copy, the bin directory at the root of main storage must hold at
        // least one entry.
        File bin = new File(StorageVolume2.mainStorage.getPath(), ".$recycle_bin$");
        assertTrue(bin.isDirectory() && bin.list().length > 0);

        // permanently (the delete button's long-press menu): the dialog counts, OK deletes the tree
        FolderMenus.select(screen, "tmp");
        screen.list.getView().findViewById(R.id.bottom_menu_delete).performLongClick();
        AppLauncher.idle();
        FolderMenus.popupItem(R.id.bottom_menu_permanently_delete);
        confirmDelete(screen);
        // The parent of cache is tmp, so its absence shows the whole tree, including more/log.txt,
        // was removed.
        assertTrue(AppLauncher.waitFor(() -> !cache.getParentFile().exists() && !screen.names().contains("tmp"), 15000));
        assertTrue(recycled.exists());
    }
}

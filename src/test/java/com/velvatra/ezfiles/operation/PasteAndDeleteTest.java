package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.EmptyRecycleBinDialog;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.filesystem.FileSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 3 and 4: copy / cut and paste with the conflict dialog; delete to the recycle bin and permanently. */
@RunWith(RobolectricTestRunner.class)
public class PasteAndDeleteTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Waits for the conflict dialog the task asks the service to show and returns it. */
    private static FileConflictDialogFragment conflictDialog(OpsHost host) throws InterruptedException {
        FileConflictDialogFragment[] found = new FileConflictDialogFragment[1];
        OpsHost.waitFor(() -> {
            for (Fragment f : host.screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof FileConflictDialogFragment && f.isAdded()) {
                    found[0] = (FileConflictDialogFragment) f;
                    return true;
                }
            }
            return false;
        }, 15000);
        assertNotNull("the conflict dialog is shown", found[0]);
        return found[0];
    }

    @Test
    public void pastesCopiesAndMovesWithTheConflictChoice() throws Exception {
        OpsHost host = new OpsHost();
        File inbox = OpsHost.folder("Inbox");
        File archive = OpsHost.folder("Archive");
        OpsHost.write(inbox, "a.txt", "new a");
        OpsHost.write(inbox, "b.txt", "new b");
        OpsHost.write(inbox, "docs/c.txt", "new c");
        OpsHost.write(archive, "a.txt", "old a");
        OpsHost.write(archive, "b.txt", "old b");
        FileSession session = OpsHost.session(inbox);

        // copy: overwrite, applied to all conflicts
        TransferClipboard clipboard = TransferClipboard.getInstance();
        clipboard.setMoveSources(session, OpsHost.item(inbox), Arrays.asList(OpsHost.item(new File(inbox, "a.txt")),
                OpsHost.item(new File(inbox, "b.txt")), OpsHost.item(new File(inbox, "docs"))), false);
        assertTrue(clipboard.canPaste());
        clipboard.setDestination(session, OpsHost.item(archive), host.listener());
        int before = host.results.size();
        host.start(clipboard, true);
        FileConflictDialogFragment dialog = conflictDialog(host);
        ((CheckBox) dialog.getDialog().findViewById(R.id.overwrite_file_dialog_cb_apply_to_all)).setChecked(true);
        dialog.getDialog().findViewById(R.id.btn_overwrite).performClick();
        assertEquals(Command.CommandResult.SUCCESS, host.awaitResult(before));
        assertEquals("new a", read(new File(archive, "a.txt")));
        assertEquals("new b", read(new File(archive, "b.txt")));
        assertEquals("new c", read(new File(archive, "docs/c.txt")));
        assertEquals("new a", read(new File(inbox, "a.txt")));

        // cut: the conflict is resolved by keeping both under another name
        OpsHost.write(inbox, "a.txt", "newer a");
        clipboard.setMoveSources(session, OpsHost.item(inbox), Collections.singletonList(OpsHost.item(new File(inbox, "a.txt"))), true);
        clipboard.setDestination(session, OpsHost.item(archive), host.listener());
        before = host.results.size();
        host.start(clipboard, true);
        conflictDialog(host).getDialog().findViewById(R.id.btn_rename).performClick();
        assertEquals(Command.CommandResult.SUCCESS, host.awaitResult(before));
        assertFalse(new File(inbox, "a.txt").exists());
        assertEquals("new a", read(new File(archive, "a.txt")));
        List<String> contents = new ArrayList<>();
        for (File f : archive.listFiles()) {
            if (f.isFile()) {
                contents.add(read(f));
            }
        }
        assertTrue(contents + "", contents.contains("newer a"));
    }

    /** Waits until the delete confirmation has counted the items, then confirms it. */
    private static void confirmDelete(OpsHost host) throws InterruptedException {
        Button[] ok = new Button[1];
        assertTrue("the delete dialog offers OK", OpsHost.waitFor(() -> {
            Fragment f = host.screen.getSupportFragmentManager().findFragmentByTag("delete");
            if (f instanceof EmptyRecycleBinDialog && ((EmptyRecycleBinDialog) f).getDialog() != null) {
                ok[0] = ((AlertDialog) ((EmptyRecycleBinDialog) f).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            }
            return ok[0] != null && ok[0].getVisibility() == View.VISIBLE;
        }, 15000));
        ok[0].performClick();
    }

    @Test
    public void deletesToTheRecycleBinAndPermanently() throws Exception {
        OpsHost host = new OpsHost();
        File dir = OpsHost.folder("Old");
        File binned = OpsHost.write(dir, "draft.txt", "draft text");
        File gone = OpsHost.write(dir, "tmp/cache.bin", "cache");
        OpsHost.write(dir, "tmp/more/log.txt", "log");
        FileSession session = OpsHost.session(dir);

        // the folder menu's delete (recycle bin on)
        int before = host.results.size();
        DeleteRequest.startDeleteAuto(session, Collections.singletonList(OpsHost.item(binned)), 0, true, host, false, host.listener());
        OpsHost.idle();
        if (host.screen.getSupportFragmentManager().findFragmentByTag("delete") != null) {
            confirmDelete(host);
        }
        assertEquals(Command.CommandResult.SUCCESS, host.awaitResult(before));
        assertFalse(binned.exists());
        // the recycled file keeps its folder under a recycle bin name, indexed in the bin folder
        File recycled = null;
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(".$recycle_bin$_")) {
                recycled = f;
            }
        }
        assertNotNull("the recycle bin keeps the file", recycled);
        assertEquals("draft text", read(recycled));
        File bin = new File(OpsHost.root(), ".$recycle_bin$");
        assertTrue(bin.isDirectory() && bin.list().length > 0);

        // permanently: the confirmation counts the files, OK deletes the folder with its content
        before = host.results.size();
        DeleteRequest.startDeleteAuto(session, Collections.singletonList(OpsHost.item(gone.getParentFile())), 1, false, host, false, host.listener());
        confirmDelete(host);
        assertEquals(Command.CommandResult.SUCCESS, host.awaitResult(before));
        assertFalse(gone.getParentFile().exists());
        assertFalse(containsText(OpsHost.root(), "cache"));
        assertTrue(recycled.exists());
    }

    private static boolean containsText(File dir, String text) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f.isDirectory() ? containsText(f, text) : read(f).equals(text)) {
                return true;
            }
        }
        return false;
    }
}

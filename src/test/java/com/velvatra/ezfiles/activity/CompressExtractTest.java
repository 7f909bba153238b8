/*
 * Runs the compress and extract commands of a folder screen on real files in a test folder.
 * FolderScreen holds the activity and its list, and FolderMenus drives selection, the bottom bar
 * and dialogs. Each test binds the command service before opening the screen. Archives made by the
 * app are read back with java.util.zip, and extracted files are compared byte for byte. Results
 * appear in the background, so each one is polled with AppLauncher.waitFor until it shows or the
 * timeout ends.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.ChoosePathDialog;
import com.velvatra.ezfiles.dialog.CompressNameDialog;
import com.velvatra.ezfiles.dialog.ExtractOptionDialogFragment;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Jobs 5 and 6 from a folder's menus: compress the selection to a ZIP; extract ZIP, GZ, TGZ, XZ and TXZ. */
@RunWith(RobolectricTestRunner.class)
public class CompressExtractTest {

    /**
     * Maps each entry name of the ZIP to its UTF-8 text, with directories mapped to an empty
     * string. Any failure gives null, such as a file that does not open as a ZIP yet, so callers
     * can poll until the archive reads.
     */
    private static Map<String, String> entries(File zip) {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                entries.put(entry.getName(), entry.isDirectory() ? "" : new String(file.getInputStream(entry).readAllBytes(), "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        return entries;
    }

    @Test
    public void compressesTheSelectionToAZip() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsCompress", "readme.txt", "other.txt");
        FolderMenus.write(new File(screen.folder, "src/main.c"), "int main;");
        screen.open();

        FolderMenus.select(screen, "readme.txt", "src");
        FolderMenus.bottom(screen, R.id.menu_compress);
        CompressNameDialog dialog = FolderMenus.dialog(screen.main, CompressNameDialog.class);
        FolderMenus.type(dialog, R.id.compress_file_name_et_compress_file_name, "Bundle");
        FolderMenus.ok(dialog);

        File zip = new File(screen.folder, "Bundle.zip");
        // The name showing in the list is not enough, because the file may still be being written;
        // the wait also requires entries to read it fully.
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Bundle.zip") && entries(zip) != null, 15000));
        Map<String, String> entries = entries(zip);
        assertEquals("content of readme.txt", entries.get("readme.txt"));
        assertEquals("int main;", entries.get("src/main.c"));
        // other.txt was left out of the selection and must be absent. The folder src keeps its
        // path inside the archive, so its file's entry name is src/main.c.
        assertTrue(entries + "", !entries.containsKey("other.txt"));
    }

    /** Selects the archive, taps extract and the target's row (0 here, 1 new folder, 2 chosen folder). */
    private static ExtractOptionDialogFragment extract(FolderScreen screen, String archive, int row) throws InterruptedException {
        FolderMenus.select(screen, archive);
        FolderMenus.bottom(screen, R.id.menu_extract);
        ExtractOptionDialogFragment dialog = FolderMenus.dialog(screen.main, ExtractOptionDialogFragment.class);
        FolderMenus.row(dialog, row);
        return dialog;
    }

    /**
     * Returns false for a missing or unreadable file as well as for different content, so it can
     * be polled while extraction runs.
     */
    private static boolean holds(File file, byte[] content) {
        try {
            return java.util.Arrays.equals(content, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void extractsZipGzTgzXzAndTxz() throws Exception {
        FolderMenus.bindCommandService();
        FolderScreen screen = new FolderScreen("OpsExtract");
        File dir = screen.folder;
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "photos.zip")))) {
            out.putNextEntry(new ZipEntry("album/a.jpg"));
            out.write("jpeg a".getBytes("UTF-8"));
            out.closeEntry();
        }
        // The same plain bytes go into both tar-style archives. They are not a real tar; the
        // checks below only expect the decompressed stream saved under the archive's name with a
        // .tar extension.
        byte[] tar = "tar bytes".getBytes("UTF-8");
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(new File(dir, "log.txt.gz")))) {
            out.write("gz text".getBytes("UTF-8"));
        }
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(new File(dir, "site.tgz")))) {
            out.write(tar);
        }
        try (OutputStream out = new XZCompressorOutputStream(new FileOutputStream(new File(dir, "data.csv.xz")))) {
            out.write("xz text".getBytes("UTF-8"));
        }
        try (OutputStream out = new XZCompressorOutputStream(new FileOutputStream(new File(dir, "backup.txz")))) {
            out.write(tar);
        }
        File chosen = new File(dir, "Restored");
        // This is the target of the last extraction, and it must exist so the folder dialog can
        // open it.
        assertTrue(chosen.mkdir());
        screen.open();

        // ZIP to a new folder named after the archive
        extract(screen, "photos.zip", 1);
        // Row 1 extracts into a new folder named after the archive without its extension, so the
        // entry album/a.jpg ends up at photos/album/a.jpg.
        assertTrue(AppLauncher.waitFor(() -> holds(new File(dir, "photos/album/a.jpg"), "jpeg a".getBytes()), 15000));
        // the single-stream formats here
        extract(screen, "log.txt.gz", 0);
        assertTrue(AppLauncher.waitFor(() -> holds(new File(dir, "log.txt"), "gz text".getBytes()), 15000));
        extract(screen, "site.tgz", 0);
        assertTrue(AppLauncher.waitFor(() -> holds(new File(dir, "site.tar"), tar), 15000));
        extract(screen, "data.csv.xz", 0);
        assertTrue(AppLauncher.waitFor(() -> holds(new File(dir, "data.csv"), "xz text".getBytes()), 15000));
        // TXZ to a folder chosen in the folder dialog
        FolderMenus.mountMainStorage();
        extract(screen, "backup.txz", 2);
        ChoosePathDialog choose = FolderMenus.dialog(screen.main, ChoosePathDialog.class);
        // Each call opens one level: main storage, then the test folder, then Restored, before OK
        // confirms the target.
        FolderMenus.openFolder(choose, StorageVolume2.mainStorage);
        FolderMenus.openFolder(choose, dir.getName());
        FolderMenus.openFolder(choose, "Restored");
        FolderMenus.ok(choose);
        assertTrue(AppLauncher.waitFor(() -> holds(new File(chosen, "backup.tar"), tar), 15000));
    }
}

/*
 * Builds a fresh folder on the main volume with visible and dot-named files and subfolders, each
 * with fixed sizes and modification times, then opens it through FileSessionFactory. The first
 * test filters and sorts the children the way the folder list does, by name and by size, and
 * checks each item's attributes, hidden flag and child counts. The second test opens
 * FileInfoDialog on the Photos subfolder and polls the main looper until the dialog's count
 * finishes. Each test calls makeFolder, whose nanoTime suffix gives it its own folder name.
 */
package com.velvatra.ezfiles.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.FileInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A local folder listed through FileSessionFactory -> FileSession -> DocumentFileSystem -> FileEntry. */
@RunWith(RobolectricTestRunner.class)
public class LocalFolderListingTest {

    /**
     * Writes size zero bytes, then sets the modification time after the stream is closed so the
     * write cannot overwrite it. The assert fails here if the file system refuses the time, rather
     * than in later comparisons.
     */
    private static File file(File dir, String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        assertTrue(f.setLastModified(modified));
        return f;
    }

    /**
     * Photos holds a.jpg (3 bytes), b.png (4) and the hidden .thumb (1). The top level holds the
     * hidden .private folder and six files. Photos gets its time last because adding files to a
     * folder changes the folder's own modification time.
     */
    private static File makeFolder() throws Exception {
        // On the main volume as the app found it when it started (LocalManager; the first test's
        // external storage when several tests share the process).
        File folder = new File(StorageVolume2.mainStorage.getPath(), "Model test " + System.nanoTime());
        File photos = new File(folder, "Photos");
        assertTrue(photos.mkdirs());
        assertTrue(new File(folder, ".private").mkdirs());
        file(photos, "a.jpg", 3, 1_500_000_000_000L);
        file(photos, "b.png", 4, 1_500_000_000_000L);
        file(photos, ".thumb", 1, 1_500_000_000_000L);
        // track 10 is larger but older than track 9, so the name and size orders differ. Natural
        // name order must also put 9 before 10.
        file(folder, "track 10.mp3", 10, 1_600_000_000_000L);
        file(folder, "track 9.mp3", 9, 1_600_000_001_000L);
        file(folder, "Report.PDF", 7, 1_600_000_002_000L);
        // An extension with no known type, expected to come back as application/octet-stream with
        // no category.
        file(folder, "data.qqz", 2, 1_600_000_003_000L);
        file(folder, ".notes.txt", 5, 1_600_000_004_000L);
        assertTrue(photos.setLastModified(1_600_000_005_000L));
        return folder;
    }

    private static List<String> names(List<FileItem> items) {
        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Size is compared only for files, because a folder's reported size is not pinned here. The
     * name is passed as each assert's message so a failure names the item.
     */
    private static void check(FileItem item, String name, long size, long modified, boolean dir, boolean hidden,
                              String mime, FileCategory2 category) {
        assertTrue(item instanceof FileEntry);
        assertEquals(name, item.getName());
        if (!dir) {
            assertEquals(name, size, item.getSize());
        }
        assertEquals(name, modified, item.getLastModified());
        assertEquals(name, dir, item.isDirectory());
        assertEquals(name, hidden, item.isHidden());
        assertEquals(name, mime, item.getMimeType());
        assertEquals(name, category, item.getCategory());
    }

    @Test
    public void listsFolderSortedWithEachItemsAttributes() throws Exception {
        File folder = makeFolder();

        FileSession session = FileSessionFactory.forFile(folder);
        // A plain local path is expected to be served by DocumentFileSystem on the main volume.
        assertTrue(session.getFileSystem() instanceof DocumentFileSystem);
        assertEquals(StorageVolume2.mainStorage, session.getVolume());
        FileItem dir = session.getItem(folder.getAbsolutePath());
        assertTrue(dir.isDirectory());

        // As the folder list does it: list, filter hidden items out, sort by name (folders first, natural order).
        List<FileItem> children = session.listFiles(dir);
        List<FileItem> shown = FileUtils.sortEntries(FileUtils.filterEntries(children, null, false, true),
                SortOrder.fromName("NameUp"));
        // Folders come first, then names compared without case and with digit runs taken as
        // numbers: data.qqz, Report.PDF, track 9, track 10.
        assertEquals(Arrays.asList("Photos", "data.qqz", "Report.PDF", "track 9.mp3", "track 10.mp3"),
                names(shown));
        // A folder reports the directory mime type and no category; its size argument is ignored
        // by check.
        check(shown.get(0), "Photos", 0, 1_600_000_005_000L, true, false, "application/x-directory", null);
        check(shown.get(1), "data.qqz", 2, 1_600_000_003_000L, false, false, "application/octet-stream", null);
        // The upper-case .PDF still maps to application/pdf and the PDF category, so extension
        // matching ignores case.
        check(shown.get(2), "Report.PDF", 7, 1_600_000_002_000L, false, false, "application/pdf", FileCategory2.PDF);
        check(shown.get(3), "track 9.mp3", 9, 1_600_000_001_000L, false, false, "audio/mpeg", FileCategory2.AUDIO);
        check(shown.get(4), "track 10.mp3", 10, 1_600_000_000_000L, false, false, "audio/mpeg", FileCategory2.AUDIO);

        // Size descending keeps folders first, then the biggest file first.
        List<FileItem> bySize = FileUtils.sortEntries(FileUtils.filterEntries(children, null, false, true),
                SortOrder.fromName("SizeDown"));
        // Photos stays first despite the size order; the files follow at 10, 9, 7 and 2 bytes.
        assertEquals(Arrays.asList("Photos", "track 10.mp3", "track 9.mp3", "Report.PDF", "data.qqz"),
                names(bySize));

        // With hidden items shown, the dot items come in and say they are hidden.
        List<FileItem> all = FileUtils.filterEntries(children, null, true, true);
        // The five shown items plus .notes.txt and .private; .thumb lives inside Photos, so it is
        // not among these children.
        assertEquals(7, all.size());
        for (FileItem item : all) {
            if (item.getName().equals(".notes.txt")) {
                check(item, ".notes.txt", 5, 1_600_000_004_000L, false, true, "text/plain", FileCategory2.TEXT);
            } else if (item.getName().equals(".private")) {
                assertTrue(item.isDirectory());
                assertTrue(item.isHidden());
            }
        }

        // A folder's children are counted with or without its hidden ones.
        FileItem photos = shown.get(0);
        // Photos holds a.jpg, b.png and .thumb, which gives 2 without hidden items and 3 with
        // them. The second count uses a fresh lookup by path, so both a listed item and a
        // looked-up item are covered.
        assertEquals(2, photos.getChildCount(false));
        assertEquals(3, session.getItem(new File(folder, "Photos").getAbsolutePath()).getChildCount(true));
    }

    @Test
    public void propertiesCountAndSizeAFoldersContents() throws Exception {
        File folder = makeFolder();
        FileSession session = FileSessionFactory.forFile(folder);
        FileItem photos = session.getItem(new File(folder, "Photos").getAbsolutePath());

        // The AppCompat light theme is set on the activity the dialog is then shown in.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        FileInfoDialog dialog = new FileInfoDialog();
        dialog.setup(activity, session, new ArrayList<>(Collections.singletonList(photos)));
        dialog.show(activity.getSupportFragmentManager(), "properties");

        // The count completes asynchronously, so the loop alternates draining the main looper with
        // 20 ms sleeps for up to ten seconds. It stops once the contents text starts with "4 of
        // 4".
        long end = System.currentTimeMillis() + 10000;
        TextView contents = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = dialog.getDialog();
            contents = shown == null ? null : shown.findViewById(R.id.file_contents);
            if (contents != null && contents.getText().toString().startsWith("4 of 4")) {
                break;
            }
            Thread.sleep(20);
        }
        // The folder and its three files (a hidden one too), 3 + 4 + 1 bytes.
        assertEquals("4 of 4 items counted", contents.getText().toString());
        TextView size = dialog.getDialog().findViewById(R.id.file_size);
        // Only the byte total in parentheses is checked; the text before it is not pinned.
        assertTrue(size.getText().toString(), size.getText().toString().endsWith("(8 bytes)"));
        // Cutting the folder's absolute path and one separator off the shown path must leave just
        // "Photos", so the dialog shows the full path.
        assertEquals("Photos", ((TextView) dialog.getDialog().findViewById(R.id.file_path)).getText().toString()
                .substring(folder.getAbsolutePath().length() + 1));
    }
}

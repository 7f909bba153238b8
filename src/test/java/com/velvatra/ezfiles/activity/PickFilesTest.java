/*
 * Plays the calling app's side of a file pick. It builds a GET_CONTENT or OPEN_DOCUMENT request,
 * lets pickIn() launch it and walk to the test folder, taps files and presses the select button.
 * It then reads the returned intent: uris() collects the URIs from ClipData or the data field, and
 * contents() opens each one through the content resolver. The texts are sorted, so the order of
 * the picks does not matter.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.provider.MyFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Another app picks files; it gets content URIs that open to the files' bytes. */
@RunWith(RobolectricTestRunner.class)
public class PickFilesTest {

    @Test
    public void pickOneFileForGetContentAndSeveralForOpenDocument() throws Exception {
        FolderScreen files = new FolderScreen("To pick", "one.txt", "two.txt", "three.txt");

        // GET_CONTENT, one file: the file tapped goes back
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        MainESFileActivity main = pickIn(files, getContent);
        files.tap("two.txt");
        clickSelect(main);
        // Picking one file for GET_CONTENT ends the screen at once, with the result already set.
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Intent result = shadowOf(main).getResultIntent();
        assertEquals(Arrays.asList("content of two.txt"), contents(uris(result)));

        // OPEN_DOCUMENT with several allowed: both files tapped go back
        Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain")
                .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        main = pickIn(files, openDocument);
        files.tap("one.txt");
        files.tap("three.txt");
        clickSelect(main);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        List<Uri> picked = uris(shadowOf(main).getResultIntent());
        assertEquals(Arrays.asList("content of one.txt", "content of three.txt"), contents(picked));
    }

    /** The caller's intent reaches PickerESFileActivity; the main screen it opens shows the folder. */
    private static MainESFileActivity pickIn(FolderScreen files, Intent request) throws Exception {
        // Each request gets a fresh launch, with the network off and storage granted before the
        // activity starts.
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        Activity shown = new AppLauncher().start(OpenEntriesTest.resolve(request, PickerESFileActivity.class));
        MainESFileActivity main = (MainESFileActivity) shown;
        // The activity shown for the picker request is the main screen, and it must report pick
        // mode.
        assertTrue(main.getPickerState().isPickMode());
        // the user goes to main storage and into the folder
        main.onItemSelected(StorageVolume2.mainStorage);
        // The FolderScreen's activity and list are swapped for this launch's, so its tap() and
        // names() act on the picker screen; the second request repoints them again.
        files.main = main;
        files.list = (FileListFragment) main.getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> files.names().contains(files.folder.getName()), 10000));
        files.tap(files.folder.getName());
        // The wait checks both the title and the listing, so it ends only once the folder's own
        // files are shown.
        assertTrue(AppLauncher.waitFor(() -> files.folder.getAbsolutePath().equals(files.list.getCurrentTitle())
                && files.names().contains("one.txt"), 10000));
        return main;
    }

    private static void clickSelect(MainESFileActivity main) {
        // Runs the main-looper tasks due within the next second, so delayed updates to the bottom
        // bar happen before the select button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View select = main.findViewById(R.id.bottom_menu_select);
        assertNotNull(select);
        assertTrue("the select button is shown", select.isShown() && select.isEnabled());
        select.performClick();
        AppLauncher.idle();
    }

    private static List<Uri> uris(Intent result) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = result.getClipData();
        if (clip != null) {
            // Several picks come back as ClipData items; a single pick may set only the data
            // field, so that is the fallback. With neither, the list is empty and the content
            // check fails.
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (result.getData() != null) {
            uris.add(result.getData());
        }
        // The read grant is required whichever field carried the URIs.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return uris;
    }

    private static List<String> contents(List<Uri> uris) throws Exception {
        List<String> contents = new ArrayList<>();
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            // Every URI must come from the app's own file provider.
            assertEquals(MyFileProvider.AUTHORITY, uri.getAuthority());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
                byte[] buf = new byte[256];
                // read returns -1 at the end of the stream, which ends the loop; chunks of up to
                // 256 bytes are appended as they are read.
                for (int n; (n = in.read(buf)) > 0; ) {
                    read.write(buf, 0, n);
                }
            }
            contents.add(read.toString("UTF-8"));
        }
        // Natural order, so the results compare the same whatever order the files were tapped in.
        contents.sort(null);
        return contents;
    }
}

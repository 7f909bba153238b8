/*
 * Checks three folder menu actions against the files on disk. The properties test writes files of
 * known sizes and reads the dialog's size and count rows through properties(), which keeps polling
 * until the count reaches the expected text. The hide test hides a folder, checks the name list in
 * the .hidden file, and undoes it from the snackbar action found by text(). The share test follows
 * the chooser intent to its SEND or SEND_MULTIPLE payload and reads each stream with content().
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.FileInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 7 and 8 from a folder's menus: properties count items and bytes; hide a folder (and undo); share files. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesHideShareTest {

    /**
     * Builds a string of n copies of one letter; the tests use it for file bodies of exact
     * lengths.
     */
    private static String repeat(char c, int n) {
        return String.join("", Collections.nCopies(n, String.valueOf(c)));
    }

    /** Opens the selection's properties and returns the size and count rows once counted. */
    private static String[] properties(FolderScreen screen, String counted, String... names) throws InterruptedException {
        FolderMenus.select(screen, names);
        FolderMenus.bottom(screen, R.id.menu_properties);
        FileInfoDialog dialog = FolderMenus.dialog(screen.main, FileInfoDialog.class);
        String[] rows = new String[2];
        // The wait's outcome is not asserted: after 15 seconds the last rows read are returned,
        // and the caller's assertEquals reports the mismatch.
        AppLauncher.waitFor(() -> {
            rows[0] = ((TextView) dialog.getDialog().findViewById(R.id.file_size)).getText().toString();
            rows[1] = ((TextView) dialog.getDialog().findViewById(R.id.file_contents)).getText().toString();
            // Only the count row decides; the size row is read on the same pass, so both rows come
            // from one state of the dialog.
            return rows[1].equals(counted);
        }, 15000);
        FolderMenus.ok(dialog);
        return rows;
    }

    @Test
    public void propertiesCountItemsAndSize() throws Exception {
        FolderScreen screen = new FolderScreen("OpsProperties");
        FolderMenus.write(new File(screen.folder, "Music/intro.mp3"), repeat('a', 1200));
        FolderMenus.write(new File(screen.folder, "Music/live/encore.mp3"), repeat('b', 800));
        FolderMenus.write(new File(screen.folder, "Music/live/cover.jpg"), repeat('c', 34));
        FolderMenus.write(new File(screen.folder, "big.bin"), repeat('d', 5000));
        screen.open();

        // one folder: itself, intro.mp3, live, encore.mp3, cover.jpg
        String five = screen.main.getString(R.string.ja, 5, 5);
        String[] rows = properties(screen, five, "Music");
        assertEquals(five, rows[1]);
        // Byte count: 1200 + 800 + 34 = 2034, with each letter taking one byte in the file.
        assertTrue(rows[0], rows[0].endsWith("(2,034 bytes)"));

        // a selection of a folder and a file
        String six = screen.main.getString(R.string.ja, 6, 6);
        rows = properties(screen, six, "Music", "big.bin");
        assertEquals(six, rows[1]);
        // Adding big.bin gives 2034 + 5000 = 7034 bytes, and the count grows by one to six.
        assertTrue(rows[0], rows[0].endsWith("(7,034 bytes)"));
    }

    @Test
    public void hidesAndUnhidesAFolder() throws Exception {
        // the user has turned on the hide/unhide menu item in the settings
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_hide_unhide", true).commit();
        FolderScreen screen = new FolderScreen("OpsHide", "notes.txt");
        FolderMenus.write(new File(screen.folder, "Trip/beach.jpg"), "jpeg");
        screen.open();
        File hidden = new File(screen.folder, ".hidden");

        FolderMenus.select(screen, "Trip");
        FolderMenus.bottom(screen, R.id.menu_hide_unhide);
        assertTrue("the hidden folder leaves the list", AppLauncher.waitFor(() -> !screen.names().contains("Trip"), 10000));
        // The .hidden file in the parent must hold exactly one line, naming the hidden folder.
        assertEquals(Collections.singletonList("Trip"), Files.readAllLines(hidden.toPath()));

        // the snackbar's undo unhides it
        String undo = screen.main.getString(R.string.nw);
        TextView[] action = new TextView[1];
        assertTrue(AppLauncher.waitFor(() -> (action[0] = text(screen.list.getView(), undo)) != null, 10000));
        FolderMenus.click(action[0]);
        // File.length() is 0 both for an empty file and for a missing one, so the undo may either
        // clear .hidden or remove it.
        assertTrue(AppLauncher.waitFor(() -> hidden.length() == 0, 10000));
        assertTrue("it is listed again", AppLauncher.waitFor(() -> screen.names().contains("Trip"), 10000));
        // Undo must leave the folder's contents in place.
        assertTrue(new File(screen.folder, "Trip/beach.jpg").exists());
    }

    private static TextView text(View view, String text) {
        // Matches only visible TextViews; contentEquals compares against the CharSequence, so
        // styled text with the same characters also matches.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Searches depth-first over children in order, and the first match wins; for a view that
        // is not a group, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String content(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // readAllBytes reads the whole stream, and the text is decoded as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void sharesFilesThroughTheChooser() throws Exception {
        FolderScreen screen = new FolderScreen("OpsShare", "a.txt", "b.txt").open();

        FolderMenus.select(screen, "a.txt");
        FolderMenus.bottom(screen, R.id.menu_share);
        Intent chooser = shadowOf(screen.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app needs the read grant to open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content of a.txt", content(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        FolderMenus.select(screen, "a.txt", "b.txt");
        FolderMenus.bottom(screen, R.id.menu_share);
        // The second share takes the same chooser path; this time only the inner intent is
        // checked.
        send = shadowOf(screen.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            shared.add(content(uri));
        }
        // Sorted so the check does not depend on the order in which the URIs were added.
        Collections.sort(shared);
        assertEquals(java.util.Arrays.asList("content of a.txt", "content of b.txt"), shared);
        // Sharing must also end the selection mode.
        assertFalse(screen.list.isActionModeActive());
    }
}

/*
 * Drives the main screen's cloud accounts list against a loopback OneDrive or Google Drive server
 * whose files sit in a temporary folder. Each test points the cloud at its server, opens the list,
 * and adds accounts through CloudScreens.addCloud, which returns the opened account screen.
 * Between adds, backToList reopens the list so its rows reflect the saved accounts. Rows are found
 * by the location index that an account screen reports, so row and select work only after the list
 * has been reloaded. The second test starts from home and presses back until the main screen
 * shows, then looks for the drive's tile.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;


import cloud.server.OneDriveTestServer;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Saved cloud accounts on the main screen's cloud list: an account signed in again through "add"
 * opens as an entry of its own; an entry is renamed (RenameDialog) and another removed
 * (PurgeItemsDialog) through the list's selection bar. Home's network tab leads to the list, and
 * shows an account added there.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountsTest {

    /**
     * TestSession is a TemporaryFolder subclass from RemoteServerScreens, and newFolder creates
     * folders inside it for each test.
     */
    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void accountAddedAgainIsRenamedAndRemoved() throws Exception {
        // A single one-byte file gives the account screen a name to wait for. The server serves
        // this folder and takes accounts-token, which pointAt also stores as the sign-in's token.
        File home = temp.newFolder("accounts-home");
        Files.write(new File(home, "a.txt").toPath(), new byte[]{1});
        CloudScreens.pointAt(StorageLocation.ONEDRIVE, RemoteServerScreens.stopAfterTest(new OneDriveTestServer(home, "accounts-token")).start(), "accounts-token");
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        // The index reported by the screen's folder info is the key that row and select use.
        // Adding the same cloud twice gives two entries, first and again, which only this index
        // tells apart.
        int first = CloudScreens.addCloud(main, StorageLocation.ONEDRIVE, "a.txt").getFolderInfo().getIndex();
        // addCloud starts from the list's footer, so the list must be shown again before the
        // second add.
        backToList(main);
        int again = CloudScreens.addCloud(main, StorageLocation.ONEDRIVE, "a.txt").getFolderInfo().getIndex();
        backToList(main);

        // Rename is checked on the second entry and delete on the first, so the last assertion
        // proves the delete removed only its own row and left the renamed one.
        select(main, again, R.id.bottom_menu_rename);
        RemoteServerScreens.renameTo(main, "Work drive");
        assertEquals("Work drive", row(main, again).getName());

        select(main, first, R.id.bottom_menu_delete);
        RemoteServerScreens.dialog(main, "delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is not finished when the click returns, so the row is polled for up to ten
        // seconds instead of read once.
        assertTrue(AppLauncher.waitFor(() -> row(main, first) == null, 10000));
        assertEquals("Work drive", row(main, again).getName());
    }

    @Test
    public void googleDriveAddedFromHomeShowsItsTile() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("drive-home"), "hello from drive");
        CloudScreens.googleDrive(home, "drive-token-2");
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.HOME);

        // home's network tab: the cloud tile opens the accounts' list, whose "add" signs in to Drive
        RemoteServerScreens.clickRow(RemoteServerScreens.homeTiles(main), tile(main, StorageLocation.CLOUD));
        assertEquals(StorageLocation.CLOUD, main.getCurrentFragment().getFileLocation());
        CloudScreens.addCloud(main, StorageLocation.GOOGLEDRIVE, "hello.txt");

        // There are at most four back presses, each after one second of main-looper time so
        // pending delayed work runs. The loop stops as soon as the main screen shows.
        for (int i = 0; i < 4 && !main.isMainScreen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.onBackPressed();
            AppLauncher.idle();
        }
        assertTrue("back home", main.isMainScreen());
        assertTrue("home shows the account's tile", tile(main, StorageLocation.GOOGLEDRIVE) >= 0);
    }

    /**
     * Gives the index of the first home tile whose location has the given type, as homeTile finds
     * it; the assertion treats a negative result as no tile.
     */
    private static int tile(MainESFileActivity main, StorageLocation type) {
        return RemoteServerScreens.homeTile(main, location -> location.getType() == type);
    }

    private static void backToList(MainESFileActivity main) {
        // Reopens the cloud list through the activity's navigator. The next line makes the list
        // reload, and idling lets that reload finish before rows are read.
        main.getNavigator("test").openLocation(StorageLocation.CLOUD, 0);
        main.getCurrentFragment().setSearchVisible(false); // the list reloads its accounts
        AppLauncher.idle();
    }

    private static HistoryEntry row(MainESFileActivity main, int key) {
        ListView list = CloudScreens.cloudList(main);
        // The adapter's last item is the footer, which is not a HistoryEntry, so the loop stops
        // one short. Only OneDrive entries match, and null comes back when no row has the key,
        // which the delete check waits for.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // without the footer
            HistoryEntry entry = (HistoryEntry) list.getAdapter().getItem(i);
            if (entry.getLocation().getType() == StorageLocation.ONEDRIVE && entry.getLocation().getIndex() == key) {
                return entry;
            }
        }
        return null;
    }

    /** Long-press on the account's row, then the selection bar's button. */
    private static void select(MainESFileActivity main, int key, int button) {
        ListView list = CloudScreens.cloudList(main);
        HistoryEntry entry = row(main, key);
        // Checks exactly the matching row and unchecks the others, so the selection bar acts on
        // one account. If key has no row, entry is null and nothing is checked.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            list.setItemChecked(i, list.getAdapter().getItem(i) == entry);
        }
        // One second of looper time lets the selection bar appear before its button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getCurrentFragment().getView().findViewById(button).performClick();
        AppLauncher.idle();
    }
}

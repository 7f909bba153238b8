/*
 * Exercises one saved FTP server through the remote list and through the home screen's tiles. Each
 * test starts real FTP servers on loopback with startServer(), whose home folders live in the
 * rule's temporary folder, and adds the server with the first port. The list test drives edit,
 * rename, pin and delete through select(), which checks the server's row and presses a bar button,
 * and it reads names back with row() and name(). The tile test does the same through tileMenu()
 * and tile() on the home tab.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A saved server on the remote list is edited (moved to another server's port and
 * named), renamed, pinned to the home screen (the shortcut opens it) and deleted, through the
 * list's selection bar.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServerListTest {

    /**
     * The rule supplies the temporary folders that startServer() uses for server homes and user
     * files.
     */
    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void savedServerIsEditedRenamedPinnedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user has "add to home screen" on in the settings
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_add_to_home_screen", true).commit();
        // Two servers with different files: only the second lists second.txt, which later shows
        // that the port edit took effect.
        int first = startServer("first.txt");
        int second = startServer("second.txt");

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        StorageVolume2 server = RemoteServerScreens.addServer(main, StorageLocation.FTP, first, "alice", "secret", false)
                .getLocation();

        // edit: the other server's port and a display name (behind "more"); tested again, then saved
        select(main, server, R.id.bottom_menu_edit);
        AlertDialog editor = RemoteServerScreens.dialog(main, "edit");
        // The editor opens on the saved port.
        assertEquals(String.valueOf(first), ((EditText) editor.findViewById(R.id.server_port)).getText().toString());
        // The neutral button brings up the display name field before the port and the name are
        // changed.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ((EditText) editor.findViewById(R.id.server_port)).setText(String.valueOf(second));
        ((EditText) editor.findViewById(R.id.server_display)).setText("Office");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving goes through a test of the new port first, hence the 20-second wait for the row
        // to show the new name.
        assertTrue("the edit is tested and saved", AppLauncher.waitFor(() -> "Office".equals(name(main, server)), 20000));

        select(main, server, R.id.bottom_menu_rename);
        AlertDialog rename = RemoteServerScreens.dialog(main, "rename");
        // The rename field starts from the server's host, not from the display name set in the
        // edit.
        assertEquals("127.0.0.1", ((EditText) rename.findViewById(R.id.file_name)).getText().toString());
        ((EditText) rename.findViewById(R.id.file_name)).setText("Backups");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertEquals("Backups", name(main, server));

        // the launcher pins the shortcut; tapping it opens the (edited) server
        select(main, server, R.id.bottom_menu_shortcut);
        ShortcutInfo pinned = null;
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            // Pinned shortcut ids start with the server's key; the last match is kept.
            if (info.getId().startsWith(server.getKey())) {
                pinned = info;
            }
        }
        assertTrue("the shortcut is pinned", pinned != null);
        assertEquals("Backups", pinned.getShortLabel().toString());
        Intent shortcut = pinned.getIntent();
        assertEquals(ShortcutESFileActivity.class.getName(), shortcut.getComponent().getClassName());
        MainESFileActivity opened = (MainESFileActivity) new AppLauncher().start(shortcut);
        // The shortcut opens a new main screen; listing second.txt proves it connected to the
        // edited port.
        assertTrue("the shortcut opens the server", AppLauncher.waitFor(() -> opened.getCurrentFragment() != null
                && RemoteServerScreens.listed(opened.getCurrentFragment(), "second.txt") != null, 20000));

        select(main, server, R.id.bottom_menu_delete);
        RemoteServerScreens.dialog(main, "delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the server is deleted", AppLauncher.waitFor(() -> name(main, server) == null, 10000));
        // The expected toast text is the plural resource for a count of 1.
        String deleted = main.getResources().getQuantityString(R.plurals.e, 1, 1);
        assertTrue("the count is told", AppLauncher.waitFor(() -> deleted.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void homeTilesFollowARenamedAndDeletedServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_add_to_home_screen", true).commit();
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        StorageVolume2 server = RemoteServerScreens.addServer(main, StorageLocation.FTP, startServer("first.txt"),
                "alice", "secret", false).getLocation();
        // Back from the server list leads to the main screen, where the tab at index 2 holds the
        // server tiles.
        main.onBackPressed();
        AppLauncher.idle();
        assertTrue(main.isMainScreen());
        ((TabLayout) main.getCurrentFragment().getView().findViewById(R.id.tab_layout)).getTabAt(2).select();

        // a long press on the server's tile: rename, then pin to the home screen under the new name
        tileMenu(main, server, R.id.menu_rename);
        RemoteServerScreens.renameTo(main, "Backups");
        // The tile must show the new name without any wait.
        assertEquals("Backups", tile(main, server).getName());
        tileMenu(main, server, R.id.menu_shortcut);
        String label = null;
        for (ShortcutInfo info : context.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            if (info.getId().startsWith(server.getKey())) {
                label = info.getShortLabel().toString();
            }
        }
        assertEquals("Backups", label);

        tileMenu(main, server, R.id.menu_delete);
        RemoteServerScreens.dialog(main, "delete").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the server removes its tile, which tile() then reports as null.
        assertTrue("the tile goes", AppLauncher.waitFor(() -> tile(main, server) == null, 10000));
    }

    /** The home tile of the server on the network tab, null when there is none. */
    private static HistoryEntry tile(MainESFileActivity main, StorageVolume2 server) {
        // Matches by identity, so only the same StorageVolume2 object counts; a negative index
        // means there is no tile.
        int i = RemoteServerScreens.homeTile(main, location -> location == server);
        return i < 0 ? null : (HistoryEntry) RemoteServerScreens.homeTiles(main).getAdapter().getItem(i);
    }

    /** Long-press on the server's home tile, then the item of its menu. */
    private static void tileMenu(MainESFileActivity main, StorageVolume2 server, int item) {
        GridView tiles = RemoteServerScreens.homeTiles(main);
        int i = RemoteServerScreens.homeTile(main, location -> location == server);
        // Runs the main-looper tasks due within the next second before the grid is scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tiles.setSelection(i); // scrolled to, when earlier tests' accounts fill the tab
        AppLauncher.idle();
        // Child views exist only for visible rows, so the adapter position is shifted by the first
        // visible one.
        View view = tiles.getChildAt(i - tiles.getFirstVisiblePosition());
        // The long-click listener is called directly and must report the event as handled.
        assertTrue(tiles.getOnItemLongClickListener().onItemLongClick(tiles, view, i, tiles.getAdapter().getItemId(i)));
        AppLauncher.idle();
        FolderMenus.popupItem(item);
    }

    /** The row's name, null when the server is not listed. */
    private static String name(MainESFileActivity main, StorageVolume2 server) {
        HistoryEntry entry = row(main, server);
        return entry == null ? null : entry.getName();
    }

    private static HistoryEntry row(MainESFileActivity main, StorageVolume2 server) {
        main.getCurrentFragment().setSearchVisible(false); // what the list shows on resume
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.list);
        // The footer is the last item, so the range stops one short and the HistoryEntry cast is
        // never applied to it.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) { // without the footer
            HistoryEntry entry = (HistoryEntry) list.getAdapter().getItem(i);
            // Rows are matched on location type and index, not on object identity as the tiles
            // are.
            if (entry.getLocation().getType() == server.getType() && entry.getLocation().getIndex() == server.getIndex()) {
                return entry;
            }
        }
        return null;
    }

    /** Long-press on the server's row, then the selection bar's button. */
    private static void select(MainESFileActivity main, StorageVolume2 server, int button) {
        ListView list = main.getCurrentFragment().getView().findViewById(R.id.list);
        HistoryEntry entry = row(main, server);
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            // Exactly the server's row ends up checked and all others are cleared; if the server
            // is not listed, nothing is checked.
            list.setItemChecked(i, list.getAdapter().getItem(i) == entry);
        }
        AppLauncher.idle();
        // The bar button is looked up in the current fragment's view after idle, once the checked
        // row has had its effect.
        FolderMenus.click(main.getCurrentFragment().getView().findViewById(button));
    }

    /** An FTP server on loopback for user alice whose home holds one file. */
    private int startServer(String file) throws Exception {
        File home = temp.newFolder();
        // One byte is enough, since the tests only look for the file's name in the listing.
        Files.write(new File(home, file).toPath(), new byte[]{1});
        // Returns the port the server listens on, for the given user and password.
        return RemoteServerScreens.startFtpServer(home, temp.newFile(), "alice", "secret");
    }
}

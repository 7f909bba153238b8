/*
 * Drives the app's main activity under Robolectric through its find screens: bookmarking a folder
 * and reopening it from the home card and the side drawer, the recycle bin's restore, delete and
 * empty flows, the image library and newest-first new files, and the storage analysis page. Each
 * test creates real files in the test storage, starts the activity, then acts on views directly
 * with clicks, long presses and back presses. It then checks which fragment is shown and which
 * names its list holds. The static helpers share no state. Several of them idle the main looper
 * for a second before acting, and the tests that delete files bind the command service before
 * anything is deleted.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.bookmark.Bookmark;
import com.velvatra.ezfiles.bookmark.BookmarkProvider;
import com.velvatra.ezfiles.dialog.FileConflictDialogFragment;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.DesktopFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.fragment.LibraryFragment;
import com.velvatra.ezfiles.fragment.NewFilesFragment;
import com.velvatra.ezfiles.fragment.RecycleBinFragment;
import com.velvatra.ezfiles.fragment.StorageAnalysisFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issues 9 and 26: bookmarks, the side menu and the last-visited card, the recycle bin, the library, new files, the storage analysis. */
@RunWith(RobolectricTestRunner.class)
public class FindScreensTest {

    /**
     * Bookmarks a subfolder through the path bar's long-press menu, then reaches it three ways:
     * back and forward in the folder's history, the home screen's last-visited card, and the side
     * drawer's pinned entry.
     */
    @Test
    public void bookmarkAFolderAndOpenItFromTheSideMenuAndTheLastVisitedCard() throws Exception {
        FolderScreen screen = new FolderScreen("Projects", "plan.txt");
        File drafts = new File(screen.folder, "drafts");
        assertTrue(drafts.mkdirs());
        // A file inside drafts lets the waits below tell that the folder's contents have loaded,
        // not just its title.
        write(new File(drafts, "idea.txt"), 10);
        screen.open();

        // into drafts; a long press on "drafts" in the path bar bookmarks it
        screen.tap("drafts");
        assertTrue(AppLauncher.waitFor(() -> drafts.getAbsolutePath().equals(screen.list.getCurrentTitle())
                && screen.names().contains("idea.txt"), 10000));
        View crumb = withText(screen.list.getView().findViewById(R.id.pathbar), "drafts").get(0);
        // The text view of the crumb need not take long presses itself, so the walk climbs the
        // parents to the container that does.
        while (!crumb.isLongClickable()) {
            crumb = (View) crumb.getParent();
        }
        crumb.performLongClick();
        AppLauncher.idle();
        clickPopupItem(R.id.menu_bookmark);
        // The bookmark is read back from the content provider, so the check covers what was
        // stored, not just the menu click.
        assertTrue(bookmarkPaths().toString(), bookmarkPaths().contains(drafts.getAbsolutePath()));

        // back: the folder's history returns to Projects
        screen.main.onBackPressed();
        assertTrue(AppLauncher.waitFor(() -> screen.folder.getAbsolutePath().equals(screen.list.getCurrentTitle())
                && screen.names().contains("drafts"), 10000));
        screen.tap("drafts");
        assertTrue(AppLauncher.waitFor(() -> drafts.getAbsolutePath().equals(screen.list.getCurrentTitle()), 10000));

        // home: the last-visited card offers drafts, and a tap opens it
        goHome(screen.main);
        // The card is read again only after the wait succeeds; otherwise null makes assertNotNull
        // fail with its message.
        GridView card = AppLauncher.waitFor(() -> lastVisited(screen.main) != null, 5000) ? lastVisited(screen.main) : null;
        assertNotNull("home shows the last-visited card", card);
        int index = -1;
        // Keeps the last matching position; index stays -1 when the card does not offer drafts.
        for (int i = 0; i < card.getAdapter().getCount(); i++) {
            if (drafts.getAbsolutePath().equals(((Bookmark) card.getAdapter().getItem(i)).getPath())) {
                index = i;
            }
        }
        assertTrue(index >= 0);
        click(card, index);
        assertTrue(AppLauncher.waitFor(() -> screen.main.getCurrentFragment() instanceof FileListFragment
                && drafts.getAbsolutePath().equals(((FileListFragment) screen.main.getCurrentFragment()).getCurrentTitle())
                && names(screen.main).contains("idea.txt"), 10000));

        // home: the toolbar's button opens the side menu, which keeps drafts pinned; a tap opens it
        goHome(screen.main);
        View navigation = null;
        // The navigation button is found by its content description matching the drawer-open
        // string.
        for (View v : all(screen.main.toolbar.getToolbar())) {
            if (screen.main.getString(R.string.drawer_open).equals(v.getContentDescription())) {
                navigation = v;
            }
        }
        assertNotNull("home offers the side menu", navigation);
        FolderMenus.click(navigation);
        DrawerLayout drawerLayout = screen.main.findViewById(R.id.drawer_layout);
        ListView drawer = screen.main.findViewById(R.id.drawer_list);
        assertTrue(AppLauncher.waitFor(() -> { // the frames a display draws slide the menu in
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(drawer);
        }, 5000));
        int row = -1;
        for (int i = 0; i < drawer.getCount(); i++) { // the rows the list shows
            Bookmark item = (Bookmark) drawer.getItemAtPosition(i);
            // A timestamp of -5 is what the assertion below treats as pinned; a row with the same
            // path but another timestamp does not count.
            if (item != null && drafts.getAbsolutePath().equals(item.getPath()) && item.getTimestamp() == -5L) {
                row = i;
            }
        }
        assertTrue("the side menu lists the bookmark, pinned", row >= 0);
        click(drawer, row);
        assertTrue(AppLauncher.waitFor(() -> drafts.getAbsolutePath().equals(((FileListFragment) screen.main.getCurrentFragment()).getCurrentTitle())
                && names(screen.main).contains("idea.txt"), 10000));
    }

    /**
     * Opens a file so the card records its folder, revisits that folder from the card, steps into
     * and back out of two subfolders, then opens the file again; the folder must still be on the
     * card after those visits.
     */
    @Test
    public void theLastVisitedCardKeepsTheFolderAFileWasOpenedIn() throws Exception {
        FolderScreen screen = new FolderScreen("Plans", "plan.txt");
        // The two subfolders give the test other folders to visit between the two openings of the
        // file.
        assertTrue(new File(screen.folder, "a").mkdirs() && new File(screen.folder, "b").mkdirs());
        screen.open();
        screen.tap("plan.txt");
        goHome(screen.main);
        assertTrue("the card offers the file and its folder", AppLauncher.waitFor(() -> lastVisited(screen.main) != null
                && cardPaths(screen.main).containsAll(List.of(screen.folder.getAbsolutePath(), screen.folder + "/plan.txt")), 5000));

        // again from the card, after two other folders there
        click(lastVisited(screen.main), cardPaths(screen.main).indexOf(screen.folder.getAbsolutePath()));
        // The card opened a new list fragment, so the screen's field is pointed at it before tap
        // and names are used again.
        screen.list = (FileListFragment) screen.main.getCurrentFragment();
        for (String folder : List.of("a", "b")) {
            assertTrue(AppLauncher.waitFor(() -> screen.names().contains(folder), 10000));
            screen.tap(folder);
            // Back returns to the parent folder so the next subfolder in the loop can be tapped.
            screen.main.onBackPressed();
        }
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("plan.txt"), 10000));
        screen.tap("plan.txt");
        goHome(screen.main);
        assertTrue("the card still offers the folder", cardPaths(screen.main).contains(screen.folder.getAbsolutePath()));
    }

    /**
     * Collects the path of every item on the last-visited card in adapter order, so indexOf on the
     * result gives a click position. Precondition: the current fragment shows the card.
     */
    private static List<String> cardPaths(MainESFileActivity main) {
        List<String> paths = new ArrayList<>();
        GridView card = lastVisited(main);
        for (int i = 0; i < card.getAdapter().getCount(); i++) {
            paths.add(((Bookmark) card.getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    /**
     * Covers the bin end to end: deleting to the bin, opening it from home, restoring with a
     * rename on a name clash, deleting one item for good, emptying it, and the notice when it is
     * empty.
     */
    @Test
    public void recycleBinListsRestoresDeletesAndEmpties() throws Exception {
        // Bound before the activity starts so the deletes below reach a live service.
        bindCommandService();
        FolderScreen screen = new FolderScreen("Old stuff", "letter.txt", "draft.txt", "junk.txt");
        assertTrue(new File(screen.folder, "Trip").mkdir());
        write(new File(screen.folder, "Trip/ticket.txt"), 10);
        screen.open();
        // a file of a folder goes to the bin, then the folder, and a new folder takes its name
        screen.tap("Trip");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("ticket.txt"), 10000));
        screen.longPress("ticket.txt");
        clickBottom(screen.list, R.id.bottom_menu_delete);
        // False leaves the permanent-delete box unchecked, so ticket.txt goes to the bin.
        confirm(screen.main, false);
        assertTrue(AppLauncher.waitFor(() -> screen.names().isEmpty(), 10000));
        screen.main.onBackPressed();
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Trip"), 10000));
        screen.longPress("Trip");
        clickBottom(screen.list, R.id.bottom_menu_delete);
        confirm(screen.main, false);
        assertTrue(AppLauncher.waitFor(() -> !screen.names().contains("Trip"), 10000));
        // Recreating Trip makes the later restore of the binned Trip meet an existing folder,
        // which brings up the conflict dialog.
        assertTrue(new File(screen.folder, "Trip").mkdir());
        screen.longPress("letter.txt");
        screen.longPress("draft.txt");
        screen.longPress("junk.txt");
        clickBottom(screen.list, R.id.bottom_menu_delete);
        // the user keeps "delete permanently" unchecked: the files go to the bin
        confirm(screen.main, false);
        // (the bin keeps them as hidden files in place)
        assertTrue(AppLauncher.waitFor(() -> screen.names().equals(List.of("Trip")) && !new File(screen.folder, "letter.txt").exists(), 10000));

        // home's recycle bin tile opens the bin's card; its "more" opens the bin's list
        goHome(screen.main);
        tapHomeTile(screen.main, R.id.grid1, StorageLocation.RECYCLE_BIN_CARD);
        View binCard = screen.main.getCurrentFragment().getView();
        assertTrue(AppLauncher.waitFor(() -> binCard.findViewById(R.id.more) != null, 10000));
        binCard.findViewById(R.id.more).performClick();
        AppLauncher.idle();
        assertTrue(screen.main.getCurrentFragment() instanceof RecycleBinFragment);
        screen.list = (FileListFragment) screen.main.getCurrentFragment();
        // The bin lists the deleted folder and the file deleted from inside it as separate
        // entries.
        assertTrue(AppLauncher.waitFor(() -> screen.names().containsAll(List.of("letter.txt", "draft.txt", "junk.txt", "Trip", "ticket.txt")), 10000));

        // the folder is restored under a new name; the file recycled from it stays in the bin
        screen.longPress("Trip");
        clickBottom(screen.list, R.id.bottom_menu_restore);
        // The rename button resolves the clash with the recreated Trip.
        FolderMenus.click(FolderMenus.dialog(screen.main, FileConflictDialogFragment.class).getDialog().findViewById(R.id.btn_rename));
        assertTrue(AppLauncher.waitFor(() -> !screen.names().contains("Trip"), 10000));
        // Restoring the folder does not bring back ticket.txt, which was binned on its own before
        // the folder.
        assertTrue(screen.names().toString(), screen.names().contains("ticket.txt"));

        // restore one
        screen.longPress("letter.txt");
        clickBottom(screen.list, R.id.bottom_menu_restore);
        assertTrue(AppLauncher.waitFor(() -> new File(screen.folder, "letter.txt").isFile() && !screen.names().contains("letter.txt"), 10000));
        // Comparing the text checks that the restore kept the file's content, not just its name.
        assertEquals("content of letter.txt", new String(java.nio.file.Files.readAllBytes(new File(screen.folder, "letter.txt").toPath()), "UTF-8"));

        // delete one for good
        screen.longPress("draft.txt");
        clickBottom(screen.list, R.id.bottom_menu_permanently_delete);
        // Null leaves any permanent-delete box as it is.
        confirm(screen.main, null);
        assertTrue(AppLauncher.waitFor(() -> !screen.names().contains("draft.txt") && screen.names().contains("junk.txt"), 10000));

        // empty the bin
        shadowOf(screen.main).clickMenuItem(R.id.menu_empty);
        AppLauncher.idle();
        confirm(screen.main, null);
        assertTrue(AppLauncher.waitFor(() -> screen.names().isEmpty(), 10000));
        // After emptying, the files are gone from disk as well as from the list.
        assertFalse(new File(screen.folder, "junk.txt").exists());
        assertFalse(new File(screen.folder, "draft.txt").exists());

        // the empty bin, opened from home again, says so and closes
        goHome(screen.main);
        tapHomeTile(screen.main, R.id.grid1, StorageLocation.RECYCLE_BIN_CARD);
        // An empty bin shows the s6 toast and returns to home rather than staying on an empty
        // card.
        assertTrue(AppLauncher.waitFor(() -> screen.main.getString(R.string.s6).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppLauncher.waitFor(() -> screen.main.getCurrentFragment() instanceof DesktopFragment, 10000));
    }

    /**
     * Places two images in one album and a PDF at the storage root with distinct modification
     * times, then checks that the image library groups by folder and that new files sorts by time.
     */
    @Test
    @Config(instrumentedPackages = "com.velvatra.ezfiles.filesystem") // a fresh app: an earlier start's library scan is reused for 30 min
    public void libraryImagesByFolderAndNewFilesNewestFirst() throws Exception {
        File root = new File(StorageVolume2.mainStorage.getPath());
        File album = new File(root, "Camera roll");
        assertTrue(album.mkdirs());
        long now = System.currentTimeMillis();
        // The times are sunset now-60 s, minutes.pdf now-120 s and harbour now-180 s; newest
        // first, that gives sunset, minutes.pdf, harbour, the order asserted at the end.
        write(new File(album, "sunset.jpg"), 300).setLastModified(now - 60_000);
        write(new File(album, "harbour.png"), 200).setLastModified(now - 3 * 60_000);
        write(new File(root, "minutes.pdf"), 100).setLastModified(now - 2 * 60_000);
        MainESFileActivity main = startMain();

        // library "Images": the folders holding images, then the images of one
        tapHomeTile(main, R.id.grid2, StorageLocation.IMAGE);
        assertTrue(main.getCurrentFragment() instanceof LibraryFragment);
        assertTrue(names(main).toString(), AppLauncher.waitFor(() -> names(main).contains("Camera roll"), 10000));
        // The library lists folders that hold images, so the PDF at the root must not appear.
        assertFalse(names(main).contains("minutes.pdf"));
        tapName(main, "Camera roll");
        assertTrue(AppLauncher.waitFor(() -> names(main).containsAll(List.of("sunset.jpg", "harbour.png")), 10000));

        // new files: newest first
        goHome(main);
        tapHomeTile(main, R.id.grid2, StorageLocation.NEW_FILES);
        assertTrue(main.getCurrentFragment() instanceof NewFilesFragment);
        assertTrue(AppLauncher.waitFor(() -> names(main).containsAll(List.of("sunset.jpg", "harbour.png", "minutes.pdf")), 10000));
        List<String> shown = names(main);
        // Only relative order is checked, since other files in the storage may sit between these
        // three.
        assertTrue(shown.toString(), shown.indexOf("sunset.jpg") < shown.indexOf("minutes.pdf")
                && shown.indexOf("minutes.pdf") < shown.indexOf("harbour.png"));
    }

    /**
     * Checks that home lays out ANALYZE in full, that the analysis page reports the video size and
     * the app cache, that clearing the cache deletes its file, and that the large-files card opens
     * the large-file list.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text as a device measures it: the page's layout is checked
    public void storageAnalysisShowsCategorySizesAndLargeFilesAndClearsAppCaches() throws Exception {
        File movies = new File(StorageVolume2.mainStorage.getPath(), "Movies");
        assertTrue(movies.mkdirs() || movies.isDirectory());
        try (RandomAccessFile big = new RandomAccessFile(new File(movies, "holiday film.mp4"), "rw")) {
            // setLength makes a file of 12 * 1024 * 1024 = 12,582,912 bytes without writing them,
            // so the video size shown starts with 12.
            big.setLength(12 * 1024 * 1024);
        }
        // The package-style folder name under Android/data is the text the page is later searched
        // for, and the card that shows it holds the clear button.
        File cache = new File(StorageVolume2.mainStorage.getPath(), "Android/data/com.example.notes/cache");
        assertTrue(cache.mkdirs() || cache.isDirectory());
        File cached = write(new File(cache, "thumbs.bin"), 4096);
        bindCommandService();
        MainESFileActivity main = startMain();

        // home's storage page: ANALYZE, laid out whole in the page the pager shows
        Button analyze = null;
        Rect shown = new Rect();
        // getGlobalVisibleRect fills shown with the visible part and returns false when nothing is
        // visible, so a copy on a pager page off screen is skipped.
        for (View v : all(main.getWindow().getDecorView())) {
            if (v.getId() == R.id.button_analyze && v.getGlobalVisibleRect(shown)) {
                analyze = (Button) v;
                break;
            }
        }
        assertNotNull("home's storage page shows ANALYZE", analyze);
        analyze.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The visible height must reach the button's natural height, so a button clipped by its
        // page fails here.
        assertTrue(shown.height() + " px of " + analyze.getMeasuredHeight(), shown.height() >= analyze.getMeasuredHeight());
        FolderMenus.click(analyze);
        assertTrue(main.getCurrentFragment() instanceof StorageAnalysisFragment);
        View view = main.getCurrentFragment().getView();
        assertTrue(texts(view).toString(), AppLauncher.waitFor(() -> texts(view).contains("holiday film.mp4")
                && texts(view).contains("com.example.notes"), 20000));
        TextView video = view.findViewById(R.id.size_video);
        // 12 MiB gives a size text starting with 12, whatever unit or decimals follow.
        assertTrue(video.getText().toString(), video.getText().toString().startsWith("12"));

        // the app caches card: clear deletes the app's cache
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card(view, "com.example.notes").findViewById(R.id.clear).performClick();
        AppLauncher.idle();
        confirm(main, null);
        // Only thumbs.bin is checked; the cache folder itself may remain.
        assertTrue(AppLauncher.waitFor(() -> !cached.exists(), 10000));

        // the large-files card opens the list of large files
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppLauncher.waitFor(() -> texts(view).contains("holiday film.mp4"), 10000));
        card(view, "holiday film.mp4").findViewById(R.id.more).performClick();
        AppLauncher.idle();
        BaseFileFragment large = main.getCurrentFragment();
        // The opened fragment is identified by its storage location, not its class.
        assertEquals(StorageLocation.LARGE_FILES, large.getFileLocation());
        assertTrue(AppLauncher.waitFor(() -> names(main).contains("holiday film.mp4"), 10000));
    }

    /** The card (the view holding a "more" button) that shows the text. */
    private static View card(View view, String text) {
        List<View> found = withText(view, text);
        assertFalse(text, found.isEmpty());
        // The last match in the depth-first walk is used. The climb stops at the first ancestor
        // whose subtree holds any more button.
        View card = found.get(found.size() - 1);
        while (card.findViewById(R.id.more) == null) {
            card = (View) card.getParent();
        }
        return card;
    }

    // ---------------------------------------------------------------- helpers

    static MainESFileActivity startMain() throws Exception {
        // The network is cut and storage access granted before start, so the activity opens with
        // file access and no network.
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        return (MainESFileActivity) new AppLauncher().start(
                new Intent(RuntimeEnvironment.getApplication(), MainESFileActivity.class));
    }

    /** The system's part: the operations service that deletes bind to. */
    private static void bindCommandService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A service instance built by Robolectric. Its binder is registered so that a bindService
        // call for this component in the app receives it.
        com.velvatra.ezfiles.service.CommandESFileService service = org.robolectric.Robolectric.buildService(
                com.velvatra.ezfiles.service.CommandESFileService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.velvatra.ezfiles.service.CommandESFileService.class),
                service.onBind(new Intent(app, com.velvatra.ezfiles.service.CommandESFileService.class)));
    }

    /**
     * Writes size zero bytes and returns the file so callers can chain setLastModified.
     */
    private static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static List<String> bookmarkPaths() {
        List<String> paths = new ArrayList<>();
        // Only rows whose type column is 2 are read; try-with-resources closes the cursor.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION, "type = 2", null, null)) {
            while (cursor.moveToNext()) {
                paths.add(Bookmark.fromCursor(cursor).getPath());
            }
        }
        return paths;
    }

    private static void goHome(MainESFileActivity main) {
        // At most eight back presses, each after a second of looper time; the loop stops as soon
        // as home shows, so at home only the assertion runs.
        for (int i = 0; i < 8 && !(main.getCurrentFragment() instanceof DesktopFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            main.onBackPressed();
            AppLauncher.idle();
        }
        assertTrue("back leads home", main.getCurrentFragment() instanceof DesktopFragment);
    }

    private static void tapHomeTile(MainESFileActivity main, int grid, StorageLocation location) {
        // Tiles are matched by the StorageVolume2 type of their adapter item, not by label or
        // position, and the first match is clicked.
        GridView tiles = main.getCurrentFragment().getView().findViewById(grid);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            if (((StorageVolume2) tiles.getAdapter().getItem(i)).getType() == location) {
                click(tiles, i);
                return;
            }
        }
        throw new AssertionError(location + " is not on home");
    }

    private static void click(AdapterView<?> view, int i) {
        // Visible rows are children offset by the first visible position: with position 5 and
        // first visible 3, the row is child 2. A row off screen gets a fresh view from the adapter
        // so the click still has a view.
        View row = view.getChildAt(i - view.getFirstVisiblePosition());
        if (row == null) {
            row = view.getAdapter().getView(i, null, view);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performItemClick calls the item click listener as a tap would.
        view.performItemClick(row, i, view.getAdapter().getItemId(i));
        AppLauncher.idle();
    }

    /**
     * Returns the first grid in the current fragment whose adapter is a BookmarkAdapter, or null;
     * tests poll it until the card appears.
     */
    private static GridView lastVisited(MainESFileActivity main) {
        for (View v : all(main.getCurrentFragment().getView())) {
            if (v instanceof GridView && ((GridView) v).getAdapter() instanceof com.velvatra.ezfiles.widget.BookmarkAdapter) {
                return (GridView) v;
            }
        }
        return null;
    }

    private static AdapterView<?> shownList(MainESFileActivity main) {
        View view = main.getCurrentFragment().getView();
        AdapterView<?> list = view.findViewById(R.id.list);
        // When the list view is hidden the grid is used, so callers work in either display mode.
        return list.isShown() ? list : view.findViewById(R.id.grid);
    }

    static List<String> names(MainESFileActivity main) {
        List<String> names = new ArrayList<>();
        AdapterView<?> list = shownList(main);
        // A null adapter gives an empty result, and items that are not FileItem are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.velvatra.ezfiles.filesystem.FileItem) {
                names.add(((com.velvatra.ezfiles.filesystem.FileItem) item).getName());
            }
        }
        return names;
    }

    private static void tapName(MainESFileActivity main, String name) {
        // The index in names matches the adapter position only while every item is a FileItem,
        // since names skips the others.
        int i = names(main).indexOf(name);
        assertTrue(name + " is not listed", i >= 0);
        click(shownList(main), i);
    }

    private static void clickBottom(FileListFragment list, int id) {
        // A second of looper time first lets the bottom bar settle after the selections.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = list.getView().findViewById(id);
        assertNotNull(button);
        button.performClick();
        AppLauncher.idle();
    }

    /** The delete dialog: sets its "delete permanently" box when given, then OK. */
    private static void confirm(MainESFileActivity main, Boolean permanently) throws InterruptedException {
        // The dialog is found by its fragment tag, delete.
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("delete");
        assertNotNull("the delete dialog is shown", fragment);
        Dialog dialog = fragment.getDialog();
        CheckBox box = dialog.findViewById(R.id.check_permanently_delete);
        // The box is set only when it is shown; a hidden or absent box keeps its state whatever is
        // passed.
        if (permanently != null && box != null && box.getVisibility() == View.VISIBLE) {
            box.setChecked(permanently);
        }
        // OK shows once the dialog has counted the items
        Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppLauncher.waitFor(() -> ok.getVisibility() == View.VISIBLE, 10000));
        ok.performClick();
        AppLauncher.idle();
    }

    private static void clickPopupItem(int id) {
        // Takes the latest popup window the app showed and the last ListView in its content, which
        // holds the menu rows.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView popup = null;
        for (View v : all(window.getContentView())) {
            if (v instanceof ListView) {
                popup = (ListView) v;
            }
        }
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            if (((MenuItem) popup.getAdapter().getItem(i)).getItemId() == id) {
                // getChildAt(i) relies on the popup's rows starting at position 0 with every row
                // laid out.
                popup.performItemClick(popup.getChildAt(i), i, popup.getAdapter().getItemId(i));
                AppLauncher.idle();
                return;
            }
        }
        throw new AssertionError("no such item in the bottom menu");
    }

    /**
     * Collects the view and all its descendants depth first, parent before children; the list is
     * rebuilt on each call.
     */
    static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Only text views that are shown count, so text on hidden views does not match.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (View v : all(view)) {
            if (v instanceof TextView && v.isShown()) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Unlike texts, this ignores visibility and needs an exact whole-text match; results follow
     * the order of all.
     */
    private static List<View> withText(View view, String text) {
        List<View> found = new ArrayList<>();
        for (View v : all(view)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                found.add(v);
            }
        }
        return found;
    }
}

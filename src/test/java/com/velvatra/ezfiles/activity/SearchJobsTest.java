/*
 * Drives the folder screen's toolbar search end to end under Robolectric. A folder holding two
 * top-level files and one file in a subfolder is opened, and "beach" is typed into the search
 * action view. The test checks that the SearchFragment that replaces the screen lists both
 * matches, including the nested one. It then checks the nested result and uses open-parent,
 * expecting the file list to land on that file's folder.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Search by name under a folder, from the folder's search field. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Test
    public void searchByNameFindsFilesInSubfoldersAndShowsTheirFolder() throws Exception {
        FolderScreen screen = new FolderScreen("Holiday", "beach notes.txt", "budget.txt");
        // The nested folder makes the search reach below the opened folder; its absolute path is
        // what the final title check compares against.
        File deeper = new File(screen.folder, "day two");
        assertTrue(deeper.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(deeper, "Beach photo.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        screen.open();

        // the user opens the search field of the folder's toolbar, types "beach" and presses search
        Menu menu = shadowOf(screen.main).getOptionsMenu();
        // The search item must be on the options menu once the folder is open; expanding its
        // action view creates the field the test types into.
        MenuItem search = menu.findItem(R.id.menu_search);
        assertNotNull(search);
        search.expandActionView();
        AppLauncher.idle();
        EditText field = search.getActionView().findViewById(R.id.edit);
        field.setText("beach");
        // Firing the IME search action, not just setting the text, is what the test relies on to
        // start the search and swap in the SearchFragment.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppLauncher.idle();

        assertTrue(screen.main.getCurrentFragment() instanceof SearchFragment);
        SearchFragment results = (SearchFragment) screen.main.getCurrentFragment();
        ListView list = results.getView().findViewById(R.id.list);
        // Exactly two rows are expected: "budget.txt" does not contain "beach", while the other
        // two match despite the capital B in "Beach photo.jpg".
        assertTrue(AppLauncher.waitFor(() -> names(list).size() == 2, 10000));
        List<String> found = names(list);
        assertTrue(found.toString(), found.contains("beach notes.txt") && found.contains("Beach photo.jpg"));

        // select the photo and "open parent": its folder opens in the file list
        int photo = found.indexOf("Beach photo.jpg");
        list.setItemChecked(photo, true);
        AppLauncher.idle();
        // Advances the main looper clock by one second so that delayed main-thread work queued by
        // checking the row runs before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        results.getView().findViewById(R.id.bottom_menu_open_parent).performClick();
        assertTrue(AppLauncher.waitFor(() -> screen.main.getCurrentFragment() instanceof FileListFragment
                && deeper.getAbsolutePath().equals(((FileListFragment) screen.main.getCurrentFragment()).getCurrentTitle()), 10000));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list without an adapter yields
        // an empty list and the waiting condition simply stays false.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }
}

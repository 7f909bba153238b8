/*
 * Builds a small folder tree in the app's main storage path and launches the main activity with
 * storage granted and the network off. It then walks from main storage into "Trip photos" and "day
 * one" by simulated list taps and goes back once, waiting for each listing to load. The helpers
 * read the adapter of whichever list or grid is shown for FileItem names, and tap an item by its
 * position, so every check follows what the adapter holds rather than the disk.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import org.robolectric.RuntimeEnvironment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainStorageBrowseTest {

    @Test
    public void homeOpensMainStorageAndItsSubfolder() throws Exception {
        // the root home's "Internal storage" opens (the app keeps it for the whole process, so in a
        // run of several test classes it is the first test's Robolectric storage)
        File root = new File(StorageVolume2.mainStorage.getPath());
        File folder = new File(root, "Trip photos");
        // mkdirs also creates "Trip photos"; it returns false when the folders already exist, so
        // leftovers in the shared storage fail the test here.
        assertTrue(new File(folder, "day one").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "notes.txt"))) {
            out.write("first day".getBytes("UTF-8"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(new File(folder, "day one"), "beach.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }

        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(
                new Intent(RuntimeEnvironment.getApplication(), MainESFileActivity.class));

        // the main storage entry of home
        main.onItemSelected(StorageVolume2.mainStorage);
        BaseFileFragment shown = main.getCurrentFragment();
        assertEquals(StorageLocation.MAINSTORAGE, shown.getFileLocation());
        FileListFragment list = (FileListFragment) shown;

        // The listing appears asynchronously, so the check is retried through waitFor with a 10000
        // limit rather than asserted once.
        assertTrue("main storage lists the folder", AppLauncher.waitFor(() -> names(list).contains("Trip photos"), 10000));

        openItem(list, "Trip photos");
        assertTrue(AppLauncher.waitFor(() -> names(list).contains("notes.txt") && names(list).contains("day one"), 10000));
        // A local folder's listing title is its absolute path, which is how the test confirms the
        // folder change.
        assertEquals(folder.getAbsolutePath(), list.getCurrentTitle());

        openItem(list, "day one");
        assertTrue(AppLauncher.waitFor(() -> names(list).contains("beach.jpg"), 10000));

        // Back goes up one folder within the same list fragment, returning it to "Trip photos".
        main.onBackPressed();
        assertTrue(AppLauncher.waitFor(() -> names(list).contains("notes.txt"), 10000));
        assertEquals(folder.getAbsolutePath(), list.getCurrentTitle());
    }

    /**
     * Falls back to the grid when the list view is hidden or off screen, because the fragment
     * shows one of the two depending on view mode.
     */
    private static AbsListView shownList(FileListFragment fragment) {
        AbsListView list = fragment.getView().findViewById(R.id.list);
        if (list.getVisibility() != View.VISIBLE || !list.isShown()) {
            list = fragment.getView().findViewById(R.id.grid);
        }
        return list;
    }

    private static List<String> names(FileListFragment fragment) {
        List<String> names = new ArrayList<>();
        Adapter adapter = shownList(fragment).getAdapter();
        // A null adapter means nothing is loaded yet; returning an empty list lets a waitFor
        // condition keep retrying instead of throwing.
        if (adapter == null) {
            return names;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem) {
                names.add(((FileItem) item).getName());
            }
        }
        return names;
    }

    private static void openItem(FileListFragment fragment, String name) {
        AbsListView list = shownList(fragment);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).getName())) {
                // Converts the adapter position into a child index; rows that are not laid out
                // come back null, so one is built from the adapter for the click.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (row == null) {
                    row = adapter.getView(i, null, list);
                }
                // a user reads the list before the next tap (the list ignores taps closer than 400 ms)
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
                list.performItemClick(row, i, adapter.getItemId(i));
                AppLauncher.idle();
                return;
            }
        }
        // Reached only when no FileItem with exactly that name is in the adapter.
        throw new AssertionError(name + " is not listed");
    }
}

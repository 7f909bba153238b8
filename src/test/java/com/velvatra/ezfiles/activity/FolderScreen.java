package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A folder made for a test in main storage, opened from home as a user does; taps on its rows. */
final class FolderScreen {

    final File folder;
    MainESFileActivity main;
    FileListFragment list;

    FolderScreen(String name, String... files) throws IOException {
        folder = new File(StorageVolume2.mainStorage.getPath(), name);
        assertTrue(folder.mkdirs());
        for (String file : files) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
                out.write(("content of " + file).getBytes("UTF-8"));
            }
        }
    }

    /** A server's or cloud's screen open on list in main, whose files are folder on disk. */
    FolderScreen(MainESFileActivity main, FileListFragment list, File folder) {
        this.main = main;
        this.list = list;
        this.folder = folder;
    }

    /** Starts the main screen, opens main storage from home and then the folder. */
    FolderScreen open() throws Exception {
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        main = (MainESFileActivity) new AppLauncher().start(
                new Intent(RuntimeEnvironment.getApplication(), MainESFileActivity.class));
        main.onItemSelected(StorageVolume2.mainStorage);
        list = (FileListFragment) main.getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> names().contains(folder.getName()), 10000));
        tap(folder.getName());
        assertTrue(AppLauncher.waitFor(() -> folder.getAbsolutePath().equals(list.getCurrentTitle()) && !names().isEmpty(), 10000));
        return this;
    }

    AbsListView shownList() {
        AbsListView view = list.getView().findViewById(R.id.list);
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            view = list.getView().findViewById(R.id.grid);
        }
        return view;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        Adapter adapter = shownList().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem) {
                names.add(((FileItem) item).getName());
            }
        }
        return names;
    }

    void tap(String name) {
        AbsListView view = shownList();
        int i = names().indexOf(name);
        assertTrue(name + " is not listed", i >= 0);
        View row = view.getChildAt(i - view.getFirstVisiblePosition());
        if (row == null) {
            row = view.getAdapter().getView(i, null, view);
        }
        // a user reads the list before the next tap (the list ignores taps closer than 400 ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performItemClick(row, i, view.getAdapter().getItemId(i));
        AppLauncher.idle();
    }

    /** A long press on a row checks it (and starts the selection when none is running). */
    void longPress(String name) {
        AbsListView view = shownList();
        view.setItemChecked(names().indexOf(name), true);
        AppLauncher.idle();
    }
}

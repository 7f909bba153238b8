package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.FileInfoDialog;
import com.velvatra.ezfiles.filesystem.DocumentFileSystem;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.HiddenAwareFile;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Jobs 7 and 8: the properties dialog counts items and bytes; hide and unhide a folder. */
@RunWith(RobolectricTestRunner.class)
public class PropertiesAndHideTest {

    private static String repeat(char c, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(c);
        }
        return b.toString();
    }

    /** BaseFileFragment.showProperties: the dialog on the screen; returns its size and count rows once counted. */
    private static String[] properties(OpsHost host, FileSession session, List<FileItem> items, String counted) throws Exception {
        FileInfoDialog dialog = new FileInfoDialog();
        dialog.setup(host.screen.getApplicationContext(), session, items);
        AndroidUtils.showFragmentDialog(host.screen.getSupportFragmentManager(), dialog, "properties", false);
        String[] rows = new String[2];
        OpsHost.waitFor(() -> {
            if (dialog.getDialog() == null) {
                return false;
            }
            rows[0] = ((TextView) dialog.getDialog().findViewById(R.id.file_size)).getText().toString();
            rows[1] = ((TextView) dialog.getDialog().findViewById(R.id.file_contents)).getText().toString();
            return rows[1].equals(counted);
        }, 15000);
        dialog.dismiss();
        OpsHost.idle();
        return rows;
    }

    @Test
    public void propertiesCountItemsAndSize() throws Exception {
        OpsHost host = new OpsHost();
        File music = OpsHost.folder("Music");
        OpsHost.write(music, "intro.mp3", repeat('a', 1200));
        OpsHost.write(music, "live/encore.mp3", repeat('b', 800));
        OpsHost.write(music, "live/cover.jpg", repeat('c', 34));
        File other = OpsHost.write(OpsHost.folder("Misc"), "big.bin", repeat('d', 5000));
        FileSession session = OpsHost.session(music);

        // one folder: itself, intro.mp3, live, encore.mp3, cover.jpg
        String[] rows = properties(host, session, Collections.singletonList(OpsHost.item(music)),
                host.screen.getString(R.string.ja, 5, 5));
        assertEquals(host.screen.getString(R.string.ja, 5, 5), rows[1]);
        assertTrue(rows[0], rows[0].endsWith("(2,034 bytes)"));

        // a selection of a folder and a file
        rows = properties(host, session, Arrays.asList(OpsHost.item(new File(music, "live")), OpsHost.item(other)),
                host.screen.getString(R.string.ja, 4, 4));
        assertEquals(host.screen.getString(R.string.ja, 4, 4), rows[1]);
        assertTrue(rows[0], rows[0].endsWith("(5,834 bytes)"));
    }

    private static FileItem listed(FileSession session, File dir, String name) throws Exception {
        for (FileItem item : session.listFiles(session.getItem(dir.getAbsolutePath()))) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static void hide(FileSession session, FileItem item, boolean hide) throws InterruptedException {
        List<Boolean> done = new ArrayList<>();
        new DocumentFileSystem.HideTask((DocumentFileSystem) session.getFileSystem(), item, hide, new DocumentFileSystem.HideCallback() {
            @Override
            public void onFailed() {
                done.add(null);
            }

            @Override
            public void onFinished(boolean hidden) {
                done.add(hidden);
            }
        }).execute(new Void[0]);
        assertTrue(OpsHost.waitFor(() -> !done.isEmpty(), 10000));
        assertEquals(hide, done.get(0));
    }

    @Test
    public void hidesAndUnhidesAFolder() throws Exception {
        File pictures = OpsHost.folder("Pictures");
        File tripDir = new File(pictures, "Trip");
        OpsHost.write(pictures, "Trip/beach.jpg", "jpeg");
        OpsHost.write(pictures, "Family/home.jpg", "jpeg");
        FileSession session = OpsHost.session(pictures);

        // the folder's hide/unhide menu item (FileListFragment.setHidden)
        FileItem trip = listed(session, pictures, "Trip");
        assertFalse(trip.isHidden());
        hide(session, trip, true);
        assertTrue(trip.isHidden());
        assertEquals(FileEntry.Visibility.HIDDEN_DOTHIDDEN, ((FileEntry) trip).getVisibility());
        assertEquals(Collections.singletonList("Trip"), Files.readAllLines(new File(pictures, ".hidden").toPath()));
        // the state the library scan reads back
        assertEquals(FileEntry.Visibility.HIDDEN_DOTHIDDEN,
                HiddenAwareFile.getHiddenState(StorageVolume2.mainStorage, tripDir, new HashMap<>()));
        assertEquals(FileEntry.Visibility.VISIBLE,
                HiddenAwareFile.getHiddenState(StorageVolume2.mainStorage, new File(pictures, "Family"), new HashMap<>()));

        hide(session, trip, false);
        assertFalse(trip.isHidden());
        assertEquals(FileEntry.Visibility.VISIBLE,
                HiddenAwareFile.getHiddenState(StorageVolume2.mainStorage, tripDir, new HashMap<>()));
        assertTrue(tripDir.isDirectory());
    }
}

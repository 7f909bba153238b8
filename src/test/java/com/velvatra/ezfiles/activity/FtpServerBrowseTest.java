package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * An FTP server added on the remote screen (tested before it is saved) is browsed: its file is
 * listed and downloaded, a file is uploaded and renamed, and one is deleted, on a real FTP server on loopback;
 * a local file copied in a folder is pasted onto the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("ftp-home"), "hello over ftp");
        int port = RemoteServerScreens.startFtpServer(home, temp.newFile("users.properties"), "alice", "secret");

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.FTP, port, "alice", "secret", false);
        RemoteServerScreens.openServer(main, saved, "hello.txt");

        // copy in: a file copied in a main storage folder, pasted on the server's screen (CopyMoveTask)
        FolderMenus.bindCommandService();
        FolderScreen local = new FolderScreen("FtpCopyIn", "local.txt");
        local.main = main;
        main.onItemSelected(StorageVolume2.mainStorage);
        local.list = (FileListFragment) main.getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> local.names().contains("FtpCopyIn"), 10000));
        local.tap("FtpCopyIn");
        assertTrue(AppLauncher.waitFor(() -> local.names().contains("local.txt"), 10000));
        FolderMenus.select(local, "local.txt");
        FolderMenus.bottom(local, R.id.bottom_menu_copy);
        main.getNavigator("test").openLocation(StorageLocation.REMOTE, 0);
        AppLauncher.idle();
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");
        FolderMenus.click(main.findViewById(R.id.bottom_menu_paste));
        assertTrue("pasted onto the server", AppLauncher.waitFor(() -> new File(home, "local.txt").exists()
                && RemoteServerScreens.listed(screen, "local.txt") != null, 15000));
        assertEquals("content of local.txt", RemoteServerScreens.read(new File(home, "local.txt")));

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello over ftp", "", home);
        RemoteServerScreens.renamesNotesAndDeletesHello(screen, "", home);
    }

    /** A picture's thumbnail load that a list reload stops is no failure: its next load gets it. */
    @Test
    public void aStoppedThumbnailLoadIsTriedAgain() throws Exception {
        File home = temp.newFolder("ftp-home");
        Files.write(new File(home, "photo.jpg").toPath(), new byte[400000]);
        // 100 KB a second: the picture takes 4 s, and a load looks for a stop after each 256 KB
        int port = RemoteServerScreens.startFtpServer(home, temp.newFile("users.properties"), "alice", "secret", 100000);
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.FTP, port, "alice", "secret", false);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "photo.jpg");
        FileItem photo = RemoteServerScreens.listed(screen, "photo.jpg");
        Uri thumbnail = Uri.parse(FileUtils.buildUri(photo));
        FileSession session = photo.getSession();

        Thread load = new Thread(() -> session.openStream(thumbnail.getScheme(), thumbnail.getPath()));
        load.start();
        Thread.sleep(1000);
        session.cancelLoading(thumbnail.toString());
        load.join();
        assertNotNull(session.openStream(thumbnail.getScheme(), thumbnail.getPath()));
    }

    /** The editor's test connection refuses a wrong password: nothing is saved, the editor stays. */
    @Test
    public void refusedLoginIsNotSaved() throws Exception {
        int port = RemoteServerScreens.startFtpServer(temp.newFolder("ftp-home"), temp.newFile("users.properties"),
                "alice", "secret");
        RemoteServerScreens.refusesWrongPassword(StorageLocation.FTP, port, "alice");
    }
}

package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * OneDrive added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveBrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OneDriveTestServer server;

    @After
    public void stopServer() {
        CloudScreens.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = temp.newFolder("onedrive-home");
        Files.write(new File(home, "hello.txt").toPath(), "hello from onedrive".getBytes(StandardCharsets.UTF_8));
        server = new OneDriveTestServer(home, "onedrive-token-1");
        CloudScreens.pointAt(StorageLocation.ONEDRIVE, server.start(), "onedrive-token-1");

        MainESFileActivity main = CloudScreens.openCloudList();
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.ONEDRIVE, "hello.txt");

        assertEquals("hello from onedrive",
                RemoteServerScreens.download(screen, RemoteServerScreens.listed(screen, "hello.txt")));

        RemoteServerScreens.upload(screen, "/notes.txt", "written by the app");
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "notes.txt")));

        screen.getOperator().deleteFile(RemoteServerScreens.listed(screen, "hello.txt"));
        assertFalse(new File(home, "hello.txt").exists());
    }
}

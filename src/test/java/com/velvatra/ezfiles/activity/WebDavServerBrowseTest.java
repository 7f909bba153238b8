package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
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
 * A WebDAV server added on the remote screen (plain http; tested before it is saved) is browsed:
 * its file is listed and downloaded, a file is uploaded and renamed, and one is deleted, on a WebDAV server on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestWebDavServer server;

    @After
    public void stopServer() {
        RemoteServerScreens.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        File home = temp.newFolder("dav-home");
        Files.write(new File(home, "hello.txt").toPath(), "hello over webdav".getBytes(StandardCharsets.UTF_8));
        server = new TestWebDavServer(home, "carol", "secret");
        int port = server.start();

        MainESFileActivity main = RemoteServerScreens.openRemoteList();
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.WEBDAV, port, "carol", "secret", true);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");

        assertEquals("hello over webdav",
                RemoteServerScreens.download(screen, RemoteServerScreens.listed(screen, "hello.txt")));

        RemoteServerScreens.upload(screen, "/notes.txt", "written by the app");
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "notes.txt")));

        screen.getOperator().rename(screen.getOperator().getItem("/notes.txt"),
                screen.getOperator().getItem("/renamed.txt"), null, null);
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "renamed.txt")));

        screen.getOperator().deleteFile(RemoteServerScreens.listed(screen, "hello.txt"));
        assertFalse(new File(home, "hello.txt").exists());
        assertTrue(new File(home, "renamed.txt").exists());
    }
}

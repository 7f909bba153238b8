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
 * Box added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxBrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private BoxTestServer server;

    @After
    public void stopServer() {
        CloudScreens.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = temp.newFolder("box-home");
        Files.write(new File(home, "hello.txt").toPath(), "hello from box".getBytes(StandardCharsets.UTF_8));
        server = new BoxTestServer(home, "box-token-1");
        String url = server.start();
        CloudScreens.pointAt(StorageLocation.BOX, url, "box-token-1");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("CloudServers", 0).edit()
                .putString("box_upload_url", url).commit();

        MainESFileActivity main = CloudScreens.openCloudList();
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.BOX, "hello.txt");

        assertEquals("hello from box",
                RemoteServerScreens.download(screen, RemoteServerScreens.listed(screen, "hello.txt")));

        RemoteServerScreens.upload(screen, "/notes.txt", "written by the app");
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "notes.txt")));

        screen.getOperator().deleteFile(RemoteServerScreens.listed(screen, "hello.txt"));
        assertFalse(new File(home, "hello.txt").exists());
    }
}

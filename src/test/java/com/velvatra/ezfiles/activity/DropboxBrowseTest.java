package com.velvatra.ezfiles.activity;

import cloud.server.DropboxTestServer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Dropbox added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder; then the screen's menus make a folder, rename a file, paste a
 * copy of it into the folder and delete the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("dropbox-home"), "hello from dropbox");
        CloudScreens.pointAt(StorageLocation.DROPBOX, RemoteServerScreens.stopAfterTest(new DropboxTestServer(home, "dropbox-token-1")).start(), "dropbox-token-1");

        CloudScreens.preloadClasses("dropbox-core-sdk");
        CloudScreens.preloadClasses("jackson-core");
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.DROPBOX, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello from dropbox", "", home);
        RemoteServerScreens.deletesHello(screen, home);
        RemoteServerScreens.createsRenamesAndPastes(main, screen, home, "notes.txt");
    }
}

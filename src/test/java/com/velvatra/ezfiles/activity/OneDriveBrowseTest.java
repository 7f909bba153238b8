package com.velvatra.ezfiles.activity;

import cloud.server.OneDriveTestServer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * OneDrive added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("onedrive-home"), "hello from onedrive");
        CloudScreens.pointAt(StorageLocation.ONEDRIVE, RemoteServerScreens.stopAfterTest(new OneDriveTestServer(home, "onedrive-token-1")).start(), "onedrive-token-1");

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.ONEDRIVE, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello from onedrive", "", home);
        RemoteServerScreens.deletesHello(screen, home);
    }
}

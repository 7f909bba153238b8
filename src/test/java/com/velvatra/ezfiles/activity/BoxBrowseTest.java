package com.velvatra.ezfiles.activity;

import cloud.server.BoxTestServer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Box added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("box-home"), "hello from box");
        String url = RemoteServerScreens.stopAfterTest(new BoxTestServer(home, "box-token-1")).start();
        CloudScreens.pointAt(StorageLocation.BOX, url, "box-token-1");
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("CloudServers", 0).edit()
                .putString("box_upload_url", url).commit();

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.BOX, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello from box", "", home);
        RemoteServerScreens.deletesHello(screen, home);
    }
}

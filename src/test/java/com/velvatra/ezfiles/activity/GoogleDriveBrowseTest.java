package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Google Drive added from the main screen's cloud list (footer, cloud choice, sign-in stand-in) is
 * browsed on a loopback replacement of its API: a file is listed and downloaded, one uploaded and
 * one deleted in the real folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("drive-home"), "hello from drive");
        CloudScreens.googleDrive(home, "drive-token-1");
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        FileListFragment screen = CloudScreens.addCloud(main, StorageLocation.GOOGLEDRIVE, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello from drive", "", home);
        RemoteServerScreens.deletesHello(screen, home);
    }

    /** With its server unreachable, adding the account says which cloud couldn't be reached. */
    @Test
    public void unreachableServerIsNamed() throws Exception {
        CloudScreens.googleDrive(temp.newFolder("drive-home"), "drive-token-2");
        CloudScreens.pointAt(StorageLocation.GOOGLEDRIVE, "http://127.0.0.1:" + RemoteServerScreens.freePort() + "/", "drive-token-2");
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        CloudScreens.chooseCloud(main, StorageLocation.GOOGLEDRIVE);
        assertTrue(AppLauncher.waitFor(() -> "Could not connect to Google Drive".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }
}

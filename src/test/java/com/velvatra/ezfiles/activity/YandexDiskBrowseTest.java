package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;

import cloud.server.YandexDiskServer;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.YandexProvider;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.listener.ConnectionCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A Yandex Disk account signed in (sign-in stand-in) is opened from the main screen's cloud list
 * and browsed over WebDAV on a loopback replacement of the service: a file is listed and downloaded,
 * one uploaded and one deleted in the real folder; then the screen's menus make a folder, rename a
 * file, paste a copy of it into the folder and delete the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class YandexDiskBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void signedInAccountListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("yandex-home"), "hello from the disk");
        String[] urls = RemoteServerScreens.stopAfterTest(new YandexDiskServer(home, "yandex-token-1")).start();
        CloudScreens.pointAt(StorageLocation.YANDEX, urls[0], "yandex-token-1");
        RuntimeEnvironment.getApplication().getSharedPreferences("CloudServers", 0).edit()
                .putString(StorageLocation.YANDEX.getCode() + "_api_url", urls[1]).commit();

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.CLOUD);
        int[] account = {-1};
        YandexProvider.getInstance(main).signIn(main, 0, new ConnectionCallback() {
            @Override
            public void onConnecting(StorageLocation location) {
            }

            @Override
            public void onError(StorageLocation location, String host, int port, String path, String message) {
            }

            @Override
            public void onSuccess(StorageLocation location, int key) {
                account[0] = key;
            }
        });
        assertEquals(0, account[0]);
        main.getCurrentFragment().setSearchVisible(false); // the list reloads its accounts
        FileListFragment screen = CloudScreens.openAccount(main, StorageLocation.YANDEX, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello from the disk", "", home);
        RemoteServerScreens.deletesHello(screen, home);
        RemoteServerScreens.createsRenamesAndPastes(main, screen, home, "notes.txt");
    }
}

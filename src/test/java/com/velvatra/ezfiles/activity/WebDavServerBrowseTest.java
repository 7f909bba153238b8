package com.velvatra.ezfiles.activity;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * A WebDAV server added on the remote screen (plain http; tested before it is saved) is browsed:
 * its file is listed and downloaded, a file is uploaded and renamed, and one is deleted, on a WebDAV server on
 * loopback: Debian's apache2 with mod_dav (scripts/webdav.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        int port = RemoteServerScreens.freePort();
        File dir = temp.newFolder("webdav");
        RemoteServerScreens.startScript("webdav.sh", dir.getPath(), String.valueOf(port), "carol", "secret");
        File home = RemoteServerScreens.withHello(new File(dir, "share"), "hello over webdav");

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.WEBDAV, port, "carol", "secret", true);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello over webdav", "", home);
        RemoteServerScreens.renamesNotesAndDeletesHello(screen, "", home);
    }
}

package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SFTP server added on the remote screen (tested before it is saved) is browsed: its file is
 * listed and downloaded, a file is uploaded and renamed, and one is deleted, on a real SSH server on loopback;
 * then the screen's menus make a folder, rename a file, paste a copy of it into the folder and delete the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("sftp-home"), "hello over sftp");
        int port = startServer(home, (name, pass, session) -> "bob".equals(name) && "secret".equals(pass), "host.key", 0).getPort();

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.SFTP, port, "bob", "secret", false);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello over sftp", "", home);
        // an upload over the file replaces all of its content
        RemoteServerScreens.upload(screen, "/hello.txt", "hi");
        assertEquals("hi", RemoteServerScreens.read(new File(home, "hello.txt")));
        RemoteServerScreens.renamesNotesAndDeletesHello(screen, "", home);
        RemoteServerScreens.createsRenamesAndPastes(main, screen, home, "renamed.txt");
    }

    @Test
    public void anotherHostKeyAtTheSavedAddressIsRefusedBeforeThePassword() throws Exception {
        File home = RemoteServerScreens.withHello(temp.newFolder("sftp-home"), "hello over sftp");
        SshServer first = startServer(home, (name, pass, session) -> true, "host.key", 0);
        int port = first.getPort();
        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        RemoteServerScreens.addServer(main, StorageLocation.SFTP, port, "bob", "secret", false);
        first.stop(true);

        // another machine answers at the same address with its own host key
        List<String> passwords = new CopyOnWriteArrayList<>();
        startServer(home, (name, pass, session) -> passwords.add(pass), "other.key", port);
        int saved = RemoteServerScreens.savedCount(main);
        ShadowToast.reset();
        RemoteServerScreens.submitServer(main, StorageLocation.SFTP, port, "bob", "secret", false);
        assertTrue("the refusal is shown", AppLauncher.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
        assertEquals(saved, RemoteServerScreens.savedCount(main));
        assertTrue("no password reaches it", passwords.isEmpty());
    }

    private SshServer startServer(File home, PasswordAuthenticator passwords, String hostKey, int port) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(temp.getRoot(), hostKey).toPath()));
        server.setPasswordAuthenticator(passwords);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
        RemoteServerScreens.stopAfterTest(() -> server.stop(true));
        return server;
    }
}

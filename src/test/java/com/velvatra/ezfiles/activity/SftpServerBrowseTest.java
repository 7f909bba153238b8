package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * An SFTP server added on the remote screen (tested before it is saved) is browsed: its file is
 * listed and downloaded, a file is uploaded and renamed, and one is deleted, on a real SSH server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SshServer server;

    @After
    public void stopServer() throws Exception {
        RemoteServerScreens.close();
        if (server != null) {
            server.stop(true);
        }
    }

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        File home = temp.newFolder("sftp-home");
        Files.write(new File(home, "hello.txt").toPath(), "hello over sftp".getBytes(StandardCharsets.UTF_8));
        int port = startServer(home, "bob", "secret");

        MainESFileActivity main = RemoteServerScreens.openRemoteList();
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.SFTP, port, "bob", "secret", false);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");

        assertEquals("hello over sftp",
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

    private int startServer(File home, String user, String password) throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(temp.getRoot(), "host.key").toPath()));
        server.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
        return server.getPort();
    }
}

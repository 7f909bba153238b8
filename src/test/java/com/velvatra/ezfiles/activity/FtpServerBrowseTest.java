package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.FileListFragment;

import androidx.appcompat.app.AlertDialog;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * An FTP server added on the remote screen (tested before it is saved) is browsed: its file is
 * listed and downloaded, a file is uploaded and renamed, and one is deleted, on a real FTP server on loopback;
 * a local file copied in a folder is pasted onto the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FtpServer server;

    @After
    public void stopServer() {
        RemoteServerScreens.close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        File home = temp.newFolder("ftp-home");
        Files.write(new File(home, "hello.txt").toPath(), "hello over ftp".getBytes(StandardCharsets.UTF_8));
        int port = startServer(home, "alice", "secret");

        MainESFileActivity main = RemoteServerScreens.openRemoteList();
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.FTP, port, "alice", "secret", false);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "hello.txt");

        assertEquals("hello over ftp",
                RemoteServerScreens.download(screen, RemoteServerScreens.listed(screen, "hello.txt")));

        // copy in: a file copied in a main storage folder, pasted on the server's screen (CopyMoveTask)
        FolderMenus.bindCommandService();
        FolderScreen local = new FolderScreen("FtpCopyIn", "local.txt");
        local.main = main;
        main.onItemSelected(StorageVolume2.mainStorage);
        local.list = (FileListFragment) main.getCurrentFragment();
        assertTrue(AppLauncher.waitFor(() -> local.names().contains("FtpCopyIn"), 10000));
        local.tap("FtpCopyIn");
        assertTrue(AppLauncher.waitFor(() -> local.names().contains("local.txt"), 10000));
        FolderMenus.select(local, "local.txt");
        FolderMenus.bottom(local, R.id.bottom_menu_copy);
        main.getNavigator("test").openLocation(StorageLocation.REMOTE, 0);
        AppLauncher.idle();
        screen = RemoteServerScreens.openServer(main, saved, "hello.txt");
        FileListFragment server = screen;
        FolderMenus.click(main.findViewById(R.id.bottom_menu_paste));
        assertTrue("pasted onto the server", AppLauncher.waitFor(() -> new File(home, "local.txt").exists()
                && RemoteServerScreens.listed(server, "local.txt") != null, 15000));
        assertEquals("content of local.txt", RemoteServerScreens.read(new File(home, "local.txt")));

        RemoteServerScreens.upload(screen, "/notes.txt", "written by the app");
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "notes.txt")));

        screen.getOperator().rename(screen.getOperator().getItem("/notes.txt"),
                screen.getOperator().getItem("/renamed.txt"), null, null);
        assertEquals("written by the app", RemoteServerScreens.read(new File(home, "renamed.txt")));

        screen.getOperator().deleteFile(RemoteServerScreens.listed(screen, "hello.txt"));
        assertFalse(new File(home, "hello.txt").exists());
        assertTrue(new File(home, "renamed.txt").exists());
    }

    /** The editor's test connection refuses a wrong password: nothing is saved, the editor stays. */
    @Test
    public void refusedLoginIsNotSaved() throws Exception {
        int port = startServer(temp.newFolder("ftp-home"), "alice", "secret");

        MainESFileActivity main = RemoteServerScreens.openRemoteList();
        int saved = RemoteServerScreens.savedCount(main);
        AlertDialog editor = RemoteServerScreens.submitServer(main, StorageLocation.FTP, port, "alice", "wrong", false);

        assertTrue("the refusal is shown", AppLauncher.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:" + port));
        assertEquals(saved, RemoteServerScreens.savedCount(main));
        assertTrue(editor.isShowing());
    }

    private int startServer(File home, String user, String password) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(temp.newFile("users.properties"));
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(account);

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        return port;
    }
}

package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.filesystem.StreamSource;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.widget.ServiceListAdapter;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Predicate;
import java.util.List;

/**
 * What a user does with a server on the "remote" screen: add it through the add-location list and
 * the server editor (which test-connects before saving), open its saved entry, then list, download,
 * upload and delete through the screen's own file session.
 */
final class RemoteServerScreens {

    private static ActivityController<MainESFileActivity> screen;
    private static final List<AutoCloseable> servers = new ArrayList<>();

    private RemoteServerScreens() {
    }

    /**
     * The test's temporary folder; when the test ends, the app is left as a user leaves it (so the
     * screen's connections and tasks end with the test) and the servers given to stopAfterTest stop.
     */
    static final class TestSession extends TemporaryFolder {
        @Override
        protected void after() {
            if (screen != null) {
                screen.pause().stop().destroy();
                AppLauncher.idle();
                screen = null;
            }
            while (!servers.isEmpty()) {
                try {
                    servers.remove(servers.size() - 1).close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            super.after();
        }
    }

    static <T extends AutoCloseable> T stopAfterTest(T server) {
        servers.add(server);
        return server;
    }

    /** A real FTP server on a loopback port (returned) with one account whose home is home. */
    static int startFtpServer(File home, File usersFile, String user, String password) throws Exception {
        return startFtpServer(home, usersFile, user, password, 0);
    }

    /** downloadRate: the bytes a second the server sends the account (0: no limit). */
    static int startFtpServer(File home, File usersFile, String user, String password, int downloadRate) throws Exception {
        int port = freePort();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(usersFile);
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(java.util.Arrays.<Authority>asList(new WritePermission(),
                new org.apache.ftpserver.usermanager.impl.TransferRatePermission(downloadRate, 0)));
        userManager.save(account);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        server.start();
        stopAfterTest(server::stop);
        return port;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs scripts/script with args, which starts a Debian server and prints its pid; it is stopped after the test. */
    static void startScript(String script, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", "scripts/" + script));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String pid = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(script + " started its server (.ci/run installs the package)", 0, process.waitFor());
        ProcessHandle server = ProcessHandle.of(Long.parseLong(pid)).orElseThrow();
        stopAfterTest(() -> {
            server.descendants().forEach(ProcessHandle::destroy);
            server.destroy();
        });
    }

    /** Writes hello.txt with text into folder; returns folder. */
    static File withHello(File folder, String text) throws IOException {
        Files.write(new File(folder, "hello.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    static int savedCount(MainESFileActivity main) {
        return remoteList(main).getAdapter().getCount() - 1;
    }

    /**
     * The main screen showing the server screen (share over Wi-Fi, nearby devices), with Wi-Fi on
     * at this machine's loopback address; ssid names the network (null: none).
     */
    static MainESFileActivity openServerScreen(String ssid) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf(wifi).setConnectionInfo(info);

        AppLauncher.disconnectNetwork();
        MainESFileActivity main = (MainESFileActivity) new AppLauncher().start(
                new Intent(context, MainESFileActivity.class));
        main.getNavigator("test").openLocation(StorageLocation.SERVER, 0);
        AppLauncher.idle();
        return main;
    }

    /** The main screen showing the list of saved servers (REMOTE) or of cloud accounts (CLOUD). */
    static MainESFileActivity openList(StorageLocation list) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(MainESFileActivity.class,
                new Intent(context, MainESFileActivity.class)).setup();
        MainESFileActivity main = screen.get();
        AppLauncher.idle();
        main.getNavigator("test").openLocation(list, 0);
        AppLauncher.idle();
        assertEquals(list, main.getCurrentFragment().getFileLocation());
        return main;
    }

    /** Home's network tiles (the NETWORK tab's grid). */
    static GridView homeTiles(MainESFileActivity main) {
        return main.getCurrentFragment().getView().findViewById(R.id.grid3);
    }

    /** The position of the first home tile whose location is accepted, or -1. */
    static int homeTile(MainESFileActivity main, Predicate<StorageVolume2> location) {
        for (int i = 0; i < homeTiles(main).getAdapter().getCount(); i++) {
            if (location.test(((HistoryEntry) homeTiles(main).getAdapter().getItem(i)).getLocation())) {
                return i;
            }
        }
        return -1;
    }

    static AlertDialog dialog(MainESFileActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " dialog shown", fragment != null);
        return (AlertDialog) fragment.getDialog();
    }

    /** The rename dialog shown takes the new name and OK. */
    static void renameTo(MainESFileActivity main, String name) {
        AlertDialog rename = dialog(main, "rename");
        ((EditText) rename.findViewById(R.id.file_name)).setText(name);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
    }

    /** The editor's test connection refuses a wrong password: nothing is saved, the editor stays. */
    static void refusesWrongPassword(StorageLocation type, int port, String user) throws Exception {
        MainESFileActivity main = openList(StorageLocation.REMOTE);
        int saved = savedCount(main);
        AlertDialog editor = submitServer(main, type, port, user, "wrong", false);
        assertTrue("the refusal is shown", AppLauncher.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1:" + port));
        assertEquals(saved, savedCount(main));
        assertTrue(editor.isShowing());
    }

    private static ListView remoteList(MainESFileActivity main) {
        return main.getCurrentFragment().getView().findViewById(R.id.list);
    }

    /**
     * Footer "add" -> protocol in the add-location list -> server editor filled and confirmed; waits
     * until the saved server shows in the list. plainHttp unchecks WebDAV's https.
     */
    static HistoryEntry addServer(MainESFileActivity main, StorageLocation type, int port, String user,
                                  String password, boolean plainHttp) throws Exception {
        return addServer(main, type, port, user, password, plainHttp, null);
    }

    /** smbVersion: the SMB protocol picked in the editor's spinner (null = its default row). */
    static HistoryEntry addServer(MainESFileActivity main, StorageLocation type, int port, String user,
                                  String password, boolean plainHttp, String smbVersion) throws Exception {
        java.util.List<Object> before = savedLocations(main);
        submitServer(main, type, port, user, password, plainHttp, smbVersion);
        assertTrue("the server is tested and saved", AppLauncher.waitFor(
                () -> savedLocations(main).size() == before.size() + 1, 20000));
        assertTrue("the editor closes", AppLauncher.waitFor(
                () -> main.getSupportFragmentManager().findFragmentByTag("server_edit") == null, 5000));
        ListAdapter rows = remoteList(main).getAdapter();
        for (int i = 0; i < rows.getCount() - 1; i++) {
            HistoryEntry entry = (HistoryEntry) rows.getItem(i);
            if (!before.contains(entry.getLocation())) {
                assertEquals(type, entry.getLocation().getType());
                return entry;
            }
        }
        throw new AssertionError("no new row");
    }

    private static java.util.List<Object> savedLocations(MainESFileActivity main) {
        java.util.List<Object> locations = new java.util.ArrayList<>();
        ListAdapter rows = remoteList(main).getAdapter();
        for (int i = 0; i < rows.getCount() - 1; i++) { // without the footer
            locations.add(((HistoryEntry) rows.getItem(i)).getLocation());
        }
        return locations;
    }

    /** The add steps up to the editor's OK; returns the editor's dialog. */
    static AlertDialog submitServer(MainESFileActivity main, StorageLocation type, int port, String user,
                                    String password, boolean plainHttp) throws Exception {
        return submitServer(main, type, port, user, password, plainHttp, null);
    }

    /** Footer "add" -> the row of type in the add-location list. */
    static void chooseService(MainESFileActivity main, StorageLocation type) {
        ListView servers = remoteList(main);
        int before = servers.getAdapter().getCount() - 1; // without the footer
        clickRow(servers, before); // the footer
        AppLauncher.idle();

        ListView services = dialog(main, "add_remote").getListView();
        int row = -1;
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            if (((ServiceListAdapter.ServiceItem) services.getAdapter().getItem(i)).type == type) {
                row = i;
            }
        }
        assertTrue(type + " offered", row >= 0);
        clickRow(services, row);
        AppLauncher.idle();
    }

    static AlertDialog submitServer(MainESFileActivity main, StorageLocation type, int port, String user,
                                    String password, boolean plainHttp, String smbVersion) throws Exception {
        chooseService(main, type);

        AlertDialog editor = dialog(main, "server_edit");
        if (plainHttp) {
            ((RadioButton) editor.findViewById(R.id.server_encryption_no)).setChecked(true);
        }
        if (type == StorageLocation.SMB) { // SMB's port and protocol rows are behind "more"
            editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            android.widget.Spinner versions = editor.findViewById(R.id.server_protocol);
            for (int i = 0; i < versions.getCount(); i++) {
                if (java.util.Objects.equals(smbVersion, ((com.velvatra.ezfiles.widget.SmbVersionAdapter.SmbVersionItem)
                        versions.getItemAtPosition(i)).getVersion())) {
                    versions.setSelection(i);
                }
            }
        }
        ((EditText) editor.findViewById(R.id.server_host)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.server_port)).setText(String.valueOf(port));
        ((EditText) editor.findViewById(R.id.server_username)).setText(user);
        ((EditText) editor.findViewById(R.id.server_password)).setText(password);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return editor;
    }

    /** Taps the saved server's row and waits for its screen to list name. */
    static FileListFragment openServer(MainESFileActivity main, HistoryEntry server, String name) throws Exception {
        ListView servers = remoteList(main);
        int row = -1;
        for (int i = 0; i < servers.getAdapter().getCount() - 1; i++) {
            if (((HistoryEntry) servers.getAdapter().getItem(i)).getLocation() == server.getLocation()) {
                row = i;
            }
        }
        assertTrue("the saved server is listed", row >= 0);
        clickRow(servers, row);
        StorageLocation type = server.getLocation().getType();
        assertTrue("the server's screen opens", AppLauncher.waitFor(() -> {
            BaseFileFragment current = main.getCurrentFragment();
            return current != null && current.getFileLocation() == type;
        }, 10000));
        FileListFragment screen = (FileListFragment) main.getCurrentFragment();
        if (!AppLauncher.waitFor(() -> listed(screen, name) != null, 20000)) {
            dump(screen.getView(), "");
        }
        assertTrue(name + " listed", listed(screen, name) != null);
        return screen;
    }

    /** Prints the view tree with its texts (for a failing wait: what the screen shows instead). */
    static void dump(View view, String indent) {
        System.err.println(indent + view + (view instanceof android.widget.TextView
                ? " '" + ((android.widget.TextView) view).getText() + "'" : ""));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    static FileItem listed(BaseFileFragment fragment, String name) {
        if (fragment.getView() == null) {
            return null;
        }
        AbsListView list = fragment.getView().findViewById(R.id.list);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof FileItem && name.equals(((FileItem) item).getName())) {
                return (FileItem) item;
            }
        }
        return null;
    }

    static String download(FileListFragment screen, FileItem file) throws Exception {
        try (InputStream in = screen.getOperator().openInputStream(file, 0)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Writes text as a new file at path, the way a copy onto the server's screen does. */
    static void upload(FileListFragment screen, String path, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        FileItem target = screen.getOperator().getItem(path);
        screen.getOperator().writeFile(target, new StreamSource() {
            @Override
            public InputStream open(long position) {
                return new ByteArrayInputStream(data, (int) position, data.length - (int) position);
            }
        }, "text/plain", data.length, System.currentTimeMillis(), true, null, null);
    }

    /** Downloads hello.txt (its text: hello); uploads notes.txt to path on the screen, which is folder on the server. */
    static void downloadsHelloAndUploadsNotes(FileListFragment screen, String hello, String path, File folder)
            throws Exception {
        assertEquals(hello, download(screen, listed(screen, "hello.txt")));
        upload(screen, path + "/notes.txt", "written by the app");
        assertEquals("written by the app", read(new File(folder, "notes.txt")));
    }

    /** Renames path's notes.txt to renamed.txt, then deletes hello.txt; renamed.txt stays. */
    static void renamesNotesAndDeletesHello(FileListFragment screen, String path, File folder) throws Exception {
        screen.getOperator().rename(screen.getOperator().getItem(path + "/notes.txt"),
                screen.getOperator().getItem(path + "/renamed.txt"), null, null);
        assertEquals("written by the app", read(new File(folder, "renamed.txt")));
        deletesHello(screen, folder);
        assertTrue(new File(folder, "renamed.txt").exists());
    }

    /**
     * From the screen's menus: new folder Reports, name renamed to greeting.txt, which is copied and
     * pasted into Reports, then Reports deleted; the server's folder on disk shows each.
     */
    static void createsRenamesAndPastes(MainESFileActivity main, FileListFragment list, File folder, String name)
            throws Exception {
        FolderScreen screen = new FolderScreen(main, list, folder);
        FolderMenus.bindCommandService();
        FolderMenus.create(screen, R.id.menu_new_folder, "Reports");
        assertTrue("the new folder is listed", AppLauncher.waitFor(
                () -> screen.names().contains("Reports") && screen.names().contains(name), 15000));
        assertTrue(new File(folder, "Reports").isDirectory());

        FolderMenus.rename(screen, name, "greeting.txt");
        assertTrue("the renamed file is listed", AppLauncher.waitFor(() -> screen.names().contains("greeting.txt"), 15000));
        assertTrue(new File(folder, "greeting.txt").isFile());

        FolderMenus.select(screen, "greeting.txt");
        FolderMenus.bottom(screen, R.id.bottom_menu_copy);
        screen.tap("Reports");
        assertTrue(AppLauncher.waitFor(() -> String.valueOf(list.getCurrentTitle()).endsWith("/Reports"), 15000));
        FolderMenus.click(main.findViewById(R.id.bottom_menu_paste));
        assertTrue("the copy is pasted", AppLauncher.waitFor(() -> screen.names().contains("greeting.txt"), 15000));
        assertEquals(read(new File(folder, "greeting.txt")), read(new File(folder, "Reports/greeting.txt")));
        main.onBackPressed();
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("Reports"), 15000));
        deletesFolder(screen, "Reports");
    }

    /** Deletes folder name from the selection's menu: it leaves the list and the server's disk. */
    static void deletesFolder(FolderScreen screen, String name) throws Exception {
        FolderMenus.bindCommandService();
        FolderMenus.select(screen, name);
        FolderMenus.bottom(screen, R.id.bottom_menu_delete);
        PasteAndDeleteTest.confirmDelete(screen);
        assertTrue(name + " leaves the list", AppLauncher.waitFor(() -> !screen.names().contains(name), 15000));
        assertFalse(new File(screen.folder, name).exists());
    }

    static void deletesHello(FileListFragment screen, File folder) throws Exception {
        screen.getOperator().deleteFile(listed(screen, "hello.txt"));
        assertFalse(new File(folder, "hello.txt").exists());
    }

    static void clickRow(AbsListView list, int row) {
        assertNotNull(list.getAdapter());
        // a user's taps are apart in time (the lists ignore a second tap within half a second)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, list.getAdapter().getItemId(row));
    }

    static String read(java.io.File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

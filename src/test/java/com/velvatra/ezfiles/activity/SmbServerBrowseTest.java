package com.velvatra.ezfiles.activity;

import static com.velvatra.ezfiles.activity.RemoteServerScreens.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.dialog.SmbHostChooserDialog;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;

/**
 * An SMB server added on the remote screen (tested before it is saved) is browsed: its share is
 * listed and opened, a file is downloaded, one uploaded, renamed, a folder made and a file deleted,
 * an empty folder deleted from the selection's menu,
 * on Debian's samba (scripts/samba.sh) on loopback. The editor's default protocol runs SMB2 (smbj),
 * the "SMB1" choice runs jcifs. "Local network" finds the server on the device's (loopback) network.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbServerBrowseTest {

    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void addedServerListsDownloadsUploadsAndDeletes() throws Exception {
        browse(null, "smb2");
    }

    @Test
    public void smb1ServerListsDownloadsUploadsAndDeletes() throws Exception {
        browse("SMB1", "smb1");
    }

    /** A wrong password fails the editor's logon: nothing is saved, the editor stays. */
    @Test
    public void refusedLoginIsNotSaved() throws Exception {
        startServer(freePort(), "secret");
        RemoteServerScreens.refusesWrongPassword(StorageLocation.SMB, port, System.getProperty("user.name"));
    }

    /** The host chooser probes the device's network on the SMB port; the found host fills the editor, which saves it. */
    @Test
    @Config(instrumentedPackages = "jcifs") // a fresh jcifs, which reads the name-service address set below
    public void localNetworkScanFindsServer() throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        System.setProperty("jcifs.netbios.baddr", loopback); // the master-browser query stays on loopback
        startServer(445, "secret");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        int saved = RemoteServerScreens.savedCount(main);
        RemoteServerScreens.chooseService(main, StorageLocation.LOCAL_NETWORK);
        ListView hosts = RemoteServerScreens.dialog(main, "chooseSmb").findViewById(R.id.dialog_choose_smb_lv_smb);
        assertTrue("the server is found", AppLauncher.waitFor(() -> hosts.getAdapter().getCount() > 0, 30000));
        assertEquals(loopback, ((SmbHostChooserDialog.SmbHostEntry) hosts.getAdapter().getItem(0)).host);
        // Refresh scans again while the chooser stays open
        AlertDialog chooser = RemoteServerScreens.dialog(main, "chooseSmb");
        assertTrue(AppLauncher.waitFor(() -> chooser.findViewById(R.id.progressbar).getVisibility() == View.GONE, 30000));
        Button refresh = chooser.getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.progressbar).getVisibility());
        assertTrue("found again", AppLauncher.waitFor(() -> hosts.getAdapter().getCount() > 0, 30000));
        RemoteServerScreens.clickRow(hosts, 0);
        AppLauncher.idle();

        AlertDialog editor = RemoteServerScreens.dialog(main, "server_edit");
        assertEquals(loopback, ((EditText) editor.findViewById(R.id.server_host)).getText().toString());
        ((EditText) editor.findViewById(R.id.server_username)).setText(System.getProperty("user.name"));
        ((EditText) editor.findViewById(R.id.server_password)).setText("secret");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the server is tested and saved", AppLauncher.waitFor(
                () -> RemoteServerScreens.savedCount(main) == saved + 1, 20000));
        assertTrue("the chooser closes", AppLauncher.waitFor(
                () -> main.getSupportFragmentManager().findFragmentByTag("chooseSmb") == null, 5000));
    }

    private void browse(String version, String text) throws Exception {
        File share = RemoteServerScreens.withHello(startServer(freePort(), "secret"), "hello over " + text);
        assertTrue(new File(share, "empty").mkdir());

        MainESFileActivity main = RemoteServerScreens.openList(StorageLocation.REMOTE);
        HistoryEntry saved = RemoteServerScreens.addServer(main, StorageLocation.SMB, port, System.getProperty("user.name"),
                "secret", false, version);
        FileListFragment screen = RemoteServerScreens.openServer(main, saved, "share");
        AbsListView list = screen.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == RemoteServerScreens.listed(screen, "share")) {
                RemoteServerScreens.clickRow(list, i);
            }
        }
        assertTrue("the share's files listed", AppLauncher.waitFor(
                () -> RemoteServerScreens.listed(screen, "hello.txt") != null, 20000));

        RemoteServerScreens.downloadsHelloAndUploadsNotes(screen, "hello over " + text, "/share", share);
        RemoteServerScreens.renamesNotesAndDeletesHello(screen, "/share", share);

        FileItem folder = screen.getOperator().getItem("/share/made");
        assertTrue(screen.getOperator().createDirectory(folder, false));
        assertTrue(new File(share, "made").isDirectory());
        RemoteServerScreens.deletesFolder(new FolderScreen(main, screen, share), "empty");
    }

    private int port;

    /** Starts smbd on the loopback port with the share "share" for this user; returns the share's folder. */
    private File startServer(int port, String password) throws Exception {
        this.port = port;
        File dir = temp.newFolder("samba");
        RemoteServerScreens.startScript("samba.sh", dir.getPath(), String.valueOf(port), password);
        return new File(dir, "share");
    }
}

/*
 * Checks the server screen's Wi-Fi sharing end to end. The screen starts the FTP server with a
 * typed passcode and hidden files turned off, and shows its address and passcode. An Apache
 * Commons Net client then logs in over loopback, lists /Shared and downloads a file. Once the
 * screen stops the server, a new connection must fail. The fragment is kept in a field so the
 * cleanup step can stop a server that a failed assertion left running.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.fragment.ServerFragment;
import com.velvatra.ezfiles.service.FtpServerESFileService;
import com.velvatra.ezfiles.service.ServerSettings;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Share over Wi-Fi: the server screen starts the device's FTP server, a client on this machine
 * lists the shared folder and downloads a file over loopback, and the screen stops it again.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerShareTest {

    private ServerFragment fragment;

    @Before
    public void bindRealServices() {
        // Set before each test and cleared after it, so the property does not reach other tests in
        // the same JVM.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stopServer() {
        // The fragment stays null if opening the screen threw. A server still running here means
        // the test failed before its own stop tap, so it is stopped here to keep it from outliving
        // the test.
        if (fragment != null && FtpServerESFileService.isServerRunning()) {
            fragment.getView().findViewById(R.id.stop_service).performClick();
            AppLauncher.idle();
        }
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void serverScreenSharesStorageOverFtp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Shared");
        assertTrue(folder.mkdirs());
        write(new File(folder, "readme.txt"), "hello over ftp");
        write(new File(folder, ".hidden"), "secret");

        Context context = RuntimeEnvironment.getApplication();
        MainESFileActivity main = RemoteServerScreens.openServerScreen("\"Home\"");
        fragment = (ServerFragment) main.getCurrentFragment();

        // typed passcode, hidden files not shown
        ((CheckBox) fragment.getView().findViewById(R.id.random_passcode)).setChecked(false);
        ((EditText) fragment.getView().findViewById(R.id.passcode_edit)).setText("246810");
        ((CheckBox) fragment.getView().findViewById(R.id.show_hidden_files)).setChecked(false);
        FolderMenus.click(fragment.getView().findViewById(R.id.start_service));

        assertTrue("server started", AppLauncher.waitFor(FtpServerESFileService::isServerRunning, 10000));
        // The test sets no port, so it reads the one the settings hold once the server has
        // started.
        int port = ServerSettings.getPort(context);
        TextView address = fragment.getView().findViewById(R.id.ip_address);
        assertTrue(AppLauncher.waitFor(() -> address.getText().length() > 0, 5000));
        // The expected text comes from the service's own URL builder, using the loopback host and
        // the port read above.
        assertEquals(FtpServerESFileService.getServerUrl(InetAddress.getLoopbackAddress().getHostAddress(), port),
                address.getText().toString());
        assertEquals("246810", ((TextView) fragment.getView().findViewById(R.id.passcode)).getText().toString());

        FTPClient client = new FTPClient();
        client.setConnectTimeout(5000);
        client.connect(InetAddress.getLoopbackAddress(), port);
        // The wrong passcode is tried first on the same connection. The correct login that follows
        // shows that a refused login leaves the client connected.
        assertFalse("wrong passcode refused", client.login("laptop", "111111"));
        assertTrue(client.login("laptop", "246810"));
        // In passive mode the client opens the data connection itself, to the loopback server.
        // Binary type keeps the downloaded bytes exact.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        List<String> names = new ArrayList<>();
        for (FTPFile file : client.listFiles("/Shared")) {
            names.add(file.getName());
        }
        assertTrue(names.toString(), names.contains("readme.txt"));
        // The file is on disk, but show hidden files was unchecked before the start, so the
        // listing must leave it out.
        assertFalse(names.toString(), names.contains(".hidden"));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("/Shared/readme.txt", content));
        assertEquals("hello over ftp", content.toString("UTF-8"));
        client.logout();
        client.disconnect();

        FolderMenus.click(fragment.getView().findViewById(R.id.stop_service)); // shown while the server runs
        assertTrue("server stopped", AppLauncher.waitFor(() -> !FtpServerESFileService.isServerRunning(), 10000));
        FTPClient late = new FTPClient();
        late.setConnectTimeout(2000);
        // A connect that succeeds means the port is still listening, so the AssertionError is
        // thrown. It is not an IOException, so the catch below does not swallow it.
        try {
            late.connect(InetAddress.getLoopbackAddress(), port);
            late.disconnect();
            throw new AssertionError("server still accepts connections");
        } catch (java.io.IOException expected) {
            // closed
        }
    }

    /**
     * Creates no parent folders; the test makes Shared before it calls this.
     */
    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}

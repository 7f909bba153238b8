/*
 * Exercises nearby-device discovery on the server screen by feeding discovery and resolve
 * callbacks to Robolectric's NsdManager shadow. One test serves a temporary folder over a local
 * FTP server and taps the discovered device. It enters a wrong passcode and then the right one,
 * checking the refusal toast, the move away from FTP, and at last the listing of the shared
 * folder. The other test reports two services at once, refuses the second one's resolve as busy,
 * and checks that the app resolves it again and lists both. openDevice holds the discover,
 * resolve, tap and passcode steps the first test repeats.
 */
package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.ServerFragment;
import com.velvatra.ezfiles.service.TransferServiceName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;

/**
 * Nearby devices: a device advertised over NSD shows up on the server screen and, with its
 * passcode, opens as an FTP location listing its shared files; after a wrong passcode the next tap
 * asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyDeviceDiscoveryTest {

    /**
     * The TestSession rule provides the temporary folders used for the served files and for the
     * server's user file.
     */
    @Rule
    public TemporaryFolder temp = new RemoteServerScreens.TestSession();

    @Test
    public void advertisedDeviceIsFoundAndOpened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File home = temp.newFolder("other-phone");
        File folder = new File(home, "Shared");
        assertTrue(folder.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "readme.txt"))) {
            out.write("from the other phone".getBytes("UTF-8"));
        }
        // the other device's server, on this machine's loopback: it takes this phone's model as
        // the user and its passcode as the password
        int port = RemoteServerScreens.startFtpServer(home, temp.newFile("users.properties"),
                TransferServiceName.getModel(context), "135790");

        MainESFileActivity main = RemoteServerScreens.openServerScreen(null);

        // a wrong passcode: the login fails and the app leaves the device; the next tap asks again
        openDevice(main, port, "111111");
        // The app leaves the FTP location by itself after the failed login, so the test waits for
        // the current fragment's type to change.
        assertTrue("the refused device is left", AppLauncher.waitFor(
                () -> main.getCurrentFragment().getFileLocation() != StorageLocation.FTP, 15000));
        // The refusal toast is formatted with the address the device resolved to, which openDevice
        // sets to loopback.
        assertEquals("the refusal names the device", context.getString(R.string.o7, "127.0.0.1"),
                ShadowToast.getTextOfLatestToast());
        // Goes back to the server screen so the device list and discovery can be used again for
        // the second attempt.
        main.getNavigator("test").openLocation(StorageLocation.SERVER, 0);
        AppLauncher.idle();
        openDevice(main, port, "135790");
        // Taken after the right passcode opened the FTP location; the listing is polled on this
        // fragment.
        BaseFileFragment opened = main.getCurrentFragment();
        assertTrue("its shared folder is listed", AppLauncher.waitFor(() -> RemoteServerScreens.listed(opened, "Shared") != null, 15000));
    }

    @Test
    public void devicesFoundTogetherAreAllListed() throws Exception {
        MainESFileActivity main = RemoteServerScreens.openServerScreen(null);
        RecyclerView devices = main.getCurrentFragment().getView().findViewById(R.id.device_list);

        NsdManager nsd = (NsdManager) main.getSystemService(Context.NSD_SERVICE);
        // Fetches the listeners registered for the app's transfer service type; the last one
        // reports the found services.
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners("_fmtransferftp._tcp.");
        NsdServiceInfo first = service("ph-7-OtherPhone", null);
        NsdServiceInfo second = service("ph-8-ThirdPhone", null);
        listeners.get(listeners.size() - 1).onServiceFound(first);
        listeners.get(listeners.size() - 1).onServiceFound(second);
        // NSD resolves one service at a time and refuses the second while the first runs
        shadowOf(nsd).getResolveListeners(second).get(0).onResolveFailed(second, NsdManager.FAILURE_ALREADY_ACTIVE);
        shadowOf(nsd).getResolveListeners(first).get(0).onServiceResolved(service("ph-7-OtherPhone", "192.168.1.7"));
        // The retry shows up as a second resolve listener for the same service, hence a size of 2.
        assertTrue("the refused one is resolved again", AppLauncher.waitFor(
                () -> shadowOf(nsd).getResolveListeners(second).size() == 2, 5000));
        shadowOf(nsd).getResolveListeners(second).get(1).onServiceResolved(service("ph-8-ThirdPhone", "192.168.1.8"));
        // Two rows show neither service was dropped because of the busy refusal.
        assertTrue("both are listed", AppLauncher.waitFor(() -> devices.getAdapter().getItemCount() == 2, 5000));
    }

    /**
     * With a null host, host and port stay unset, as for a service that is found but not yet
     * resolved; with a host, the port is 2121.
     */
    private static NsdServiceInfo service(String name, String host) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_fmtransferftp._tcp.");
        if (host != null) {
            info.setHost(InetAddress.getByName(host));
            info.setPort(2121);
        }
        return info;
    }

    /**
     * On the server screen, NSD reports the other phone at port; a tap on it and passcode in its
     * prompt open it as an FTP location.
     */
    private static void openDevice(MainESFileActivity main, int port, String passcode) throws Exception {
        ServerFragment fragment = (ServerFragment) main.getCurrentFragment();
        NsdManager nsd = (NsdManager) main.getSystemService(Context.NSD_SERVICE);
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners("_fmtransferftp._tcp.");
        assertTrue(listeners.size() > 0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("ph-7-OtherPhone");
        found.setServiceType("_fmtransferftp._tcp.");
        // Reports the device through the most recently registered discovery listener.
        listeners.get(listeners.size() - 1).onServiceFound(found);
        List<NsdManager.ResolveListener> resolvers = shadowOf(nsd).getResolveListeners(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("ph-7-OtherPhone");
        resolved.setServiceType("_fmtransferftp._tcp.");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        // Resolves to loopback at the test server's port, so the app's connection reaches the FTP
        // server the test started.
        resolvers.get(resolvers.size() - 1).onServiceResolved(resolved);

        RecyclerView devices = fragment.getView().findViewById(R.id.device_list);
        assertTrue("device listed", AppLauncher.waitFor(() -> devices.getAdapter().getItemCount() == 1, 5000));
        // Gives the RecyclerView a size and a layout pass so it creates row views; without this
        // getChildAt(0) would have no child to click.
        devices.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
        devices.layout(0, 0, 1000, 300);
        assertTrue("the device list is on screen", devices.isShown());
        devices.getChildAt(0).performClick();
        AppLauncher.idle();

        // the passcode shown on the other phone
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("password");
        // The prompt is found by its "password" tag and must be showing before its field can be
        // filled.
        assertTrue("the passcode is asked for", prompt != null && prompt.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(passcode);
        // The positive button submits the typed passcode as the FTP login's password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        // Waits only for the FTP type; after a wrong passcode the location still opens and is left
        // later, which the caller checks.
        assertTrue("the device opens as an FTP location", AppLauncher.waitFor(() -> {
            BaseFileFragment current = main.getCurrentFragment();
            return current != null && current.getFileLocation() == StorageLocation.FTP;
        }, 10000));
    }
}

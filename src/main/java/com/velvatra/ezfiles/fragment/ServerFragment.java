/*
 * Runs the device-side controls for serving files over the local network: it detects whether
 * Wi-Fi, a hotspot or Ethernet gives the device an address, lets the user pick a port and
 * passcode, starts or stops a bound FTP service, and lists remote devices found by network service
 * discovery. Network broadcasts, service callbacks and lifecycle events all funnel into
 * updateState, which recomputes serverState (no network, network ready, or started) and redraws
 * the step views to match. Discovery runs only in the network-ready state while the fragment is
 * visible, and a scan started from the menu shows a progress bar until a device is found or a
 * timeout fires. Tapping a discovered device either opens it directly or first asks for its
 * password.
 */
package com.velvatra.ezfiles.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.activity.MainESFileActivity;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.dialog.ClickOnceListener;
import com.velvatra.ezfiles.dialog.PasswordDialog;
import com.velvatra.ezfiles.filesystem.FtpProvider;
import com.velvatra.ezfiles.listener.ViewClickListener;
import com.velvatra.ezfiles.network.NetworkStateManager;
import com.velvatra.ezfiles.network.WifiApManager;
import com.velvatra.ezfiles.network.WifiApState;
import com.velvatra.ezfiles.service.FtpServerESFileService;
import com.velvatra.ezfiles.service.ServerSettings;
import com.velvatra.ezfiles.service.TransferServiceDiscovery;
import com.velvatra.ezfiles.service.TransferServiceName;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AndroidUtils;
import com.velvatra.ezfiles.widget.FileRecyclerAdapter;
import com.velvatra.ezfiles.widget.OnItemActionListener;
import com.velvatra.ezfiles.widget.RefreshProgressBar;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment to show the server side controls.
 * Turn on WIFI
 * Pick port
 * Start server
 * Show the server address
 * Show discovered remotes that can be connected with password
 */
public class ServerFragment extends BaseFileFragment implements PasswordDialog.PasswordListener {

    /**
     * The three serverState values drive which step view is shown, whether discovery runs and
     * whether the scan menu item is visible.
     */
    private static final int STATE_NO_WIFI = 1;
    private static final int STATE_WIFI = 2;
    private static final int STATE_STARTED = 3;

    /**
     * Milliseconds a menu-started scan keeps the progress bar before scanTimeoutTask cancels it.
     */
    private static final int SCAN_TIMEOUT_ONGOING = 30000; // 30s
    /**
     * Application context set in onAttach; it is used for the receiver registration, the service
     * binding and the discovery helper so they are not tied to the activity instance.
     */
    private Context appContext3;
    private Handler uiHandler;
    private WifiManager wifiManager;
    private WifiApManager wifiApManager;
    private BroadcastReceiver wifiApReceiver;
    private WifiApState wifiApState;

    private TextView ipAddressView;
    private TextView wifiStatusView;
    private TextView passcodeView;
    private View serverImageView;
    private View wifiStepView;
    private View turnOnWifiView;
    private View addressStepView;
    private RecyclerView deviceListView;
    private FileRecyclerAdapter deviceAdapter;

    private View portSettingView;
    private CheckBox randomPasscodeCheck;
    private CheckBox showHiddenFilesCheck;
    private EditText passcodeEdit;
    private View passcodeLayout;
    private View startServiceView;
    // Used to indicate scanning
    private RefreshProgressBar progressBar;
    /**
     * True from setSearchVisible until cancelScan, so a second scan request while one is running
     * does not post another timeout.
     */
    private boolean scanning;
    /**
     * Stays null below the SDK gate checked by SdkVersions.isSdkAtLeast16Gate4, and every
     * discovery call checks both the gate and null.
     */
    private TransferServiceDiscovery serverController;
    private FtpServerESFileService ftpService;
    private ServiceConnection serviceConnection;
    /**
     * Set by setServiceEnabled; true once the service has connected and registered, and false
     * again after unbinding.
     */
    private boolean serviceBound;
    private String serverIpAddress;
    private String passcode;
    private int portNumber;
    /**
     * Starts at STATE_NO_WIFI (1) until the first updateState run.
     */
    private int serverState = 1;
    /**
     * Remembers which device the password dialog was opened for, since onPasswordEntered only
     * receives the password.
     */
    private TransferServiceName deviceName; // the name of remote device
    // Sync list
    private final List<TransferServiceName> deviceItems = Collections.synchronizedList(new ArrayList<TransferServiceName>());
    /**
     * Posted on uiHandler by setSearchVisible to end a scan after SCAN_TIMEOUT_ONGOING.
     */
    private Runnable scanTimeoutTask = new Runnable() {

        @Override
        public void run() {
            cancelScan();
        }
    };
    //discovered devices
    TransferServiceDiscovery.DiscoveryCallback deviceListener = new TransferServiceDiscovery.DiscoveryCallback() {
        // A found device ends the visible scan at once; contains relies on TransferServiceName
        // equality so the same remote is not listed twice.
        @Override
        public void onServiceFound2(TransferServiceName remote) {
            cancelScan();
            if (!deviceItems.contains(remote)) {
                deviceItems.add(remote);
                refreshDeviceList();
            }
        }

        // Removes every listed entry whose service name matches, not only the first, and refreshes
        // the list only if something was removed; a null id is ignored.
        @Override
        public void onServiceLost2(String remoteId) {
            Iterator<TransferServiceName> iter = deviceItems.iterator();
            if (remoteId == null) {
                return;
            }
            boolean removed = false;
            while (iter.hasNext()) {
                if (remoteId.equals(iter.next().getServiceName())) {
                    iter.remove();
                    removed = true;
                }
            }
            if (removed) {
                refreshDeviceList();
            }
        }
    };

    /**
     * Builds a six-digit numeric passcode from SecureRandom.
     */
    public static String generatePasscode() {
        SecureRandom random = new SecureRandom();
        // nextInt(899999) yields 0 to 899998, so the passcode ranges from 100000 to 999998 and
        // never has a leading zero.
        int passcode = 100000 + random.nextInt(999999 - 100000);
        return String.valueOf(passcode);
    }

    /**
     * Returns the saved port unless it is negative, above 0xFFFE (65534) or reported unavailable
     * by AndroidUtils.isPortAvailable, in which case a free port is found and saved for next time.
     */
    private int loadPort(Context context) {
        int port = ServerSettings.getPort(context);
        if (port < 0 || port > 0xFFFE || !AndroidUtils.isPortAvailable(port)) {
            // Obtain a free port
            port = AndroidUtils.findFreePort();
            ServerSettings.setPort(getMainActivity(), port);
        }
        return port;
    }

    /**
     * Only used by updateState when the hotspot is enabled and the device has no Wi-Fi client
     * address.
     */
    private String getHotspotAddress() {
        return wifiApManager.getHotspotIp();
    }

    /**
     * An empty saved passcode means random mode, so the checkbox is checked and the edit field
     * left empty; otherwise the saved code is shown with random mode off.
     */
    private void restorePasscodeFields() {
        passcode = ServerSettings.getPasscode(getMainActivity());
        if (TextUtils.isEmpty(passcode)) {
            randomPasscodeCheck.setChecked(true);
        } else {
            passcodeEdit.setText(passcode);
            randomPasscodeCheck.setChecked(false);
        }
        boolean showHiddenFilesChecked = ServerSettings.isShowHiddenFile(getMainActivity());
        showHiddenFilesCheck.setChecked(showHiddenFilesChecked);
    }

    /**
     * Discovery is allowed in both the network-ready and started states, which onHiddenChanged and
     * onResume rely on.
     */
    private boolean isServerActive() {
        return serverState == STATE_WIFI || serverState == STATE_STARTED;
    }

    // Prevent screen from locking when service started
    private void setKeepScreenOn(boolean keepOn) {
        // The window flag is skipped when the fragment has no activity, for example after
        // detaching.
        if (getMainActivity() == null) return;
        if (keepOn)
            getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every change to deviceItems must be followed by this call so the adapter and the list/image
     * visibility stay in step.
     */
    private void refreshDeviceList() {
        deviceAdapter.notifyDataSetChanged();
        updateDeviceListVisibility();
    }

    /**
     * The index is a position in FtpProvider's stored entries, as returned by createEntry or
     * indexOfDevice, not a position in deviceItems.
     */
    private void openDeviceView(int infoIndex) {
        if (getMainActivity() instanceof MainESFileActivity) {
            HistoryEntry info = FtpProvider.getInstance(getContext()).getItem(infoIndex);
            ((MainESFileActivity) getMainActivity()).replaceWithFragment(info,
                    getFolderInfo(), "server_fragment");
        }
    }

    /**
     * If no activity handles the settings intent, a toast is shown instead of letting the
     * exception escape.
     */
    private void openWifiSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getMainActivity(), R.string.qb, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the serving address with Wi-Fi client first, then the hotspot, then Ethernet, and
     * derives serverState from which one applied and whether the service is running.
     */
    private void updateState() {
        if (!isAdded()) return;
        // All three step views are hidden first so updateStatusViews shows exactly one of them for
        // the new state.
        wifiStepView.setVisibility(View.GONE);
        portSettingView.setVisibility(View.GONE);
        addressStepView.setVisibility(View.GONE);
        int wifiState = wifiManager.getWifiState();
        String ssid = "";
        boolean hasIp = false;
        boolean hasEthernet = false;
        boolean hasSoftAP = false;
        // A zero client address means Wi-Fi is on but not yet connected, so the code falls through
        // to the hotspot and Ethernet checks.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED
                && wifiManager.getConnectionInfo().getIpAddress() != 0) {
            serverIpAddress = getWifiIpAddress();
            ssid = stripQuotes(wifiManager.getConnectionInfo().getSSID());
            hasIp = true;
        } else if (wifiApState == WifiApState.WIFI_AP_STATE_ENABLED) {
            serverIpAddress = getHotspotAddress();
            hasSoftAP = true;
            // The hotspot SSID is taken from the AP configuration when available; when it is null
            // the SSID stays empty.
            WifiConfiguration config = wifiApManager.getConfiguration();
            if (config != null) ssid = config.SSID;
        } else if (NetworkStateManager.isEthernetConnected(appContext3)) {
            // A null Ethernet address is replaced by the same placeholder string used by
            // getWifiIpAddress.
            String ip = NetworkStateManager.getEthernetAddress();
            hasEthernet = true;
            serverIpAddress = (ip != null ? ip : "x.x.x.x");
        }

        // Losing every network while the service is bound stops the server, which in turn calls
        // updateState again through unbindFtpService.
        if (!hasIp && !hasEthernet && !hasSoftAP) {
            // stopServer unbinds, and unbindFtpService calls updateState again, which then finds
            // serverState already at STATE_NO_WIFI.
            if (serverState == STATE_STARTED && serviceBound) stopServer();
            serverState = STATE_NO_WIFI;
            stopDiscovery(null);
        } else if (FtpServerESFileService.isServerRunning()) {
            serverState = STATE_STARTED;
            stopDiscovery(null);
        } else {
            serverState = STATE_WIFI;
            startDiscovery();
        }

        updateStatusViews(serverState, hasIp, hasSoftAP, ssid);

        // Rebuilding the options menu lets onPrepareOptionsMenu show or hide the scan item for the
        // new serverState.
        getMainActivity().invalidateOptionsMenu();
    }

    /**
     * Forces a fresh discovery: when one is already running, it is stopped first and the new one
     * is started only from the stop callback, because startDiscovery does nothing while
     * isDiscovering is true.
     */
    private void refreshScanState() {
        if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
            if (!serverController.isDiscovering()) {
                startDiscovery();
            } else {
                // Passing a listener keeps stopDiscovery from calling cancelScan, so the progress
                // bar stays up across the restart.
                stopDiscovery(new TransferServiceDiscovery.DiscoveryStoppedListener() {
                    @Override
                    public void onStopped() {
                        startDiscovery();
                    }
                });
            }
        }
    }

    /**
     * Wi-Fi state, network state and hotspot state broadcasts all end in updateState, so the
     * screen follows network changes while the fragment exists.
     */
    private void registerWifiReceiver() {
        wifiApReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the hotspot broadcast carries the AP state; for the other two actions
                // wifiApState keeps its last value.
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    // A missing extra gives -1, which is passed to WifiApManager.toState as is.
                    int hotspotState = intent.getIntExtra("wifi_state", -1);
                    wifiApState = WifiApManager.toState(hotspotState);
                }
                // Runs for every matching broadcast, so the UI is recomputed even when only the
                // Wi-Fi client state changed.
                updateState();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Registered in onCreate on the application context and unregistered in onDestroy, so each
        // fragment instance holds one registration.
        appContext3.registerReceiver(wifiApReceiver, intentFilter);
    }

    /**
     * Removes one pair of surrounding double quotes, the form in which WifiInfo.getSSID returns
     * names it can read as text.
     */
    public static String stripQuotes(String str) {
        if (str == null) return null;
        final int length = str.length();
        // Needs at least two characters, so a lone quote character is returned unchanged; a quoted
        // name such as "Home" becomes Home.
        if (length > 1 && str.charAt(0) == '"' && str.charAt(length - 1) == '"')
            return str.substring(1, length - 1);
        return str;
    }

    /**
     * serviceBound is updated even when discovery is unavailable, so startServer and the
     * disconnect handler still see the correct bound state.
     */
    private void setServiceEnabled(boolean enabled) {
        serviceBound = enabled;
        // Registering advertises the current serverIpAddress and portNumber, so both must be set
        // before the service connects.
        if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
            if (enabled) {
                //register service
                serverController.registerService(serverIpAddress, portNumber);
            } else {
                serverController.unregisterService();
            }
        }
    }

    /**
     * Confirming finishes this fragment with the "ftp_server_dialog" tag; cancelling leaves
     * everything as it is.
     */
    private void showServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setTitle(R.string.fr);
        builder.setMessage(R.string.fd);
        builder.setPositiveButton(android.R.string.ok, new ClickOnceListener() {
            @Override
            public void handleClick(DialogInterface di, int position) {
                finishSelf("ftp_server_dialog");
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returning true while the server runs tells the caller the selection was handled by showing
     * the dialog.
     */
    @Override
    public boolean canSelect() {
        if (FtpServerESFileService.isServerRunning()) {
            //server is running
            showServerDialog();
            return true;
        }
        return false;
    }

    /**
     * The chosen device is stored in deviceName before the dialog opens, because the dialog
     * reports back only the password.
     */
    private void showPasswordPrompt(TransferServiceName last) {
        if (getContext() == null) return;
        deviceName = last;
        PasswordDialog dialog = PasswordDialog.newInstance(this, last.getDeviceName());
        AndroidUtils.showFragmentDialog(getFragmentManager(), dialog, "password", true);
    }

    /**
     * Creates a stored entry for the remembered device with this device's model and the given
     * password, then opens it.
     */
    @Override
    public void onPasswordEntered(String password) {
        if(getContext()==null) return;
        if(deviceName==null) return;
        String model= TransferServiceName.getModel(getContext());
        int index=FtpProvider.getInstance(getContext()).createEntry(deviceName, model, password);
        openDeviceView(index);
    }

    /**
     * Chooses a passcode, shows and saves it, and requests the service binding; the screen is kept
     * awake even when a binding already exists.
     */
    private void startServer() {
        setKeepScreenOn(true);
        // Once bound, the port and passcode are left unchanged, so repeated taps do not restart
        // the service with new values.
        if (serviceBound) return;
        portNumber = loadPort(getAppContext());
        // Random mode always makes a new code; otherwise the typed text is kept only if
        // Integer.parseInt accepts it, so "12ab" or an empty field falls back to a generated code.
        if (randomPasscodeCheck.isChecked()) {
            passcode = generatePasscode();
        } else {
            passcode = passcodeEdit.getText().toString();
            // The parse only validates; the text itself is kept, so an input such as "0042" keeps
            // its leading zeros.
            try {
                Integer.parseInt(passcode);
            } catch (NumberFormatException e) {
                passcode = null;
            }
            if (TextUtils.isEmpty(passcode)) {
                passcode = generatePasscode();
            }
        }
        // Both the edit field and the displayed passcode show the code actually passed to the
        // service.
        passcodeEdit.setText(passcode);
        passcodeView.setText(passcode);
        // In random mode this stores null, so the generated code is not reused after a restart.
        savePasscode();

        // Set before binding so the state reads as started at once; the service callbacks later
        // recompute it through updateState.
        serverState = STATE_STARTED;
        bindFtpService();
    }

    /**
     * A new discovery empties the list first so devices from an earlier run are not kept; a
     * discovery already in progress is left untouched.
     */
    private void startDiscovery() {
        if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
            //start discover
            if (!serverController.isDiscovering()) {
                deviceItems.clear();
                refreshDeviceList();
                serverController.discoverServices(deviceListener);
            }
        }
    }

    /**
     * Clears the keep-awake flag first, then unbinds only when a binding was requested.
     */
    private void stopServer() {
        setKeepScreenOn(false);
        if (serviceConnection != null) unbindFtpService();
    }

    /**
     * A null listener means a plain stop, which also ends any visible scan; a listener means a
     * restart from refreshScanState.
     */
    private void stopDiscovery(TransferServiceDiscovery.DiscoveryStoppedListener listener) {
        if (listener == null) {
            cancelScan();
        }
        if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
            serverController.stopDiscovery(listener);
            // The list is cleared as soon as stopping is requested, not when the stop completes.
            deviceItems.clear();
            refreshDeviceList();
        }
    }

    /**
     * Must only be called with a pending or active binding; the precondition throws when
     * serviceConnection is null.
     */
    private void unbindFtpService() {
        // Nulling the connection afterwards lets bindFtpService create a new binding next time.
        com.norvoro.sodex.gms.common.internal.Preconditions.checkNotNull(serviceConnection);
        appContext3.unbindService(serviceConnection);
        serviceConnection = null;
        ftpService = null;
        // Unregisters the advertised service and marks the fragment unbound before the state is
        // recomputed.
        setServiceEnabled(false);
        updateState();
    }

    /**
     * A passcode is persisted only when the user chose their own; random mode stores null so
     * restorePasscodeFields re-enters random mode.
     */
    private void savePasscode() {
        if (!randomPasscodeCheck.isChecked()) {
            ServerSettings.setPasscode(getMainActivity(), passcode);
        } else {
            ServerSettings.setPasscode(getMainActivity(), null);
        }
    }

    /**
     * Saved on every toggle; a running service receives the value only when it connects, in
     * onServiceConnected.
     */
    private void saveShowHiddenFiles() {
        boolean checked = showHiddenFilesCheck.isChecked();
        ServerSettings.setShowHiddenFile(getMainActivity(), checked);
    }

    /**
     * Starts the service bound with BIND_AUTO_CREATE, passing the address, port and passcode as
     * intent extras, so those fields must be set first.
     */
    private void bindFtpService() {
        // a bind has already been requested
        if (serviceConnection != null) return;
        // The extras are read only by the service; startServer fills portNumber and passcode and
        // updateState fills serverIpAddress beforehand.
        Intent serverService = new Intent(getMainActivity(), FtpServerESFileService.class);
        serverService.putExtra("extra_ip_address", serverIpAddress);
        serverService.putExtra("extra_port_number", portNumber);
        serverService.putExtra("extra_password", passcode);

        // This connection object also serves as the identity check in onServiceDisconnected, so a
        // replaced connection cannot unbind the current one.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ftpService = ((FtpServerESFileService.LocalBinder) service).getService();
                // The hidden-files setting is pushed as soon as the service is available, since
                // the service has no other way to read the checkbox.
                boolean showHiddenFiles = showHiddenFilesCheck.isChecked();
                ftpService.setShowHiddenFiles(showHiddenFiles);
                // Each callback hops to the UI thread before touching views, and does nothing once
                // the fragment has no activity.
                ftpService.setCallback(new FtpServerESFileService.ServerCallback() {
                    @Override
                    public void onStateChanged() {
                        // State changes from the service are handled by recomputing everything in
                        // updateState.
                        if (getMainActivity() == null) return;
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateState();
                            }
                        });
                    }

                    @Override
                    public void onError(final String error) {
                        if (getMainActivity() == null) return;
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getMainActivity() instanceof MainESFileActivity) {
                                    ((MainESFileActivity) getMainActivity()).showError(error);
                                }
                            }
                        });
                    }

                    @Override
                    public void onStopped() {
                        if (getMainActivity() == null) return;
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateState();
                            }
                        });
                    }
                });
                // Registering for discovery happens only after the service is reachable, so
                // remotes are advertised a server that is up.
                setServiceEnabled(true);
                updateState();
            }

            // Ignored unless the fragment still counts itself bound and this is the current
            // connection, so a late disconnect from an old binding is harmless.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (serviceBound && serviceConnection == this) {
                    unbindFtpService();
                }
            }
        };

        // Bound through the application context, matching the unbindService call in
        // unbindFtpService.
        appContext3.bindService(serverService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Copies the server URL shown after start; in the network-ready state the text is empty, so
     * nothing is copied.
     */
    private void copyIpAddress() {
        String ipAddress = ipAddressView.getText().toString();
        // Empty text or a detached fragment skips the copy without a toast.
        if (TextUtils.isEmpty(ipAddress)) return;
        if (getContext() == null) return;
        //copy to clipboard
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("", ipAddress);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.p4, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries to turn Wi-Fi on directly and shows a reconnect hint either way; if the call returns
     * false or throws, the system Wi-Fi settings are opened instead.
     */
    private void enableWifi() {
        try {
            // The returned flag only reports whether the request was accepted; the actual state
            // change arrives later through the registered broadcast receiver.
            boolean enabled = wifiManager.setWifiEnabled(true);
            Context context = getMainActivity();
            if (context != null) {
                String txtReconnectWifi = context.getString(R.string.f_,
                        context.getString(R.string.v1));
                Toast.makeText(context, txtReconnectWifi, Toast.LENGTH_LONG).show();
            }
            // A false result sends the user to settings after the hint toast has already been
            // shown.
            if (!enabled) {
                openWifiSettings();
            }
        } catch (Exception e) {
            // Open settings on any failure, e.g. SecurityException
            openWifiSettings();
        }
    }

    /**
     * Binds views and listeners, then restores the saved passcode settings and runs the first
     * updateState, so the views must all be found before those last two calls.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        progressBar = (RefreshProgressBar) view.findViewById(R.id.progressbar);
        portSettingView = view.findViewById(R.id.step_port_setting);
        addressStepView = view.findViewById(R.id.step_enter_address);
        wifiStepView = view.findViewById(R.id.step_wifi);
        turnOnWifiView = view.findViewById(R.id.turn_on_wifi);
        startServiceView = view.findViewById(R.id.start_service);
        serverImageView = view.findViewById(R.id.server_image);
        wifiStatusView = (TextView) view.findViewById(R.id.wifi_status);
        passcodeView = (TextView) view.findViewById(R.id.passcode);
        ipAddressView = (TextView) view.findViewById(R.id.ip_address);
        // A tap and a long press both copy the server address.
        ipAddressView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                copyIpAddress();
            }
        });
        // Returning true consumes the long press so no further long-click handling runs.
        ipAddressView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                copyIpAddress();
                return true;
            }
        });
        randomPasscodeCheck = (CheckBox) view.findViewById(R.id.random_passcode);
        showHiddenFilesCheck = (CheckBox) view.findViewById(R.id.show_hidden_files);
        passcodeEdit = (EditText) view.findViewById(R.id.passcode_edit);
        passcodeLayout = view.findViewById(R.id.passcode_layout);
        // The listeners are attached before restorePasscodeFields, so restoring a different check
        // state runs this listener and saves the passcode again.
        randomPasscodeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passcodeLayout.setVisibility(View.GONE);
                    passcodeEdit.setEnabled(false);
                    passcodeEdit.setText(null);
                    savePasscode();
                } else {
                    passcodeEdit.setEnabled(true);
                    passcodeLayout.setVisibility(View.VISIBLE);
                    // When switching back to a custom code with an empty field, the last known
                    // passcode is restored and saved so the field does not stay blank.
                    if (passcodeEdit.getText().length() == 0) {
                        if (!TextUtils.isEmpty(passcode)) {
                            passcodeEdit.setText(passcode);
                            savePasscode();
                        }
                    }
                }
            }
        });
        // Each toggle is written straight to ServerSettings.
        showHiddenFilesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveShowHiddenFiles();
            }
        });
        // The Wi-Fi step view's button tries to enable Wi-Fi or falls back to the settings screen.
        turnOnWifiView.setOnClickListener(new ViewClickListener() {

            @Override
            public void onViewClick(View v) {
                enableWifi();
            }
        });
        startServiceView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                startServer();
            }
        });
        view.findViewById(R.id.stop_service).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                stopServer();
            }
        });
        // Discovered devices appear in a horizontal list that shares deviceItems with the adapter.
        deviceListView = (RecyclerView) view.findViewById(R.id.device_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getMainActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        deviceListView.setLayoutManager(layoutManager);
        // The adapter holds the same list instance, so changes made by discovery callbacks become
        // visible after refreshDeviceList.
        deviceAdapter = new FileRecyclerAdapter(getContext(), deviceItems);
        deviceAdapter.setListener(new OnItemActionListener() {
            @Override
            public void onItemClick(final View view, int position) {
                // The position is checked against the live list because discovery may have removed
                // items since the row was drawn.
                if(getContext()==null) return;
                // Out-of-range positions are ignored rather than passed to deviceItems.get.
                if (position < 0 || position >= deviceItems.size()) return;
                TransferServiceName last = deviceItems.get(position);
                int index = FtpProvider.getInstance(getContext()).indexOfDevice(last);
                // A non-zero stored index opens the device directly; an index of 0 leads to the
                // password prompt instead.
                if (index != 0) {
                    openDeviceView(index);
                } else {
                    showPasswordPrompt(last);
                }
            }
        });
        deviceListView.setAdapter(deviceAdapter);
        // Runs after the checkbox listeners are attached, which is what lets restoring a changed
        // check state persist again.
        restorePasscodeFields();
        updateState();
    }

    /**
     * Turns the Wi-Fi client address int into dotted text, returning the placeholder when there is
     * no address or the bytes cannot be converted.
     */
    public String getWifiIpAddress() {
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        String ip="x.x.x.x";
        // Zero means no address is assigned yet.
        if(ipAddress==0) return ip;
        // Convert to big-endian order before building the address bytes
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            // On a little-endian device an address stored as 0x0501A8C0 becomes 0xC0A80105,
            // putting the first octet in the high byte.
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        try {
            // getByAddress accepts only 4- or 16-byte arrays; other lengths throw
            // UnknownHostException, caught below.
            ip= InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException | ArithmeticException ex) {
            ex.printStackTrace();
            // A failed conversion is reported once with the raw int and the placeholder string is
            // returned.
            ReportBuilder report= Reporter.create();
            report.setOnce();
            report.error("Invalid IpAddress");
            report.setThrowable(ex);
            report.setData("ip : "+ipAddress);
            report.send();
        }
        // Either the converted address or the placeholder set at the start.
        return ip;
    }

    /**
     * The second flag receives hasIp from updateState, meaning a connected Wi-Fi client, and the
     * third means the device's own hotspot is serving.
     */
    private void updateStatusViews(int serverState, boolean hotspotState, boolean softApState, String ssid) {
        if (!isAdded()) return;
        Context context = getContext();
        // With no network only the Wi-Fi step is shown, with focus on its turn-on button.
        if (serverState == STATE_NO_WIFI) {
            wifiStepView.setVisibility(View.VISIBLE);
            turnOnWifiView.requestFocus();
            wifiStatusView.setText(R.string.fb);
            wifiStatusView.setCompoundDrawables(null, null, null, null);
            updateDeviceListVisibility();
        } else if (serverState == STATE_STARTED || serverState == STATE_WIFI) {
            if (serverState == STATE_STARTED) {
                addressStepView.setVisibility(View.VISIBLE);
                ipAddressView.setText(FtpServerESFileService.getServerUrl(serverIpAddress, portNumber));
                ipAddressView.requestFocus();
                updateDeviceListVisibility();
            } else {
                portSettingView.setVisibility(View.VISIBLE);
                ipAddressView.setText("");
                startServiceView.requestFocus();
                updateDeviceListVisibility();
            }
            // For a Wi-Fi client on SDK below 27 the SSID is shown with a 16dp icon; on newer
            // versions the status line is hidden.
            if (hotspotState) {
                // The SSID is only displayed below SDK 27; from 27 on, the status line is hidden
                // even for a Wi-Fi client.
                if (SdkVersions.isSdkBelow27()) {
                    wifiStatusView.setText(ssid);
                    Drawable wifiDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.gs);
                    // setCompoundDrawables draws nothing without bounds, so the icon is sized
                    // explicitly to 16dp square.
                    int iconSize = AndroidUtils.dpToPx(context, 16);
                    wifiDrawable.setBounds(0, 0, iconSize, iconSize);
                    wifiStatusView.setCompoundDrawables(wifiDrawable, null, null, null);
                    wifiStatusView.setVisibility(View.VISIBLE);
                } else {
                    wifiStatusView.setVisibility(View.GONE);
                }
            } else if (softApState) {
                // The hotspot case shows a fixed status string and no icon.
                wifiStatusView.setText(R.string.fa);
                wifiStatusView.setVisibility(View.VISIBLE);
                wifiStatusView.setCompoundDrawables(null, null, null, null);
            } else {
                // Ethernet leaves no network-name status, so the line is cleared and hidden.
                wifiStatusView.setText("");
                wifiStatusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless a scan is in progress; otherwise it hides the progress bar, drops the
     * pending timeout and clears any pending lookup in the discovery helper.
     */
    public void cancelScan() {
        // scanning is cleared first so the timeout task or a found device cannot run this cleanup
        // twice.
        if (scanning) {
            scanning = false;
            progressBar.setVisibility(View.GONE);
            uiHandler.removeCallbacks(scanTimeoutTask);
            // Pending lookup data is cleared only when discovery exists on this SDK.
            if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
                serverController.clearPendingInfo();
            }
        }
    }

    /**
     * Public entry to the same dialog canSelect shows while the server runs.
     */
    public void openServerDialog() {
        showServerDialog();
    }

    /**
     * The scan item starts a visible scan; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Starting a scan through setSearchVisible also recomputes the state first.
        if (id == R.id.menu_scan) {
            setSearchVisible(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu inflated here contains the scan item handled in onOptionsItemSelected and
     * onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.a3);
    }

    /**
     * The scan item is visible only in the network-ready state and only when discovery is
     * available.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuScan = menu.findItem(R.id.menu_scan);
        if (menuScan != null) {
            // In the started and no-network states, and on SDKs without discovery, the item is
            // hidden.
            if (SdkVersions.isSdkAtLeast16Gate4() && serverController != null) {
                if (serverState == STATE_WIFI)
                    menuScan.setVisible(true);
                else
                    menuScan.setVisible(false);
            } else menuScan.setVisible(false);
        }
    }

    /**
     * Recomputes the state, then, if no scan is running, shows the progress bar, restarts
     * discovery and schedules the 30-second timeout; the force flag is not read.
     */
    @Override
    public void setSearchVisible(boolean force) {
        updateState();
        // A scan already in progress keeps its original timeout.
        if (!scanning) {
            scanning = true;
            progressBar.setVisibility(View.VISIBLE);
            refreshScanState();
            // Removing first guarantees at most one pending timeout on uiHandler.
            uiHandler.removeCallbacks(scanTimeoutTask);
            uiHandler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT_ONGOING);
        }
    }

    /**
     * The device list is refreshed through discovery callbacks, so this refresh hook does nothing.
     */
    @Override
    public void refreshContent() {
    }

    @Override
    public void performPaste() {
        // not handled
    }

    /**
     * Identifies this screen to the base class as the server location.
     */
    @Override
    public StorageLocation getFileLocation() {
        return StorageLocation.SERVER;
    }

    /**
     * The remaining overrides return fixed values: type 0, no title and a hidden title bar.
     */
    @Override
    public int getLocationType() {
        return 0;
    }

    @Override
    public String getCurrentTitle() {
        return null;
    }

    @Override
    public boolean isTitleVisible() {
        return false;
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void setSearchQuery(String query) {
    }

    /**
     * The layout must provide every id looked up in onViewCreated, or the later casts and listener
     * calls fail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so any layout parameters on the layout's root element are not
        // applied.
        return inflater.inflate(R.layout.fragment_ftp_server, null);
    }

    /**
     * Hiding stops discovery; showing again restarts it only in a state where discovery is
     * allowed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // stopDiscovery(null) also ends any visible scan and its timeout.
        if (hidden) {
            stopDiscovery(null);
        } else if (isServerActive()) {
            startDiscovery();
        }
    }

    /**
     * Runs before onCreate in the fragment lifecycle, which onCreate relies on to use appContext3.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context outlives the activity, matching the bind and receiver calls made
        // through it.
        appContext3 = activity.getApplicationContext();
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * In the network-ready state the device list replaces the server image once it has at least
     * one device; in every other state only the image shows.
     */
    public void updateDeviceListVisibility() {
        // In the started and no-network states the list stays hidden even if it holds entries.
        if (serverState == STATE_WIFI) {
            if (deviceItems.size() == 0) {
                deviceListView.setVisibility(View.GONE);
                serverImageView.setVisibility(View.VISIBLE);
            } else {
                deviceListView.setVisibility(View.VISIBLE);
                serverImageView.setVisibility(View.GONE);
            }
        } else {
            deviceListView.setVisibility(View.GONE);
            serverImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the Wi-Fi managers, the discovery helper when the SDK allows it and the broadcast
     * receiver, all before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appContext3 is already set because onAttach runs before onCreate.
        wifiManager = (WifiManager) appContext3.getSystemService(Context.WIFI_SERVICE);
        wifiApManager = new WifiApManager(getContext());
        wifiApState = wifiApManager.getState();
        // Below the SDK gate serverController stays null, which every discovery call checks.
        if (SdkVersions.isSdkAtLeast16Gate4())
            serverController = new TransferServiceDiscovery(appContext3);
        // Registered once here and unregistered in onDestroy.
        registerWifiReceiver();
    }

    /**
     * Releases the receiver, the service binding and any pending scan timeout when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the single registration made in onCreate.
        appContext3.unregisterReceiver(wifiApReceiver);
        stopServer();
        cancelScan();
    }

    /**
     * Discovery never runs while the fragment is paused; onResume decides whether to start it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // pause discovery
        stopDiscovery(null);
    }

    /**
     * Restarts discovery only when a network is available and the fragment is not hidden,
     * mirroring onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        // resume discovery
        if (isServerActive() && !isHidden()) startDiscovery();
    }

    /**
     * Declares one callback for passing an error message to whatever displays it.
     */
    public interface ErrorListener {
        void showError(String message);
    }

}

/*
 * Tracks the device's active network type and state in one shared instance, and keeps a list of
 * connection listeners along with the location tags gathered from them. register reads the current
 * network once, through getActiveNetworkInfo2 and updateNetworkInfo, and then registers
 * ScheduledCheckReceiver for Wi-Fi state and connectivity broadcasts. isConnected, isConnecting,
 * isType and getType then answer from the stored type and state. refreshClients rebuilds the tag
 * list from the listeners, and hasClients checks that list. Static helpers report whether Ethernet
 * is connected and give the local IPv4 address as text or bytes, preferring Wi-Fi and falling back
 * to an interface whose name starts with "eth".
 */
package com.velvatra.ezfiles.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velvatra.ezfiles.listener.ConnectionListener;
import com.velvatra.ezfiles.receiver.ScheduledCheckReceiver;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkStateManager {

    /**
     * Created lazily on the first getInstance call; no code in this class resets it.
     */
    private static NetworkStateManager instance;

    /**
     * Holds the state of the network last passed to updateNetworkInfo; it is null, and type is
     * UNKNOWN_TYPE (-1), when no active network was reported.
     */
    private NetworkInfo.State state;
    private int type;
    private static int UNKNOWN_TYPE = -1;
    private ScheduledCheckReceiver receiver;
    private List<ConnectionListener> listeners;
    /**
     * Location tags collected from the listeners by refreshClients; hasClients is true while at
     * least one is held.
     */
    private List<String> addresses;

    private NetworkStateManager() {
        receiver = new ScheduledCheckReceiver();
        listeners = new ArrayList<ConnectionListener>();
        addresses = new ArrayList<String>();
    }

    public static NetworkStateManager getInstance() {
        if (instance == null)
            instance = new NetworkStateManager();

        return instance;
    }

    /**
     * Returns false when there is no active network, and true only for an active Ethernet network
     * that is connected.
     */
    public static boolean isEthernetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null && ConnectivityManager.TYPE_ETHERNET == mNetworkInfo.getType()
                && mNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first non-loopback IPv4 address on any interface whose name starts with "eth";
     * returns null when nothing matches or when the scan throws.
     */
    public static String getEthernetAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.getName().startsWith("eth")) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            // IPv6 text always contains ':', so text without one is an IPv4
                            // address.
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (isIPv4)
                                return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Prefers the Wi-Fi address; only when that is zero and Ethernet is connected is the Ethernet
     * address parsed and returned as raw bytes.
     */
    public static byte[] getIpAddressBytes(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        int ipAddr = 0;
        if (wifiMgr != null) {
            wifiInfo = wifiMgr.getConnectionInfo();
            ipAddr = wifiInfo.getIpAddress();
        }
        if (ipAddr == 0 && isEthernetConnected(context)) {
            String ethAddr = getEthernetAddress();
            if (ethAddr != null) {
                try {
                    InetAddress address = InetAddress.getByName(ethAddr);
                    return address.getAddress();
                } catch (UnknownHostException ex) {
                }
            }
        }
        byte[] ip = BigInteger.valueOf(
                ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                        Integer.reverseBytes(ipAddr) : ipAddr).toByteArray();
        return ip;
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null instead of throwing when reading network state raises SecurityException;
     * updateNetworkInfo records that null as an unknown network.
     */
    public NetworkInfo getActiveNetworkInfo2(Context context) {
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connManager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Seeds type and state from the current network before the receiver is registered, so queries
     * made before any broadcast still see the present connection.
     */
    public void register(Context context) {
        final Context appContext = context.getApplicationContext();

        getInstance().updateNetworkInfo(getInstance().getActiveNetworkInfo2(context));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        appContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * Accepts any known network type whose state is CONNECTED or CONNECTING; after a null network,
     * type is -1 and the result is false.
     */
    public boolean isConnecting() {
        if (type != UNKNOWN_TYPE &&
                (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
            return true;
        else
            return false;
    }

    public boolean hasClients() {
        return addresses.size() > 0;
    }

    public boolean isType(int networkSsidType) {
        return type == networkSsidType;
    }

    /**
     * Narrower than isConnecting: only a fully connected Wi-Fi or Ethernet network counts.
     */
    public boolean isConnected() {
        return (type == ConnectivityManager.TYPE_WIFI && state == NetworkInfo.State.CONNECTED) ||
                (type == ConnectivityManager.TYPE_ETHERNET && state == NetworkInfo.State.CONNECTED);
    }

    /**
     * With no listeners the previous tags are kept. Otherwise the list is rebuilt in listener
     * order, and each listener is asked to refresh right after its tag is added. Two listeners
     * with the same tag add it twice.
     */
    public void refreshClients(Context context) {
        if (listeners.size() > 0) {
            addresses.clear();
            for (ConnectionListener listener : listeners) {
                addresses.add(listener.getLocationTag());
                listener.refreshList();
            }
        }
    }

    /**
     * The listener's tag is dropped before the listener itself; List.remove drops only the first
     * equal tag.
     */
    public void removeListener(ConnectionListener listener) {
        removeClient(listener.getLocationTag());
        listeners.remove(listener);
    }

    public void removeClient(String address) {
        addresses.remove(address);
    }

    public void updateNetworkInfo(NetworkInfo activeNetwork) {
        if (activeNetwork == null) {
            this.type = UNKNOWN_TYPE;
            this.state = null;
        } else {
            this.type = activeNetwork.getType();
            this.state = activeNetwork.getState();
        }
    }
}

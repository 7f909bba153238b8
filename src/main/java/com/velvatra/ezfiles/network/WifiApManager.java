/*
 * Reads the Wi-Fi hotspot's state, address and configuration. When the SdkVersions gates hold,
 * state and address come from scanning the network interfaces for a 192.168.43.x address.
 * Otherwise state and configuration come from hidden WifiManager methods called through
 * reflection. toState and getState map raw integers onto WifiApState by ordinal, so the enum's
 * order must match the raw values once the offset is removed.
 */
package com.velvatra.ezfiles.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velvatra.ezfiles.storage.SdkVersions;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class WifiApManager {

    private final WifiManager wifiManager;
    private Context context;

    public WifiApManager(final Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Example: 13 becomes 3, WIFI_AP_STATE_ENABLED, and 14 becomes 4, WIFI_AP_STATE_FAILED.
     * Negative values fail the first check, and an index past the enum throws inside the try; both
     * return WIFI_AP_STATE_FAILED.
     */
    public static WifiApState toState(int state) {
        try {
            if (state < 0)
                return WifiApState.WIFI_AP_STATE_FAILED;

            // values of 10 and up carry an offset of 10
            if (state >= 10)
                state -= 10;

            @SuppressWarnings("unchecked")
            final WifiApState[] values = WifiApState.class.getEnumConstants();
            return values[state];
        } catch (Exception e) {
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Returns the first site-local address starting with 192.168.43. on any interface that is up
     * and not loopback; returns null when none matches or the scan throws.
     */
    private String findHotspotIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();

                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();

                    if (addr.isSiteLocalAddress()) {
                        String ip = addr.getHostAddress();
                        if (ip != null && ip.startsWith("192.168.43.")) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private boolean hasHotspotIp() {
        String hotspotIp = findHotspotIp();
        return hotspotIp != null ;
    }

    public String getHotspotIp() {
        if (SdkVersions.isSdkAtLeast28Gate2()) {
            String ip = findHotspotIp();
            if (ip != null) {
                return ip;
            }
        }
        return "192.168.43.1";
    }

    public WifiConfiguration getConfiguration() {
        try {
            // getWifiApConfiguration is not a public WifiManager method, so it is looked up by
            // name; any failure is logged and null is returned.
            final Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration)method.invoke(wifiManager);
        } catch (Exception e) {
            Log.e(WifiApManager.class.toString(), "", e);
        }
        return null;
    }

    /**
     * When isSdkAtLeast28Gate4 holds, only ENABLED or FAILED can be returned, decided solely by
     * whether findHotspotIp finds an address.
     */
    public WifiApState getState() {
        if (SdkVersions.isSdkAtLeast28Gate4()) {
            if (hasHotspotIp()) {
                return WifiApState.WIFI_AP_STATE_ENABLED;
            }
            return WifiApState.WIFI_AP_STATE_FAILED;
        }


        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            int tmp = ((Integer)method.invoke(wifiManager));
            // values of 10 and up carry an offset of 10
            if (tmp >= 10) {
                tmp = tmp - 10;
            }

            @SuppressWarnings("unchecked")
            final WifiApState[] values = WifiApState.class.getEnumConstants();
            return values[tmp];
        } catch (Exception e) {
            Log.e(WifiApManager.class.toString(), "", e);
            return WifiApState.WIFI_AP_STATE_FAILED;
        }
    }
}

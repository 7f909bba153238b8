/*
 * Holds one discovered peer's service name, address and port, and splits names of the form
 * "<prefix>-<id>-<model>" into a device type, id and model. buildServiceName produces such names
 * for this device from its UI mode, a tablet resource flag and Build.MODEL. Parsing runs in the
 * constructor, and create turns a parse failure into null. Equality and hashing use the name,
 * address and port only.
 */
package com.velvatra.ezfiles.service;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.explorer.filemanager.file.explorer.ex.R;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

public class TransferServiceName {
    private final String serviceName;
    private final InetAddress address;
    private final int port;

    /**
     * 2 for "ta", 4 for "tv", 3 for "la", and 1 for any other prefix, including "ph".
     */
    private int deviceType;      // parsed from the name prefix
    private String deviceId;     // 1, 2, 3...
    private String deviceName;   // device model

    private TransferServiceName(String serviceName, InetAddress address, int port) {
        this.serviceName = serviceName;
        this.address = address;
        this.port = port;

        parseServiceName();
    }

    /**
     * TV mode comes first, then the tablet flag, then "ph". A tablet with id 2 gives "ta-2-"
     * followed by Build.MODEL. Locale.US keeps the id in ASCII digits so the parser can split it.
     */
    public static String buildServiceName(Context context, int deviceId) {
        String prefix;
        boolean isTV = false;
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null) {
            isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        if (isTV) {
            prefix = "tv";
        } else if (context.getResources().getBoolean(R.bool.is_tablet)) {
            prefix = "ta";
        } else {
            prefix = "ph";
        }
        return String.format(Locale.US, "%s-%d-%s", prefix, deviceId, getModel(context));
    }

    /**
     * Returns null instead of throwing when parseServiceName rejects the name.
     */
    public static TransferServiceName create(String serviceName, InetAddress address, int port) {
        try {
            return new TransferServiceName(serviceName, address, port);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Supplies the model part of every built service name.
     */
    public static String getModel(Context context) {
        return Build.MODEL;
    }

    // Parses names of the form "<type>-<id>-<model>"
    private void parseServiceName() {
        if (serviceName.startsWith("ta")) {
            deviceType = 2;
        } else if (serviceName.startsWith("tv")) {
            deviceType = 4;
        } else if (serviceName.startsWith("la")) {
            deviceType = 3;
        } else {
            deviceType = 1;
        }


        // Names shorter than 5 characters are rejected before any substring is taken.
        if (serviceName.length() < 5) {
            throw new IllegalArgumentException("invalid service name : " + serviceName);
        }
        // Drops the first three characters, the two-letter prefix and its dash, without checking
        // them. "ph-12-A-B" leaves "12-A-B".
        String name = serviceName.substring(3);
        int pos = name.indexOf('-');
        // A name with no dash after the id, such as "ph-12345", is rejected.
        if (pos < 0 || pos == name.length()) {
            throw new IllegalArgumentException("invalid service name : " + serviceName);
        }
        // Splits at the first dash, so the model keeps any later dashes: "12-A-B" gives id "12"
        // and name "A-B". "ph-1-" passes with an empty device name.
        this.deviceId = name.substring(0, pos);
        this.deviceName = name.substring(pos + 1);
    }

    /**
     * Null-tolerant equality: two nulls match, and a null never matches a non-null value.
     */
    boolean equalsSafe(Object obj1, Object obj2) {
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class comparison, so a subclass instance never equals this one.
        if (obj == null || TransferServiceName.class != obj.getClass()) {
            return false;
        }
        TransferServiceName other = (TransferServiceName) obj;
        return port == other.port &&
                equalsSafe(this.serviceName, other.serviceName) &&
                equalsSafe(this.address, other.address);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent; port is
        // boxed into the array.
        return Arrays.hashCode(new Object[] {serviceName, address, port});
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }
}

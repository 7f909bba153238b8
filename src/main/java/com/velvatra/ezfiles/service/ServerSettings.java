package com.velvatra.ezfiles.service;

import android.content.Context;

import com.velvatra.ezfiles.util.AndroidUtils;

/**
 * Abstraction of the settings options for the server.
 */
public class ServerSettings {

    /**
     * Gets the passcode.
     *
     * @param context Current context
     * @return the passcode for login to the server
     */
    public static String getPasscode(Context context) {
        // Returns null when no passcode has been stored.
        return context.getSharedPreferences("ServerPrefs", 0).getString("passcode", null);
    }

    /**
     * Gets the server port.
     *
     * @param context Current context
     * @return the port for the server, or -1 if none is stored
     */
    public static int getPort(Context context) {
        return context.getSharedPreferences("ServerPrefs", 0).getInt("port", -1);
    }

    /**
     * Get port for streaming media. A new port is picked and stored when none is stored
     * or the stored one is not available.
     *
     * @param context Current context
     * @return the media port
     */
    public static int getMediaPort(Context context) {
        // A negative value means no port has been stored, because the default is -1.
        int port = context.getSharedPreferences("ServerPrefs", 0).getInt("media_port", -1);
        if (port < 0) {
            port = AndroidUtils.findFreeHighPort();
            setMediaPort(context, port);
        } else if (!AndroidUtils.isPortAvailable(port)) {
            port = AndroidUtils.findFreeHighPort();
            setMediaPort(context, port);
        }
        return port;
    }


    /**
     * Sets the passcode for server.
     *
     * @param context  Current context
     * @param passcode the new passcode
     */
    public static void setPasscode(Context context, String passcode) {
        // commit() blocks until the value is written, unlike the apply() used for
        // show_hidden_file.
        context.getSharedPreferences("ServerPrefs", 0).edit().putString("passcode", passcode).commit();
    }

    /**
     * Sets the port for the server.
     *
     * @param context Current context.
     * @param newPort The new port of the server.
     */
    public static void setPort(Context context, int newPort) {
        context.getSharedPreferences("ServerPrefs", 0).edit().putInt("port", newPort).commit();
    }

    public static void setMediaPort(Context context, int port) {
        context.getSharedPreferences("ServerPrefs", 0).edit().putInt("media_port", port).commit();
    }

    public static void setShowHiddenFile(Context context, boolean showHiddenFile) {
        context.getSharedPreferences("ServerPrefs", 0).edit()
                .putBoolean("show_hidden_file", showHiddenFile)
                .apply();
    }

    public static boolean isShowHiddenFile(Context context) {
        return context.getSharedPreferences("ServerPrefs", 0)
                .getBoolean("show_hidden_file", false);
    }
}

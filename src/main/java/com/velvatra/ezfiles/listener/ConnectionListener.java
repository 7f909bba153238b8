package com.velvatra.ezfiles.listener;

/**
 * A screen showing a remote location. NetworkStateManager keeps the screens' location tags as its
 * client addresses and asks them to reload when the network changes.
 */
public interface ConnectionListener {

    void onConnecting();

    void onDisconnected();

    String getLocationTag();

    void refreshList();
}

/*
 * On each broadcast, this updates the NetworkStateManager singleton with the current active
 * network info and refreshes its clients when connecting, with none registered and the type
 * changed.
 */
package com.velvatra.ezfiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvatra.ezfiles.network.NetworkStateManager;

public class ScheduledCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkStateManager manager = NetworkStateManager.getInstance();
        // Read before the update so the check below compares against the type held before this
        // broadcast.
        int oldType = manager.getType();
        manager.updateNetworkInfo(manager.getActiveNetworkInfo2(context));
        if (manager.isConnecting() && !manager.hasClients() && !manager.isType(oldType)) {
            manager.refreshClients(context);
        }
    }
}

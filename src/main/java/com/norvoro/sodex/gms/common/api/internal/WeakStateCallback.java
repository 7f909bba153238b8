/*
 * Forwards a state callback to a client manager's processCallbacks, holding the manager weakly so
 * the callback never keeps it alive; once it is collected, callbacks are silently dropped.
 */
package com.norvoro.sodex.gms.common.api.internal;

import java.lang.ref.WeakReference;

final class WeakStateCallback extends StateMonitor.ConnectionCallbacks {
    private WeakReference<ClientManager> managerRef;

    /**
     * @param manager the client manager, held only weakly
     */
    WeakStateCallback(ClientManager manager) {
        managerRef = new WeakReference<>(manager);
    }

    @Override
    public final void onCallback() {
        ClientManager manager = managerRef.get();
        if (manager == null) {
            return;
        }
        manager.processCallbacks();
    }
}

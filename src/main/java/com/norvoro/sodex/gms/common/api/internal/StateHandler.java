/*
 * Runs state-manager work on the given looper. Message 1 carries a StateTask, which runs only if
 * its expected state is still current. Message 2 carries a RuntimeException that is rethrown here,
 * so it surfaces on the looper thread rather than the thread that posted it.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class StateHandler extends Handler {
    StateHandler(ClientStateManager manager, Looper looper) {
        super(looper);
        stateManager = manager;
    }

    private final ClientStateManager stateManager;

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ((StateTask)msg.obj).runIfCurrent(stateManager);
                return;
            case 2:
                throw (RuntimeException)msg.obj;
            default:
                Log.w("GACStateManager", new StringBuilder(31).append("Unknown message id: ").append(msg.what).toString());
        }
    }
}

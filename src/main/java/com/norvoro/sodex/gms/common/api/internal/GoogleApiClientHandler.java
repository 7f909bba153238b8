/*
 * Routes messages to the client manager on the given looper's thread. Message 1 processes a
 * pending connection and message 2 processes callbacks. Any other id is only logged as a warning,
 * so that work always runs on the looper thread rather than the sender's.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class GoogleApiClientHandler extends Handler {
    private final ClientManager client;

    GoogleApiClientHandler(ClientManager api, Looper looper) {
        super(looper);
        client = api;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                client.processPendingConnection();
                break;
            case 2:
                client.processCallbacks();
                break;
            default:
                Log.w("GoogleApiClientImpl", new StringBuilder(31).append("Unknown message id: ").append(msg.what).toString());
        }
    }
}

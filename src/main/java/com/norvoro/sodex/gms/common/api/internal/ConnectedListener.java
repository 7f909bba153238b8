/*
 * Connection callback that forwards each onConnected to ClientManager.handleConnected with the
 * manager, the client held in the shared AtomicReference and the StatusPendingResult; it ignores
 * suspension.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.Bundle;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;

import java.util.concurrent.atomic.AtomicReference;

final class ConnectedListener implements GoogleApiClient.ConnectionCallbacks {
    private final AtomicReference clientReference;
    private final StatusPendingResult pendingResult;
    private final ClientManager manager;

    ConnectedListener(
        ClientManager clientManager,
        AtomicReference clientReference,
        StatusPendingResult pendingResult
    ) {
        this.manager = clientManager;
        this.clientReference = clientReference;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The reference is read when the callback fires, so the client used is whichever one was
        // stored after this listener was built; true is always passed as the last argument.
        ClientManager.handleConnected(
            this.manager, (GoogleApiClient) this.clientReference.get(),
            this.pendingResult, true);
    }
}

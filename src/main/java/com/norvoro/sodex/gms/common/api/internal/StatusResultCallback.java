/*
 * Handles a Status result in a fixed sequence. It clears SignInStorage for the manager's context,
 * revokes access when the status succeeds and the manager requires sign-in, then forwards the
 * status to its StatusPendingResult. Finally, if asked to, it disconnects the client.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.auth.api.signin.internal.SignInStorage;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.ResultCallback;
import com.norvoro.sodex.gms.common.api.Status;

final class StatusResultCallback implements ResultCallback {
    private final ClientManager manager;
    private final StatusPendingResult pendingResult;
    private final boolean disconnectClient;
    private final GoogleApiClient client;

    StatusResultCallback(ClientManager manager, StatusPendingResult pendingResult, boolean disconnectClient,
                         GoogleApiClient client
    ) {
        this.manager = manager;
        this.pendingResult = pendingResult;
        this.disconnectClient = disconnectClient;
        this.client = client;
    }

    @Override
    public final void onResult(Result result) {
        Status status = (Status) result;
        // Storage is cleared even when the status reports failure; only revocation depends on
        // success.
        SignInStorage.getInstance(manager.context)
                     .clear();
        if (status.isSuccess() && manager.isSignInRequired()) {
            manager.revokeAccess();
        }
        this.pendingResult.setResult(status);
        // The disconnect comes after setResult, so the pending result is completed before the
        // client is disconnected.
        if (disconnectClient) {
            client.disconnect();
        }
    }
}

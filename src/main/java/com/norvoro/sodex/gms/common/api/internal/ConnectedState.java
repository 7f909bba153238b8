package com.norvoro.sodex.gms.common.api.internal;

import android.os.Bundle;
import android.os.DeadObjectException;

import app.dialog.ConnectionResult;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Status;
import com.norvoro.sodex.gms.common.internal.Preconditions;
import com.norvoro.sodex.gms.common.internal.DelegatingClient;

/**
 * The connected state; pendingStart marks a pause entered by connect while a sign-in is pending,
 * cleared by disconnect or resume.
 */
public final class ConnectedState implements ClientState {
    final ClientStateManager manager;

    private boolean pendingStart = false;

    /**
     * @param manager The state manager, used for state transitions.
     */
    public ConnectedState(ClientStateManager manager) {
        this.manager = manager;
    }

    /**
     * Does nothing while paused. If a sign-in is pending, pauses this state and cancels the
     * pending workers; otherwise switches the state manager to the disconnected state.
     *
     * @return true if the state manager was switched to the disconnected state.
     */
    @Override
    public final boolean connect() {
        // While paused, repeated calls do nothing and report no transition.
        if (pendingStart) {
            return false;
        }
        if (manager.client.hasPendingSignIn()) {
            pendingStart = true;
            // Workers are cancelled, but the state stays connected.
            for (ApiCallWorker worker : manager.client.pendingWorkers) {
                worker.cancel();
            }
            return false;
        } else {
            manager.switchToDisconnected(null);
            return true;
        }
    }

    /**
     * Leaves the paused state by posting a task to the state manager.
     */
    @Override
    public final void disconnect() {
        if (pendingStart) {
            pendingStart = false;
            // Posted rather than run, so the start task runs later on the handler thread and only
            // if this instance is still current.
            manager.post(new StartTask(this, this));
        }
    }

    /**
     * Registers the call as a pending result and runs it on its client, or fails it with status 17
     * if the client is not connected and a connection result is stored for its key.
     *
     * @return the given call
     */
    @Override
    public final <A extends Api.Client, T extends ApiCallBase<? extends Result, A>> T execute(T request) {
        try {
            // Registered before running, so the call is tracked even if runWith throws.
            manager.client.callQueue.addPendingResult(request);
            ClientManager client = manager.client;
            Api.ClientKey key = request.getClientKey();
            Api.ClientImpl call = client.clients.get(key);
            Api.Client call2 = (Api.Client)call;
            Preconditions.checkNotNull(call2, "Appropriate Api was not requested.");
            // Status 17 only when the client is disconnected and a result is stored for its key;
            // otherwise the call runs anyway.
            if(!call.isConnected() && manager.connectionResults.containsKey(request.getClientKey())){
                request.setFailureResult(new Status(17));
            } else {
                // When the client wraps a delegate, the call runs against the delegate.
                request.runWith(call2 instanceof DelegatingClient ? ((DelegatingClient)call2).getDelegate() : call2);
            }
        } catch (DeadObjectException e) {
            // The remote service died while running the call; suspend the connection.
            manager.post(new SuspendTask(this, this));
        }
        // Returned in every case, including failure or a dead remote, so the caller keeps the
        // pending result.
        return request;
    }

    /**
     * Switches the state manager to the disconnected state and reports the suspension.
     */
    @Override
    public final void onConnectionSuspended(int cause) {
        // Switches first, then reports; the pause flag is passed as it stood on this now-replaced
        // instance.
        manager.switchToDisconnected(null);
        manager.callbacks.dispatchSuspended(cause, pendingStart);
    }

    @Override
    public final void onStart() {
    }

    /**
     * Leaves the paused state, releases the pending results and calls {@link #connect()} again.
     */
    final void resume() {
        if (pendingStart) {
            pendingStart = false;
            // The pause flag is cleared first, so the connect below is not a no-op.
            manager.client.callQueue.releaseResults();
            connect();
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean signedIn) {
    }

    @Override
    public final <A extends Api.Client, R extends Result, T extends ApiCallBase<R, A>> T enqueue(T request) {
        // While connected, enqueuing runs the call at once.
        execute(request);
        return request;
    }
}

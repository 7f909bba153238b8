package com.norvoro.sodex.gms.common.api.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import app.dialog.ConnectionFlags;
import app.dialog.ConnectionResult;
import app.signin.SignInClient;
import app.signin.SignInOptions;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.concurrent.GuardedBy;

/**
 * Owns the current ClientState and makes every transition under the shared lock, signalling
 * stateChanged so waiters in blockingConnect check again.
 */
public final class ClientStateManager
        implements ClientConnectionController, ConnectionListener {
    /**
     * The current state of the client.
     */
    volatile ClientState currentState;
    int pendingCount;
    /**
     * Shared lock; connection callbacks and state tasks take it before touching currentState.
     */
    final Lock lock;
    private final Map<Api<?>, Boolean> optionalApis;
    private final ConnectionFlags availability;
    private final ClientSettings clientSettings;
    /**
     * Keyed by client key; dump and ConnectedState.execute expect an entry for each requested API.
     */
    final Map<Api.ClientKey<?>, Api.ClientImpl> clients;
    private final StateHandler handler;
    private final Context context;
    final ClientManager client;

    public ClientStateManager(
            Context context,
            ClientManager client,
            Lock lock,
            Looper looper,
            ConnectionFlags availability,
            Map<Api.ClientKey<?>, Api.ClientImpl> clients, ClientSettings clientSettings,
            Map<Api<?>, Boolean> optionalApis,
            Api.ClientBuilder<? extends SignInClient, SignInOptions> clientBuilder,
            ArrayList<StateAttachable> listeners,
            ClientCallbacks callbacks
    ) {
        this.context = context;
        this.lock = lock;
        this.availability = availability;
        this.clients = clients;
        this.clientSettings = clientSettings;
        this.optionalApis = optionalApis;
        this.clientBuilder = clientBuilder;
        this.client = client;
        this.callbacks = callbacks;
        // Attach each listener to this state manager.
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            listeners.get(i).attach(this);
        }
        this.handler = new StateHandler(this, looper);
        stateChanged = lock.newCondition();
        // The manager always starts disconnected.
        currentState = new DisconnectedState(this);
    }

    /**
     * True if the current state is the connected state.
     */
    @Override
    public final boolean isConnected() {
        // Reads the volatile state without taking the lock, so the answer can change right after
        // it is returned.
        return currentState instanceof ConnectedState;
    }

    /**
     * Per-client failures; ConnectedState.execute fails calls for a disconnected client whose key
     * is stored here.
     */
    final Map<Api.ClientKey<?>, ConnectionResult> connectionResults = new HashMap<>();
    /**
     * Last result given to switchToDisconnected; blockingConnect reports it when not connected.
     */
    private ConnectionResult connectionResult = null;

    /**
     * Removes all connection results if the current state's {@link ClientState#connect()}
     * returns true.
     */
    @Override
    @GuardedBy("mLock")
    public final void clearResults() {
        // Results are cleared only when the current state reports that it made a transition.
        if (currentState.connect()) {
            connectionResults.clear();
        }
    }

    @Override
    @GuardedBy("mLock")
    public final void disconnect() {
        currentState.disconnect();
    }

    @Override
    public final void onStop() {
    }

    /**
     * Never cancels anything and always reports false.
     */
    @Override
    public final boolean cancelRequest(CompletionListener request) {
        return false;
    }

    /**
     * Prepares the call and hands it to the current state.
     *
     * @param request The {@link ApiCallBase} to be run.
     * @param <A>     The client type which should run the request.
     * @param <T>     The api method call handler.
     */
    @Override
    @GuardedBy("mLock")
    public final <A extends Api.Client, T extends ApiCallBase<? extends Result, A>> T execute(T request) {
        // prepare always runs before the current state sees the call, whatever that state is.
        request.prepare();
        return currentState.execute(request);
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Nested entries are indented two spaces more than the prefix; String.valueOf turns a null
        // prefix into "null".
        String builder = String.valueOf(prefix).concat("  ");
        writer.append(prefix).append("mState=").println(currentState);
        for (Api<?> api : optionalApis.keySet()) {
            writer.append(prefix).append(api.getName()).println(":");
            // Every optional API needs an entry in clients, or this lookup throws.
            clients.get(api.getClientKey()).dump(builder, fd, writer, args);
        }
    }

    /**
     * Prepares the call and hands it to the current state.
     *
     * @param request The {@link ApiCallBase} to be run.
     * @param <A>     The type of client.
     */
    @Override
    @GuardedBy("mLock")
    public final <A extends Api.Client, R extends Result, T extends ApiCallBase<R, A>> T enqueue(T request) {
        request.prepare();
        return currentState.enqueue(request);
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        // Connection callbacks arrive without the lock, so it is taken here before the current
        // state is used.
        lock.lock();
        try {
            currentState.onConnected(connectionHint);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        lock.lock();
        try {
            currentState.onConnectionSuspended(cause);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resumes the connected state, if it is the current state.
     */
    @Override
    @GuardedBy("mLock")
    public final void resume() {
        // The cast relies on the instanceof check just above, made under the same lock.
        if (isConnected()) {
            ((ConnectedState)currentState).resume();
        }
    }

    /**
     * Waits while the client is connecting.
     *
     * @return The {@link ConnectionResult} of the attempt.
     */
    @Override
    @GuardedBy("mLock")
    public final ConnectionResult blockingConnect() {
        // Delegates to the current state first; a paused connected state posts its start task here
        // before the wait begins.
        disconnect();
        // Checks again after every wake, since await can return spuriously and the state may
        // change more than once.
        while (isConnecting()) {
            try {
                stateChanged.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up with result code 15.
                Thread.currentThread().interrupt();
                return new ConnectionResult(15, null);
            }
        }
        // Connected gives SUCCESS; otherwise the result stored by the last switch to disconnected,
        // or code 13 if none was stored.
        return isConnected() ? ConnectionResult.SUCCESS : this.connectionResult != null ? this.connectionResult : new ConnectionResult(13, null);
    }

    /**
     * Hands the connection result to the current state.
     *
     * @param connectionResult The connection Result.
     * @param api              The API.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean signedIn) {
        lock.lock();
        try {
            currentState.onConnectionFailed(connectionResult, api, signedIn);
        } finally {
            lock.unlock();
        }
    }

    public final boolean isConnecting() {
        return currentState instanceof ConnectingState;
    }

    /**
     * Posts a new state task to the handler.
     *
     * @param task to run.
     */
    final void post(StateTask task) {
        // The task runs later on the looper thread, and only if its expected state is still
        // current then.
        handler.sendMessage(handler.obtainMessage(1, task));
    }

    /**
     * Posts an error to the handler.
     *
     * @param runtimeException to throw
     */
    final void postInternalError(RuntimeException runtimeException) {
        // Message 2 makes the handler rethrow on the looper thread, not in the caller.
        handler.sendMessage(handler.obtainMessage(2, runtimeException));
    }

    private final Api.ClientBuilder<? extends SignInClient, SignInOptions> clientBuilder;
    private final Condition stateChanged;
    final ClientCallbacks callbacks;

    /**
     * Switches to our {@link ConnectingState}.
     */
    final void switchToConnecting() {
        lock.lock();
        try {
            // Each transition builds a new state object, so tasks posted for the old instance fail
            // StateTask's identity check.
            currentState = new ConnectingState(this, clientSettings, optionalApis, availability, clientBuilder, lock, context);
            // onStart runs before waiters are signalled, so they see the state after its start-up
            // work.
            currentState.onStart();
            stateChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Switches to our {@link ConnectedState}.
     */
    final void switchToConnected() {
        lock.lock();
        try {
            // The client is notified before the state becomes connected.
            client.onClientConnected();
            currentState = new ConnectedState(this);
            currentState.onStart();
            stateChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Switches to our {@link DisconnectedState}.
     *
     * @param connectionResult The result of the connection.
     */
    final void switchToDisconnected(ConnectionResult connectionResult) {
        lock.lock();
        try {
            // Stored before the state changes so a woken blockingConnect returns it; null clears
            // an earlier result.
            this.connectionResult = connectionResult;
            currentState = new DisconnectedState(this);
            currentState.onStart();
            stateChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }
}

/*
 * Coordinates the client connections built from a map of ClientImpl instances and tracks, under
 * one shared lock, the per-ApiKey results of an availability request. connect() resets state and
 * starts an asynchronous request whose AvailabilityCallback fills availableResults and
 * connectionResult. Calls submitted before that completes wait in pendingCalls, and flushPending
 * runs them once chooseBestResult finds no blocking result. revokeAccess and markAllFailed record
 * results for sign-in clients in pendingResults, which are merged into availableResults. The
 * condition is signalled as these states change, which lets blockingConnect wait for the outcome.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.content.Context;
import android.os.Looper;

import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Scope;
import com.norvoro.sodex.gms.common.api.Status;
import com.norvoro.sodex.gms.common.internal.ClientSettings;
import com.norvoro.sodex.gms.common.util.concurrent.LooperExecutor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.annotation.concurrent.GuardedBy;

public final class ConnectionManager implements ClientConnectionController {
    /**
     * Lock shared with AvailabilityCallback and RevokeCallback, which take it directly before
     * touching this manager's fields.
     */
    final Lock lock;
    /**
     * Created from lock; disconnect and both callbacks signal it, and blockingConnect awaits it.
     */
    final Condition condition;
    /**
     * Holds one ClientConnection per client key, built in the constructor; signInClients holds the
     * same connections for clients whose requiresSignIn() is true.
     */
    final Map<Api.ClientKey<?>, ClientConnection<?>> clients = new HashMap<>();
    final Map<Api.ClientKey<?>, ClientConnection<?>> signInClients = new HashMap<>();
    /**
     * Holds calls submitted while not connected; flushPending runs them in FIFO order and
     * disconnect cancels them.
     */
    private final Queue<ApiCallBase<?, ?>> pendingCalls = new LinkedList<>();
    /**
     * Optional flag per Api; lookups unbox the Boolean, so every Api reached through clients needs
     * an entry here.
     */
    private final Map<Api<?>, Boolean> clientOptional;
    private final ClientSettings clientSettings;
    final ClientManager clientManager;
    private final c.h.a.b.c.i_2 availability;
    /**
     * True only when at least one client requires Play services, at least one does not, and every
     * client that requires them is optional.
     */
    final boolean optionalOnly;
    private final boolean autoManage;
    private final Looper looper;
    /**
     * Null while connected or still undecided; otherwise it is the result that failed the
     * connection.
     */
    @GuardedBy("mLock")
    c.h.a.b.c.c_2 connectionResult;
    /**
     * Null until the availability request completes; once it is non-null, isResolving() becomes
     * false.
     */
    @GuardedBy("mLock")
    Map<ApiKey<?>, c.h.a.b.c.c_2> availableResults;
    /**
     * Results from a revoke pass or from markAllFailed for sign-in clients, later merged into
     * availableResults.
     */
    @GuardedBy("mLock")
    Map<ApiKey<?>, c.h.a.b.c.c_2> pendingResults;
    /**
     * Callback of an in-flight revokeAccess pass; disconnect and markAllFailed cancel and clear
     * it.
     */
    @GuardedBy("mLock")
    private RevokeCallback resultListener;
    /**
     * ApiManager singleton, used for availability requests, resets, cancellation and resolution
     * intents.
     */
    private final ApiManager handler;
    /**
     * Set by connect() and cleared by disconnect() or by a failed connect; both callbacks drop
     * their outcome while it is false.
     */
    @GuardedBy("mLock")
    boolean connecting;

    /**
     * Maps the client key to its connection's ApiKey and looks that up in availableResults; it
     * returns null if the key has no client, the request has not completed, or the map has no
     * entry for that key.
     */
    private final c.h.a.b.c.c_2 getResultForKey(Api.ClientKey<?> key) {
        lock.lock();
        try {
            final ClientConnection<?> targetClient = clients.get(key);
            if (availableResults != null && targetClient != null) {
                return availableResults.get(targetClient.getApiKey());
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public ConnectionManager(Context context, Lock lock, Looper looper, c.h.a.b.c.i_2 flags, Map<Api.ClientKey<?>, Api.ClientImpl> clients,
                             ClientSettings clientSettings, Map<Api<?>, Boolean> objectMap,
                             Api.ClientBuilder<? extends c.h.a.b.g.b_2, c.h.a.b.g.c_2> clientBuilder,
                             ArrayList<OptionalClient> optionalClients, ClientManager clientManager, boolean b) {
        this.lock = lock;
        this.looper = looper;
        condition = lock.newCondition();
        availability = flags;
        this.clientManager = clientManager;
        clientOptional = objectMap;
        this.clientSettings = clientSettings;
        this.autoManage = b;
        // Reverse index from client key to Api, so that each ClientImpl below can be paired with
        // its Api.
        Map<Api.ClientKey<?>, Api<?>> clientKeyApiMap = new HashMap<>();
        for (Api<?> api : objectMap.keySet()) {
            clientKeyApiMap.put(api.getClientKey(), api);
        }
        // Indexes optional clients by Api; a later entry for the same Api overwrites an earlier
        // one, and an Api with no entry gets null.
        Map<Api<?>, OptionalClient> optionalClientMap = new HashMap<>();
        int optionalClientsSize = optionalClients.size();
        for (int i = 0; i < optionalClientsSize; i++) {
            OptionalClient optionalClient = optionalClients.get(i);
            optionalClientMap.put(optionalClient.api, optionalClient);
        }
        boolean hasPlayServicesApi = false;
        boolean onlyPlayServicesApis = true;
        boolean hasRequiredPlayServicesApi = false;
        boolean hasRequestedOptionalOnly;
        // Example: client X requires Play services and is optional, and client Y does not require
        // them; the three flags end as true, false and false, so optionalOnly is true. If X were
        // required, optionalOnly would be false.
        for (Map.Entry<Api.ClientKey<?>, Api.ClientImpl> entry : clients.entrySet()) {
            Api<?> api = clientKeyApiMap.get(entry.getKey());
            Api.ClientImpl client = entry.getValue();
            if (client.requiresGooglePlayServices()) {
                hasPlayServicesApi = true;
                if (!clientOptional.get(api)) {
                    hasRequiredPlayServicesApi = true;
                }
            } else {
                onlyPlayServicesApis = false;
            }
            ClientConnection<?> connection = new ClientConnection<>(
                context, api, looper, client, optionalClientMap.get(api),
                clientSettings, clientBuilder);
            this.clients.put(entry.getKey(), connection);
            // Sign-in clients share the same ClientConnection instance as clients, so results for
            // them are keyed by the same ApiKey.
            if (client.requiresSignIn()) {
                signInClients.put(entry.getKey(), connection);
            }
        }
        hasRequestedOptionalOnly = hasPlayServicesApi && !onlyPlayServicesApis && !hasRequiredPlayServicesApi;
        optionalOnly = hasRequestedOptionalOnly;
        handler = ApiManager.getInstance();
    }

    /**
     * True only when the result fails both o0() and n0(), the client's Api is marked optional, its
     * client requires Play services, and availability.m accepts the result's k0(); both callbacks
     * then replace such a result with a c_2 built with 16.
     */
    final boolean isUserFixable(ClientConnection<?> connection, c.h.a.b.c.c_2 connectionResult) {
        return (!connectionResult.o0() &&
                !connectionResult.n0() &&
                clientOptional.get(connection.getApi()) &&
                connection.getClient()
                          .requiresGooglePlayServices() &&
                availability.m(connectionResult.k0()));
    }

    /**
     * Clears the manager's connecting flag and returns false.
     */
    static boolean clearConnecting(ConnectionManager manager, boolean value) {
        manager.connecting = false;
        return false;
    }

    /**
     * True only while connecting with autoManage on and every sign-in client's result is non-null
     * and passes o0(); failing results are collected, and an empty set means all are satisfied, so
     * no sign-in clients counts as satisfied.
     */
    private final boolean allSignInSatisfied() {
        lock.lock();
        try {
            return connecting && autoManage && signInClients.keySet()
                                                            .stream()
                                                            .map(this::getResultForKey)
                                                            .filter(result -> result == null || !result.o0())
                                                            .collect(Collectors.toSet()).isEmpty();
        } finally {
            lock.unlock();
        }
    }

    @GuardedBy("mLock")
    final void setRequiredScopes() {
        // Without client settings, the ClientManager gets an empty scope set.
        if (clientSettings == null) {
            clientManager.requiredScopes = Collections.emptySet();
            return;
        }

        // Starts from all scopes in the settings and adds an Api's option scopes only when that
        // Api has a non-null result passing o0(); an Api with no result adds nothing.
        Set<Scope> scopes = new HashSet<>(clientSettings.getAllScopes());
        Map<Api<?>, ClientSettings.ApiOptions> options = clientSettings.getApiOptions();

        for (Api<?> api : options.keySet()) {
            c.h.a.b.c.c_2 result = getClientResult(api);
            if (result != null && result.o0()) {
                scopes.addAll(options.get(api).scopes);
            }
        }

        clientManager.requiredScopes = scopes;
    }

    @GuardedBy("mLock")
    final void flushPending() {
        // The queue is drained through execute, so each call goes to its client or fails if
        // blocked, and is never requeued; completion is notified with null once the queue is
        // empty.
        while (!pendingCalls.isEmpty()) {
            execute(pendingCalls.remove());
        }
        clientManager.notifyConnectionComplete(null);
    }

    @GuardedBy("mLock")
    final c.h.a.b.c.c_2 chooseBestResult() {
        c.h.a.b.c.c_2 clientAResult = null;
        c.h.a.b.c.c_2 clientBResult = null;
        int clientAPriority = 0;
        int clientBPriority = 0;
        for (ClientConnection<?> client : clients.values()) {
            Api<?> api = client.getApi();
            ApiKey<?> apiKey = client.getApiKey();
            c.h.a.b.c.c_2 result = availableResults.get(apiKey);
            if (result.o0() || (clientOptional.get(api) && !result.n0() && !availability.m(result.k0()))) {
                continue;
            }
            if (result.k0() == 4 && autoManage) {
                int currentPriority = api.getClientBuilder()
                                         .getPriority();
                if (clientBResult == null || clientBPriority > currentPriority) {
                    clientBResult = result;
                    clientBPriority = currentPriority;
                }
            } else {
                int priority = api.getClientBuilder()
                                  .getPriority();
                if (clientAResult == null || clientAPriority > priority) {
                    clientAResult = result;
                    clientAPriority = priority;
                }
            }
        }
        // Example: group A at priority 3 and group B at priority 1 returns B's result; A at
        // priority 1 and B at 3, or equal priorities, returns A's result.
        if (clientAResult != null && clientBResult != null && clientAPriority > clientBPriority) {
            return clientBResult;
        }
        return clientAResult;
    }

    /**
     * Fails the call only when its client's recorded result has k0() equal to 4. The call then
     * gets a Status with code 4 that carries a resolution intent for that client's ApiKey, keyed
     * by the ClientManager's identity hash. Before the request completes there is no result, so
     * nothing is failed.
     */
    private final <T extends ApiCallBase<? extends Result, ? extends Api.ClientBase>> boolean failIfBlocked(T call) {
        final Api.ClientKey<?> clientKey = call.getClientKey();
        final c.h.a.b.c.c_2 client = getResultForKey(clientKey);
        if (client == null || client.k0() != 4) {
            return false;
        }
        final Status status = new Status(
            4, null,
            handler.getResolutionIntent(clients.get(clientKey)
                                               .getApiKey(), System.identityHashCode(clientManager)));
        call.setFailure(status);
        return true;
    }

    @Override
    public final boolean isConnected() {
        lock.lock();
        try {
            // Connected means the request has completed and no failing result was chosen.
            return availableResults != null && connectionResult == null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void disconnect() {
        lock.lock();
        try {
            // Resets all request state, cancels any revoke pass, and detaches and cancels each
            // queued call, then wakes waiters. A woken blockingConnect finds neither a connection
            // nor a result and returns a c_2 built with 13.
            connecting = false;
            availableResults = null;
            pendingResults = null;
            if (resultListener != null) {
                resultListener.cancel();
                resultListener = null;
            }
            connectionResult = null;
            while (!pendingCalls.isEmpty()) {
                ApiCallBase<?, ?> call = pendingCalls.remove();
                call.setExecutionListener(null);
                call.cancel();
            }
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void connect() {
        lock.lock();
        try {
            // A connect() made while one is already in progress is ignored.
            if (!connecting) {
                connecting = true;
                availableResults = null;
                pendingResults = null;
                resultListener = null;
                connectionResult = null;
                // ApiManager is reset before the new request, whose outcome is delivered through a
                // LooperExecutor built on this manager's looper.
                handler.reset();
                handler.getAvailabilities(clients.values())
                       .c(new LooperExecutor(looper), new AvailabilityCallback(this));
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final <A extends Api.ClientBase, T extends ApiCallBase<? extends Result, A>> T execute(T call) {
        // Unlike submit, execute never queues: unless autoManage blocks the call, it is registered
        // in the ClientManager's pendingRegistry and handed to its client at once, even before the
        // manager is connected.
        Api.ClientKey key = call.getClientKey();
        if (autoManage && failIfBlocked(call)) {
            return call;
        } else {
            clientManager.pendingRegistry.add(call);
            clients.get(key)
                   .execute(call);
            return call;
        }
    }

    @Override
    public final void dump(
        final String prefix,
        final FileDescriptor fileDescriptor,
        final PrintWriter printWriter, final String[] args
    ) {
    }

    public final c.h.a.b.c.c_2 getClientResult(Api<?> api) {
        return getResultForKey(api.getClientKey());
    }

    public final boolean isResolving() {
        lock.lock();
        try {
            // True from connect() until the availability outcome is stored or disconnect() runs.
            return availableResults == null && connecting;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final boolean revokeAccess(CompletionListener completionListener) {
        lock.lock();
        try {
            // Returns false and does nothing when not connecting or when every sign-in client is
            // already satisfied; otherwise only the sign-in clients are checked again, and
            // RevokeCallback stores the outcome and completes the listener.
            if (!connecting || allSignInSatisfied()) {
                return false;
            }
            handler.reset();
            resultListener = new RevokeCallback(this, completionListener);
            handler.getAvailabilities(signInClients.values())
                   .c(new LooperExecutor(looper), resultListener);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final <A extends Api.ClientBase, R extends Result, T extends ApiCallBase<R, A>> T submit(T call) {
        if (autoManage && failIfBlocked(call)) {
            return call;
        } else if (!isConnected()) {
            pendingCalls.add(call);
            return call;
        } else {
            clientManager.pendingRegistry.add(call);
            clients.get(call.getClientKey())
                   .submit(call);
            return call;
        }
    }

    @Override
    @GuardedBy("mLock")
    public final c.h.a.b.c.c_2 blockingConnect() {
        // Waits on the condition while the request is unresolved; an interrupt restores the
        // thread's interrupt flag and returns a c_2 built with 15.
        connect();
        while (isResolving()) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                Thread.currentThread()
                      .interrupt();
                return new c.h.a.b.c.c_2(15, null);
            }
        }
        // After the wait, a connected manager gives c_2.O and a chosen failure is returned as it
        // is; any other state, such as a disconnect() during the wait, gives a c_2 built with 13.
        if (isConnected()) {
            return c.h.a.b.c.c_2.O;
        } else if (connectionResult != null) {
            return connectionResult;
        } else {
            return new c.h.a.b.c.c_2(13, null);
        }
    }

    @Override
    public final void connectionSuspended() {
    }

    @Override
    public final void markAllFailed() {
        lock.lock();
        try {
            // Cancels ApiManager work and any revoke pass, then marks every sign-in client with
            // one shared c_2 built with 4, the value that failIfBlocked and chooseBestResult
            // single out.
            handler.cancelAll();
            if (resultListener != null) {
                resultListener.cancel();
                resultListener = null;
            }
            if (pendingResults == null) {
                pendingResults = new b.d.a_2<>(signInClients.size());
            }
            c.h.a.b.c.c_2 connectionResult = new c.h.a.b.c.c_2(4);
            for (ClientConnection<?> connection : signInClients.values()) {
                pendingResults.put(connection.getApiKey(), connectionResult);
            }
            // If the request has already completed, the marks take effect now; otherwise
            // AvailabilityCallback merges pendingResults in when it completes.
            if (availableResults != null) {
                availableResults.putAll(pendingResults);
            }
        } finally {
            lock.unlock();
        }
    }
}

/*
 * Receives the outcome of the sign-in re-check started by ConnectionManager.revokeAccess and,
 * under the manager's lock, stores per-ApiKey results for the sign-in clients in pendingResults.
 * When the manager is already connected, those results are merged into availableResults. If
 * chooseBestResult then still finds no failing result, scopes are recomputed, queued calls are
 * flushed and waiters are woken. The listener is completed whether or not the manager was still
 * connecting.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.util.Log;

import com.norvoro.sodex.gms.common.api.AvailabilityException;

import java.util.Collections;
import java.util.Map;

final class RevokeCallback implements c.h.a.b.h.c_2<Map<ApiKey<?>, String>> {
    private final ConnectionManager manager;
    private CompletionListener listener;

    RevokeCallback(ConnectionManager manager, CompletionListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void a(c.h.a.b.h.g_2<Map<ApiKey<?>, String>> task) {
        manager.lock.lock();
        try {
            // If the manager is no longer connecting, the outcome is discarded, but the listener
            // below still completes.
            if (manager.connecting) {
                if (task.l()) {
                    // Every sign-in client is marked with the shared constant c_2.O.
                    manager.pendingResults = new b.d.a_2<>(manager.signInClients.size());
                    for (ClientConnection<?> connection : manager.signInClients.values()) {
                        manager.pendingResults.put(connection.getApiKey(), c.h.a.b.c.c_2.O);
                    }
                } else {
                    Map<ApiKey<?>, c.h.a.b.c.c_2> apiKeyConnectionResultMap;
                    if (task.g() instanceof AvailabilityException) {
                        AvailabilityException availabilityException = (AvailabilityException) task.g();
                        // In optionalOnly mode, results that isUserFixable accepts become a c_2
                        // built with 16, the same rule that AvailabilityCallback applies to all
                        // clients.
                        if (manager.optionalOnly) {
                            manager.pendingResults = new b.d.a_2<>(manager.signInClients.size());
                            for (
                                ClientConnection<?> connectionResult : manager.signInClients.values()) {
                                ApiKey<?> availKey = connectionResult.getApiKey();
                                c.h.a.b.c.c_2 availResult = availabilityException.getAvailability(connectionResult);
                                if (manager.isUserFixable(connectionResult, availResult)) {
                                    apiKeyConnectionResultMap = manager.pendingResults;
                                    availResult = new c.h.a.b.c.c_2(16);
                                } else {
                                    apiKeyConnectionResultMap = manager.pendingResults;
                                }
                                apiKeyConnectionResultMap.put(availKey, availResult);
                            }
                        } else {
                            manager.pendingResults = availabilityException.getApiAvailabilities();
                        }
                    } else {
                        // An unexpected exception is logged and leaves an empty map; unlike
                        // AvailabilityCallback, no failing connectionResult is set.
                        Log.e("ConnectionlessGAC", "Unexpected availability exception", task.g());
                        manager.pendingResults = new b.d.a_2<>(manager.signInClients.size());
                    }
                }
                // The merge happens only when connected; before that, AvailabilityCallback merges
                // pendingResults itself when its request completes.
                if (manager.isConnected()) {
                    manager.availableResults.putAll(manager.pendingResults);
                    // connectionResult is not updated here; a non-null choice only skips the scope
                    // refresh, the flush and the signal.
                    if (manager.chooseBestResult() == null) {
                        manager.setRequiredScopes();
                        manager.flushPending();
                        manager.condition.signalAll();
                    }
                }
            }
            listener.onComplete();
        } finally {
            manager.lock.unlock();
        }
    }

    /**
     * Cancelling completes the listener at once without touching the manager's state.
     */
    final void cancel() {
        listener.onComplete();
    }
}

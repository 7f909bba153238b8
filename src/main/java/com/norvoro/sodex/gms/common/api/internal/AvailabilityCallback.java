/*
 * Receives the outcome of the availability request that ConnectionManager.connect starts. Holding
 * the manager's lock, it turns that outcome into the manager's per-ApiKey availableResults map and
 * its overall connectionResult. It then either finishes connecting by publishing required scopes
 * and flushing queued calls, or clears the connecting flag and reports the failure to the
 * ClientManager. In both cases it wakes every thread waiting on the manager's condition.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.util.Log;

import com.norvoro.sodex.gms.common.api.AvailabilityException;

import java.util.Collections;
import java.util.Map;

final class AvailabilityCallback implements c.h.a.b.h.c_2<Map<ApiKey<?>, String>> {
    private final ConnectionManager manager;

    AvailabilityCallback(ConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public final void a(c.h.a.b.h.g_2<Map<ApiKey<?>, String>> task) {
        manager.lock.lock();
        try {
            // An outcome that arrives while connecting is false, for example after disconnect(),
            // is ignored and nothing is signalled.
            if (manager.connecting) {
                if (task.l()) {
                    // When task.l() is true, every client is recorded with the shared constant
                    // c_2.O in a map sized to the client count, and connectionResult stays null as
                    // connect() left it.
                    manager.availableResults = new b.d.a_2<>(manager.clients.size());
                    for (ClientConnection<?> connection : manager.clients.values()) {
                        manager.availableResults.put(connection.getApiKey(), c.h.a.b.c.c_2.O);
                    }
                } else {
                    if (task.g() instanceof AvailabilityException) {
                        AvailabilityException availabilityException = (AvailabilityException) task.g();
                        Map<ApiKey<?>, c.h.a.b.c.c_2> apiKeyConnectionResultMap;
                        // In optionalOnly mode each client's availability is read from the
                        // exception one client at a time, and any result that isUserFixable
                        // accepts is replaced by a new c_2 built with 16 before it is stored.
                        if (manager.optionalOnly) {
                            manager.availableResults = new b.d.a_2<>(manager.clients.size());
                            for (
                                ClientConnection<?> connectionResult : manager.clients.values()) {
                                ApiKey<?> apiKey = connectionResult.getApiKey();
                                c.h.a.b.c.c_2 currentResult = availabilityException.getAvailability(connectionResult);
                                if (!manager.isUserFixable(connectionResult, currentResult)) {
                                    apiKeyConnectionResultMap = manager.availableResults;
                                } else {
                                    apiKeyConnectionResultMap = manager.availableResults;
                                    currentResult = new c.h.a.b.c.c_2(16);
                                }
                                apiKeyConnectionResultMap.put(apiKey, currentResult);
                            }
                        } else {
                            // Otherwise the exception's own availability map is adopted as it is.
                            manager.availableResults = availabilityException.getApiAvailabilities();
                        }
                        // chooseBestResult returns the result that decides the connection, or null
                        // if no entry blocks it.
                        manager.connectionResult = manager.chooseBestResult();
                    } else {
                        // Any other exception is logged and leaves an empty map, and a c_2 built
                        // with 8 becomes connectionResult, so the branch at the end reports a
                        // failure.
                        Log.e("ConnectionlessGAC", "Unexpected availability exception", task.g());
                        manager.availableResults = new b.d.a_2<>(manager.clients.size());
                        manager.connectionResult = new c.h.a.b.c.c_2(8);
                    }
                }
                // Results already stored in pendingResults by a revoke pass or by markAllFailed
                // override the entries for their keys, and the decision is made again over the
                // merged map.
                if (manager.pendingResults != null) {
                    manager.availableResults.putAll(manager.pendingResults);
                    manager.connectionResult = manager.chooseBestResult();
                }
                // A null result means connected: required scopes are given to the ClientManager
                // before the queued calls run and completion is notified.
                if (manager.connectionResult == null) {
                    manager.setRequiredScopes();
                    manager.flushPending();
                } else {
                    // connecting is cleared before the chosen failure is passed to the
                    // ClientManager.
                    ConnectionManager.clearConnecting(manager, false);
                    manager.clientManager.onConnectionFailed(manager.connectionResult);
                }
                // This wakes blockingConnect callers on both the success and the failure path.
                manager.condition.signalAll();
            }
        } finally {
            manager.lock.unlock();
        }
    }
}

/*
 * Tracks in-flight pending results for a map of API clients so they can be failed or handed off
 * when the connection changes. Results sit in a synchronized weak-keyed set, so a collected result
 * drops out without explicit removal. addPendingResult installs a listener that deletes the result
 * from the set once it is removed. cancelAll marks each tracked result with the connection-lost
 * status. releaseResults empties the set and ties results whose service is still alive to binder
 * death through DeathRelay.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.IBinder;
import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.ResultCallbacks;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Status;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultRegistry2 {
    /**
     * The status that {@link #cancelAll()} sets on every pending result.
     */
    public static final Status connectionLostStatus = new Status(8, "The connection to Google Play services was lost");

    /**
     * The set of pending results.
     */
    final Set<BasePendingResult<?>> pendingResults = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<BasePendingResult<?>, Boolean>()));

    private final Map<Api.ClientKey<?>, Api.ClientImpl> clientsByApi;
    private final ResultRemovalListener removalListener = new RegistryRemovalListener(this);
    private static final BasePendingResult<?>[] emptyResultArray = new BasePendingResult[0];

    public PendingResultRegistry2(Map<Api.ClientKey<?>, Api.ClientImpl> clientsByApi) {
        this.clientsByApi = clientsByApi;
    }

    /**
     * Detaches the pending results from this registry, linking those with a live service binder
     * to the binder's death.
     */
    public final void releaseResults() {
        // Iterates a snapshot array so that removals during the loop, here or from listeners,
        // cannot disturb the iteration.
        for (BasePendingResult<?> result : pendingResults.toArray(emptyResultArray)) {
            result.setCallback(null);
            // A result with no status that is not yet done stays tracked; continue skips the
            // removal below, while a done one falls through and is removed.
            if (result.getStatus() == null) {
                if (!result.isDone()) {
                    continue;
                }
            } else {
                result.setStatusCallback(null);
                // Precondition: the result must be an ApiCallBase whose client key has an entry in
                // the client map.
                IBinder binder = clientsByApi.get(((ApiCallBase<?, ?>)result).getClientKey()).getServiceBinder();
                if (result.isCancelled()) {
                    result.setCallback(new DeathRelay(result, null, binder, null));
                } else {
                    // A missing or dead binder can never report death, so the result is cancelled
                    // at once.
                    if (binder == null || !binder.isBinderAlive()) {
                        result.setCallback(null);
                        result.cancel();
                    } else {
                        DeathRelay rip = new DeathRelay(result, null, binder, null);
                        result.setCallback(rip);
                        try {
                            // If linking fails, the binder is treated as gone and the result is
                            // cancelled.
                            binder.linkToDeath(rip, 0);
                        } catch (RemoteException e) {
                            result.cancel();
                        }
                    }
                }
            }
            pendingResults.remove(result);
        }
    }

    /**
     * Tracks a pending result until it is removed.
     */
    final void addPendingResult(final BasePendingResult<? extends Result> result) {
        pendingResults.add(result);
        result.setCallback(removalListener);
    }

    /**
     * Sets the connection lost status on all pending results.
     */
    public final void cancelAll() {
        for (BasePendingResult<?> basePendingResult : pendingResults.toArray(emptyResultArray)) {
            basePendingResult.setStatus(connectionLostStatus);
        }
    }
}

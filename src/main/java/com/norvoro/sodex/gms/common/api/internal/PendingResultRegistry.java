/*
 * Tracks outstanding pending results and task completion sources so they can be failed in bulk.
 * Each entry carries a flag that decides whether cancelPending fails it; cancelAll fails every
 * entry. Both maps are synchronized WeakHashMaps, so an entry does not keep its key reachable.
 * Each add also registers a callback built with this registry and the added item.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.ApiException;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PendingResultRegistry {
    final Map<c.h.a.b.h.h_2<?>, Boolean> pendingTasks = Collections.synchronizedMap(new WeakHashMap());
    final Map<BasePendingResult<?>, Boolean> pendingResults = Collections.synchronizedMap(new WeakHashMap());

    private final void cancelEntries(boolean all, Status status) {
        Map hashMap;
        // Each map is copied while synchronized on it, and the entries are then failed outside
        // that lock, so changes to the live maps during the loops do not affect them.
        synchronized (this.pendingResults) {
            hashMap = new HashMap(this.pendingResults);
        }
        Map hashMap2;
        synchronized (this.pendingTasks) {
            hashMap2 = new HashMap(this.pendingTasks);
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            // When all is false, only entries stored with true are failed.
            if (all || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).forceFailure(status);
            }
        }
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            if (all || ((Boolean) entry2.getValue()).booleanValue()) {
                ((c.h.a.b.h.h_2) entry2.getKey()).d(new ApiException(status));
            }
        }
    }

    final void addResult(BasePendingResult<? extends Result> result, boolean failOnCancel) {
        this.pendingResults.put(result, Boolean.valueOf(failOnCancel));
        result.addStatusListener(new ResultRemovalCallback(this, result));
    }

    final <TResult> void addTask(c.h.a.b.h.h_2<TResult> source, boolean failOnCancel) {
        this.pendingTasks.put(source, Boolean.valueOf(failOnCancel));
        source.a()
              .b(new TaskCompletionRemover(this, source));
    }

    /**
     * True when either map still has an entry.
     */
    final boolean hasPending() {
        return (this.pendingResults.isEmpty() &&
                this.pendingTasks.isEmpty()) == false;
    }

    public final void cancelPending() {
        // Fails only the flagged entries, with ApiManager.CANCELED.
        cancelEntries(false, ApiManager.CANCELED);
    }

    public final void cancelAll() {
        // Fails every entry with the connection-lost status.
        cancelEntries(true, ConnectionStatuses.connectionLostStatus);
    }
}

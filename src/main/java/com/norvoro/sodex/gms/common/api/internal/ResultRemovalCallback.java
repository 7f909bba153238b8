package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.Status;

/**
 * Drops one pending result from its registry when a result arrives; the delivered status is
 * ignored, so success and failure are handled alike.
 */
final class ResultRemovalCallback implements PendingResult.ResultCallback {
    private final PendingResultRegistry manager;
    private final BasePendingResult result;

    /**
     * Creates a callback which removes the pending result from the registry when invoked.
     * @param registry The registry that holds the pending result
     * @param pendingResult The result that should be removed
     */
    ResultRemovalCallback(PendingResultRegistry registry, BasePendingResult pendingResult) {
        manager = registry;
        result = pendingResult;
    }

    /**
     * Removes the result from the registry's pending results.
     */
    @Override
    public final void onResult(Status status) {
        // After this the registry's pending set no longer holds this result.
        manager.pendingResults.remove(result);
    }
}

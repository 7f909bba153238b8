package com.norvoro.sodex.gms.common.api.internal;

/**
 * Implemented by the registry listener and by DeathRelay, which unlinks from the binder on
 * removal.
 */
interface ResultRemovalListener {
    /**
     * Receives a pending result that this listener was set on.
     */
    void onResultRemoved(BasePendingResult<?> result);
}

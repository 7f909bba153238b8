/*
 * Deletes a removed pending result from its registry's tracked set; PendingResultRegistry2
 * installs one as each tracked result's callback.
 */
package com.norvoro.sodex.gms.common.api.internal;

final class RegistryRemovalListener implements ResultRemovalListener {
    private final PendingResultRegistry2 registry;

    RegistryRemovalListener(PendingResultRegistry2 registry) {
        this.registry = registry;
    }

    @Override
    public final void onResultRemoved(BasePendingResult<?> basePendingResult) {
        registry.pendingResults.remove(basePendingResult);
    }
}

/*
 * Posted task that suspends the connected state with cause 1, but only while its expected state is
 * still current.
 */
package com.norvoro.sodex.gms.common.api.internal;

final class SuspendTask extends StateTask {
    private final ConnectedState connectedState;

    SuspendTask(ConnectedState suspended, ClientState state) {
        super(state);
        connectedState = suspended;
    }

    @Override
    public final void execute() {
        connectedState.onConnectionSuspended(1);
    }
}

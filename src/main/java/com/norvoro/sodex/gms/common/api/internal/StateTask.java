package com.norvoro.sodex.gms.common.api.internal;

/**
 * Work bound to one state instance; posted through the manager and dropped if that instance has
 * been replaced.
 */
abstract class StateTask {
    /**
     * The {@link ClientState} that must be current for this task to run.
     */
    private final ClientState expectedState;

    /**
     * @param state The {@link ClientState} that must be current for this task to run.
     */
    protected StateTask(ClientState state) {
        expectedState = state;
    }

    /**
     * Runs the task if the state manager state matches the expected state.
     */
    public final void runIfCurrent(ClientStateManager manager) {

        manager.lock.lock();
        try {
            // Identity comparison: a new instance of the same state type does not match. The lock
            // keeps the state fixed while execute runs.
            if (manager.currentState == expectedState) {
                execute();
            }
        } finally {
            manager.lock.unlock();
        }
    }

    /**
     * Runs the task;
     */
    protected abstract void execute();
}

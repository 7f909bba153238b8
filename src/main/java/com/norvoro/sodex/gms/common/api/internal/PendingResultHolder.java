/*
 * Pairs an API key with a Boolean task completion source and exposes each through a read-only
 * getter.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

final class PendingResultHolder {
    private ApiKey<?> pendingTarget;
    private TaskCompletionSource<Boolean> completionTask;

    /**
     * Gets the task.
     */
    public final TaskCompletionSource<Boolean> getCompletionTask() {
        return completionTask;
    }

    /**
     * Gets the target of this holder.
     */
    public final ApiKey<?> getPendingTarget() {
        return pendingTarget;
    }
}

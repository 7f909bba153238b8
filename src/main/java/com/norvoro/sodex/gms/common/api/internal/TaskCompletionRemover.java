/*
 * Completion listener that drops a task completion source from the registry's pending tasks once
 * the task completes, whether it succeeded, failed or was cancelled.
 */
package com.norvoro.sodex.gms.common.api.internal;

import app.tasks.OnCompleteListener;
import app.tasks.Task;
import app.tasks.TaskCompletionSource;

final class TaskCompletionRemover implements OnCompleteListener {
    private final PendingResultRegistry manager;
    private final TaskCompletionSource task;

    TaskCompletionRemover(PendingResultRegistry registry, TaskCompletionSource taskSource) {
        manager = registry;
        task = taskSource;
    }

    @Override
    public final void onComplete(Task completed) {
        manager.pendingTasks.remove(task);
    }
}

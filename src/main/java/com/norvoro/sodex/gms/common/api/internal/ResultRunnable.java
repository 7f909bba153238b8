/*
 * Runnable that, each time it runs, passes the task it was built with to its owner's
 * deliverResult.
 */
package com.norvoro.sodex.gms.common.api.internal;

final class ResultRunnable implements Runnable {
    private final c.h.a.b.g.d.i_2 task;
    private final ResultDispatcher owner;

    ResultRunnable(ResultDispatcher owner, c.h.a.b.g.d.i_2 task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        owner.deliverResult(task);
    }
}

/*
 * Builds a pending result from a worker's result on the current thread. It posts that pending
 * result to the worker's handler as message 0, or posts a thrown RuntimeException as message 1.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.Result;

final class PendingResultRunnable implements Runnable {
    private final ApiCallWorker owner;
    private final Result request;

    PendingResultRunnable(ApiCallWorker worker, Result result) {
        owner = worker;
        request = result;
    }

    @Override
    public final void run() {
        try {
            // The thread-local flag stays set only while createPendingResult runs and is cleared
            // in finally, even on failure.
            BasePendingResult.callbackThread.set(Boolean.TRUE);
            PendingResult result = owner.apiCall.createPendingResult(request);
            owner.handler.sendMessage(owner.handler.obtainMessage(0, result));
        } catch (RuntimeException e) {
            owner.handler.sendMessage(owner.handler.obtainMessage(1, e));
            return;
        }
        finally {
            BasePendingResult.callbackThread.set(Boolean.FALSE);
            // Cleanup runs on every path: the request is released, and the worker is unregistered
            // if its weakly held client still exists.
            ApiCallWorker.releaseRequest(owner, request);
            GoogleApiClient client = (GoogleApiClient) owner.clientRef.get();
            if (client != null) {
                client.unregisterWorker(owner);
            }
        }
    }
}

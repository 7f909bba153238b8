/*
 * Connection-failure listener that completes its StatusPendingResult with a Status built with code
 * 8, whatever ConnectionResult arrives.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Status;

final class StatusFailureListener implements GoogleApiClient.OnConnectionFailedListener {
    private final StatusPendingResult pendingResult;

    StatusFailureListener(ClientManager clientManager, StatusPendingResult pendingResult) {
        this.pendingResult = pendingResult;
    }

    @Override
    public final void onConnectionFailed(c.h.a.b.c.c_2 connectionResult) {
        this.pendingResult.setResult(new Status(8));
    }
}

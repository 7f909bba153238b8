/*
 * Adapts a GoogleApiClient connection-failure listener to ConnectionManager's listener type,
 * passing each ConnectionResult through unchanged.
 */
package com.norvoro.sodex.gms.common.internal;

import app.dialog.ConnectionResult;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;

final class ConnectionFailedAdapter implements ConnectionManager.ConnectionFailedListener {
    private final GoogleApiClient.OnConnectionFailedListener listener;

    /**
     * The listener must be non-null, since onConnectionFailed calls it without a check;
     * BaseGmsClient creates this adapter only for non-null listeners.
     */
    ConnectionFailedAdapter(GoogleApiClient.OnConnectionFailedListener listener) {
        this.listener = listener;
    }

    @Override // com.norvoro.sodex.gms.common.internal.ConnectionManager.ConnectionFailedListener
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        this.listener.onConnectionFailed(connectionResult);
    }
}

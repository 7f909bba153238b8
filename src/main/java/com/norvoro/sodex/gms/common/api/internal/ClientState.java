package com.norvoro.sodex.gms.common.api.internal;

import android.os.Bundle;

import app.dialog.ConnectionResult;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.Result;

/**
 * One state of a client connection; the state manager forwards calls to whichever state is current
 * and replaces it on each transition.
 */
public interface ClientState {
    /**
     * A true return makes the state manager clear its stored connection results.
     */
    boolean connect();

    void disconnect();

    /**
     * Hands the given call to this state.
     *
     * @param call The call to be run.
     * @param <A>  The client type which should run the call.
     * @param <T>  The call type.
     */
    <A extends Api.Client, T extends ApiCallBase<? extends Result, A>> T execute(T call);

    void onConnectionSuspended(int cause);

    /**
     * Called when the state manager switches to this state.
     */
    void onStart();

    void onConnected(Bundle connectionHint);

    /**
     * Handles a failed connection for the given API.
     *
     * @param connectionResult The connection result.
     * @param api              The API.
     */
    void onConnectionFailed(ConnectionResult connectionResult, Api<?> api, boolean signedIn);

    <A extends Api.Client, R extends Result, T extends ApiCallBase<R, A>> T enqueue(T call);
}

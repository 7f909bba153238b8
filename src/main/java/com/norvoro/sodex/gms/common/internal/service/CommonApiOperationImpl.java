/*
 * Runs the operation by enqueueing a ConnectRequest on the client. StatusCallback turns the
 * service's onStatus code into a Status for a ResultCallback, and ConnectRequest passes itself as
 * that callback.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.Status;
import com.norvoro.sodex.gms.common.api.internal.ResultCallback;

public final class CommonApiOperationImpl implements CommonApiOperation {
  @Override
  public final PendingResult<Status> execute(GoogleApiClient googleApiClient) {
    return googleApiClient.enqueue(new ConnectRequest(this, googleApiClient));
  }
  
  static final class StatusCallback extends CommonCallbacksAdapter {
    private final ResultCallback<Status> callback;
    
    public StatusCallback(ResultCallback<Status> callback) {
      this.callback = callback;
    }
    
    @Override
    public final void onStatus(int statusCode) throws RemoteException {
      // Every reported code is wrapped as is in a new Status.
      this.callback.onResult(new Status(statusCode));
    }
  }
}

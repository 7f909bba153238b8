/*
 * Call that connects to the common service, with itself as the receiver of the status.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;

final class ConnectRequest extends CommonStatusCall {
  ConnectRequest(CommonApiOperationImpl operation, GoogleApiClient googleApiClient) {
    super(googleApiClient);
  }
  
  /**
   * Casts to CommonServiceClient, so the call must run on that client type; the StatusCallback
   * routes onStatus back into this call.
   */
  @Override
  protected final void doExecute(Api.AnyClient client) throws RemoteException {
    ((CommonServiceClient) client).getService().connect(new CommonApiOperationImpl.StatusCallback(this));
  }
}

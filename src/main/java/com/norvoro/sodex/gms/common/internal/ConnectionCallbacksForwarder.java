/*
 * Adapts ConnectionManager connection callbacks to a GoogleApiClient.ClientCallbacks listener. It
 * passes the connected bundle and the suspension cause straight through, unchanged.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Bundle;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;

final class ConnectionCallbacksForwarder
  implements ConnectionManager.ConnectionCallbacks
{
  private final GoogleApiClient.ClientCallbacks listener;
  
  ConnectionCallbacksForwarder(GoogleApiClient.ClientCallbacks paramClientCallbacks)
  {
    listener = paramClientCallbacks;
  }

  @Override
  public final void onConnectionSuspended(int paramInt)
  {
    listener.onClientConnectionSuspended(paramInt);
  }
  
  @Override
  public final void onConnected(Bundle paramBundle)
  {
    this.listener.onClientConnected(paramBundle);
  }
}

/*
 * Builds a CommonServiceClient for the Common API from the context, looper, settings and listeners
 * it is given.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.content.Context;
import android.os.Looper;

import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

final class CommonClientBuilder extends Api.ClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ClientCallbacks clientCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
    // The options argument is not passed on, since CommonServiceClient takes no options.
    return new CommonServiceClient(context, looper, clientSettings, clientCallbacks, onConnectionFailedListener);
  }
}

/*
 * Casts the untyped options handed over by the Api framework to ProxyOptions and builds a
 * ProxyClient with the given context, looper, settings and callbacks.
 */
package com.norvoro.sodex.gms.auth.proxy;

import android.content.Context;
import android.os.Looper;

import app.services.platform.base.auth.internal.ProxyClient;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

final class ProxyApiClientBuilder extends Api.ClientBuilder {

    @Override
    public final Api.ClientImpl buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ClientCallbacks clientCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // A null options value passes this cast unchanged, while any other type throws
        // ClassCastException.
        ProxyOptions proxyOptions = (ProxyOptions) options;
        return new ProxyClient(context, looper, clientSettings, proxyOptions, clientCallbacks, onConnectionFailedListener);
    }

}

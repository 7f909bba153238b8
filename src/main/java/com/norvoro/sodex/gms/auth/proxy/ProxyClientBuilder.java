/*
 * Builds an AuthClient from the framework's arguments, casting the untyped options to
 * AuthApi.AuthOptions and passing the context, looper, settings and both callbacks on unchanged.
 */
package com.norvoro.sodex.gms.auth.proxy;

import android.content.Context;
import android.os.Looper;

import app.services.platform.base.auth.internal.AuthClient;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

final class ProxyClientBuilder extends Api.ClientBuilder {

    @Override
    final public Api.ClientImpl buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ClientCallbacks clientCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        // A null options value passes this cast, while any other type throws ClassCastException.
        AuthApi.AuthOptions authOptions = (AuthApi.AuthOptions) options;
        return new AuthClient(context, looper, clientSettings, authOptions, clientCallbacks, onConnectionFailedListener);
    }

}

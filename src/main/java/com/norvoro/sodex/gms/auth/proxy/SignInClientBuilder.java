/*
 * Builds sign-in clients from GoogleSignInOptions and reports the scopes those options imply, so
 * one options object drives both the scope list and the client that is built.
 */
package com.norvoro.sodex.gms.auth.proxy;

import android.content.Context;
import android.os.Looper;

import com.norvoro.sodex.gms.auth.api.signin.GoogleSignInOptions;
import com.norvoro.sodex.gms.auth.api.signin.internal.SignInClientImpl;
import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.List;

final class SignInClientBuilder extends Api.ClientBuilder {

    @Override
    public final List getImpliedScopes(Object options) {
        GoogleSignInOptions signInOptions = (GoogleSignInOptions)options;
        // Null options mean no implied scopes, so callers get an empty list instead of a null.
        return signInOptions == null ? Collections.emptyList() : signInOptions.getScopes();
    }

    @Override
    public final Api.ClientImpl buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, GoogleApiClient.ClientCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        // Options of any other type throw ClassCastException here.
        GoogleSignInOptions signInOptions = (GoogleSignInOptions)options;
        return new SignInClientImpl(context, looper, clientSettings, signInOptions, callbacks, listener);
    }

}

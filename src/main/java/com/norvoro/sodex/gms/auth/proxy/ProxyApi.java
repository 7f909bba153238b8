/*
 * Exposes one Api descriptor, PROXY_API, built once at class load from a fresh client key and a
 * ProxyApiClientBuilder.
 */
package com.norvoro.sodex.gms.auth.proxy;

import app.services.platform.base.auth.internal.ProxyClient;
import com.norvoro.sodex.gms.common.api.Api;

public final class ProxyApi {

    private static final Api.ClientKey<ProxyClient> CLIENT_KEY;
    private static final Api.ClientBuilder<ProxyClient, ProxyOptions> CLIENT_BUILDER;

    public static final Api<ProxyOptions> PROXY_API;

    public ProxyApi() {}

    static {
        CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new ProxyApiClientBuilder();
        // The key and builder must be assigned first, or null would be passed here.
        PROXY_API = new Api("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);
    }

}

/*
 * Options type for the proxy Api; it carries no settings.
 */
package com.norvoro.sodex.gms.auth.proxy;

import com.google.android.gms.common.api.Api;

final public class ProxyOptions implements Api.ApiOptions.NotRequiredOptions, Api.ApiOptions {

    public ProxyOptions() {
    }

}
